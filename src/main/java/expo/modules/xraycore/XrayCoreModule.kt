/*
 * Defines the Expo native module "XrayCore", which lets JavaScript start and stop three VPN
 * services, query their state, download and load cores, run pings, and read per-app traffic and
 * app lists. On creation it attaches a state notifier to each VPN service and registers a
 * connectivity callback that emits onNetworkTypeChanged only when the derived network type differs
 * from the last one sent. On destruction it unregisters that callback. Start calls first store the
 * JS promise in the service's pendingPromise field, then launch the service with an intent built
 * from the positional arguments. Slow work is handed to task objects that run on new threads and
 * settle the promise.
 */
package expo.modules.xraycore

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class XrayCoreModule : Module() {

  companion object {
    /**
     * Log tag used by the Log.e and Log.w calls in this class.
     */
    const val TAG = "NordaRix"

    @Volatile
    var isRunning: Boolean = false

    @Volatile
    var tun2socksRunning: Boolean = false

    @Volatile
    var xrayRunning: Boolean = false
  }

  /**
   * requireNotNull throws once the React context is gone, so every helper below that touches
   * context must run while the module is still attached.
   */
  val context: Context
    get() = requireNotNull(appContext.reactContext)

  private var statsFlushCounter: Long = 0

  @Volatile
  private var procsAlive: Boolean = false

  private val denyLogCount = java.util.concurrent.atomic.AtomicLong(0)

  private var denyLogTotalSeen: Long = 0

  private var denyLogLastMs: Long = 0
  private var denyLogLastCount: Long = 0

  private val trafficXDeltaCount = java.util.concurrent.atomic.AtomicLong(0)

private var statsPreGracePhase: Int = 0
private var statsPreGraceTicks: Int = 0
private var statsGraceTicks = 0
private var statsChainBrokenTicks = 0
private var deepPathOutageTicks = 0

    private var lastXrayRpc: String = "unknown"

    private var pingLogLastSec: Long = 0

    private var monitorThread: Thread? = null
    @Volatile
    private var monitorRunning: Boolean = false

    /**
     * Holds the exact callback instance that was registered, because unregisterNetworkCallback
     * needs that same object. It stays null if registration failed.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val mainHandler = Handler(android.os.Looper.getMainLooper())

    // Son gönderilen ağ tipi; yalnız değiştiğinde olay gönderilir.
    @Volatile
    private var lastNetType: String = ""

    /**
     * Lives as long as the module and is handed to AppIconLoader, so icons loaded by one
     * getAppIcon call stay available to later calls. The concurrent map tolerates access from
     * several threads.
     */
    private val appIconCache = ConcurrentHashMap<String, String>()

    override fun definition() = ModuleDefinition {
        Name("XrayCore")

        // Any name passed to sendEvent must be declared here. This class itself sends only
        // onNetworkTypeChanged, from the watcher.
        Events("onVpnStateChanged", "onNetworkTypeChanged", "onCoreDownloadProgress")

        OnCreate {
            // A VPN started from the tile or at boot reaches JS through these listeners too.
            XrayVpnService.stateListener = XrayVpnStateNotifier(this@XrayCoreModule)
            CoreVpnService.stateListener = CoreVpnStateNotifier(this@XrayCoreModule)
            LibCoreVpnService.stateListener = LibCoreVpnStateNotifier(this@XrayCoreModule)
            // Runs after the notifiers are attached, so network events and VPN state events both
            // have a module to send through.
            startNetworkWatcher()
        }

        OnDestroy {
            // This is skipped when registration never succeeded. If the service lookup fails, the
            // as? cast and ?. call turn the unregister into a no-op.
            networkCallback?.let {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                    ?.unregisterNetworkCallback(it)
            }
            // Cleared so that a second destroy does not try to unregister the same callback again.
            networkCallback = null
        }

        Function("isVpnRunning", body = IsVpnRunningFunction()::invoke)
        Function("isCoreRunning", body = IsCoreRunningFunction()::invoke)
        Function("isLibCoreRunning", body = IsLibCoreRunningFunction()::invoke)
        Function("getAbi", body = GetAbiFunction()::invoke)
        Function("getSelfTraffic", body = GetSelfTrafficFunction()::invoke)
        Function("truncateFile", TruncateFilePathType::invoke,
            body = TruncateFileFunction(this)::invoke)
        Function("getNetworkType") { netTypeNow() }
        Function("getInstalledPackages") { installedPackageNames() }
        Function("hasUsageStatsPermission") { usageStatsGranted() }
        // Arguments arrive in declared order, key first and value second, and both are cast to
        // String before being written to the native settings prefs.
        Function("setNativeSetting", SetNativeSettingKeyType::invoke,
            SetNativeSettingValueType::invoke) { args ->
            GcNativeSettings.prefs(context).edit().putString(args[0] as String, args[1] as String).apply()
        }
        Function("xrayJolyStatus") { XrayJolyFiles.status(context) }
        Function("xrayLastStatus") { XrayLastFiles.status(context) }
        // The stop is delivered as an ACTION_STOP intent that the running service handles in its
        // command path. Returning Unit gives JS an undefined result.
        Function("stopVpn") {
            context.startService(Intent(context, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_STOP))
            Unit
        }
        Function("stopLibCore") {
            context.startService(Intent(context, LibCoreVpnService::class.java).setAction(LibCoreVpnService.ACTION_STOP))
            Unit
        }

        AsyncFunction("startVpn", StartVpnConfigType, StartVpnAllowedType, StartVpnDisallowedType,
            StartVpnHostType, StartVpnPortType, StartVpnFailoverType, StartVpnServerNameType) { args, promise ->
            // The service resolves the promise once the core runs, or rejects it.
            XrayVpnService.pendingPromise = promise
            // The seven arguments are passed in the order startIntent indexes them: config,
            // allowed, disallowed, host, port, failover, serverName.
            startVpnService(startIntent(XrayVpnService::class.java, XrayVpnService.ACTION_START, args.asList()))
        }
        AsyncFunction("startLibCore", StartLibCoreLibType, StartLibCoreConfigType, StartLibCoreAllowedType,
            StartLibCoreDisallowedType, StartLibCoreHostType, StartLibCorePortType,
            StartLibCoreFailoverType, StartLibCoreServerNameType::invoke) { args, promise ->
            LibCoreVpnService.pendingPromise = promise
            // drop(1) removes the lib name so the remaining list lines up with startIntent's
            // indices. For args [lib, config, allowed, …], config lands at index 0 and port at
            // index 4, and lib travels as its own "lib" extra.
            startVpnService(startIntent(LibCoreVpnService::class.java, LibCoreVpnService.ACTION_START, args.drop(1))
                .putExtra("lib", args[0] as String))
        }
        AsyncFunction("requestVpnPermission") { _, promise ->
            GhostVpnPermissionActivity.request(requireNotNull(appContext.currentActivity), ResolveBooleanTask(promise))
        }
        AsyncFunction("loadCore", LoadCoreLibType) { args, promise ->
            thread(block = LoadCore(args[0] as String, this@XrayCoreModule, promise))
        }
        AsyncFunction("getCoreVersion", GetCoreVersionCoreNameType) { args, promise ->
            thread(block = CoreVersionReader(this@XrayCoreModule, args[0] as String, promise))
        }
        AsyncFunction("downloadCore", DownloadCoreNameType, DownloadCoreUrlType, DownloadCoreSizeType,
            DownloadCoreSha256Type) { args, promise ->
            thread(block = RemoteCoreDownloader(args[0] as String, this@XrayCoreModule, args[1] as String,
                args[2] as Double, args[3] as String, promise))
        }
        AsyncFunction("downloadXrayJoly", DownloadXrayJolyUrlType, DownloadXrayJolySha256Type, DownloadXrayJolySizeType,
            DownloadXrayJolyVersionType) { args, promise ->
            thread(block = JolyCoreDownloadTask(args[2] as Double, this@XrayCoreModule, args[0] as String,
                args[1] as String, args[3] as String, promise))
        }
        AsyncFunction("downloadXrayLast", DownloadXrayLastUrlType, DownloadXrayLastSha256Type, DownloadXrayLastSizeType,
            DownloadXrayLastVersionType) { args, promise ->
            thread(block = LastCoreDownloadTask(args[2] as Double, this@XrayCoreModule, args[0] as String,
                args[1] as String, args[3] as String, promise))
        }
        AsyncFunction("pingBatch", PingBatchConfigsType, PingBatchTimeoutType,
            PingBatchUrlType::invoke) { args, promise ->
            thread(block = PingBatchTask(args[0] as String, args[1] as Int, args[2] as String?, promise, this@XrayCoreModule))
        }
        AsyncFunction("tcpPing", TcpPingHostType, TcpPingPortType, TcpPingTimeoutType,
            body = TcpPingAsyncFunction())
        AsyncFunction("quicPing", QuicPingHostType, QuicPingPortType, QuicPingTimeoutType,
            body = QuicPingAsyncFunction(this))
        AsyncFunction("readTail", ReadTailPathType::invoke,
            ReadTailMaxBytesType::invoke, body = ReadTailAsyncFunction())
        AsyncFunction("getInstalledApps", GetInstalledAppsIncludeSystemType::invoke) { args, promise ->
            thread(block = AppListTask(this@XrayCoreModule, args[0] as Boolean, promise))
        }
        AsyncFunction("getAppIcon", GetAppIconPackageNameType::invoke,
            body = AppIconLoader(appIconCache, this@XrayCoreModule))
        AsyncFunction("getUidTraffic") { _, promise ->
            thread(block = UidTrafficTask(this@XrayCoreModule, promise))
        }
    }

    /**
     * Start intent with the extras GcBootReceiver sends. [args] are config, allowed, disallowed,
     * host, port, failover and serverName; empty strings and a port of 0 are left out.
     */
    private fun startIntent(service: Class<*>, action: String, args: List<Any?>): Intent {
        // config is always put on the intent. A null or non-String config makes the cast throw
        // before the service is started.
        val intent = Intent(context, service).setAction(action).putExtra("config", args[0] as String)
        val port = args[4] as Int
        // A port of 0 or below adds no "port" extra, so the service sees no port at all rather
        // than a zero.
        if (port > 0) intent.putExtra("port", port)
        val texts = listOf("allowed" to args[1], "disallowed" to args[2], "host" to args[3],
            "failover" to args[5], "serverName" to args[6])
        for ((key, value) in texts) {
            // Null and empty strings are both skipped. For example, allowed "a,b" is added while
            // disallowed "" adds no extra.
            if (!(value as String?).isNullOrEmpty()) intent.putExtra(key, value)
        }
        return intent
    }

    private fun startVpnService(intent: Intent) {
        // From Android O, a service started in the background must be launched with
        // startForegroundService and then call startForeground quickly. Older versions use plain
        // startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Any failure, including a missing service or a registration error, is only logged.
     * networkCallback then stays null and no type events are sent.
     */
    private fun startNetworkWatcher() {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                // All three callbacks funnel into emit, which recomputes the type from every
                // network instead of using the network passed to the callback.
                override fun onAvailable(network: Network) = emit()
                override fun onLost(network: Network) = emit()
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = emit()
                private fun emit() {
                    val type = netTypeNow()
                    // Capability changes can fire repeatedly for the same state, so only a real
                    // change is sent. A wifi→wifi update is dropped, while wifi→mobile sends
                    // {type: "mobile"}.
                    if (type != lastNetType) {
                        lastNetType = type
                        sendEvent("onNetworkTypeChanged", mapOf("type" to type))
                    }
                }
            }
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    // Yalnız internet yetkili ağları dinle.
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                cb
            )
            networkCallback = cb
            // Seeding lastNetType after registering means a first callback that reports the
            // current type sends nothing.
            lastNetType = netTypeNow()
        } catch (e: Throwable) {
            Log.e(TAG, "network watcher failed", e)
        }
    }

    /**
     * The result comes from the first qualifying network in allNetworks order. It returns "none"
     * when no network qualifies or when any call throws.
     */
    private fun netTypeNow(): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return "none"
            // Ağ tipini VPN olmayan, internet yetkili ilk fiziksel ağdan türet.
            val all = cm.allNetworks
            for (net in all) {
                val c = cm.getNetworkCapabilities(net) ?: continue
                // VPN networks are skipped, so while the tunnel is up the underlying physical
                // transport is reported instead of the VPN.
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                if (!c.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    )
                ) continue
                return when {
                    // The checks run in this order, so a network reporting both wifi and cellular
                    // transports is labelled "wifi".
                    c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
            }
            "none"
        } catch (e: Throwable) {
            "none"
        }
    }

    // Yüklü paketlerin isim listesi.
    @SuppressLint("QueryPermissionsNeeded")
    private fun installedPackageNames(): String {
        // Returns one comma-separated string of package names, or "" on any error. From Android
        // 11, package visibility rules limit which packages getInstalledPackages returns.
        return try {
            val pm = context.packageManager
            val pkgs = pm.getInstalledPackages(0)
            // Virgül-ayrılı liste döner.
            pkgs.joinToString(",") { it.packageName }
        } catch (e: Throwable) {
            ""
        }
    }

    // Usage Access (PACKAGE_USAGE_STATS) izni var mı? true = NetworkStatsManager
    // per-uid özet okunabilir.
    fun usageStatsGranted(): Boolean {
        // true only when the usage-stats app-op resolves to MODE_ALLOWED for this app's uid. A
        // missing service or any exception yields false.
        return try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE)
                as? AppOpsManager ?: return false
            // Op sabitini reflect ile çöz; bulunamazsa bilinen değeri kullan.
            var op = "android:get_usage_stats"
            // The op string is read from the platform constant by reflection. If the field cannot
            // be read, the literal assigned above is kept.
            try {
                op = Class.forName("android.app.AppOpsManager")
                    .getField("OPSTR_GET_USAGE_STATS").get(null) as String
            } catch (_: Throwable) {
            }
            // From Q onward, unsafeCheckOpNoThrow is used; earlier versions fall back to the
            // deprecated checkOpNoThrow. Both return a mode instead of throwing on denial.
            val mode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(op, android.os.Process.myUid(), context.packageName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(op, android.os.Process.myUid(), context.packageName)
            }
            mode == AppOpsManager.MODE_ALLOWED
        } catch (e: Throwable) {
            false
        }
    }

    // Per-uid wifi + mobil toplam trafiği NetworkStatsManager.querySummary ile,
    // tamamen reflection üzerinden okunur.
    //
    // Return formatı (haritalar dizisi):
    //   [{ uid:Int, packageName:String, appName:String, rx:Long, tx:Long }, ...]
    // Sistem uid'leri (< 10000) ve kendi paketimiz atlanır; hata olursa null döner.
    fun uidTrafficViaStatsManager(): List<Map<String, Any?>>? {
        // The android.app.usage class is tried first, then the android.net name. If neither loads,
        // the function returns null before touching any system service.
        val appNsmClass: Class<*>? = try {
            Class.forName("android.app.usage.NetworkStatsManager")
        } catch (_: Throwable) { null }
        val legacyNsmClass: Class<*>? = try {
            Class.forName("android.net.NetworkStatsManager")
        } catch (_: Throwable) { null }
        val nsmClass: Class<*> = appNsmClass ?: legacyNsmClass ?: return null
        return try {
            val nsm = context.getSystemService(Context.NETWORK_STATS_SERVICE) ?: return null

            // Looks up querySummary(networkType, subscriberId, startTime, endTime). It is invoked
            // below with a null subscriberId.
            val summaryMethod = nsmClass.getMethod(
                "querySummary",
                Int::class.javaPrimitiveType,
                String::class.java,
                java.lang.Long.TYPE, java.lang.Long.TYPE
            )

            val pm = context.packageManager
            val ownPackage = context.packageName
            val rxByUid = LinkedHashMap<Int, Long>()
            val txByUid = LinkedHashMap<Int, Long>()
            // The query window runs from 0 to now, so the summary covers all recorded history
            // rather than a recent period.
            val endTs = System.currentTimeMillis()

            // Only wifi and mobile are summed, so traffic on other transports such as ethernet is
            // not counted.
            val networkTypes = intArrayOf(
                android.net.ConnectivityManager.TYPE_WIFI,
                android.net.ConnectivityManager.TYPE_MOBILE
            )
            for (networkType in networkTypes) {
                val iterableStats: Any = try {
                    // If the query for one network type fails or returns null, that type is
                    // skipped and the other is still read.
                    summaryMethod.invoke(nsm, networkType, null, 0L, endTs)
                } catch (_: Throwable) { null } ?: continue

                // The stats object holds native resources, so it is closed on every way out.
                try {
                    val hasNextM = iterableStats.javaClass.getMethod("hasNextBucket")

                    // Argümansız nextBucket() varsa doğrudan bucket döner.
                    val nextM: Method? = try {
                        iterableStats.javaClass.getMethod("nextBucket")
                    } catch (_: Throwable) { null }

                    // Yoksa boş bir Bucket oluşturulup getNextBucket(bucket) ile doldurulur.
                    var bucketVar: Any? = null
                    var bucketM: Method? = null
                    if (nextM == null) {
                        val bucketClass: Class<*> = try {
                            Class.forName("android.app.usage.NetworkStats\$Bucket")
                        } catch (_: Throwable) { null }
                            ?: try {
                                Class.forName("android.net.NetworkStats\$Bucket")
                            } catch (_: Throwable) { null }
                            ?: continue
                        // This single Bucket instance is refilled on every iteration. Its fields
                        // are read at once, before the next fill overwrites them.
                        bucketVar = bucketClass.getDeclaredConstructor().newInstance()
                        bucketM = try {
                            iterableStats.javaClass.getMethod("getNextBucket", bucketClass)
                        } catch (_: Throwable) {
                            try { iterableStats.javaClass.getMethod("nextBucket", bucketClass) } catch (_: Throwable) { null }
                        } ?: continue
                    }

                    // The reflective call returns a boxed Boolean, so == true both unboxes it and
                    // treats null as the end of the buckets.
                    while (hasNextM.invoke(iterableStats) == true) {
                        val filled: Any = if (nextM != null) {
                            nextM.invoke(iterableStats) ?: continue
                        } else {
                            // When the fill call does not return true, the bucket is skipped and
                            // the loop checks hasNextBucket again.
                            if (bucketM?.invoke(iterableStats, bucketVar) != true || bucketVar == null) continue
                            bucketVar
                        }
                        val uid = filled.javaClass.getMethod("getUid").invoke(filled) as Int
                        // Uids below FIRST_APPLICATION_UID belong to the system and are ignored.
                        if (uid < android.os.Process.FIRST_APPLICATION_UID) continue
                        val rx = (filled.javaClass.getMethod("getRxBytes").invoke(filled) as Long)
                        val tx = (filled.javaClass.getMethod("getTxBytes").invoke(filled) as Long)
                        // Bytes add up across buckets and across both network types. For example,
                        // uid 10123 with 500 rx on wifi and 200 rx on mobile ends with rx 700.
                        // Non-positive values are not recorded.
                        if (rx > 0) rxByUid[uid] = (rxByUid[uid] ?: 0L) + rx
                        if (tx > 0) txByUid[uid] = (txByUid[uid] ?: 0L) + tx
                    }
                } finally {
                    (iterableStats as? AutoCloseable)?.close()
                }
            }

            val result = ArrayList<Map<String, Any?>>()
            val seen = LinkedHashSet<Int>()
            // Traffic is keyed by uid, so the totals are attributed by walking the installed
            // packages.
            for (app in pm.getInstalledPackages(0)) {
                val appInfo = app.applicationInfo ?: continue
                val uid = appInfo.uid
                if (uid < android.os.Process.FIRST_APPLICATION_UID) continue
                // Packages that share a uid are reported once, under the first one seen. Because
                // the uid is marked seen before the own-package check, a uid shared with this app
                // is dropped entirely.
                if (!seen.add(uid)) continue
                if (app.packageName == ownPackage) continue
                val rx = rxByUid[uid] ?: 0L
                val tx = txByUid[uid] ?: 0L
                // Apps with no recorded traffic in either direction are left out of the result.
                if (rx <= 0 && tx <= 0) continue
                // The user-visible label is used as the name, falling back to the package name
                // when no label is loaded.
                val appName: String = appInfo.loadLabel(pm)?.toString() ?: app.packageName
                result.add(
                    mapOf(
                        "uid" to uid,
                        "packageName" to app.packageName,
                        "appName" to appName,
                        "rx" to rx,
                        "tx" to tx,
                    )
                )
            }
            result
        } catch (e: Throwable) {
            // Any reflection or service error is logged with its message and turns the whole
            // result into null, not a partial list.
            Log.w(TAG, "uidTrafficViaStatsManager failed: ${e.message}")
            null
        }
    }
}
