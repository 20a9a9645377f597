/*
 * Returns the last part of a text file as UTF-8, reading at most a clamped byte count from the
 * end; a missing or empty file yields an empty string.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise
import java.io.File
import java.io.RandomAccessFile

internal class ReadTail(
    private val path: String,
    private val promise: Promise,
    private val maxBytes: Int,
) : () -> Unit {
  override fun invoke() {
    try {
      val f = File(path)
      if (!f.exists() || f.length() == 0L) { promise.resolve(""); return }
      val len = f.length()
      // For example, maxBytes 100 becomes 1024, and with a 5000-byte file start is 3976 and 1024
      // bytes are read.
      val limit = maxBytes.toLong().coerceIn(1024L, 4L * 1024 * 1024)
      val start = maxOf(0L, len - limit)
      RandomAccessFile(f, "r").use { raf ->
        raf.seek(start)
        val buf = ByteArray((len - start).toInt())
        raf.readFully(buf)
        promise.resolve(String(buf, Charsets.UTF_8))
      }
    } catch (e: Throwable) {
      promise.reject("ERR_READ_TAIL", e.message ?: "не удалось прочитать", e)
    }
  }
}
