/*
 * Pushes prop values through three generated React Native delegates into one recording
 * GlassViewManager, and prints which setters each value reached. It then builds GlassSdf fields
 * for a rounded rectangle and for two overlapping circles and prints sample points. feed clears
 * the manager's shared props map first, so each line lists only that delegate's calls. describe
 * counts a red value below 0x80 in the field bitmap as inside, and also prints the mask's alpha.
 */
package com.valvinia.example

import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.facebook.react.uimanager.BaseViewManagerDelegate
import com.facebook.react.viewmanagers.LiquidGlassContainerManagerDelegate
import com.facebook.react.viewmanagers.ScrollEdgeBlurViewManagerDelegate
import com.facebook.react.viewmanagers.ValviNiaViewManagerDelegate
import com.valvinia.GlassSdf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The glass library at work: a view manager handed to each delegate gets props as React Native
 * sends them, and GlassSdf builds the field of two silhouettes.
 *
 *     mvn -B -q test -Dtest=GlassExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassExample {
  @Test
  fun run() {
    val manager = GlassViewManager()
    val view = View(RuntimeEnvironment.getApplication())
    // Values arrive as JS sends them, with numbers as Double. So 72.6 reaching the Int intensity
    // setter shows the delegate's conversion, and the nulls show what an absent prop becomes.
    feed("ValviNia", ValviNiaViewManagerDelegate(manager), manager, view,
      "blurRadius" to 18.0, "intensity" to 72.6, "tintColor" to -16711936.0, "specular" to null, "variant" to null, "shapePath" to null)
    feed("LiquidGlassContainer", LiquidGlassContainerManagerDelegate(manager), manager, view, "spacing" to 12.0)
    feed("ScrollEdgeBlurView", ScrollEdgeBlurViewManagerDelegate(manager), manager, view,
      "edge" to "bottom", "maxBlurRadius" to null, "opacity" to 0.8)
    // opacity has no setter in the manager, so the alpha shows whether the base delegate applied
    // it to the view.
    println("view alpha ${view.alpha}")

    val card = Path().apply { addRoundRect(RectF(20f, 20f, 280f, 180f), 36f, 36f, Path.Direction.CW) }
    // (30, 30) lies 36.8 px from the corner arc centre (56, 56), just beyond the 36 px radius, and
    // (5, 5) is outside the rectangle.
    describe("rounded rectangle", GlassSdf.build(card, 300, 200)!!, 150 to 100, 30 to 30, 5 to 5)
    val left = Path().apply { addCircle(110f, 100f, 70f, Path.Direction.CW) }
    val right = Path().apply { addCircle(210f, 100f, 60f, Path.Direction.CW) }
    // (180, 100) is on the left circle's edge (110 + 70) and 30 px inside the right one. (160, 40)
    // is 78 px from both centres, so it lies outside each circle.
    describe("two circles, smoothing 24 px", GlassSdf.build(left, 320, 200, right, 24f)!!,
      110 to 100, 180 to 100, 160 to 40, 5 to 5)
  }

  private fun feed(name: String, delegate: BaseViewManagerDelegate<View, GlassViewManager>, manager: GlassViewManager, view: View, vararg props: Pair<String, Any?>) {
    manager.props.clear()
    for ((prop, value) in props) delegate.setProperty(view, prop, value)
    println("$name ${props.toMap()} -> setters ${manager.props}")
  }

  private fun describe(name: String, result: GlassSdf.Result, vararg points: Pair<Int, Int>) {
    println("$name: field ${result.bitmap.width}x${result.bitmap.height}, range ${result.range} px")
    for ((x, y) in points) {
      val inside = Color.red(result.bitmap.getPixel(x, y)) < 0x80
      println("  ($x, $y) ${if (inside) "inside " else "outside"} field R=${Color.red(result.bitmap.getPixel(x, y))} mask=${Color.alpha(result.mask.getPixel(x, y))}")
    }
  }
}
