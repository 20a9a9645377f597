/*
 * Checks GlassSdf.build under native Robolectric graphics: a view with a zero dimension yields
 * null, the field's red channel reads below half inside a circle and above half outside, the
 * mask's alpha covers the shape, and a nonzero smoothing value fills a gap that the plain union of
 * two circles leaves empty.
 */
package com.valvinia

import android.graphics.Color
import android.graphics.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassSdfTest {

    private fun circle(x: Float, y: Float, r: Float) = Path().apply { addCircle(x, y, r, Path.Direction.CW) }

    @Test
    fun aViewWithoutSizeHasNoField() {
        assertNull(GlassSdf.build(circle(10f, 10f, 5f), 0, 100))
    }

    @Test
    fun fieldIsBelowHalfInsideAndAboveOutsideAndTheMaskCoversTheShape() {
        // The centre (100, 100) is inside the radius-60 circle; (5, 5) is about 134 px from the
        // centre, so about 74 px outside.
        val result = GlassSdf.build(circle(100f, 100f, 60f), 200, 200)!!
        assertTrue(Color.red(result.bitmap.getPixel(100, 100)) < 0x80)
        assertTrue(Color.red(result.bitmap.getPixel(5, 5)) > 0x80)
        assertEquals(0xFF, Color.alpha(result.mask.getPixel(100, 100)))
        assertEquals(0, Color.alpha(result.mask.getPixel(5, 5)))
    }

    @Test
    fun smoothingFillsTheGapThatThePlainUnionLeaves() {
        // The circles end at x = 100 and x = 110; (105, 100) lies in the gap between them.
        val plain = GlassSdf.build(circle(60f, 100f, 40f), 220, 200, circle(150f, 100f, 40f), 0f)!!
        val smooth = GlassSdf.build(circle(60f, 100f, 40f), 220, 200, circle(150f, 100f, 40f), 30f)!!
        assertEquals(0, Color.alpha(plain.mask.getPixel(105, 100)))
        // The gap is 10 px wide and the smoothing value is 30, so the smoothed mask is mostly
        // opaque where the plain mask has alpha 0.
        assertTrue(Color.alpha(smooth.mask.getPixel(105, 100)) > 0x80)
    }
}
