package expo.modules.xraycore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of non-null Double. It is the only Double provider here.
 */
internal object DoubleTypeProvider22 : () -> KType {
    override fun invoke() = typeOf<Double>()
}
