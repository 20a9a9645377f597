package expo.modules.xraycore.example

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/**
 * The start: runs XrayCoreModule the way its host does and reads commands, one a line, from the
 * file that -Dcommands names (see src/example/commands.txt):
 *
 *     mvn -B -q test -Dtest=XrayCoreHost -Dcommands=src/example/commands.txt
 *
 * A local server hands out the native cores' stand-in: `$CORE_URL`, `$CORE_SHA256` and
 * `$CORE_SIZE` in a command name it, `$SERVER_PORT` is its port. `restart` ends the app's process
 * and runs the commands after it in a new one, as a process holds one core only.
 */
@RunWith(RobolectricTestRunner::class)
class XrayCoreHost {
  @Test
  fun run() {
    val commands = File(requireNotNull(System.getProperty("commands")) { "name the commands file with -Dcommands=<file>" })
    val lines = commands.readLines()
    val restart = lines.indexOfFirst { it.trim() == "restart" }
    // The user has already allowed this app's VPN.
    ShadowVpnService.setPrepareResult(null)
    val host = ModuleHost(::println)
    CoreServer().use { server ->
      for (line in if (restart < 0) lines else lines.subList(0, restart)) {
        val named = mapOf("CORE_URL" to server.url("cores/core.so"), "CORE_SHA256" to server.sha256,
          "CORE_SIZE" to "${server.library.size}", "SERVER_PORT" to "${server.port}")
        host.command(named.entries.fold(line) { text, (name, value) -> text.replace("$$name", value) })
      }
    }
    host.destroy()
    if (restart >= 0) restartWith(lines.drop(restart + 1))
  }

  /** Runs [rest] in a new process of this host, with this one's class path and settings. */
  private fun restartWith(rest: List<String>) {
    println("> restart")
    val file = File.createTempFile("commands-", ".txt").apply { writeText(rest.joinToString("\n")); deleteOnExit() }
    val settings = listOf("robolectric.usePreinstrumentedJars", "native.cores", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
      .mapNotNull { key -> System.getProperty(key)?.let { "-D$key=$it" } }
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(
      listOf(java, "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")) + settings +
        listOf("-Dcommands=${file.path}", XrayCoreHost::class.java.name),
    ).redirectErrorStream(true).start()
    process.inputStream.bufferedReader().forEachLine(::println)
    check(process.waitFor() == 0) { "the restarted app failed" }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(XrayCoreHost::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
