package expo.modules.xraycore

/**
 * JNI-обёртка над нативным ядром xray-joly. Контракт: gcVersion/gcInit/gcStart/gcStop.
 *
 * Библиотека грузится лениво при запуске VPN через [load]; System.load
 * действует в процессе до его завершения.
 */
object GcXrayJolyCore {

    /** Загружено ли нативное ядро в процессе. */
    @Volatile
    var loaded = false
        private set

    /**
     * Загружает библиотеку по [path] (идемпотентно). UnsatisfiedLinkError из
     * System.load здесь не ловится.
     */
    fun load(path: String) {
        // Shares the CoreRuntime lock with the other cores, so activatePath, claim and load run as
        // one step.
        synchronized(CoreRuntime) {
            // Путь ядра активируется до загрузки библиотеки.
            XrayJolyFiles.activatePath(path)
            // claim runs on every call, even when the library is already loaded. Unlike GcSbCore,
            // load returns nothing and records no path.
            CoreRuntime.claim("xray-joly")
            if (!loaded) {
                System.load(path)
                loaded = true
            }
        }
    }

    // ----- JNI -----

    external fun gcVersion(): String
    external fun gcInit(homeDir: String): String
    external fun gcStart(configJson: String, fd: Int): String
    external fun gcStop()
}
