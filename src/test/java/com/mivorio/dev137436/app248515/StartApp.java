/*
 * Launches one of the app's launcher activities under Robolectric with native graphics. It prints
 * the text of every shown TextView and writes a PNG of the window into target. The activity chosen
 * is the last launcher activity whose simple name starts with the screen property, Radio by
 * default; if none matches, it is the first one listed. TestHost's servers and AudioService start
 * before the launch, and services and the main looper run before the capture.
 */
package com.mivorio.dev137436.app248515;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (README): launches a launcher activity from the manifest,
 * the radio screen unless -Dscreen names another (e.g. -Dscreen=Youtube), prints its visible
 * text and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    String screen = System.getProperty("screen", "Radio");
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    String activityName = null;
    for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
      String name = info.activityInfo.name;
      // The first activity is kept as a fallback; any later one whose simple class name starts
      // with the screen name replaces it, so the last match wins.
      if (activityName == null || name.substring(name.lastIndexOf('.') + 1).startsWith(screen)) {
        activityName = name;
      }
    }
    TestHost.startServers();
    TestHost.install(AudioService.class);
    Class<? extends Activity> cls = Class.forName(activityName).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(cls, new Intent(main).setClassName(
        RuntimeEnvironment.getApplication(), activityName)).setup().get();
    TestHost.runServices();
    // Each pass sleeps 50 ms in real time for background threads, then advances the looper clock
    // 100 ms; twenty passes make two seconds of looper time.
    for (int i = 0; i < 20; i++) { // images load off the main thread and fade in
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    View decor = activity.getWindow().getDecorView();
    System.out.println("Screen " + activityName + ":");
    printText(decor);
    // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode makes drawing
    // produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // A relative path, resolved against the working directory; FileOutputStream fails if target
    // does not exist.
    File png = new File("target", cls.getSimpleName() + ".png");
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + png.getAbsolutePath());
  }

  private static void printText(View view) {
    // isShown also checks the ancestors, so a hidden view and its whole subtree are skipped.
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printText(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
