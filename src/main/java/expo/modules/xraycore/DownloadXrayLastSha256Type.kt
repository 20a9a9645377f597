/*
 * Supplies a non-null String argument type; convert rejects null or a value that is not text.
 */
package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DownloadXrayLastSha256Type : () -> KType {
    override fun invoke() = typeOf<String>()
}
