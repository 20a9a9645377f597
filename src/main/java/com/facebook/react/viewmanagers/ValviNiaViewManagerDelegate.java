/*
 * Turns each prop update on a glass view into a typed setter call on its view manager. setProperty
 * switches on the prop name and unboxes the raw value into the float, int, boolean, String or
 * color Integer the interface expects. A null value is replaced with a fixed per-prop default. The
 * generic bound U requires the manager to be both a BaseViewManager and a
 * ValviNiaViewManagerInterface, and names that match no case fall through to
 * BaseViewManagerDelegate.
 */
package com.facebook.react.viewmanagers;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class ValviNiaViewManagerDelegate<
        T extends android.view.View,
        U extends BaseViewManager<T, ? extends LayoutShadowNode> & ValviNiaViewManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public ValviNiaViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // Case labels must match the sent prop name exactly. A name that differs goes to the default
    // branch instead of its setter.
    switch (propName) {
      case "blurRadius":
        // A null (absent or removed) blurRadius becomes -1f, not 0. Numbers arrive as Double and
        // are narrowed to float, so a value of any other type throws ClassCastException.
        mViewManager.setBlurRadius(
            view,
            value == null ? -1f : (float) ((double) value));
        break;
      case "refraction":
        // Booleans are unboxed directly. Null maps to false here, but specular and rim default to
        // true.
        mViewManager.setRefraction(
            view,
            value == null ? false : (boolean) value);
        break;
      case "tilt":
        mViewManager.setTilt(
            view,
            value == null ? false : (boolean) value);
        break;
      case "magnification":
        mViewManager.setMagnification(
            view,
            value == null ? 1.0f : (float) ((double) value));
        break;
      case "saturation":
        mViewManager.setSaturation(
            view,
            value == null ? 1.0f : (float) ((double) value));
        break;
      case "specular":
        mViewManager.setSpecular(
            view,
            value == null ? true : (boolean) value);
        break;
      case "tintColor":
        // ColorPropConverter resolves the raw color against the view's Context into an Integer.
        // Null is passed on unchanged rather than replaced by a default color.
        mViewManager.setTintColor(
            view,
            value == null ? null : ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "paused":
        mViewManager.setPaused(
            view,
            value == null ? false : (boolean) value);
        break;
      case "thickness":
        mViewManager.setThickness(
            view,
            value == null ? 1f : (float) ((double) value));
        break;
      case "dim":
        mViewManager.setDim(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      case "intensity":
        // The int cast truncates toward zero, so 59.9 becomes 59 and -0.5 becomes 0. Doubles
        // beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE, and null restores 60.
        mViewManager.setIntensity(
            view,
            value == null ? 60 : (int) ((double) value));
        break;
      case "lightAngle":
        mViewManager.setLightAngle(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      case "ior":
        mViewManager.setIor(
            view,
            value == null ? 1.5f : (float) ((double) value));
        break;
      case "brightness":
        mViewManager.setBrightness(
            view,
            value == null ? 1f : (float) ((double) value));
        break;
      case "edgeReflectionStrength":
        mViewManager.setEdgeReflectionStrength(
            view,
            value == null ? 1f : (float) ((double) value));
        break;
      case "specularSharpness":
        mViewManager.setSpecularSharpness(
            view,
            value == null ? 1f : (float) ((double) value));
        break;
      case "rim":
        mViewManager.setRim(
            view,
            value == null ? true : (boolean) value);
        break;
      case "grain":
        mViewManager.setGrain(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      case "iridescence":
        mViewManager.setIridescence(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      case "legibilityFloor":
        mViewManager.setLegibilityFloor(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      case "shapeSmoothing":
        mViewManager.setShapeSmoothing(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      case "glassCornerRadius":
        // Truncated like intensity: a radius of 12.7 is passed as 12.
        mViewManager.setGlassCornerRadius(
            view,
            value == null ? 0 : (int) ((double) value));
        break;
      case "frameStatsInterval":
        mViewManager.setFrameStatsInterval(
            view,
            value == null ? 0 : (int) ((double) value));
        break;
      case "interactive":
        mViewManager.setInteractive(
            view,
            value == null ? false : (boolean) value);
        break;
      case "variant":
        // variant keeps null as null, matching its @Nullable setter, while the shape path strings
        // below turn null into an empty string.
        mViewManager.setVariant(
            view,
            value == null ? null : (String) value);
        break;
      case "shapePath":
        // The shapePath setter is not @Nullable, so null becomes the empty string. The view box
        // width and height that follow default to 0f.
        mViewManager.setShapePath(
            view,
            value == null ? "" : (String) value);
        break;
      case "shapeViewBoxWidth":
        mViewManager.setShapeViewBoxWidth(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      case "shapeViewBoxHeight":
        mViewManager.setShapeViewBoxHeight(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      case "secondaryShapePath":
        mViewManager.setSecondaryShapePath(
            view,
            value == null ? "" : (String) value);
        break;
      default:
        // Names not handled above, such as common view props, are left to BaseViewManagerDelegate.
        super.setProperty(view, propName, value);
    }
  }
}
