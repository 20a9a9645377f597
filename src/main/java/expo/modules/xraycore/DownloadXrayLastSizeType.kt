package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of non-null Double.
 */
internal object DownloadXrayLastSizeType : () -> KType {
    override fun invoke() = typeOf<Double>()
}
