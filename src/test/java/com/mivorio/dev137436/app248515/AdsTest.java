/*
 * Robolectric tests for how InterstitialHelperBase sequences a show, and for AdEvents with the
 * app's providers. A stub interstitial writes "show" into a shared log, and the action writes
 * "action". play adds "|" markers around the two closing callbacks, so the joined string shows the
 * stage at which each DisplayTiming runs the action.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * This log is shared by the inner stub and play, and play clears it at the start of each run.
   */
  private final List<String> log = new ArrayList<>();

  /** An interstitial that logs its show attempt and succeeds or fails as told. */
  private class Interstitial extends InterstitialHelperBase {
    private final DisplayTiming timing;
    private final boolean shows;

    Interstitial(DisplayTiming timing, boolean shows) {
      this.timing = timing;
      this.shows = shows;
    }

    @Override protected DisplayTiming getTiming() { return timing; }
    /**
     * Readiness, loading and loading state are stubbed to always succeed, so only the timing and
     * the shows flag decide the outcome.
     */
    @Override protected boolean isReadyToShow(Activity activity) { return true; }
    @Override protected boolean isLoaded() { return true; }
    @Override protected void load() { }

    @Override
    protected boolean tryShow(Activity activity) {
      log.add("show");
      return shows;
    }
  }

  /** The order of the show attempt and the action; "|" marks onClosedOrFailed, then onClosed. */
  private String play(DisplayTiming timing, boolean shows) {
    log.clear();
    Interstitial interstitial = new Interstitial(timing, shows);
    // show must return exactly the stub's result; the activity is null because the stub never
    // touches it.
    assertEquals(shows, interstitial.show(null, () -> log.add("action")));
    log.add("|");
    interstitial.onClosedOrFailed();
    log.add("|");
    interstitial.onClosed();
    return String.join(" ", log);
  }

  @Test
  public void showRunsActionWhenTimingSays() {
    assertEquals("action show | |", play(DisplayTiming.RUN_BEFORE_SHOWING, true));
    assertEquals("show action | |", play(DisplayTiming.RUN_AFTER_SHOWING, true));
    assertEquals("show | | action", play(DisplayTiming.RUN_ON_CLOSED, true));
    assertEquals("show | action |", play(DisplayTiming.RUN_ON_CLOSED_OR_FAILED, true));
    // When the show fails, RUN_BEFORE_SHOWING still runs the action first, and exactly once.
    assertEquals("action show | |", play(DisplayTiming.RUN_BEFORE_SHOWING, false));
    for (DisplayTiming timing : new DisplayTiming[] {DisplayTiming.RUN_AFTER_SHOWING,
        DisplayTiming.RUN_ON_CLOSED, DisplayTiming.RUN_ON_CLOSED_OR_FAILED}) {
      // With a failed show, every after-type timing runs the action at once, before any close
      // callback, so the action is never lost.
      assertEquals("show action | |", play(timing, false));
    }
  }

  @Test
  public void theAppsDisabledProvidersShowNoAd() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    LinearLayout layout = new LinearLayout(activity);
    // The app's providers are all disabled: no ad.
    assertFalse(AdEvents.loadAds(activity, layout));
    // refreshAds is called after a failed load and must still add no child to the layout.
    AdEvents.refreshAds();
    assertEquals(0, layout.getChildCount());
  }
}
