/*
 * Reads the last maxBytes bytes of a file on a background thread and resolves them to the promise
 * as UTF-8 text. A missing file resolves an empty string, and so does any read error, so the
 * promise is never rejected.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread

class ReadTailAsyncFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val path = args[0] as String
    val maxBytes = (args[1] as Number).toInt()
    thread(name = "gc-read-tail") {
      try {
        val file = File(path)
        if (!file.exists()) {
          promise.resolve("")
          return@thread
        }
        val length = file.length()
        // For a 10000-byte file and maxBytes 4096, reading starts at 5904. A file shorter than
        // maxBytes gives 0, so it is read whole.
        val start = (length - maxBytes.toLong()).coerceAtLeast(0)
        file.inputStream().use { fis ->
          // skip() may stop short, so keep skipping until the tail offset is reached
          var skipped = fis.skip(start)
          while (skipped < start) {
            val more = fis.skip(start - skipped)
            if (more <= 0) break
            skipped += more
          }
          val buffer = ByteArrayOutputStream()
          val chunk = ByteArray(8192)
          var n: Int
          while (fis.read(chunk).also { n = it } > 0) {
            buffer.write(chunk, 0, n)
          }
          promise.resolve(buffer.toString("UTF-8"))
        }
      } catch (t: Throwable) {
        promise.resolve("")
      }
    }
  }
}
