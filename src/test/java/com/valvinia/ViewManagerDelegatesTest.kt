/*
 * Drives three generated React Native prop delegates against one GlassViewManager, whose props map
 * the assertions read to see which converted value reached which setter. Each test passes JS-style
 * values, doubles, strings or null, through setProperty. A name that the delegates don't handle
 * goes to the base delegate, which changes the View itself and leaves the map untouched.
 */
package com.valvinia

import android.view.View
import com.facebook.react.viewmanagers.LiquidGlassContainerManagerDelegate
import com.facebook.react.viewmanagers.ScrollEdgeBlurViewManagerDelegate
import com.facebook.react.viewmanagers.ValviNiaViewManagerDelegate
import com.valvinia.example.GlassViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Props reach the typed setters converted, and null reaches them as the delegate's default. */
@RunWith(RobolectricTestRunner::class)
class ViewManagerDelegatesTest {

    /**
     * JUnit creates a new instance for each test, so this map starts empty in every test.
     */
    private val manager = GlassViewManager()
    private val view = View(RuntimeEnvironment.getApplication())

    @Test
    fun valviNiaConvertsPropsAndFillsDefaults() {
        val delegate = ValviNiaViewManagerDelegate<View, GlassViewManager>(manager)
        // 12.5 arrives as Float 12.5f and 59.9 as Int 59, truncated rather than rounded.
        // -16711936.0 becomes the ARGB int 0xFF00FF00, since that bit pattern read as a signed int
        // is -16711936.
        delegate.setProperty(view, "blurRadius", 12.5)
        delegate.setProperty(view, "intensity", 59.9)
        delegate.setProperty(view, "tintColor", -16711936.0)
        delegate.setProperty(view, "variant", "clear")
        delegate.setProperty(view, "shapePath", "M0 0 L10 0 L10 10 Z")
        assertEquals(
            mapOf("blurRadius" to 12.5f, "intensity" to 59, "tintColor" to 0xFF00FF00.toInt(), "variant" to "clear", "shapePath" to "M0 0 L10 0 L10 10 Z"),
            manager.props,
        )

        // Cleared so the next assertion sees only what the null calls wrote.
        manager.props.clear()
        // A null gives each prop its delegate default: radius -1f, specular true, intensity 60, an
        // empty path and ior 1.5f. Colour and variant stay null.
        for (prop in listOf("blurRadius", "specular", "intensity", "tintColor", "variant", "shapePath", "ior")) {
            delegate.setProperty(view, prop, null)
        }
        assertEquals(
            mapOf("blurRadius" to -1f, "specular" to true, "intensity" to 60, "tintColor" to null, "variant" to null, "shapePath" to "", "ior" to 1.5f),
            manager.props,
        )
    }

    @Test
    fun containerAndScrollEdgeDelegatesConvertAndDefault() {
        val container = LiquidGlassContainerManagerDelegate<View, GlassViewManager>(manager)
        container.setProperty(view, "spacing", 8.0)
        assertEquals(8f, manager.props["spacing"])
        // A null spacing reaches the setter as 0f, not as null.
        container.setProperty(view, "spacing", null)
        assertEquals(0f, manager.props["spacing"])

        val edge = ScrollEdgeBlurViewManagerDelegate<View, GlassViewManager>(manager)
        edge.setProperty(view, "edge", "top")
        edge.setProperty(view, "maxBlurRadius", 30.0)
        assertEquals("top", manager.props["edge"])
        assertEquals(30f, manager.props["maxBlurRadius"])
        // Null maxBlurRadius and falloff arrive as the defaults 24f and 1f.
        edge.setProperty(view, "maxBlurRadius", null)
        edge.setProperty(view, "falloff", null)
        assertEquals(24f, manager.props["maxBlurRadius"])
        assertEquals(1f, manager.props["falloff"])
    }

    @Test
    fun unknownPropsGoToTheBaseDelegate() {
        // opacity is not one of the delegate's props, so it ends up as view.alpha.
        ValviNiaViewManagerDelegate<View, GlassViewManager>(manager).setProperty(view, "opacity", 0.5)
        assertEquals(0.5f, view.alpha)
        LiquidGlassContainerManagerDelegate<View, GlassViewManager>(manager).setProperty(view, "opacity", 0.25)
        assertEquals(0.25f, view.alpha)
        ScrollEdgeBlurViewManagerDelegate<View, GlassViewManager>(manager).setProperty(view, "opacity", null)
        assertEquals(1f, view.alpha)
        // A null opacity resets alpha to 1, and none of the base-delegate calls touch the
        // manager's map.
        assertEquals(emptyMap<String, Any?>(), manager.props)
    }
}
