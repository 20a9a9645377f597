package expo.modules.xraycore

/**
 * JNI-обёртка над нативным ядром uwuRay. Контракт тот же, что у остальных
 * ядер: gcInit/gcStart/gcStop/gcVersion.
 */
object GcUwuCore {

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
        CoreRuntime.claim("uwuray")
        if (!loaded) {
            System.load(path)
            loaded = true
            libPath = path
        }
        true
    }

    external fun gcVersion(): String
    external fun gcInit(homeDir: String): String
    external fun gcStart(configJson: String, fd: Int): String
    external fun gcStop()

    /** Сбрасывает флаг загрузки (сама библиотека из процесса не выгружается). */
    fun unload() {
        // libPath is kept, and the next load call runs System.load again and overwrites libPath.
        loaded = false
    }
}
