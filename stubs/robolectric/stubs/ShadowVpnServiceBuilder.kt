// Stand-in for the device's TUN interface: Robolectric has none, and VpnService.Builder's own
// address parsing and establish() need the device. This shadow holds what a service sets on its
// builder and hands out a real open file descriptor from establish(), or null while
// VpnService.prepare says the user's consent is missing, as Android does.
// robolectric.properties registers it for every Robolectric run of the project.
package stubs

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
  @RealObject private lateinit var builder: VpnService.Builder

  val addresses = ArrayList<String>()
  val routes = ArrayList<String>()
  val dnsServers = ArrayList<String>()
  val allowedApplications = ArrayList<String>()
  val disallowedApplications = ArrayList<String>()
  var blocking = false
    private set

  private val service: VpnService
    get() = ReflectionHelpers.getField(builder, "this$0")

  @Implementation
  protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
    addresses += "$address/$prefixLength"
    return builder
  }

  @Implementation
  protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
    routes += "$address/$prefixLength"
    return builder
  }

  @Implementation
  protected fun addDnsServer(address: String): VpnService.Builder {
    dnsServers += address
    return builder
  }

  @Implementation
  protected fun addAllowedApplication(packageName: String): VpnService.Builder {
    if (disallowedApplications.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
    verifyInstalled(packageName)
    allowedApplications += packageName
    return builder
  }

  @Implementation
  protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
    if (allowedApplications.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
    verifyInstalled(packageName)
    disallowedApplications += packageName
    return builder
  }

  @Implementation
  protected fun setBlocking(blocking: Boolean): VpnService.Builder {
    this.blocking = blocking
    return builder
  }

  @Implementation
  protected fun establish(): ParcelFileDescriptor? {
    if (VpnService.prepare(service) != null) return null
    established = this
    val tun = File(service.cacheDir, "tun0")
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
  }

  /** Throws NameNotFoundException for a package that is not installed, as the real builder does. */
  private fun verifyInstalled(packageName: String) {
    service.packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0))
  }

  companion object {
    /** The builder whose interface was established last. */
    @JvmStatic var established: ShadowVpnServiceBuilder? = null
  }
}
