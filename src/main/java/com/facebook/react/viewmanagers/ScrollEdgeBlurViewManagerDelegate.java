/*
 * Forwards scroll-edge blur props to the view manager. setProperty matches edge, maxBlurRadius or
 * falloff, converts the value and calls the matching setter, and hands every other prop to
 * BaseViewManagerDelegate.
 */
package com.facebook.react.viewmanagers;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class ScrollEdgeBlurViewManagerDelegate<
        T extends android.view.View,
        U extends BaseViewManager<T, ? extends LayoutShadowNode> & ScrollEdgeBlurViewManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public ScrollEdgeBlurViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "edge":
        // edge stays null when cleared, rather than being replaced with a default string.
        mViewManager.setEdge(
            view,
            value == null ? null : (String) value);
        break;
      case "maxBlurRadius":
        // A cleared maxBlurRadius restores 24f, and a value that is not a Double fails the cast.
        mViewManager.setMaxBlurRadius(
            view,
            value == null ? 24f : (float) ((double) value));
        break;
      case "falloff":
        mViewManager.setFalloff(
            view,
            value == null ? 1f : (float) ((double) value));
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
