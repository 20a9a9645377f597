/*
 * Stages, verifies and installs a downloaded native core library in the app's cores directory.
 * download streams the file into a temp file and checks its size, SHA-256 and ELF header against
 * the device ABI. It then renames the file to a .pending name beside a .pending.json record.
 * activatePath promotes that pair to the final name and a .json record, and writes a .verified
 * hash file, but only while CoreRuntime does not report the core as loaded. status runs activation
 * first, and every step that touches the staged files synchronizes on CoreRuntime.
 */
package expo.modules.xraycore

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object XrayJolyFiles {
  const val NAME: String = "libxrayjoly.so"
  /**
   * Serializes downloads; download takes it before the CoreRuntime monitor.
   */
  private val lock: Any = Any()

  fun activate(context: Context) = activatePath(File(context.filesDir, "cores/$NAME").absolutePath)

  fun activatePath(path: String) {
    synchronized(CoreRuntime) {
      // A loaded library is not replaced under the runtime; the pending pair stays on disk until a
      // later call finds the core unloaded.
      if (CoreRuntime.isLoadedFile(NAME)) return
      val parent = File(path).parentFile ?: return
      val core = File(parent, "$NAME.pending")
      val meta = File(parent, "$NAME.pending.json")
      if (!core.exists() || !meta.exists()) return
      // Unparseable metadata makes the staged pair unusable, so both files are removed.
      val item = runCatching { JSONObject(meta.readText()) }.getOrNull()
      if (item == null) {
        core.delete()
        meta.delete()
        return
      }
      // optLong gives 0 and optString gives an empty string for absent keys, so metadata missing
      // either field fails here and is discarded.
      if (core.length() != item.optLong("size") || sha256(core) != item.optString("sha256")) {
        core.delete()
        meta.delete()
        return
      }
      // Renaming the core first means the final name only receives bytes that have just matched
      // the recorded hash.
      if (!core.renameTo(File(parent, NAME))) {
        throw IllegalStateException("Не удалось установить Xray Joly")
      }
      if (!meta.renameTo(File(parent, "$NAME.json"))) {
        throw IllegalStateException("Не удалось сохранить метаданные Xray Joly")
      }
      // status compares this file against the metadata hash to decide whether the core counts as
      // downloaded.
      File(parent, "$NAME.verified").writeText(item.getString("sha256"))
    }
  }

  fun status(context: Context): Map<String, Any> = synchronized(CoreRuntime) {
    activate(context)
    val dir = File(context.filesDir, "cores")
    val file = File(dir, NAME)
    // A missing or unreadable file throws inside runCatching and yields null, so downloaded
    // becomes false instead of raising an error.
    val item = runCatching {
      JSONObject(File(dir, "$NAME.json").readText()).takeIf {
        it.optLong("size") == file.length() && File(dir, "$NAME.verified").readText() == it.optString("sha256")
      }
    }.getOrNull()
    // Pending is reported by size alone; its hash is checked only when activation runs.
    val pending = runCatching {
      JSONObject(File(dir, "$NAME.pending.json").readText()).takeIf {
        File(dir, "$NAME.pending").length() == it.optLong("size")
      }
    }.getOrNull()
    mapOf(
      "downloaded" to (item != null),
      "size" to file.length(),
      "path" to file.absolutePath,
      "version" to (item?.optString("version") ?: ""),
      "pendingVersion" to (pending?.optString("version") ?: ""),
      "loaded" to CoreRuntime.isLoadedFile(NAME),
    )
  }

  fun download(
    context: Context,
    url: String,
    sha256: String,
    size: Long,
    version: String,
    progress: (Long, Long) -> Unit,
  ): String = synchronized(lock) {
    // Accepts sizes from 1,000,000 to 150,000,000 bytes and versions such as 1.2.3 or 1.2.3-4;
    // anything else fails before any network access.
    check(sha256.matches(Regex("[0-9a-fA-F]{64}")) && size in 1_000_000..150_000_000 && version.matches(Regex("[0-9]+[.][0-9]+[.][0-9]+(?:-[0-9]+)?"))) { "Некорректные метаданные Xray Joly" }
    val source = URL(url)
    check(source.protocol == "https" && source.host == "raw.githubusercontent.com" && source.userInfo == null && source.path.startsWith("/example-owner/example-repo/main/cores/xray-joly-v") && !source.path.contains("..")) { "Недоверенный адрес ядра" }
    val dir = File(context.filesDir, "cores").apply { mkdirs() }
    // A unique temp name keeps a partial download away from the names that activation looks for.
    val partial = File.createTempFile("xray-joly-", ".part", dir)
    val connection = source.openConnection() as HttpURLConnection
    try {
      // With redirects off, a 3xx answer fails the HTTP_OK check below instead of leaving the
      // checked host.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 15_000
      connection.readTimeout = 15_000
      connection.setRequestProperty("User-Agent", "NordaRix-Android")
      if (connection.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${connection.responseCode}")
      var total = 0L
      connection.inputStream.use { input ->
        FileOutputStream(partial).use { output ->
          val buffer = ByteArray(256 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Stops as soon as the body exceeds the declared size, so an oversized response never
            // fills storage.
            if (total > size) throw IllegalStateException("Превышен размер ядра")
            output.write(buffer, 0, read)
            progress(total, size)
          }
          // Flushes the bytes to disk before the file is hashed and renamed.
          output.fd.sync()
        }
      }
      val actual = sha256(partial)
      // Both checks must pass, so a truncated body with total below size also fails here; the hash
      // comparison ignores case, and actual is lowercase.
      if (total != size || !actual.equals(sha256, true)) throw IllegalStateException("Размер или SHA-256 ядра не совпадает")
      val header = ByteArray(20)
      partial.inputStream().use { check(it.read(header) == 20) { "Короткий ELF" } }
      // ELF magic: 0x7f 'E' 'L' 'F'
      check(header[0].toInt() == 0x7f && header[1].toInt() == 0x45 && header[2].toInt() == 0x4c && header[3].toInt() == 0x46) { "Ядро не является ELF" }
      // Only the first, preferred ABI is checked.
      val abi = Build.SUPPORTED_ABIS.first()
      // Expected ELF class (32/64-bit) and e_machine for the device's primary ABI
      val (elfClass, machine) = when (abi) { "arm64-v8a" -> 2 to 183; "armeabi-v7a" -> 1 to 40; "x86_64" -> 2 to 62; "x86" -> 1 to 3; else -> error("Unsupported ABI: $abi") }
      // Reads e_machine as a little-endian 16-bit value from bytes 18 and 19; for example, bytes
      // B7 00 give 183.
      val actualMachine = (header[18].toInt() and 0xff) or ((header[19].toInt() and 0xff) shl 8)
      // Little-endian, shared object (ET_DYN) and matching machine
      check(header[4].toInt() == elfClass && header[5].toInt() == 1 && header[16].toInt() == 3 && actualMachine == machine) { "ELF ABI mismatch: $abi" }
      // The staged pair is written under the lock that status and activation take, so neither
      // sees the core without its metadata.
      synchronized(CoreRuntime) {
        val core = File(dir, "$NAME.pending")
        val metadata = File(dir, "$NAME.pending.json")
        if (!partial.renameTo(core)) throw IllegalStateException("Не удалось сохранить загрузку")
        metadata.writeText(JSONObject().put("version", version).put("sha256", actual).put("size", size).toString())
        // If CoreRuntime already reports the core as loaded, the pair stays pending, and the
        // returned path still names the previously installed file.
        activate(context)
      }
      return File(dir, NAME).absolutePath
    } finally {
      connection.disconnect()
      // After a successful rename the temp path no longer exists; on any failure this removes the
      // partial download.
      partial.delete()
    }
  }

  private fun sha256(file: File): String = file.inputStream().use { input ->
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(256 * 1024)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      digest.update(buffer, 0, read)
    }
    // Each byte formats as two lowercase hex digits, which gives 64 characters.
    digest.digest().joinToString("") { "%02x".format(it) }
  }
}
