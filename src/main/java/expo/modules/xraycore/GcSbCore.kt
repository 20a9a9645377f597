package expo.modules.xraycore

/**
 * JNI-обёртка над нативным ядром sing-box.
 *
 * Библиотека грузится лениво при запуске VPN через [load]. Один процесс = один core.
 */
object GcSbCore {

    /** Загружено ли нативное ядро в процессе. */
    @Volatile
    var loaded = false
        private set

    /** Абсолютный путь загруженной библиотеки. */
    @Volatile
    var libPath: String? = null
        private set

    /** Загружает библиотеку по [path] (идемпотентно). true = ядро в процессе. */
    fun load(path: String): Boolean = synchronized(CoreRuntime) {
        CoreRuntime.claim("singbox")
        if (!loaded) {
            System.load(path)
            loaded = true
            libPath = path
        }
        // Always true. A load failure propagates as an exception, not false.
        true
    }

    external fun gcVersion(): String
    external fun gcInit(homeDir: String): String
    external fun gcStart(configJson: String, fd: Int): String
    external fun gcStop()
}
