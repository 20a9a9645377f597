package expo.modules.xraycore.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/**
 * The start: runs XrayCoreModule the way its host does and reads commands, one a line, from the
 * file that -Dcommands names (see src/example/commands.txt):
 *
 *     mvn -B -q test -Dtest=XrayCoreHost -Dcommands=src/example/commands.txt
 */
@RunWith(RobolectricTestRunner::class)
class XrayCoreHost {
  @Test
  fun run() {
    val commands = File(requireNotNull(System.getProperty("commands")) { "name the commands file with -Dcommands=<file>" })
    // The user has already allowed this app's VPN.
    ShadowVpnService.setPrepareResult(null)
    val host = ModuleHost(::println)
    commands.forEachLine(action = host::command)
    host.destroy()
  }
}
