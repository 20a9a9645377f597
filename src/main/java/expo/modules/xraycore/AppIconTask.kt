/*
 * Renders an installed app's icon into a 96×96 bitmap and resolves the promise with it as Base64
 * PNG text without line breaks, also caching that string under the package name. Any failure, such
 * as an unknown package, resolves null instead of rejecting and caches nothing.
 */
package expo.modules.xraycore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64

import expo.modules.kotlin.Promise

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

internal class AppIconTask(
    private val module: XrayCoreModule,
    private val packageName: String,
    private val appIconCache: ConcurrentHashMap<String, String>,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        try {
            val drawable = module.context.packageManager.getApplicationIcon(packageName)
            val size = 96
            val bitmap = Bitmap.createBitmap(
                size,
                size,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
            val output = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 90 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output)
            bitmap.recycle()
            val value = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
            appIconCache[packageName] = value
            promise.resolve(value)
        } catch (_: Throwable) {
            promise.resolve(null)
        }
    }
}
