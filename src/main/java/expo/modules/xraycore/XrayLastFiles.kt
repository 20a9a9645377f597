/*
 * Downloads a core binary into the app's cores directory, verifies it, and installs it through a
 * staged pending step. download streams the file to a temp file while hashing it and checks its
 * size, SHA-256 and ELF header against the device ABI. It then renames the file and a metadata
 * JSON to the pending names and calls activate. activatePath hashes the pending file again,
 * renames both files into place and writes a marker holding the hash; status reads these files
 * back to report the versions. File moves run under a lock on CoreRuntime, while downloadLock
 * allows only one download at a time.
 */
package expo.modules.xraycore

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

object XrayLastFiles {
    const val NAME = "libxraylast.so"
    /**
     * Kept apart from the CoreRuntime lock, so a long transfer does not block status or
     * activation.
     */
    private val downloadLock = Any()

    fun activate(context: Context) {
        activatePath(File(context.filesDir, "cores/$NAME").absolutePath)
    }

    fun activatePath(path: String): Unit = synchronized(CoreRuntime) {
        // While this is true, the pending pair stays staged for a later call to install.
        if (CoreRuntime.isLoadedFile(NAME)) return
        val dir = File(path).parentFile!!
        val pending = File(dir, "$NAME.pending")
        val meta = File(dir, "$NAME.pending.json")
        // Both pending files must exist; a lone one is left untouched.
        if (!pending.exists() || !meta.exists()) return
        val root = runCatching { JSONObject(meta.readText()) }.getOrNull()
        if (root == null) { pending.delete(); meta.delete(); return }
        // The file is hashed again here, so a pending file changed or truncated since staging is
        // discarded below.
        val digest = pending.inputStream().use { input ->
            MessageDigest.getInstance("SHA-256").also { messageDigest ->
                val buffer = ByteArray(256 * 1024)
                while (true) { val read = input.read(buffer); if (read < 0) break; messageDigest.update(buffer, 0, read) }
            }.digest().joinToString("") { byte -> "%02x".format(byte) }
        }
        if (pending.length() != root.optLong("size") || digest != root.optString("sha256")) {
            pending.delete(); meta.delete(); return
        }
        // The old marker goes first, so if a rename fails, status finds no marker and reports no
        // installed version.
        File(dir, "$NAME.verified").delete()
        check(pending.renameTo(File(dir, NAME))) { "Не удалось установить Xray Last" }
        check(meta.renameTo(File(dir, "$NAME.json"))) { "Не удалось сохранить версию Xray Last" }
        // The marker is written last; status accepts the install only when it matches the metadata
        // hash and the file length matches the recorded size.
        File(dir, "$NAME.verified").writeText(root.getString("sha256"))
    }

    fun status(context: Context): Map<String, Any> = synchronized(CoreRuntime) {
        // Installs any staged download first, so the reported version includes it.
        activate(context)
        val dir = File(context.filesDir, "cores")
        val file = File(dir, NAME)
        // A missing or unparsable file makes runCatching yield null, giving an empty version.
        val installed = runCatching {
            val root = JSONObject(File(dir, "$NAME.json").readText())
            val verified = File(dir, "$NAME.verified").readText()
            if (root.optLong("size") == file.length() && verified == root.optString("sha256")) root else null
        }.getOrNull()
        // Pending is reported only while its file length still matches the recorded size.
        val pending = runCatching {
            val root = JSONObject(File(dir, "$NAME.pending.json").readText())
            if (File(dir, "$NAME.pending").length() != root.optLong("size")) null else root
        }.getOrNull()
        mapOf(
            "downloaded" to file.exists(), "size" to file.length(), "path" to file.absolutePath,
            "version" to (installed?.optString("version").orEmpty()),
            "pendingVersion" to (pending?.optString("version").orEmpty()),
            "loaded" to CoreRuntime.isLoadedFile(NAME),
        )
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun download(
        context: Context,
        url: String,
        sha256: String,
        size: Long,
        version: String,
        progress: (Long, Long) -> Unit,
    ): String = synchronized(downloadLock) {
        check(sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "Некорректные метаданные Xray Last" }
        // Bounds are inclusive: 1,000,000 passes, 999,999 fails.
        check(size in 1_000_000..150_000_000) { "Некорректные метаданные Xray Last" }
        // For example, "1.8.24" passes and "v1.8" fails.
        check(version.matches(Regex("[0-9]+[.][0-9]+[.][0-9]+"))) { "Некорректные метаданные Xray Last" }
        val source = URL(url)
        check(source.protocol == "https" && source.host == "raw.githubusercontent.com" && source.userInfo == null && (source.port == -1 || source.port == 443) && source.path.startsWith("/example-owner/ghostcloudcore_new/main/cores/xray-last-v") && !source.path.contains("..")) { "Недоверенный адрес ядра" }
        val dir = File(context.filesDir, "cores"); dir.mkdirs()
        // The temp file is created in the same directory, so the later renameTo stays within one
        // directory.
        val temp = File.createTempFile("xray-last-", ".part", dir)
        val connection = source.openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx response fails the HTTP_OK check instead of being
            // followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Overall deadline for the whole transfer, on top of the per-read timeout.
            val deadlineNanos = System.nanoTime() + 90_000_000_000L
            connection.setRequestProperty("User-Agent", "NordaRix-Android")
            check(connection.responseCode == HttpURLConnection.HTTP_OK && connection.url.protocol == "https") { "HTTP ${connection.responseCode}" }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                temp.outputStream().use { out ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        // Checked before each read, so a stalled read can still run up to
                        // readTimeout past the deadline.
                        check(System.nanoTime() < deadlineNanos) { "Core download timed out" }
                        val read = input.read(buffer); if (read < 0) break
                        total += read
                        // Stops as soon as the stream passes the declared size, for example at
                        // 5,000,001 bytes when size is 5,000,000.
                        check(total <= size) { "Превышен размер ядра" }
                        out.write(buffer, 0, read); digest.update(buffer, 0, read); progress(total, size)
                    }
                    out.fd.sync()
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // The match ignores case, but the stored hash is the lowercase actual value, which
            // activatePath compares exactly.
            check(total == size && actual.equals(sha256, true)) { "Размер или SHA-256 ядра не совпадает" }
            val header = ByteArray(20); temp.inputStream().use { check(it.read(header) == header.size) { "Короткий ELF" } }
            check(header[0] == 0x7f.toByte() && header[1] == 'E'.code.toByte() && header[2] == 'L'.code.toByte() && header[3] == 'F'.code.toByte()) { "Ядро не является ELF" }
            val abi = Build.SUPPORTED_ABIS.first()
            // Only the first, most preferred ABI is checked; each pair is the ELF class (1 for
            // 32-bit, 2 for 64-bit) and the e_machine value.
            val (elfClass, machine) = when (abi) { "arm64-v8a" -> 2 to 183; "armeabi-v7a" -> 1 to 40; "x86_64" -> 2 to 62; "x86" -> 1 to 3; else -> throw IllegalStateException("Unsupported ABI: $abi") }
            // Reads e_machine as a little-endian 16-bit value; bytes B7 00 give 183.
            val actualMachine = (header[18].toInt() and 255) or ((header[19].toInt() and 255) shl 8)
            // Byte 5 equal to 1 means little-endian, byte 6 is ELF version 1, and bytes 16–17 give
            // e_type 3, a shared object.
            check(header[4] == elfClass.toByte() && header[5] == 1.toByte() && header[6] == 1.toByte() && header[16] == 3.toByte() && header[17] == 0.toByte() && actualMachine == machine) { "ELF ABI mismatch: $abi" }
            synchronized(CoreRuntime) {
                val pending = File(dir, "$NAME.pending")
                val meta = File(dir, "$NAME.pending.json")
                check(temp.renameTo(pending)) { "Не удалось сохранить загрузку" }
                // The metadata is written to a .tmp file and renamed, so activatePath never reads
                // partly written JSON.
                val metaTemp = File(dir, "$NAME.pending.json.tmp")
                metaTemp.outputStream().use { out -> out.write(JSONObject().put("version", version).put("sha256", actual).put("size", size).toString().toByteArray()); out.fd.sync() }
                check(metaTemp.renameTo(meta)) { "Не удалось сохранить метаданные ядра" }
                activate(context)
            }
            // Returns the installed path even when activation left the download pending.
            return File(dir, NAME).absolutePath
        } finally { connection.disconnect(); temp.delete() }
    }
}
