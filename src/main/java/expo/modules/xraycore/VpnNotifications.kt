/*
 * Builds the VPN foreground notification and its channel, plus the elapsed-time string shown in
 * its title. build makes sure the channel exists and wires a tap to the launcher activity. When
 * running, it adds the timer title, the server body and the stop action. NotificationTicker calls
 * build every second with formatElapsed output.
 */
package expo.modules.xraycore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.os.Build

/** Shared foreground-service notification builder for the VPN services. */
internal object VpnNotifications {
    fun ensureChannel(ctx: Context, channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left untouched, so its name and importance stay as they were
            // when first created.
            if (mgr.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(channelId, "NordaRix VPN", NotificationManager.IMPORTANCE_LOW)
                mgr.createNotificationChannel(channel)
            }
        }
    }

    fun formatElapsed(elapsedMs: Long): String {
        // Fields come from whole seconds, so leftover milliseconds are dropped. For example,
        // 90,061,000 ms gives 1 day and 01:01:01, and 8 days give 1 week plus 1 day. Under an hour
        // only minutes and seconds appear, such as 05:07.
        val total = elapsedMs / 1000
        val days = total / 86400
        val h = (total % 86400) / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        if (days >= 7) {
            val weeks = days / 7
            val rem = days % 7
            return String.format("%d нед %d д %02d:%02d:%02d", weeks, rem, h, m, s)
        }
        if (days >= 1) {
            return String.format("%d д %02d:%02d:%02d", days, h, m, s)
        }
        if (h >= 1) {
            return String.format("%02d:%02d:%02d", h, m, s)
        }
        return String.format("%02d:%02d", m, s)
    }

    /**
     * Builds the persistent notification for a VPN-style foreground service.
     * The stop action is only shown while running.
     */
    fun build(
        service: Service,
        channelId: String,
        running: Boolean,
        timer: String,
        stopIntent: PendingIntent,
        serverName: String? = null,
    ): Notification {
        ensureChannel(service, channelId)
        val launchIntent = service.packageManager.getLaunchIntentForPackage(service.packageName)
        val contentIntent = launchIntent?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every
            // re-post. FLAG_IMMUTABLE is required when targeting API 31 or higher.
            PendingIntent.getActivity(
                service, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(service, channelId)
            else Notification.Builder(service)
        // Only-alert-once keeps the per-second re-posts from sounding or vibrating again. Hiding
        // the timestamp avoids a second clock beside the custom timer.
        builder
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
        if (contentIntent != null) builder.setContentIntent(contentIntent)
        if (running) {
            val title = if (timer.isNotEmpty()) "Подключено · $timer" else "Подключено"
            // A null or blank server name falls back to a fixed default body.
            val body = if (serverName.isNullOrBlank()) "Вы под защитой" else serverName
            builder.setContentTitle(title).setContentText(body)
            // BigTextStyle lets a long server name expand instead of being cut off.
            builder.setStyle(
                Notification.BigTextStyle()
                    .bigText(body)
                    .setBigContentTitle(title),
            )
            builder.addAction(
                Notification.Action.Builder(null, "Отключить", stopIntent).build(),
            )
        } else {
            // Before the connection is running the notification has no body and no stop action.
            builder.setContentTitle("Подключение…")
        }
        return builder.build()
    }
}
