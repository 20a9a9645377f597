package expo.modules.xraycore

/**
 * One native core per process: the first claim owns the process, and a core of another name can
 * only run after the app restarts. Also the lock the cores' load and file activation share.
 */
object CoreRuntime {

    private var owner: String? = null

    fun claim(name: String) = synchronized(this) {
        val current = owner
        if (current == null) owner = name
        else check(current == name) { "Ядро $current уже работает в этом процессе — перезапустите приложение" }
    }

    fun owns(name: String): Boolean = synchronized(this) { owner == name }

    /** Whether the core whose library has [fileName] is loaded in this process. */
    fun isLoadedFile(fileName: String): Boolean = when (fileName) {
        XrayJolyFiles.NAME -> GcXrayJolyCore.loaded
        XrayLastFiles.NAME -> GcXrayLastCore.loaded
        "libuwuray.so" -> GcUwuCore.loaded
        "libsingbox.so" -> GcSbCore.loaded
        else -> false
    }
}
