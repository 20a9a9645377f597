/*
 * Supplies a non-null String argument type; convert rejects null or a non-string value.
 */
package expo.modules.xraycore

object ReadTailPathType :
        kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
    override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<String>()
}
