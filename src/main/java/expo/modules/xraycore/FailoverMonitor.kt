package expo.modules.xraycore

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Нативный автосвитч серверов: пока VPN поднят, пингует endpoint текущего
 * сервера (host:port), при [MAX_FAILURES] неудачах подряд переключает core на
 * следующий доступный запасной кандидат по кругу.
 *
 * [restart] перезапускает VPN с кандидатом и возвращает true при успехе.
 */
class FailoverMonitor(
    private val context: Context,
    private val candidates: List<FailoverCandidate>,
    private val restart: (FailoverCandidate) -> Boolean,
) {
    // Текущий endpoint, который пингуется.
    private var host: String = ""
    private var port: Int = 0
    /**
     * Starting at -1 makes the first ring begin at candidate 0. The endpoint passed to start is
     * never part of the ring.
     */
    private var index: Int = -1  // -1 = стартовый (вне списка); кольцо идёт с index+1
    private var failures = 0
    @Volatile private var running = false
    /**
     * Written on the handler thread and read through isRestarting from other threads.
     */
    @Volatile private var restarting = false
    private val thread = HandlerThread("gc-failover").apply { start() }
    private val handler = Handler(thread.looper)
    private var wakeLock: PowerManager.WakeLock? = null

    // Идёт ли сейчас переключение core (рестарт кандидата).
    val isRestarting: Boolean get() = restarting

    private val checkRunnable = object : Runnable {
        override fun run() {
            if (!running) return
            check()
            // running is checked again after check(), so a stop during a slow ping ends the loop.
            if (running) handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun start(host: String, port: Int) {
        // With no candidates or no endpoint the monitor stays idle and takes no wake lock.
        if (candidates.isEmpty() || host.isBlank() || port <= 0) return
        this.host = host
        this.port = port
        this.index = -1
        this.failures = 0
        running = true
        acquireWakeLock()
        // Цикл проверок идёт на фоновом хендлере (HandlerThread): TCP-пинг может
        // занять секунды.
        handler.removeCallbacks(checkRunnable)
        handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS)
        Log.i(TAG, "started for $host:$port, candidates=${candidates.size}")
    }

    fun stop() {
        running = false
        handler.removeCallbacks(checkRunnable)
        releaseWakeLock()
    }

    fun destroy() {
        stop()
        // The thread is quit for good, so this instance cannot be started again after destroy.
        thread.quitSafely()
    }

    // PARTIAL_WAKE_LOCK держится, пока монитор запущен (start…stop).
    private fun acquireWakeLock() {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // This lock has no timeout and stays held until releaseWakeLock. Since it is not
            // reference counted, one release frees it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NordaRix:Failover")
                .apply { setReferenceCounted(false); acquire() }
        } catch (t: Throwable) {
            Log.e(TAG, "acquire wakelock failed", t)
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Throwable) {}
        wakeLock = null
    }

    private fun check() {
        try {
            // Без проверенной внешней сети неудачный пинг ничего не говорит о
            // сервере — счётчик сбрасываем.
            if (!hasValidatedExternalNetwork()) { failures = 0; return }
            if (tcpPing(host, port)) {
                if (failures > 0) Log.i(TAG, "$host:$port reachable again")
                failures = 0
                return
            }
            failures += 1
            Log.w(TAG, "ping failed for $host:$port ($failures/$MAX_FAILURES)")
            // The first check runs one interval after start, and each ping can take up to 4 s
            // before the next 10 s delay. Three failures therefore trigger a switch about 42 s
            // after the outage in the worst case.
            if (failures >= MAX_FAILURES) switchToNext()
        } catch (t: Throwable) {
            Log.e(TAG, "check error", t)
        }
    }

    private fun switchToNext() {
        // Если сеть пропала — не переключаемся, счётчик начинаем с нуля.
        if (!hasValidatedExternalNetwork()) { failures = 0; return }
        val n = candidates.size
        if (n == 0) return
        // Кольцо по порядку кандидатов: [index+1 .. index+N]. Первый reachable +
        // успешный рестарт → переключаемся.
        // Все недоступны / рестарт не взлетел → остаёмся на текущем.
        for (step in 1..n) {
            // A stop during the ring ends it, so no candidate is started after the user disconnects.
            if (!running) return
            // The double modulo keeps j in 0 until n. With n = 3 and index = -1, steps 1..3 give j
            // = 0, 1, 2. With index = 1 they give 2, 0, 1, so the current candidate is tried last.
            val j = ((index + step) % n + n) % n
            val c = candidates[j]
            if (!tcpPing(c.host, c.port)) {
                Log.w(TAG, "candidate ${c.host}:${c.port} unreachable — skip")
                continue
            }
            Log.i(TAG, "switching to ${c.host}:${c.port}")
            // The flag is volatile because isRestarting is read off the handler thread. The
            // finally clears it even when restart throws.
            restarting = true
            val ok = try {
                restart(c)
            } catch (t: Throwable) {
                Log.e(TAG, "restart error", t)
                false
            } finally {
                restarting = false
            }
            if (ok) {
                // The ring position and pinged endpoint change only after restart succeeds. A
                // failed candidate leaves the current server in place.
                index = j
                host = c.host
                port = c.port
                failures = 0
                Log.i(TAG, "switched OK to ${c.host}:${c.port}")
                return
            }
            Log.w(TAG, "candidate ${c.host}:${c.port} failed to start")
        }
        Log.e(TAG, "no reachable candidate — stay on current server")
        // Resetting after a fully failed ring means the next ring waits for another MAX_FAILURES
        // failed checks.
        failures = 0
    }

    // Проба host:port: установить TCP-соединение с таймаутом [PING_TIMEOUT_MS]
    // и сразу закрыть, без отправки данных. Успех = коннект удался.
    private fun tcpPing(h: String, p: Int): Boolean = try {
        // Success only means the TCP connect was accepted. Host resolution or connect failure,
        // including timeout, counts as unreachable.
        Socket().use { it.connect(InetSocketAddress(h, p), PING_TIMEOUT_MS) }
        true
    } catch (_: Throwable) {
        false
    }

    // Есть ли не-VPN сеть с проверенным доступом в интернет (VPN-интерфейсы,
    // в том числе наш туннель, не учитываются).
    private fun hasValidatedExternalNetwork(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            cm.allNetworks.any { n ->
                val c = cm.getNetworkCapabilities(n) ?: return@any false
                // VPN transports are excluded because the tunnel itself shows up as a network.
                !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        } catch (_: Throwable) {
            false
        }
    }

    companion object {
        private const val TAG = "GCFailover"
        private const val CHECK_INTERVAL_MS = 10_000L
        private const val PING_TIMEOUT_MS = 4_000
        private const val MAX_FAILURES = 3
    }
}
