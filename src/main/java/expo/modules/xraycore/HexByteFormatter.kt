/*
 * Formats one byte as two lowercase hex digits: -1 gives "ff".
 */
package expo.modules.xraycore

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return "%02x".format(value)
    }
}
