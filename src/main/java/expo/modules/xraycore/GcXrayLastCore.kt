package expo.modules.xraycore

/**
 * JNI-обёртка над нативным ядром xray-last. Контракт тот же, что у xray-joly:
 * gcVersion/gcInit/gcStart/gcStop.
 */
object GcXrayLastCore {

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
            // См. GcXrayJolyCore.load.
            XrayLastFiles.activatePath(path)
            // claim runs on every call, even when the library is already loaded.
            CoreRuntime.claim("xray-last")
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
