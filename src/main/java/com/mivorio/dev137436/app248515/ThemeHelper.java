/*
 * Static helpers that resolve theme attributes and derive colours that stay readable on a given
 * background. getTextColorFor and getAccentColorFor do plain arithmetic on packed ARGB ints, so
 * the colour getToolbarColor returns can be passed straight into them.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes and works out colours that read well on them.
 */
final class ThemeHelper {
  private ThemeHelper() {
  }

  /**
   * @param context the themed context
   * @param attr the attribute, e.g. R.attr.toolbar_theme
   * @return the resource the theme gives the attribute, or 0 when it gives none
   */
  static int resolveThemeAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With resolveRefs set to true, attribute references are followed to their end; an attribute
    // that ends in a literal value rather than a resource also gives a resourceId of 0, the same
    // as no value.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /**
   * @param context a context
   * @param styleResId the toolbar style
   * @return the style's android:colorPrimary, dark grey when it has none
   */
  static int getToolbarColor(Context context, int styleResId) {
    TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.colorPrimary });
    int color = a.getColor(0, Color.DKGRAY);
    // The colour is read before recycle, because the TypedArray must not be used after it goes
    // back to the pool.
    a.recycle();
    return color;
  }

  /**
   * @param background the background colour
   * @return light text for a dark background, dark text for a light one
   */
  static int getTextColorFor(int background) {
    // Perceived brightness uses integer weights in thousandths, so alpha is ignored. For example,
    // grey 128,128,128 gives 128 and pure red 255,0,0 gives 76, and both get light text.
    int luma = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
    // Both text colours have alpha 0xdf, so they are slightly translucent rather than solid white
    // or black.
    return luma < 150 ? 0xdfffffff : 0xdf000000;
  }

  /**
   * @param background the background colour
   * @param textColor the text colour on it
   * @return a colour between the two, nearer the text colour
   */
  static int getAccentColorFor(int background, int textColor) {
    // Each channel is a weighted 1:3 average and alpha is dropped, so the result is opaque. For
    // example, a white background with black text gives 63,63,63.
    return Color.rgb((Color.red(background) + 3 * Color.red(textColor)) / 4,
        (Color.green(background) + 3 * Color.green(textColor)) / 4,
        (Color.blue(background) + 3 * Color.blue(textColor)) / 4);
  }
}
