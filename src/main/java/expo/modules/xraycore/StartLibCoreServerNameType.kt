/*
 * Supplies a nullable String argument type; null or an omitted argument becomes null.
 */
package expo.modules.xraycore

object StartLibCoreServerNameType :
        kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
    override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<String?>()
}
