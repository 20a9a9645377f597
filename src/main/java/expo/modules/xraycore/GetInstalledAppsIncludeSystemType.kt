/*
 * Supplies a non-null Boolean argument type; convert rejects a JS number, a string or null.
 */
package expo.modules.xraycore

object GetInstalledAppsIncludeSystemType :
        kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
    override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<Boolean>()
}
