/*
 * Setters the scroll-edge blur delegate calls. Only edge may be null, and the two floats arrive
 * with defaults already filled in.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ScrollEdgeBlurViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setEdge(T view, @Nullable String value);
  void setMaxBlurRadius(T view, float value);
  void setFalloff(T view, float value);
}
