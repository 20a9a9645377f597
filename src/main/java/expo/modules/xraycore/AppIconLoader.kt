/*
 * Resolves a promise with an app's icon as a PNG data URI, using the package name in the first
 * argument. A cached string answers at once on the calling thread. Otherwise a new thread loads
 * the icon through the package manager, encodes it and stores it in the shared cache before
 * resolving. Any failure while loading resolves with an empty string instead of rejecting, and
 * that empty result is not cached, so a later call tries again.
 */
package expo.modules.xraycore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import expo.modules.kotlin.Promise
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

internal class AppIconLoader(
    private val appIconCache: ConcurrentHashMap<String, String>,
    private val module: XrayCoreModule
) : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        val packageName = args[0] as String
        // A cache hit returns before any thread starts, so a repeated lookup costs one map read.
        appIconCache[packageName]?.let {
            promise.resolve(it)
            return
        }
        thread(start = true, name = "gc-app-icon") {
            try {
                var result = ""
                try {
                    val pm = module.context.packageManager
                    val app = pm.getApplicationInfo(packageName, 0)
                    // An icon that is not a BitmapDrawable (adaptive, vector) is drawn onto a
                    // bitmap of its own size, or 96 px where it has none.
                    val d = pm.getApplicationIcon(app)
                    val bitmap = (d as? BitmapDrawable)?.bitmap ?: Bitmap.createBitmap(
                        d.intrinsicWidth.takeIf { it > 0 } ?: 96,
                        d.intrinsicHeight.takeIf { it > 0 } ?: 96,
                        Bitmap.Config.ARGB_8888,
                    ).also { d.setBounds(0, 0, it.width, it.height); d.draw(Canvas(it)) }
                    val baos = ByteArrayOutputStream().also {
                        // PNG is lossless, so the quality value of 50 is ignored.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 50, it)
                    }
                    result = "data:image/png;base64," +
                        android.util.Base64.encodeToString(
                            baos.toByteArray(),
                            android.util.Base64.DEFAULT,
                        ).replace("\n", "")
                    appIconCache[packageName] = result
                } catch (_: Throwable) {
                    result = ""
                }
                promise.resolve(result)
            } catch (e: Throwable) {
                promise.reject("ERR_ICON", e.message ?: "icon failed", e)
            }
        }
    }
}
