/*
 * Runs a foreground VPN that builds an Android TUN interface and hands its file descriptor, with a
 * JSON config, to one of four native cores loaded from filesDir/cores. Any start intent that
 * carries a config goes through startCore: post the notification, establish the TUN, patch the
 * config's asset paths, load and init the library, then call gcStart. The companion holds state
 * that outlives one service instance: the open TUN, isRunning, a pendingPromise settled once per
 * start, and a stateListener told of each running change. After a start succeeds, a
 * FailoverMonitor may restart the same core on the same TUN with another candidate config.
 * ACTION_STOP and onRevoke always call stopCore, and onDestroy calls it while isRunning is set;
 * stopCore halts the monitor before the cores and closes the TUN last.
 */
package expo.modules.xraycore

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import expo.modules.kotlin.Promise
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground VpnService that hands an Android TUN interface to a native core library.
 *
 * Core selection:
 * xray-joly, xray-last, uwuray, and singbox share the same TUN/failover path.
 */
class LibCoreVpnService : VpnService() {

  /**
   * Companion fields are public so callers can set pendingPromise and stateListener before the
   * service runs.
   */
  companion object {
    const val ACTION_START = "expo.modules.xraycore.LIBCORE_START"
    const val ACTION_STOP = "expo.modules.xraycore.LIBCORE_STOP"
    private const val CHANNEL_ID = "nordarix_vpn_libcore"
    private const val NOTIFICATION_ID = 3
    /**
     * At most one TUN is held; startCore replaces it only after a new one is established, and
     * closeTun always nulls it.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    val isRunning = AtomicBoolean(false)

    /**
     * Resolved with true on a successful start, or rejected with ERR_START or ERR_STOPPED, then
     * nulled so each start settles it once.
     */
    var pendingPromise: Promise? = null
    var stateListener: ((Boolean) -> Unit)? = null
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopCore()
      stopForegroundCompat(); stopSelf(startId)
      return START_STICKY
    }

    val config = intent?.getStringExtra("config")
    // A missing "lib" extra falls back to xray-joly.
    val lib = intent?.getStringExtra("lib") ?: "xray-joly"
    // The saved preference is what a sticky restart gets, because the system then redelivers a
    // null intent.
    ticker.serverName =
      intent?.getStringExtra("serverName")
        ?: getSharedPreferences("gc_settings", MODE_PRIVATE).getString("tile_vpn_server_name", null)
    if (intent != null && config != null) {
      startForegroundSilently()   // immediate, no-ticker foreground notification
      // Example: "com.a, ,com.b" becomes [com.a, com.b]; a missing extra becomes an empty list.
      val allowed = intent.getStringExtra("allowed")
        ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
      val disallowed = intent.getStringExtra("disallowed")
        ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
      startCore(lib, config, allowed, disallowed,
        intent.getStringExtra("host"),
        intent.getIntExtra("port", 0),
        intent.getStringExtra("failover"))
    } else if (isRunning.get()) {
      // Already running: keep the foreground notification posted.
      startForegroundSilently()
    } else {
      // A null or config-less intent while nothing runs ends the service instead of leaving an
      // idle foreground service.
      stopSelf()
    }
    return START_STICKY
  }

  /**
   * Order matters: the old core is stopped only after the new TUN exists, and pendingPromise is
   * settled on both outcomes.
   */
  private fun startCore(lib: String, config: String, allowedPkgs: List<String>, disallowedPkgs: List<String>, host: String? = null, port: Int = 0, failoverJson: String? = null) {
    try {
      var startConfig = config
      val builder = Builder()
        .setSession("NordaRix")
        .setMtu(1500)
        .addAddress("26.26.26.1", 32)
        .addAddress("fdfe:dcba:9876::1", 128)
        .addDnsServer("10.111.222.3")
        .addDnsServer("8.8.8.8")
        .addRoute("0.0.0.0", 0)
        .addRoute("::", 0)

      // A non-empty allowed list wins and the disallowed list is ignored, since the Builder
      // rejects mixing both kinds.
      if (allowedPkgs.isNotEmpty()) {
        // Per-app proxy: route ONLY the chosen packages' traffic into the tunnel.
        for (pkg in allowedPkgs) {
          // A package that is not installed makes the Builder throw; logging and continuing keeps
          // the tunnel for the other packages.
          try { builder.addAllowedApplication(pkg) } catch (t: Throwable) {
            android.util.Log.e("NordaRix", "addAllowed failed: $pkg", t)
          }
        }
      } else {
        // Full-tunnel mode: exclude our own app + disallowed apps to avoid routing loops.
        builder.addDisallowedApplication(packageName)
        for (pkg in disallowedPkgs) {
          // Our own package was added just above, so it is skipped here rather than added twice.
          if (pkg == packageName) continue
          try { builder.addDisallowedApplication(pkg) } catch (t: Throwable) {
            android.util.Log.e("NordaRix", "addDisallowed failed: $pkg", t)
          }
        }
      }

      // The value from GcNativeSettings.killSwitch decides whether the TUN descriptor is in
      // blocking mode.
      val blocking = GcNativeSettings.killSwitch(this)
      // establish() returns null when VPN permission is missing or revoked, which the thrown
      // exception turns into a rejected start.
      val pfd = builder.setBlocking(blocking).establish()
        ?: throw IllegalStateException("Не удалось создать TUN-интерфейс")
      // A start while a core runs (switching servers) first stops that core and closes its TUN.
      if (tunInterface != null) { runCatching { stopLibCore(currentLib) }; closeTun() }
      tunInterface = pfd
      currentLib = lib

      // xray-last and xray-joly get the TUN fd as is; the other cores get a
      // detached duplicate.
      val fd = if (lib == "xray-last" || lib == "xray-joly") pfd.fd else pfd.dup().detachFd()

      // Point each core at its geo assets: sing-box gets rule-sets in its own
      // dir, the Xray-family cores get the asset dir in the config's "env" block.
      try {
        // An unknown lib throws here, but the geo catch only logs it; ensureLibLoaded then throws
        // again into the outer catch.
        val coreDirName = when (lib) {
          "xray-joly" -> "xray-joly"
          "xray-last" -> "xray-last"
          "uwuray" -> "uwuray"
          "singbox" -> "singbox"
          else -> throw IllegalArgumentException("Неизвестное ядро: $lib")
        }
        val geoDir = File(filesDir, coreDirName).apply { if (!exists()) mkdirs() }
        when (lib) {
          "singbox" -> GeoAssets.singboxRuleSets(applicationContext, geoDir)
          "xray-joly", "xray-last", "uwuray" -> {
            val xrayAssetDir = GeoAssets.xrayAssetDir(applicationContext)
            // A config that is not valid JSON is caught below, so startConfig stays the unmodified
            // config.
            val obj = org.json.JSONObject(config)
            val env = obj.optJSONObject("env") ?: org.json.JSONObject().also { obj.put("env", it) }
            env.put("xray.location.asset", xrayAssetDir.absolutePath)
            // Example: {"log":{}} becomes {"log":{},"env":{"xray.location.asset":"<asset dir
            // path>"}}.
            startConfig = obj.toString()
          }
        }
      } catch (geoError: Throwable) {
        android.util.Log.e("NordaRix", "geo rule-sets failed", geoError)
      }

      ensureLibLoaded(lib)
      val error = when (lib) {
        "xray-joly" -> { GcXrayJolyCore.gcStart(startConfig, fd) }
        "xray-last" -> { GcXrayLastCore.gcStart(startConfig, fd) }
        "uwuray" -> { GcUwuCore.gcStart(startConfig, fd) }
        "singbox" -> { GcSbCore.gcStart(startConfig, fd) }
        else -> { "неизвестное ядро: $lib" }
      }
      // An empty string from gcStart means success; any text is the error that aborts the start.
      if (error.isNotEmpty()) {
        throw IllegalStateException("$lib: $error")
      }

      isRunning.set(true)
      currentLib = lib
      // The monitor is started only once a core is up, so its restarts always find a TUN.
      startFailoverMonitor(host, port, failoverJson)
      updateNotification(true)
      notifyState(true)
      pendingPromise?.resolve(true)
      pendingPromise = null
    } catch (e: Throwable) {
      android.util.Log.e("NordaRix", "startCore($lib) failed: ${e.message}", e)
      // Stops the core just tried, closes its TUN, reports not running and ends the service.
      runCatching { stopLibCore(lib) }
      closeTun()
      notifyState(false)
      pendingPromise?.reject("ERR_START", e.message ?: "Ошибка запуска ядра", e)
      pendingPromise = null
      stopForegroundAndSelf()
    }
  }

  /**
   * Instance field, read by the server-switch stop above and by restartLibCore.
   */
  private var currentLib = "xray-joly"

  // Loads the core's native library from filesDir/cores/ and calls gcInit()
  // with the core's working dir, once per process.
  private fun ensureLibLoaded(lib: String) {
    val soName = when (lib) {
      "xray-joly" -> "libxrayjoly.so"
      "xray-last" -> "libxraylast.so"
      "uwuray" -> "libuwuray.so"
      "singbox" -> "libsingbox.so"
      else -> throw IllegalArgumentException("Неизвестное ядро: $lib")
    }
    // Lay down the core-specific files for xray-last / xray-joly.
    if (lib == "xray-last") XrayLastFiles.activate(applicationContext)
    if (lib == "xray-joly") XrayJolyFiles.activate(applicationContext)
    val soPath = java.io.File(filesDir, "cores/$soName")
    // Per-core working dir, passed to gcInit().
    val coreDirName = when (lib) {
      "xray-joly" -> "xray-joly"
      "xray-last" -> "xray-last"
      "uwuray" -> "uwuray"
      "singbox" -> "singbox"
      else -> throw IllegalArgumentException("Неизвестное ядро: $lib")
    }
    val cfgDir = java.io.File(filesDir, coreDirName).apply { if (!exists()) mkdirs() }
    // Checked after the working dir is made, so a missing library leaves an empty dir and a failed
    // start.
    if (!soPath.exists()) throw IllegalStateException("Ядро не скачано: $lib")
    // Skip re-init if same lib already loaded
    val alreadyLoaded = when (lib) {
      "xray-joly" -> GcXrayJolyCore.loaded
      "xray-last" -> GcXrayLastCore.loaded
      "uwuray" -> GcUwuCore.loaded
      "singbox" -> GcSbCore.loaded
      else -> false
    }
    // Each core's loaded flag makes load and gcInit run at most once per process per core; for
    // xray-last, check throws when gcInit returns error text.
    if (!alreadyLoaded) {
      when (lib) {
        "xray-joly" -> { GcXrayJolyCore.load(soPath.absolutePath); GcXrayJolyCore.gcInit(cfgDir.absolutePath) }
        "xray-last" -> { GcXrayLastCore.load(soPath.absolutePath); check(GcXrayLastCore.gcInit(cfgDir.absolutePath).isEmpty()) }
        "uwuray" -> { GcUwuCore.load(soPath.absolutePath); GcUwuCore.gcInit(cfgDir.absolutePath) }
        "singbox" -> { GcSbCore.load(soPath.absolutePath); GcSbCore.gcInit(cfgDir.absolutePath) }
      }
    }
  }

  /**
   * Stops only the named core, and only if its library is loaded; any other name does nothing.
   */
  private fun stopLibCore(lib: String) {
    if (lib == "xray-joly") { if (GcXrayJolyCore.loaded) GcXrayJolyCore.gcStop() }
    else if (lib == "xray-last") { if (GcXrayLastCore.loaded) GcXrayLastCore.gcStop() }
    else if (lib == "uwuray") { if (GcUwuCore.loaded) GcUwuCore.gcStop() }
    else if (lib == "singbox") { if (GcSbCore.loaded) GcSbCore.gcStop() }
  }

  private var monitor: FailoverMonitor? = null

  /**
   * Unlike stopLibCore, this stops every loaded core, not just currentLib.
   */
  private fun stopCore() {
    // Stop the failover monitor first, then destroy it.
    monitor?.let {
      it.stop()
      // Wait up to 3 s while a failover restart is still in flight.
      val deadline = System.currentTimeMillis() + 3000
      // Polls every 50 ms, at most about 60 times; an interrupted sleep ends the wait early.
      while (it.isRestarting && System.currentTimeMillis() < deadline) {
        try { Thread.sleep(50) } catch (t: Throwable) { break }
      }
      it.destroy()
    }
    monitor = null
    // One try covers all four calls, so a gcStop that throws skips the cores after it.
    try {
      if (GcSbCore.loaded) GcSbCore.gcStop()
      if (GcUwuCore.loaded) GcUwuCore.gcStop()
      if (GcXrayJolyCore.loaded) GcXrayJolyCore.gcStop()
      if (GcXrayLastCore.loaded) GcXrayLastCore.gcStop()
    } catch (_: Throwable) {}
    closeTun()
    notifyState(false)
    // A start still in progress is rejected here so its caller is not left waiting.
    pendingPromise?.reject("ERR_STOPPED", "VPN остановлен до завершения запуска", null)
    pendingPromise = null
  }

  /**
   * The previous monitor is always destroyed; a new one starts only with candidates, a non-blank
   * host and a port above 0.
   */
  private fun startFailoverMonitor(host: String?, port: Int, failoverJson: String?) {
    monitor?.destroy()
    monitor = null
    val candidates = parseFailoverJson(failoverJson)
    if (candidates.isEmpty() || host.isNullOrBlank() || port <= 0) return
    // The Boolean from restartLibCore tells the monitor whether the candidate config took.
    val mon = FailoverMonitor(applicationContext, candidates) { candidate -> restartLibCore(candidate.config) }
    monitor = mon
    mon.start(host, port)
  }

  /**
   * Reuses the current TUN without a new establish(); returns false when no TUN is open or gcStart
   * reports an error.
   */
  private fun restartLibCore(config: String): Boolean {
    val pfd = tunInterface ?: return false
    try {
      stopLibCore(currentLib)
      // Xray-family configs get the asset dir in their "env" block, as in startCore.
      var cfg = config
      if (currentLib == "uwuray" || currentLib == "xray-last" || currentLib == "xray-joly") {
        // JSON errors are swallowed here, so an unparsable candidate config goes to the core as
        // is.
        try {
          val assetDir = GeoAssets.xrayAssetDir(applicationContext)
          val obj = org.json.JSONObject(cfg)
          val env = obj.optJSONObject("env") ?: org.json.JSONObject().also { obj.put("env", it) }
          env.put("xray.location.asset", assetDir.absolutePath)
          cfg = obj.toString()
        } catch (_: Throwable) {}
      }
      // pfd.fd stays owned by pfd and is closed by closeTun; detachFd hands the core its own
      // duplicate that closing pfd leaves open.
      val fd = if (currentLib == "xray-last" || currentLib == "xray-joly") pfd.fd else pfd.dup().detachFd()
      val error = when (currentLib) {
        "xray-joly" -> GcXrayJolyCore.gcStart(cfg, fd)
        "xray-last" -> GcXrayLastCore.gcStart(cfg, fd)
        "uwuray" -> GcUwuCore.gcStart(cfg, fd)
        "singbox" -> GcSbCore.gcStart(cfg, fd)
        else -> "неизвестное ядро: $currentLib"
      }
      if (error.isNotEmpty()) { android.util.Log.e("NordaRix", "failover restart: $currentLib: $error"); return false }
      return true
    } catch (t: Throwable) {
      android.util.Log.e("NordaRix", "failover restart error", t)
      return false
    }
  }

  private fun closeTun() {
    try { tunInterface?.close() } catch (_: Throwable) {}
    tunInterface = null
  }

  /**
   * Sets isRunning before the listener runs, so a listener that reads isRunning sees the new
   * value.
   */
  private fun notifyState(running: Boolean) {
    isRunning.set(running)
    stateListener?.invoke(running)
  }

  /**
   * FLAG_IMMUTABLE with FLAG_UPDATE_CURRENT makes the notification's stop action deliver
   * ACTION_STOP to this service.
   */
  private val stopPendingIntent by lazy {
    PendingIntent.getService(this, NOTIFICATION_ID,
      Intent(this, LibCoreVpnService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
  // Keeps the foreground notification updated while connected.
  private val ticker by lazy { NotificationTicker(this, CHANNEL_ID, NOTIFICATION_ID, stopPendingIntent) }

  /**
   * Uses the special-use foreground type on Android Q and later, and the untyped call on older
   * releases.
   */
  private fun startForegroundSilently() {
    val notification = VpnNotifications.build(
      this, CHANNEL_ID, isRunning.get(), "", stopPendingIntent)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else { @Suppress("DEPRECATION") startForeground(NOTIFICATION_ID, notification) }
  }

  private fun updateNotification(running: Boolean) {
    // The stopped branch posts a not-running notification under the same id after the ticker
    // stops.
    if (running) ticker.start() else {
      ticker.stop()
      (getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager)
        .notify(NOTIFICATION_ID, VpnNotifications.build(
          this, CHANNEL_ID, false, "", stopPendingIntent))
    }
  }

  private fun stopForegroundCompat() {
    ticker.stop()   // stop the ticker before removing the notification
    // STOP_FOREGROUND_REMOVE also removes the notification, not just the foreground state.
    @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE)
  }

  private fun stopForegroundAndSelf() { stopForegroundCompat(); stopSelf() }

  /**
   * Called when the system revokes the VPN; the core and TUN are torn down before the service
   * ends.
   */
  override fun onRevoke() {
    stopCore()
    stopForegroundAndSelf()
    super.onRevoke()
  }

  override fun onDestroy() {
    ticker.stop()
    // Cores are stopped only when marked running, so destroying an idle service does not touch
    // them.
    if (isRunning.get()) stopCore()
    super.onDestroy()
  }
}
