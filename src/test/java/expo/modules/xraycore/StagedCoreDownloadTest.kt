/*
 * Checks the two staged core downloads through module calls. A plain http URL, a host other than
 * the expected one, or a wrong size is each refused with ERR_DOWNLOAD before any request reaches
 * the server. A correct call installs the file under cores/ and reports it in the status map.
 */
package expo.modules.xraycore

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import expo.modules.xraycore.example.CoreServer
import expo.modules.xraycore.example.ModuleHost
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The staged, verified downloads of xray-joly and xray-last. raw.githubusercontent.com resolves to
 * this machine (-Djdk.net.hosts.file), where an HTTPS server with the build's test certificate
 * (-Djavax.net.ssl.trustStore) serves the cores' stand-in library.
 */
@RunWith(RobolectricTestRunner::class)
class StagedCoreDownloadTest {

    private val host = ModuleHost()

    /**
     * The trust store is loaded as the key store, so the server presents the certificate the
     * client already trusts. The server binds loopback port 443 because the https URL names no
     * port.
     */
    private fun httpsServer(): HttpsServer {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
        }
    }

    private fun downloadStagesVerifiesAndActivates(download: String, status: String, path: String, fileName: String) {
        CoreServer(httpsServer()).use { server ->
            val size = server.library.size
            val url = "https://raw.githubusercontent.com$path" + "1.2.3.so"
            // Request count before the refused calls; the count must not change, so each refusal
            // happens before any connection.
            val before = server.requests.get()
            // One change per refused call: the http scheme, localhost as the host, and a size of
            // 999999 that differs from the library's size.
            for (refused in listOf(
                host.call(download, url.replace("https:", "http:"), server.sha256, size, "1.2.3"),
                host.call(download, url.replace("raw.githubusercontent.com", "localhost"), server.sha256, size, "1.2.3"),
                host.call(download, url, server.sha256, 999_999, "1.2.3"),
            )) {
                assertEquals("ERR_DOWNLOAD", refused.code)
            }
            assertEquals(before, server.requests.get())

            val installed = File(host.app.filesDir, "cores/$fileName")
            // When every check passes, the call returns the installed path. The file is named by
            // fileName, not by the versioned name in the URL.
            assertEquals(installed.path, host.call(download, url, server.sha256, size, "1.2.3").value)
            assertEquals(100, host.events.last().second!!["progress"])
            // After activation the version is 1.2.3, the pending version is empty, and the core is
            // not yet loaded.
            assertEquals(
                mapOf(
                    "downloaded" to true, "size" to size.toLong(), "path" to installed.path,
                    "version" to "1.2.3", "pendingVersion" to "", "loaded" to false,
                ),
                host.call(status).value,
            )
        }
    }

    @Test
    fun xrayJolyIsStagedVerifiedAndActivated() =
        downloadStagesVerifiesAndActivates("downloadXrayJoly", "xrayJolyStatus", "/example-owner/example-repo/main/cores/xray-joly-v", "libxrayjoly.so")

    @Test
    fun xrayLastIsStagedVerifiedAndActivated() =
        downloadStagesVerifiesAndActivates("downloadXrayLast", "xrayLastStatus", "/example-owner/ghostcloudcore_new/main/cores/xray-last-v", "libxraylast.so")
}
