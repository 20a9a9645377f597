package expo.modules.xraycore.example

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.xraycore.NordaRixTileService
import expo.modules.xraycore.XrayCoreModule
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Plays the Expo host's part for XrayCoreModule under Robolectric: makes the module with an
 * AppContext (the application and an activity), runs its definition and OnCreate, and calls its
 * functions as JS does. Services and activities that the code starts are run as Android would,
 * each intent to the same service instance, so a stop reaches the running one. The device has
 * this machine's ABI and a validated Wi-Fi network, as a phone would.
 */
class ModuleHost(private val out: (String) -> Unit = {}) {
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  val module = XrayCoreModule()
  val definition: ModuleDefinitionData
  val activities = ArrayList<ActivityController<out Activity>>()
  private val services = LinkedHashMap<String, Pair<ServiceController<out Service>, Int>>()
  private var startId = 0

  init {
    val abi = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
    ShadowBuild.setSupportedAbis(arrayOf(abi))
    connect(NetworkCapabilities.TRANSPORT_WIFI)
    module.appContext = AppContext(app, activity) { name, body ->
      events += name to body
      out("event $name ${body?.let { JSONObject(it) }}")
    }
    definition = module.definition()
    definition.onCreate()
  }

  /** What a JS promise settled with. */
  data class Result(val resolved: Boolean, val value: Any?, val code: String? = null, val message: String? = null) {
    override fun toString() =
      if (resolved) "resolved ${JSONObject.wrap(value)}" else "rejected $code: $message"
  }

  class HostPromise : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var result: Result? = null
      private set

    override fun resolve(value: Any?) = settle(Result(true, value))

    override fun reject(code: String, message: String?, cause: Throwable?) = settle(Result(false, null, code, message))

    @Synchronized private fun settle(r: Result) {
      check(result == null) { "promise already settled with $result" }
      result = r
      settled.countDown()
    }

    fun await(ms: Long) = settled.await(ms, TimeUnit.MILLISECONDS)
  }

  /** Calls a module function with JS values (a JS number arrives as a Double) without waiting. */
  fun start(name: String, vararg args: Any?): HostPromise {
    val promise = HostPromise()
    definition.call(name, args.map { if (it is Number) it.toDouble() else it }, promise)
    return promise
  }

  /** Calls a module function and runs the device until its promise settles. */
  fun call(name: String, vararg args: Any?): Result = await(start(name, *args))

  fun await(promise: HostPromise): Result {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (!promise.await(5)) {
      runPending()
      check(System.nanoTime() < deadline) { "no answer within 60 s" }
    }
    runPending()
    return promise.result!!
  }

  /** Runs the main looper and the services and activities started meanwhile, until all is idle. */
  fun runPending() {
    do {
      shadowOf(Looper.getMainLooper()).idle()
    } while (deliverService() || deliverActivity())
    stopFinished()
  }

  /** Lets [seconds] of device time pass. */
  fun passTime(seconds: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    runPending()
  }

  /** Makes [transport] (a NetworkCapabilities.TRANSPORT_*) the device's one validated network. */
  fun connect(transport: Int) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val previous = cm.allNetworks.toList()
    val network = ShadowNetwork.newInstance(100 + transport)
    val type = if (transport == NetworkCapabilities.TRANSPORT_CELLULAR) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).clearAllNetworks()
    shadowOf(cm).addNetwork(network, info)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    for (callback in shadowOf(cm).networkCallbacks) {
      previous.forEach(callback::onLost)
      callback.onAvailable(network)
    }
  }

  /** Delivers BOOT_COMPLETED as Android does after a restart. */
  fun boot() {
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    runPending()
  }

  /** Clicks the quick-settings tile; returns its state afterwards. */
  fun clickTile(): Int {
    val tile = Robolectric.buildService(NordaRixTileService::class.java).create().get()
    tile.onStartListening()
    tile.onClick()
    runPending()
    tile.updateTileState()
    return tile.qsTile.state
  }

  /** Runs one command line: `NAME [json args]`, `boot`, `tile` or `wait N`; prints what happened. */
  fun command(line: String) {
    val text = line.trim()
    if (text.isEmpty() || text.startsWith("#")) return
    out("> $text")
    val name = text.substringBefore(' ')
    val rest = text.substringAfter(' ', "").trim()
    when (name) {
      "boot" -> boot()
      "tile" -> out("tile state ${clickTile()}")
      "wait" -> passTime(rest.toLong())
      else -> {
        val json = JSONArray(rest.ifEmpty { "[]" })
        val args = Array(json.length()) { json.opt(it).takeUnless { v -> v == JSONObject.NULL } }
        out(call(name, *args).toString())
      }
    }
  }

  fun destroy() {
    runPending()
    definition.onDestroy()
  }

  private fun deliverService(): Boolean {
    val intent = shadowOf(app).nextStartedService ?: return false
    val className = intent.component!!.className
    @Suppress("UNCHECKED_CAST")
    val controller = services[className]?.first
      ?: Robolectric.buildService(Class.forName(className) as Class<Service>, intent).create()
    services[className] = controller to ++startId
    controller.withIntent(intent).startCommand(0, startId)
    stopFinished()
    return true
  }

  /** Destroys each service that stopped itself, as Android does. */
  private fun stopFinished() {
    val stopped = services.filterValues { (controller, lastStartId) ->
      val shadow = shadowOf(controller.get())
      shadow.isStoppedBySelf || shadow.stopSelfId == lastStartId
    }
    for ((className, pair) in stopped) {
      services.remove(className)
      pair.first.destroy()
    }
  }

  /** Launches the activities of this app that were started; others are the system's. */
  private fun deliverActivity(): Boolean {
    val intent = shadowOf(app).nextStartedActivity ?: return false
    val className = intent.component?.className ?: return true
    if (!className.startsWith("expo.modules.xraycore")) return true
    @Suppress("UNCHECKED_CAST")
    activities += Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup()
    return true
  }
}
