package expo.modules.xraycore

import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * VpnService slot for a core run as an executable. Nothing starts a core here; the tile's
 * CORE_STOP (and any other start request) ends in the stopped state.
 */
class CoreVpnService : VpnService() {

    companion object {
        const val ACTION_STOP = "expo.modules.xraycore.CORE_STOP"

        val isRunning = AtomicBoolean(false)

        var stateListener: ((Boolean) -> Unit)? = null

        /** The core's executable, kept as lib<coreName>.so in the app's native library dir. */
        fun coreBinaryPath(context: Context, coreName: String): File =
            File(context.applicationInfo.nativeLibraryDir, "lib$coreName.so")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            isRunning.set(false)
            stateListener?.invoke(false)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
