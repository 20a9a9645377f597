/*
 * Declares the single setter the container delegate calls when spacing changes.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface LiquidGlassContainerManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setSpacing(T view, float value);
}
