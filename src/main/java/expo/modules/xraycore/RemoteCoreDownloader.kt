/*
 * Downloads a core binary into the app's cores directory, streaming it to a temporary file while
 * hashing it with SHA-256 and emitting percentage progress events. Only when the byte count and
 * checksum match is the file renamed to its final name and the promise resolved with that path;
 * any failure rejects with ERR_DOWNLOAD.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

internal class RemoteCoreDownloader(
    private val name: String,
    private val module: XrayCoreModule,
    private val url: String,
    private val expectedSize: Double,
    private val expectedSha256: String,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        try {
            // Refuses the two names that the staged Last and Joly download tasks report under.
            check(name != "libxraylast.so" && name != "libxrayjoly.so") {
                "Use dedicated staged downloader"
            }
            val coresDir = File(module.context.filesDir, "cores")
            if (!coresDir.exists()) coresDir.mkdirs()
            val tmp = File(coresDir, "$name.tmp")
            val dest = File(coresDir, name)
            // Canonical paths resolve ".." and separators, so a name such as "../x" or "a/b",
            // whose file would not sit directly in cores, fails before any network access.
            val baseDir = coresDir.canonicalFile
            check(
                tmp.canonicalFile.parentFile == baseDir &&
                    dest.canonicalFile.parentFile == baseDir
            ) {
                "Invalid core name"
            }

            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", "NordaRix-Android")
            }
            conn.connect()
            // A non-2xx status aborts before the temporary file is created.
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                throw IllegalStateException("HTTP ${conn.responseCode}")
            }
            // Content-Length is -1 when unknown, so the expected size is used; if that is also not
            // positive, no in-loop progress is sent.
            val total = conn.contentLengthLong.takeIf { it > 0L } ?: expectedSize.toLong()
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            // Starting at -1 makes the first chunk emit an event, even at 0%.
            var lastReportedPercent = -1

            // A read that fails partway leaves no connection open and no partial file behind.
            try {
                conn.inputStream.use { input ->
                    FileOutputStream(tmp).use { output ->
                        val buf = ByteArray(262_144)
                        while (true) {
                            val read = input.read(buf)
                            if (read < 0) break
                            output.write(buf, 0, read)
                            digest.update(buf, 0, read)
                            received += read
                            if (total > 0L) {
                                // Events go out only when the whole percentage changes: with total
                                // 1000, reads reaching 5 and 9 bytes both give 0, so only the
                                // first is sent.
                                val percent = (received * 100 / total).toInt()
                                if (percent != lastReportedPercent) {
                                    lastReportedPercent = percent
                                    module.sendEvent(
                                        "onCoreDownloadProgress",
                                        mapOf(
                                            "name" to name,
                                            "received" to received,
                                            "total" to total,
                                            "progress" to percent
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                tmp.delete()
                throw t
            } finally {
                conn.disconnect()
            }

            // A non-positive expected size skips this check; otherwise the count must match
            // exactly.
            if (expectedSize > 0 && received != expectedSize.toLong()) {
                tmp.delete()
                throw IllegalStateException("Размер файла не совпадает: $received != ${expectedSize.toLong()}")
            }
            val actual = digest.digest().joinToString("", transform = HexByteFormatter)
            // A blank expected hash skips verification; case is ignored, so uppercase hex also
            // matches.
            if (expectedSha256.isNotBlank() && !actual.equals(expectedSha256, ignoreCase = true)) {
                tmp.delete()
                throw IllegalStateException("Контрольная сумма не совпадает")
            }

            tmp.renameTo(dest)
            dest.setReadable(true)
            // This closing 100% event is sent even when the loop emitted none because the total
            // was unknown.
            module.sendEvent(
                "onCoreDownloadProgress",
                mapOf("name" to name, "received" to received, "total" to total, "progress" to 100)
            )
            promise.resolve(dest.absolutePath)
        } catch (throwable: Throwable) {
            promise.reject(
                "ERR_DOWNLOAD",
                throwable.message ?: "Ошибка загрузки ядра",
                throwable
            )
        }
    }
}
