/*
 * Routes prop updates for a container view to its view manager: setProperty matches the prop name,
 * converts the value and calls the matching setter, and sends unrecognised names to
 * BaseViewManagerDelegate.
 */
package com.facebook.react.viewmanagers;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class LiquidGlassContainerManagerDelegate<
        T extends android.view.View,
        U extends BaseViewManager<T, ? extends LayoutShadowNode> & LiquidGlassContainerManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public LiquidGlassContainerManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "spacing":
        // A null spacing resets to 0f. Any other value must be a boxed Double, or the cast throws
        // ClassCastException.
        mViewManager.setSpacing(
            view,
            value == null ? 0f : (float) ((double) value));
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
