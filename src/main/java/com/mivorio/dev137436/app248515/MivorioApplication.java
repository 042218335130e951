/*
 * Runs once per process, before any activity: passes this application and a new AppLaunchListener
 * to com.flurry.android.a.a.
 */
package com.mivorio.dev137436.app248515;

import android.app.Application;

/**
 * The app: starts the analytics session when it starts.
 */
public class MivorioApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    com.flurry.android.a.a(this, new AppLaunchListener());
  }
}
