/*
 * Empties the file named by args[0] in place; returns true if the file is absent or was truncated,
 * and false if anything inside the try throws.
 */
package expo.modules.xraycore

class TruncateFileFunction(private val builder: expo.modules.kotlin.modules.ModuleDefinitionBuilder)
  : kotlin.jvm.functions.Function1<Array<Any?>, Any> {
  override operator fun invoke(args: Array<Any?>): Any {
      val path = args[0] as String
    return try {
        val file = java.io.File(path)
        // A missing file counts as success, and no file is created.
        if (file.exists()) {
            // Open in write mode to force an OS-level truncation
            java.io.FileOutputStream(file).use { it.channel.truncate(0) }
        }
        true
    } catch (e: Throwable) {
        false
    }
  }
}
