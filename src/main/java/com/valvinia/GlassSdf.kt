package com.valvinia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.core.graphics.createBitmap
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Computes a bitmap-backed signed distance field for a silhouette path. */
object GlassSdf {

    private const val GRAD_RADIUS = 3
    private const val INF = 1e9f
    private const val MASK_MAX_DIM = 2048
    private const val MAX_DIM = 1024

    private val GAUSS = floatArrayOf(0.0614f, 0.2448f, 0.3876f, 0.2448f, 0.0614f)

    /** Field bitmap, its distance range in view px, the full-res ALPHA_8 silhouette mask and the gradient bitmap. */
    class Result(
        val bitmap: Bitmap,
        val range: Float,
        val mask: Bitmap,
        /** Field gradient as RG = unit normal (nx, ny), B = clamped magnitude for the highlight pass. */
        val grad: Bitmap,
    )

    /**
     * Field bitmap + composed full-res mask for a silhouette measured in a `viewW`×`viewH` view.
     * When [secondary] is non-null the two paths are unioned with a smooth-min of radius
     * [smoothingPx] (view px), so two blobs dragging into each other flow into one liquid mass.
     * null only if the view has no size.
     */
    fun build(path: Path, viewW: Int, viewH: Int, secondary: Path? = null, smoothingPx: Float = 0f): Result? {
        if (viewW <= 0 || viewH <= 0) return null

        // Example: a 2048×1000 view gives dimScale 0.5, a 1024×500 field and fieldScale 2.
        val dimScale = if (max(viewW, viewH) > MAX_DIM) MAX_DIM / max(viewW, viewH).toFloat() else 1f
        val fw = max(1, (viewW * dimScale).toInt())
        val fh = max(1, (viewH * dimScale).toInt())
        val count = fw * fh

        val (primary, primaryCoverage) = signedField(path, fw, fh, viewW, viewH)
        val dist: FloatArray
        val coverage: FloatArray
        if (secondary != null) {
            val (other, otherCoverage) = signedField(secondary, fw, fh, viewW, viewH)
            // Floor on k keeps smin from dividing by zero when smoothingPx is 0.
            val k = max(1e-4f, smoothingPx * dimScale)
            dist = FloatArray(count) { smin(primary[it], other[it], k) }
            coverage = FloatArray(count) { max(primaryCoverage[it], otherCoverage[it]) }
        } else {
            dist = primary
            coverage = primaryCoverage
        }
        gaussianBlur(dist, fw, fh)

        val fieldScale = 1f / dimScale // field px -> view px
        // Example: a minimum side of 200 gives 120; the result is always kept within 48..220.
        val range = min(220f, max(48f, min(viewW, viewH) * 0.6f))
        val minViewDim = min(viewW, viewH).toFloat()

        // Depth profiles scale with the deepest interior point, bounded by the smaller view side.
        var deepestInside = 0f
        for (i in 0 until count) {
            val depth = -dist[i] * fieldScale
            if (depth > deepestInside) deepestInside = depth
        }
        // Example: a minimum side of 400 and a deepest point of 50 give refractDepth = 70 and
        // edgeDepth = 35.
        val parameterRange = max(1f, deepestInside)
        val refractDepth = max(6f, min(minViewDim * 0.7f, parameterRange * 1.4f))
        val edgeDepth = max(4f, min(minViewDim * 0.35f, parameterRange * 0.7f))

        val px = IntArray(count)
        for (i in 0 until count) {
            val d = dist[i] * fieldScale  // back to view px
            val a = sqrt(min(1f, abs(d) / range)).coerceIn(0f, 1f)
            // Maps -range..0..+range to 0..0.5..1 with sqrt easing, so the silhouette is where R
            // crosses 0.5. Dither is never added to R.
            val r = ((if (d < 0f) -a else a) * 0.5f + 0.5f).coerceIn(0f, 1f)
            val depth = -d
            // Outside pixels have negative depth, so G and B stay 1 there and fall to 0 at
            // refractDepth and edgeDepth inside.
            val g = 1f - (depth / refractDepth).coerceIn(0f, 1f)
            val b = 1f - (depth / edgeDepth).coerceIn(0f, 1f)
            // Seeds idx+3 and idx+4 give G and B separate noise per pixel, so they never shift
            // together.
            val idx = i * 5 // offset per field so R stays undithered (exact silhouette)
            px[i] = (0xFF shl 24) or
                (((r * 255f + 0.5f).toInt().coerceIn(0, 255)) shl 16) or
                (((g * 255f + 0.5f + dither(idx + 3)).toInt().coerceIn(0, 255)) shl 8) or
                ((b * 255f + 0.5f + dither(idx + 4)).toInt().coerceIn(0, 255))
        }

        val bmp = createBitmap(fw, fh)
        bmp.setPixels(px, 0, fw, 0, 0, fw, fh)
        // Central differences over GRAD_RADIUS px, each axis blurred twice.
        // grad.rg = normal*0.5+0.5, grad.b = clamped |gradient| for the glow width.
        val gx = FloatArray(count)
        val gy = FloatArray(count)
        for (y in 0 until fh) for (x in 0 until fw) {
            val idx = y * fw + x
            // Neighbours are clamped to the border, so edge pixels use a shorter one-sided span
            // over the same divisor.
            val l = dist[y * fw + (x - GRAD_RADIUS).coerceAtLeast(0)]
            val rr = dist[y * fw + (x + GRAD_RADIUS).coerceAtMost(fw - 1)]
            val t = dist[(y - GRAD_RADIUS).coerceAtLeast(0) * fw + x]
            val btm = dist[(y + GRAD_RADIUS).coerceAtMost(fh - 1) * fw + x]
            gx[idx] = (rr - l) / (2f * GRAD_RADIUS)
            gy[idx] = (btm - t) / (2f * GRAD_RADIUS)
        }
        gaussianBlur(gx, fw, fh); gaussianBlur(gx, fw, fh)
        gaussianBlur(gy, fw, fh); gaussianBlur(gy, fw, fh)
        val gpx = IntArray(count)
        for (i in 0 until count) {
            val gxi = gx[i]; val gyi = gy[i]
            val m = sqrt(gxi * gxi + gyi * gyi).toFloat()
            // Below this magnitude the normal is (0,0), which encodes as mid-grey.
            val nx = if (m > 1e-4f) gx[i] / m else 0f
            val ny = if (m > 1e-4f) gy[i] / m else 0f
            val mc = min(1f, m)
            val red = ((nx * 0.5f + 0.5f) * 255f + 0.5f + dither(i * 3 + 1)).toInt().coerceIn(0, 255)
            val green = ((ny * 0.5f + 0.5f) * 255f + 0.5f + dither(i * 3 + 2)).toInt().coerceIn(0, 255)
            val blue = (mc * 255f + 0.5f + dither(i * 3)).toInt().coerceIn(0, 255)
            gpx[i] = (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
        }
        val gradBmp = createBitmap(fw, fh)
        gradBmp.setPixels(gpx, 0, fw, 0, 0, fw, fh)

        return Result(bmp, range, buildMask(path, secondary, dist, fw, fh, dimScale, viewW, viewH), gradBmp)
    }

    private fun signedField(path: Path, fw: Int, fh: Int, viewW: Int, viewH: Int): Pair<FloatArray, FloatArray> {
        val maskBmp = createBitmap(fw, fh)
        val mc = Canvas(maskBmp)
        mc.scale(fw.toFloat() / viewW, fh.toFloat() / viewH)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); style = Paint.Style.FILL
        }
        mc.drawPath(path, fill)
        val count = fw * fh
        val maskPx = IntArray(count)
        maskBmp.getPixels(maskPx, 0, fw, 0, 0, fw, fh)
        maskBmp.recycle()
        val coverage = FloatArray(count)
        val grid = FloatArray(count) { INF }
        // Only the alpha channel is read as coverage, since the fill is opaque white.
        for (i in 0 until count) coverage[i] = ((maskPx[i] ushr 24) and 0xFF) / 255f
        for (y in 0 until fh) for (x in 0 until fw) {
            val i = y * fw + x
            val c = coverage[i]
            when {
                // Fully covered or empty pixels get a seed only when a 4-neighbour lies across the
                // 0.5 threshold: 0.25 is a squared half-pixel. All others stay INF for the
                // transform to fill.
                c <= 0f || c >= 1f -> {
                    val inside = c >= 0.5f
                    if ((x > 0 && (coverage[i - 1] >= 0.5f) != inside) ||
                        (x < fw - 1 && (coverage[i + 1] >= 0.5f) != inside) ||
                        (y > 0 && (coverage[i - fw] >= 0.5f) != inside) ||
                        (y < fh - 1 && (coverage[i + fw] >= 0.5f) != inside)) grid[i] = 0.25f
                }
                else -> { val dd = c - 0.5f; grid[i] = dd * dd }
            }
        }
        val edt2 = edt(grid, fw, fh)
        val signedDist = FloatArray(count)
        for (i in 0 until count) {
            var d = sqrt(edt2[i].toDouble()).toFloat()
            // Inside (coverage >= 0.5) is negative, so the smooth-min and the depth terms treat
            // negative as interior.
            if (coverage[i] >= 0.5f) d = -d
            signedDist[i] = d
        }
        return signedDist to coverage
    }

    /** Rasterizes the silhouette at up to MASK_MAX_DIM px per side; with [secondary], the smooth-min
     *  field is resampled to fill the fillet between the two paths. */
    private fun buildMask(path: Path, secondary: Path?, dist: FloatArray, fw: Int, fh: Int, fieldScale: Float, viewW: Int, viewH: Int): Bitmap {
        val dimScale = if (max(viewW, viewH) > MASK_MAX_DIM) MASK_MAX_DIM / max(viewW, viewH).toFloat() else 1f
        val mw = max(1, (viewW * dimScale).toInt())
        val mh = max(1, (viewH * dimScale).toInt())
        val mask = createBitmap(mw, mh, Bitmap.Config.ALPHA_8)
        val mc = Canvas(mask)
        mc.scale(mw.toFloat() / viewW, mh.toFloat() / viewH)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.FILL }
        mc.drawPath(path, fill)
        if (secondary == null) return mask
        // Multi-blob: union the rasterized paths with the smooth-min distance field so the
        // composite outline is one continuous contour (no hard intersection corners).
        mc.drawPath(secondary, fill)
        val maskPx = IntArray(mw * mh)
        // Re-read at mask resolution so path coverage composes with the resampled field values.
        val tmp = createBitmap(mw, mh)
        val tcv = Canvas(tmp)
        tcv.scale(mw.toFloat() / viewW, mh.toFloat() / viewH)
        tcv.drawPath(path, fill); tcv.drawPath(secondary, fill)
        tmp.getPixels(maskPx, 0, mw, 0, 0, mw, mh)
        tmp.recycle()
        val invField = 1f / fieldScale
        val fx = fw.toFloat() / mw
        val fy = fh.toFloat() / mh
        for (py in 0 until mh) {
            // Pixel-centre alignment between the mask and field grids; the clamps keep samples in
            // range at the borders.
            val uy = (py + 0.5f) * fy - 0.5f
            val y0 = floor(uy).toInt().coerceIn(0, fh - 1)
            val y1 = (y0 + 1).coerceAtMost(fh - 1)
            val wy = (uy - y0).coerceIn(0f, 1f)
            for (px in 0 until mw) {
                val o = py * mw + px
                val alpha = (maskPx[o] ushr 24) and 0xFF
                // Pixels already fully covered cannot be raised by max, so the field lookup is
                // skipped.
                if (alpha == 0xFF) continue
                val ux = (px + 0.5f) * fx - 0.5f
                val x0 = floor(ux).toInt().coerceIn(0, fw - 1)
                val x1 = (x0 + 1).coerceAtMost(fw - 1)
                val wx = (ux - x0).coerceIn(0f, 1f)
                val d00 = dist[y0 * fw + x0]; val d10 = dist[y0 * fw + x1]
                val d01 = dist[y1 * fw + x0]; val d11 = dist[y1 * fw + x1]
                val top = d00 * (1f - wx) + d10 * wx
                val bot = d01 * (1f - wx) + d11 * wx
                val d = top * (1f - wy) + bot * wy
                // d * invField turns field px into view px; coverage runs from 1 at half a unit
                // inside the contour to 0 half a unit outside.
                val coverage = (0.5f - d * invField).coerceIn(0f, 1f)
                maskPx[o] = max(alpha, (coverage * 255f + 0.5f).toInt()) shl 24
            }
        }
        val out = createBitmap(mw, mh, Bitmap.Config.ALPHA_8)
        val outPx = ByteArray(mw * mh)
        for (i in outPx.indices) outPx[i] = ((maskPx[i] ushr 24) and 0xFF).toByte()
        out.copyPixelsFromBuffer(ByteBuffer.wrap(outPx))
        mask.recycle()
        return out
    }

    /** Quilez polynomial smooth-min: distance to the union of two blobs with rounded fillets. */
    private fun smin(da: Float, db: Float, k: Float): Float {
        // Once |da - db| >= k, h is 0 or 1 and this is plain min. With da = db = 0 and k = 4, h =
        // 0.5 and the result is -1, which pulls the fillet inward by k/4.
        val h = (0.5f + 0.5f * (db - da) / k).coerceIn(0f, 1f)
        return db * (1f - h) + da * h - k * h * (1f - h)
    }

    private fun gaussianBlur(d: FloatArray, w: Int, h: Int) {
        val tmp = FloatArray(d.size)
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0f
            // Separable 5-tap kernel with clamp-to-edge; the weights sum to 1, so a flat field is
            // unchanged.
            for (k in -2..2) s += d[y * w + (x + k).coerceIn(0, w - 1)] * GAUSS[k + 2]
            tmp[y * w + x] = s
        }
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0f
            for (k in -2..2) s += tmp[(y + k).coerceIn(0, h - 1) * w + x] * GAUSS[k + 2]
            d[y * w + x] = s
        }
    }

    // --- Felzenszwalb–Huttenlocher exact Euclidean distance transform (squared) per axis ---
    /** 2D squared EDT via separable 1D transforms; input/output are squared distances in px². */
    private fun edt(f: FloatArray, w: Int, h: Int): FloatArray {
        // Works on a copy, so the seed grid passed in is left untouched.
        val d = f.copyOf()
        // columns (vary y), length h
        val col = FloatArray(h)
        for (x in 0 until w) {
            for (y in 0 until h) col[y] = d[y * w + x]
            val out = dt1d(col, h)
            for (y in 0 until h) d[y * w + x] = out[y]
        }
        // rows (vary x), length w
        val row = FloatArray(w)
        for (y in 0 until h) {
            for (x in 0 until w) row[x] = d[y * w + x]
            val out = dt1d(row, w)
            for (x in 0 until w) d[y * w + x] = out[x]
        }
        return d
    }

    /** 1D exact squared EDT: D[q] = min_p ((q-p)² + f[p]). */
    private fun dt1d(f: FloatArray, n: Int): FloatArray {
        val d = FloatArray(n)
        val v = IntArray(n)        // parabola vertex positions
        val z = FloatArray(n + 1)  // boundaries between parabolas
        var k = 0
        v[0] = 0
        // Sentinels: z[0] opens the first parabola's interval and z[k+1] closes the last one, so
        // the lookup loop below stops inside the array.
        z[0] = -INF
        z[1] = INF
        for (q in 1 until n) {
            var s: Float
            while (true) {
                val p = v[k]
                // Parabola intersection of vertices q and p; v[k] < q always holds here, so the
                // divisor is never zero. Each parabola hidden by the new one is popped before q is
                // pushed.
                s = ((f[q] + q.toFloat() * q) - (f[p] + p.toFloat() * p)) / (2f * q - 2f * p)
                if (s <= z[k]) k-- else break
            }
            k++
            v[k] = q
            z[k] = s
            z[k + 1] = INF
        }
        k = 0
        for (q in 0 until n) {
            while (z[k + 1] < q) k++
            val p = v[k]
            val diff = q - p
            d[q] = diff.toFloat() * diff + f[p]
        }
        return d
    }

    /** Deterministic hash-based offset in [-0.5, 0.5) that breaks up 8-bit banding. */
    private fun dither(seed: Int): Float {
        // Int multiplication wraps on purpose; the low 16 bits of the mixed hash give the [-0.5,
        // 0.5) offset.
        val h = seed * -1640531527
        val h2 = (h xor (h ushr 13)) * -862048943
        return ((h2 xor (h2 ushr 16)) and 0xFFFF) / 65536f - 0.5f
    }

}
