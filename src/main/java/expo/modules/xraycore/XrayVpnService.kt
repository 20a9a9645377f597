package expo.modules.xraycore

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import expo.modules.kotlin.Promise

import java.util.concurrent.atomic.AtomicBoolean

import libXray.DialerController
import libXray.LibXray

import org.json.JSONObject

/**
 * Жизненный цикл VPN за Android-сервисом, чтобы переживать сворачивание приложения.
 * Здесь только оболочка: TUN-интерфейс + foreground-нотификация. Само ядро Xray
 * запускается через XrayApi ("runXray").
 */
class XrayVpnService : VpnService() {

    companion object {
        const val ACTION_START = "expo.modules.xraycore.START"
        const val ACTION_STOP = "expo.modules.xraycore.STOP"

        private const val CHANNEL_ID = "nordarix_vpn"
        private const val NOTIFICATION_ID = 1

        // Один на процесс: признак того, что VPN сейчас работает.
        val isRunning = AtomicBoolean(false)

        // Обратный вызов об изменении состояния VPN.
        var stateListener: ((Boolean) -> Unit)? = null

        // Активный TUN (нужен для failover-рестарта Xray на живом сервисе).
        private var tunInterface: ParcelFileDescriptor? = null

        // Promise старта: разрешается после успешного запуска ядра,
        // отклоняется при ошибке или остановке до завершения запуска.
        var pendingPromise: Promise? = null
    }

    private var monitor: FailoverMonitor? = null

    /**
     * Sockets the core opens are protected so they bypass the TUN and do not loop back into the
     * VPN. Any exception counts as failure.
     */
    private val dialerController = object : DialerController() {
        override fun protectFd(fd: Long): Boolean =
            try { protect(fd.toInt()) } catch (_: Throwable) { false }
    }

    // PendingIntent остановки сервиса (кнопка в уведомлении). Ленивый, чтобы
    // создаваться только когда сервис уже жив.
    private val stopPendingIntent: PendingIntent by lazy {
        // NOTIFICATION_ID doubles as the request code. FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent for this intent.
        PendingIntent.getService(
            this,
            NOTIFICATION_ID,
            Intent(this, XrayVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private val ticker: NotificationTicker by lazy {
        NotificationTicker(this, CHANNEL_ID, NOTIFICATION_ID, stopPendingIntent)
    }

    override fun onCreate() {
        super.onCreate()
    }

    // START_STICKY: при рестарте системой с intent=null поднимаем foreground,
    // если VPN ещё жив, иначе завершаем сервис.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Stops the core before dropping foreground, then stops only this start request.
            ACTION_STOP -> { stopVpnCore(); stopForegroundCompat(); stopSelf(startId) }
            else -> {
                val configJson = intent?.getStringExtra("config")
                // Имя сервера для уведомления: из intent, иначе из сохранённых настроек
                // (на случай старта без extras).
                val serverName = intent?.getStringExtra("serverName")
                    ?: getSharedPreferences("gc_settings", MODE_PRIVATE)
                        .getString("tile_vpn_server_name", null)
                ticker.serverName = serverName
                // On a START_STICKY restart the intent is null, so the config is missing and one
                // of the branches below applies.
                if (configJson != null && intent != null) {
                    // Сначала поднимаем сервис во foreground, затем запускаем ядро.
                    startForegroundSilently()
                    // allowed/disallowed — CSV-списки package-name.
                    val allowed = intent.getStringExtra("allowed")
                        ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                        ?: emptyList()
                    val disallowed = intent.getStringExtra("disallowed")
                        ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                        ?: emptyList()
                    // host/port/failover — параметры failover-монитора (см. FailoverMonitor).
                    startVpnCore(
                        configJson,
                        allowed,
                        disallowed,
                        intent.getStringExtra("host"),
                        intent.getIntExtra("port", 0),
                        intent.getStringExtra("failover")
                    )
                } else if (isRunning.get()) {
                    // Сервис перезапущен системой при живом VPN — только поднимаем foreground.
                    startForegroundSilently()
                } else {
                    // Рестарт без конфига при неработающем VPN — завершаемся.
                    stopSelf()
                }
            }
        }
        // The system may restart the service with a null intent; the else branch above handles
        // that.
        return START_STICKY
    }

    private fun startVpnCore(
        configJson: String,
        allowedPkgs: List<String>,
        disallowedPkgs: List<String>,
        host: String? = null,
        port: Int = 0,
        failoverJson: String? = null
    ) {
        try {
            // Одно ядро на процесс: помечаем, что им владеет Xray.
            CoreRuntime.claim("xray")
            LibXray.registerDialerController(dialerController)
            val builder = Builder()
                .setSession("NordaRix")
                .setMtu(1500)
                .addAddress("26.26.26.1", 32)
                .addAddress("fdfe:dcba:9876::1", 128)
                .addDnsServer("10.111.222.3")
                .addDnsServer("8.8.8.8")
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)

            // Режим whitelist: перечисленные приложения идут через VPN, остальные — напрямую.
            // Режим blacklist (по умолчанию): это приложение исключено, выбранные — в обход.
            if (allowedPkgs.isNotEmpty()) {
                Log.i("NordaRix", "VPN whitelist: $allowedPkgs")
                allowedPkgs.forEach { pkg ->
                    try { builder.addAllowedApplication(pkg) } catch (e: Throwable) {
                        Log.e("NordaRix", "addAllowed failed: $pkg", e)
                    }
                }
            } else {
                // A VpnService.Builder rejects mixing allowed and disallowed applications, so the
                // two modes are exclusive branches. In blacklist mode this app itself always
                // bypasses the VPN.
                builder.addDisallowedApplication(packageName)
                Log.i("NordaRix", "VPN blacklist: $disallowedPkgs")
                disallowedPkgs.forEach { pkg ->
                    if (pkg != packageName) try { builder.addDisallowedApplication(pkg) } catch (e: Throwable) {
                        Log.e("NordaRix", "addDisallowed failed: $pkg", e)
                    }
                }
            }

            // Блокирующий режим TUN (kill-switch) — по настройке из GcNativeSettings.
            val blocking = GcNativeSettings.killSwitch(this)
            // establish() returns null when VPN permission is not granted, for example after
            // another app took it over.
            val tun = builder.setBlocking(blocking).establish()
                ?: throw IllegalStateException("Не удалось создать TUN-интерфейс. Проверьте разрешение VPN в настройках.")
            // A start while the VPN runs (switching servers) first stops the core and closes its TUN.
            if (tunInterface != null) { runCatching { XrayApi.invoke(applicationContext, "stopXray") }; closeTun() }
            tunInterface = tun

            // Ядро получает fd TUN через env["xray.tun.fd"] в JSON-конфиге.
            val rawJson = JSONObject(configJson)
            val env = rawJson.optJSONObject("env") ?: JSONObject().also { rawJson.put("env", it) }
            // The fd is passed as a decimal string. The TUN must stay open for as long as the core
            // runs.
            env.put("xray.tun.fd", tun.fd.toLong().toString())
            // Каталог geo-ассетов для правил маршрутизации; ошибка только логируется.
            try {
                env.put("xray.location.asset", GeoAssets.xrayAssetDir(applicationContext).absolutePath)
            } catch (t: Throwable) {
                Log.e("NordaRix", "geo assets failed", t)
            }
            // DNS для ядра через dialer-контроллер.
            try {
                LibXray.setDNS(dialerController, "8.8.8.8:53")
            } catch (_: Throwable) { /* не фатально */ }
            val req = JSONObject().put("xrayJson", rawJson.toString())
            // Runs on the calling thread; onStartCommand calls this on the main thread.
            val startRes = XrayApi.invoke(this, "runXray", req)
            // A response without "success" counts as a failure.
            if (!startRes.optBoolean("success", false))
                throw IllegalStateException(startRes.optString("error", "runXray вернул ошибку"))

            // The promise resolves only after runXray reports success and the state is published.
            isRunning.set(true)
            startFailoverMonitor(host, port, failoverJson)
            updateNotification(connected = true)
            notifyState(true)
            pendingPromise?.resolve(true)
            pendingPromise = null
        } catch (t: Throwable) {
            // Останавливаем ядро, только если им владеет Xray.
            if (CoreRuntime.owns("xray")) runCatching { XrayApi.invoke(applicationContext, "stopXray") }
            closeTun(); notifyState(false)
            pendingPromise?.reject("ERR_START", t.message ?: "Ошибка запуска VPN", t)
            pendingPromise = null
            stopForegroundAndSelf()
        }
    }

    private fun stopVpnCore() {
        // Stop the monitor first so no new restart begins. Then poll every 50 ms, for at most 3000
        // ms, while a restart is in flight, so destroy() and the TUN close below do not race
        // restartXray(). This blocks the calling thread for up to 3 s.
        monitor?.let { old ->
            old.stop()
            // Ждём завершения идущего рестарта, но не дольше ~3 с.
            val deadline = System.currentTimeMillis() + 3000
            while (old.isRestarting && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(50) } catch (_: Throwable) { break }
            }
            old.destroy()
        }
        monitor = null
        try {
            // Глушим ядро, только если им владеет Xray.
            if (CoreRuntime.owns("xray")) XrayApi.invoke(applicationContext, "stopXray")
        } catch (_: Throwable) {}
        // The core is stopped before its TUN fd is closed.
        closeTun()
        // DNS тоже сбрасываем, только если гасим это ядро.
        if (CoreRuntime.owns("xray")) runCatching { LibXray.resetDNS() }
        notifyState(false)
        pendingPromise?.reject("ERR_STOPPED", "VPN остановлен до завершения запуска", null)
        pendingPromise = null
    }

    private fun startFailoverMonitor(host: String?, port: Int, failoverJson: String?) {
        // Сбрасываем монитор прошлого запуска.
        // The old monitor is destroyed without waiting for an in-flight restart.
        monitor?.destroy()
        monitor = null
        val candidates = parseFailoverJson(failoverJson)
        // No monitor without candidates, a host and a positive port. getIntExtra's default of 0
        // disables it.
        if (candidates.isEmpty() || host.isNullOrBlank() || port <= 0) return
        val m = FailoverMonitor(
            applicationContext,
            candidates,
            restart = { cand -> restartXray(cand.config) },
        )
        monitor = m
        m.start(host, port)
    }

    // Рестарт ядра Xray с fd живого TUN (для failover-монитора).
    private fun restartXray(configJson: String): Boolean {
        // Returns false once the TUN has been closed by a stop. A failover reuses the live TUN fd,
        // so the interface is never re-established here.
        val tun = tunInterface ?: return false
        return try {
            if (CoreRuntime.owns("xray")) XrayApi.invoke(applicationContext, "stopXray")
            val rawJson = JSONObject(configJson)
            val env = rawJson.optJSONObject("env") ?: JSONObject().also { rawJson.put("env", it) }
            env.put("xray.tun.fd", tun.fd.toLong().toString())
            // Тот же каталог geo-ассетов, что и при основном старте.
            try {
                env.put("xray.location.asset", GeoAssets.xrayAssetDir(applicationContext).absolutePath)
            } catch (_: Throwable) {}
            val start = XrayApi.invoke(applicationContext, "runXray", JSONObject().put("xrayJson", rawJson.toString()))
            start.optBoolean("success", false).also { ok ->
                if (!ok) Log.e("NordaRix", "failover restart: " + start.optString("error", ""))
            }
        } catch (t: Throwable) {
            Log.e("NordaRix", "failover restart error", t)
            false
        }
    }

    private fun closeTun() {
        try { tunInterface?.close() } catch (_: Throwable) {}
        tunInterface = null
    }

    private fun notifyState(running: Boolean) {
        // The flag is set before the listener runs, so the listener reads the new state.
        isRunning.set(running)
        stateListener?.invoke(running)
    }

    // Поднимаем сервис во foreground с уведомлением по текущему состоянию.
    private fun startForegroundSilently() {
        val notif = VpnNotifications.build(this, CHANNEL_ID,
            running = isRunning.get(), timer = "",
            stopIntent = stopPendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    // `connected=true` запускает тикер, `false` — останавливает его и
    // показывает уведомление неподключённого состояния.
    private fun updateNotification(connected: Boolean) {
        if (connected) {
            ticker.start()
        } else {
            ticker.stop()
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reposts the disconnected notification under the same ID, replacing the ticker's one.
            nm.notify(NOTIFICATION_ID, VpnNotifications.build(this, CHANNEL_ID,
                running = false, timer = "", stopIntent = stopPendingIntent))
        }
    }

    private fun stopForegroundCompat() {
        ticker.stop()
        // Also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun stopForegroundAndSelf() {
        stopForegroundCompat()
        stopSelf()
    }

    // Пользователь отобрал VPN из системных настроек во время работы — останавливаем
    // ядро и убираем foreground.
    override fun onRevoke() {
        // notifyState(false) inside stopVpnCore() clears isRunning, so onDestroy() does not stop
        // the core a second time.
        stopVpnCore()
        stopForegroundAndSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        ticker.stop()
        // Skipped when not running. In that case a pending promise is not rejected here.
        if (isRunning.get()) stopVpnCore()
        super.onDestroy()
    }

}
