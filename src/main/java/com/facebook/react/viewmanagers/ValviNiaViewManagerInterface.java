/*
 * Lists the typed setters a glass view manager must provide so
 * ValviNiaViewManagerDelegate can forward every glass prop. The delegate fills in
 * defaults for null on every parameter except tintColor and variant.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ValviNiaViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setBlurRadius(T view, float value);
  void setRefraction(T view, boolean value);
  void setTilt(T view, boolean value);
  void setMagnification(T view, float value);
  void setSaturation(T view, float value);
  void setSpecular(T view, boolean value);
  /**
   * This is a boxed Integer so a cleared color can arrive as null. Otherwise it holds a resolved
   * color int.
   */
  void setTintColor(T view, @Nullable Integer value);
  void setPaused(T view, boolean value);
  void setThickness(T view, float value);
  void setDim(T view, float value);
  /**
   * intensity, glassCornerRadius and frameStatsInterval receive values already truncated from
   * Double to int.
   */
  void setIntensity(T view, int value);
  void setLightAngle(T view, float value);
  void setIor(T view, float value);
  void setBrightness(T view, float value);
  void setEdgeReflectionStrength(T view, float value);
  void setSpecularSharpness(T view, float value);
  void setRim(T view, boolean value);
  void setGrain(T view, float value);
  void setIridescence(T view, float value);
  void setLegibilityFloor(T view, float value);
  void setShapeSmoothing(T view, float value);
  void setGlassCornerRadius(T view, int value);
  void setFrameStatsInterval(T view, int value);
  void setInteractive(T view, boolean value);
  void setVariant(T view, @Nullable String value);
  /**
   * The delegate never passes null here: a missing path arrives as an empty string.
   */
  void setShapePath(T view, String value);
  void setShapeViewBoxWidth(T view, float value);
  void setShapeViewBoxHeight(T view, float value);
  void setSecondaryShapePath(T view, String value);
}
