/*
 * Keeps the foreground notification's elapsed-time title current by re-posting it once a second on
 * the main looper. start records the start time and begins the loop. Each tick rebuilds the
 * notification through VpnNotifications and schedules the next one, until stop ends the loop.
 */
package expo.modules.xraycore

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Drives the live connection-duration counter shown in the foreground notification.
 *
 * The notification title shows elapsed uptime (e.g. "5 д 13:37:09"). Android's
 * notification builder doesn't auto-tick a custom-formatted string, so while
 * active the notification is re-posted every second under [notificationId] —
 * that re-post IS the timer.
 */
internal class NotificationTicker(
    private val service: Service,
    private val channelId: String,
    private val notificationId: Int,
    private val stopIntent: PendingIntent,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var startElapsedMs = 0L
    private var active = false

    /** Active server name shown in the notification body. */
    @Volatile var serverName: String? = null

    private val runnable: Runnable = object : Runnable {
        override fun run() {
            if (!active) return
            // elapsedRealtime keeps counting through deep sleep, so the timer follows real time
            // since start. For example, 3,725,000 ms shows as 01:02:05.
            val uptimeMs = SystemClock.elapsedRealtime() - startElapsedMs
            val mgr = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.notify(
                notificationId,
                VpnNotifications.build(
                    service, channelId, true,
                    VpnNotifications.formatElapsed(uptimeMs), stopIntent, serverName,
                ),
            )
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        startElapsedMs = SystemClock.elapsedRealtime()
        active = true
        // Removing first keeps a repeated start from running two loops. The counter restarts from
        // zero and the first tick posts at once.
        handler.removeCallbacks(runnable)
        handler.post(runnable)
    }

    fun stop() {
        // Clearing the flag also halts a tick that is already running, since run checks it before
        // re-posting.
        active = false
        handler.removeCallbacks(runnable)
    }
}
