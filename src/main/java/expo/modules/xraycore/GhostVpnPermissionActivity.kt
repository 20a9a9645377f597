/*
 * Shows the system VPN consent dialog from a dedicated Activity and reports the outcome through
 * one static callback. request stores the callback and starts this activity. onCreate then either
 * grants at once or launches the dialog, and the result or the activity's destruction answers the
 * callback once.
 */
package expo.modules.xraycore

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

class GhostVpnPermissionActivity : Activity() {

    companion object {
        private const val REQUEST_CODE = 97531
        private var callback: ((Boolean) -> Unit)? = null

        /**
         * Requests the system VpnService consent dialog from its own Activity.
         * A pending earlier request is answered with false.
         */
        fun request(activity: Activity, onResult: (Boolean) -> Unit) {
            // Only one request can wait at a time, so the earlier caller gets false before it is
            // replaced.
            callback?.let { it(false) }
            callback = onResult
            activity.startActivity(Intent(activity, GhostVpnPermissionActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null intent means consent is already granted, so no dialog is shown.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent == null) {
            finishWith(true)
            return
        }
        @Suppress("DEPRECATION")
        startActivityForResult(prepareIntent, REQUEST_CODE)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            finishWith(resultCode == RESULT_OK)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A callback still pending here never got a result; report it as a denial.
        callback?.invoke(false)
        callback = null
    }

    private fun finishWith(granted: Boolean) {
        val cb = callback
        // Cleared before invoking, so the onDestroy that follows finish doesn't also report false.
        callback = null
        cb?.invoke(granted)
        finish()
    }
}
