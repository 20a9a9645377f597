/*
 * Implements three codegen manager interfaces in one class, so a single instance can back each
 * glass view's delegate. Every setter only stores its value in props under its prop name and
 * leaves the view untouched. props therefore shows exactly what a delegate delivered and with
 * which Kotlin type. Callers clear props between uses.
 */
package com.valvinia.example

import android.view.View
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.viewmanagers.LiquidGlassContainerManagerInterface
import com.facebook.react.viewmanagers.ScrollEdgeBlurViewManagerInterface
import com.facebook.react.viewmanagers.ValviNiaViewManagerInterface

/**
 * A minimal view manager for the three glass views: each typed setter records the value that
 * reached it, under its prop name.
 */
class GlassViewManager :
  SimpleViewManager<View>(),
  ValviNiaViewManagerInterface<View>,
  LiquidGlassContainerManagerInterface<View>,
  ScrollEdgeBlurViewManagerInterface<View> {

  /**
   * All three interfaces write here. LinkedHashMap keeps the setter call order, so a printout
   * follows the order props were applied, and a repeated prop overwrites its entry in place.
   */
  val props = LinkedHashMap<String, Any?>()

  override fun getName() = "GlassView"

  /**
   * A bare View with no glass drawing, so only the recorded values are observable.
   */
  override fun createViewInstance(context: ThemedReactContext) = View(context)

  override fun setBlurRadius(view: View, value: Float) { props["blurRadius"] = value }
  override fun setRefraction(view: View, value: Boolean) { props["refraction"] = value }
  override fun setTilt(view: View, value: Boolean) { props["tilt"] = value }
  override fun setMagnification(view: View, value: Float) { props["magnification"] = value }
  override fun setSaturation(view: View, value: Float) { props["saturation"] = value }
  override fun setSpecular(view: View, value: Boolean) { props["specular"] = value }
  /**
   * Takes Int?, so a null tint can be stored as null rather than as a number.
   */
  override fun setTintColor(view: View, value: Int?) { props["tintColor"] = value }
  override fun setPaused(view: View, value: Boolean) { props["paused"] = value }
  override fun setThickness(view: View, value: Float) { props["thickness"] = value }
  override fun setDim(view: View, value: Float) { props["dim"] = value }
  /**
   * Takes Int, so a fractional JS number is stored as whatever Int the delegate made of it.
   */
  override fun setIntensity(view: View, value: Int) { props["intensity"] = value }
  override fun setLightAngle(view: View, value: Float) { props["lightAngle"] = value }
  override fun setIor(view: View, value: Float) { props["ior"] = value }
  override fun setBrightness(view: View, value: Float) { props["brightness"] = value }
  override fun setEdgeReflectionStrength(view: View, value: Float) { props["edgeReflectionStrength"] = value }
  override fun setSpecularSharpness(view: View, value: Float) { props["specularSharpness"] = value }
  override fun setRim(view: View, value: Boolean) { props["rim"] = value }
  override fun setGrain(view: View, value: Float) { props["grain"] = value }
  override fun setIridescence(view: View, value: Float) { props["iridescence"] = value }
  override fun setLegibilityFloor(view: View, value: Float) { props["legibilityFloor"] = value }
  override fun setShapeSmoothing(view: View, value: Float) { props["shapeSmoothing"] = value }
  override fun setGlassCornerRadius(view: View, value: Int) { props["glassCornerRadius"] = value }
  override fun setFrameStatsInterval(view: View, value: Int) { props["frameStatsInterval"] = value }
  override fun setInteractive(view: View, value: Boolean) { props["interactive"] = value }
  override fun setVariant(view: View, value: String?) { props["variant"] = value }
  /**
   * Takes a non-null String, as secondaryShapePath does, so a null prop reaches here only as
   * whatever value the delegate substitutes.
   */
  override fun setShapePath(view: View, value: String) { props["shapePath"] = value }
  override fun setShapeViewBoxWidth(view: View, value: Float) { props["shapeViewBoxWidth"] = value }
  override fun setShapeViewBoxHeight(view: View, value: Float) { props["shapeViewBoxHeight"] = value }
  override fun setSecondaryShapePath(view: View, value: String) { props["secondaryShapePath"] = value }

  /**
   * This setter comes from the container interface and writes into the same props map.
   */
  override fun setSpacing(view: View, value: Float) { props["spacing"] = value }

  override fun setEdge(view: View, value: String?) { props["edge"] = value }
  /**
   * A non-null Float, while edge above accepts null.
   */
  override fun setMaxBlurRadius(view: View, value: Float) { props["maxBlurRadius"] = value }
  override fun setFalloff(view: View, value: Float) { props["falloff"] = value }
}
