/*
 * Reads the theme and the display name from the app's ApplicationInfo; nothing is stored between
 * calls.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;

/**
 * The app's theme and the name it gives the app.
 */
final class AppThemes {
  private AppThemes() {
  }

  /**
   * @param context a context of the app
   * @return the theme of the app (the manifest's application theme)
   */
  static int getThemeId(Context context) {
    return context.getApplicationInfo().theme;
  }

  /**
   * @param context a context of the app
   * @param themeId the theme from getThemeId; the app has one theme, so one name
   * @return the app's name, its label in the manifest
   */
  static String getAppName(Context context, int themeId) {
    // loadLabel resolves the manifest label through the package manager, so a localized label
    // comes back in the device's language.
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
