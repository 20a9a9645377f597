package expo.modules.xraycore

import expo.modules.kotlin.Promise
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread

class ReadTailAsyncFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(os: Array<Any?>, promise: Promise) {
    val path = os[0] as String
    val maxBytes = (os[1] as Number).toInt()
    thread(name = "gc-read-tail") {
      try {
        val file = File(path)
        // A missing file and any read error both resolve to an empty string, never a rejection.
        if (!file.exists()) {
          promise.resolve("")
          return@thread
        }
        val length = file.length()
        // Offset of the last maxBytes bytes, e.g. length 10000 and maxBytes 4096 gives 5904.
        // Shorter files are read from 0.
        val start = (length - maxBytes.toLong()).coerceAtLeast(0)
        file.inputStream().use { fis ->
          // skip() may stop short, so keep skipping until the tail offset is reached
          val skipped = fis.skip(start)
          var remaining = skipped
          while (remaining < start) {
            val s2 = fis.skip(start - remaining)
            // Stops on a zero skip, so a stream that can't advance doesn't loop forever.
            if (s2 <= 0) break
            remaining += s2
          }
          val buffer = ByteArrayOutputStream()
          val chunk = ByteArray(8192)
          var n: Int
          // Reads to EOF, so bytes appended after length() was taken are included.
          while (fis.read(chunk).also { n = it } > 0) {
            buffer.write(chunk, 0, n)
          }
          // An offset inside a multi-byte character decodes its leftover bytes as replacement
          // characters.
          promise.resolve(buffer.toString("UTF-8"))
        }
      } catch (t: Throwable) {
        promise.resolve("")
      }
    }
  }
}
