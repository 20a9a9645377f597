/*
 * Loads one of four native proxy cores chosen by a name string and resolves the promise with that
 * core's version text. The name picks a library file under filesDir/cores and a working directory
 * under filesDir, which is created if missing. The matching Gc*Core object then loads the library,
 * is initialised with that directory and reports its version. Some cores refuse to load while
 * certain others are already loaded and tell the user to restart the app. Each failure ends in a
 * promise rejection rather than an escaping exception.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise
import java.io.File

/**
 * Used as a plain function value: nothing happens until invoke is called, and the result is
 * delivered only through the promise.
 */
internal class LoadCore(
    private val lib: String,
    private val module: XrayCoreModule,
    private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try {
      val soName = when (lib) {
        "xray-joly" -> "libxrayjoly.so"
        "xray-last" -> "libxraylast.so"
        "uwuray" -> "libuwuray.so"
        "singbox" -> "libsingbox.so"
        else -> throw IllegalArgumentException("Неизвестное ядро: $lib")
      }
      // These two calls run before the library file is checked, so they happen even when the core
      // has not been downloaded.
      if (lib == "xray-last") XrayLastFiles.activate(module.context)
      if (lib == "xray-joly") XrayJolyFiles.activate(module.context)
      val so = File(module.context.filesDir, "cores/$soName")
      // A missing file rejects with ERR_NO_CORE before any native load is attempted.
      if (!so.exists()) {
        promise.reject("ERR_NO_CORE", "Ядро не скачано: $lib", null); return
      }
      val assetsDirName = when (lib) {
        "xray-joly" -> "xray-joly"
        "xray-last" -> "xray-last"
        "uwuray" -> "uwuray"
        "singbox" -> "singbox"
        else -> throw IllegalArgumentException("Неизвестное ядро: $lib")
      }
      val assetsDir = File(module.context.filesDir, assetsDirName)
      if (!assetsDir.exists()) assetsDir.mkdirs()

      val version = when (lib) {
        "xray-joly" -> {
            // xray-joly is refused alongside sing-box or uwuray, uwuray alongside sing-box or
            // xray-joly, and sing-box alongside uwuray or xray-joly; xray-last has no such check.
            if (GcSbCore.loaded || GcUwuCore.loaded) {
                promise.reject("ERR_CORE_CONFLICT", "Другое ядро уже загружено — перезапустите приложение", null)
                return
            }
            GcXrayJolyCore.load(so.absolutePath)
            val initErr = GcXrayJolyCore.gcInit(assetsDir.absolutePath)
            // A non-empty gcInit result is an error message. Here it is thrown and reaches the
            // catch as ERR_LOAD, while uwuray and sing-box reject with ERR_INIT and a prefixed
            // message.
            if (initErr.isNotEmpty()) throw IllegalStateException(initErr)
            GcXrayJolyCore.gcVersion()
        }
        "xray-last" -> {
            GcXrayLastCore.load(so.absolutePath)
            val initErr = GcXrayLastCore.gcInit(assetsDir.absolutePath)
            if (initErr.isNotEmpty()) throw IllegalStateException(initErr)
            GcXrayLastCore.gcVersion()
        }
        "uwuray" -> {
          if (GcSbCore.loaded || GcXrayJolyCore.loaded) {
            promise.reject("ERR_CORE_CONFLICT", "Другое ядро уже загружено — перезапустите приложение", null)
            return
          }
          GcUwuCore.load(so.absolutePath)
          val initErr = GcUwuCore.gcInit(assetsDir.absolutePath)
          if (initErr.isNotEmpty()) {
            promise.reject("ERR_INIT", "uwuray: $initErr", null); return
          }
          GcUwuCore.gcVersion()
        }
        "singbox" -> {
            if (GcUwuCore.loaded || GcXrayJolyCore.loaded) {
                promise.reject("ERR_CORE_CONFLICT", "Другое ядро уже загружено — перезапустите приложение", null)
                return
            }
            GcSbCore.load(so.absolutePath)
            val initErr = GcSbCore.gcInit(assetsDir.absolutePath)
            if (initErr.isNotEmpty()) {
                promise.reject("ERR_INIT", "sing-box: $initErr", null); return
            }
            GcSbCore.gcVersion()
        }
        else -> {
            promise.reject("ERR_CORE", "Неизвестное ядро: $lib", null); return
        }
      }
      promise.resolve(version)
    } catch (e: Throwable) {
      // Also catches native library load failures and the exception thrown for an unknown name.
      promise.reject("ERR_LOAD", e.message ?: "Не удалось загрузить ядро", e)
    }
  }
}
