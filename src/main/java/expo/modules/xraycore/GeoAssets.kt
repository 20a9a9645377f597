/*
 * Copies the bundled geo data out of the APK assets into app storage so the cores can read it as
 * ordinary files. xrayAssetDir fills one fixed folder with the two xray .dat files and returns it.
 * singboxRuleSets merges two asset folders into a single rule-set folder under the given home.
 * Both go through copyAsset, which skips a file whose length already matches and only logs
 * failures, so callers always get control back.
 */
package expo.modules.xraycore

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/** Shared setup for the bundled GeoIP/GeoSite asset data. */
internal object GeoAssets {

    private const val TAG = "GeoAssets"

    /** Extracts the xray .dat files (assets/geo) → filesDir/xray-geo. Returns that dir (xray asset folder). */
    fun xrayAssetDir(context: Context): File {
        // The directory is returned even when some copies failed, because copyAsset only logs its
        // errors.
        val dir = File(context.filesDir, "xray-geo")
        for (name in listOf("geoip.dat", "geosite.dat")) {
            copyAsset(context, "geo/$name", File(dir, name))
        }
        return dir
    }

    /** Extracts sing-box rule-sets (assets/geo/singbox-*) → home/rule-set. */
    fun singboxRuleSets(context: Context, home: File) {
        // Both folders are copied into the same target, so a name present in both ends up with the
        // geoip copy unless the lengths already match.
        copyAssetDir(context, "geo/singbox-geosite", File(home, "rule-set"))
        copyAssetDir(context, "geo/singbox-geoip", File(home, "rule-set"))
    }

    private fun copyAssetDir(context: Context, assetDir: String, target: File) {
        val names = try {
            context.assets.list(assetDir)?.toList().orEmpty()
        } catch (e: Throwable) {
            Log.e(TAG, "list $assetDir failed", e)
            emptyList()
        }
        for (name in names) {
            copyAsset(context, "$assetDir/$name", File(target, name))
        }
    }

    private fun copyAsset(context: Context, assetPath: String, out: File) {
        try {
            out.parentFile!!.let { if (!it.exists()) it.mkdirs() }
            // Size of the packed asset, or -1 when it can't be opened as a file descriptor
            val assetSize = try {
                context.assets.openFd(assetPath).use { it.length }
            } catch (e: Throwable) {
                -1L
            }
            // A file is reused only when its length equals a known asset size. When openFd threw
            // (size -1), the asset is rewritten on every call. A truncated earlier copy is
            // replaced because its length differs.
            if (out.exists() && assetSize > 0 && out.length() == assetSize) return
            context.assets.open(assetPath).use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "copy $assetPath failed", e)
        }
    }
}
