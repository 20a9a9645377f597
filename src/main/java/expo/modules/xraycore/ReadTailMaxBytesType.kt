/*
 * Supplies a non-null Int argument type: a JS 4096.0 becomes 4096, and null is rejected.
 */
package expo.modules.xraycore

object ReadTailMaxBytesType :
        kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
    override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<Int>()
}
