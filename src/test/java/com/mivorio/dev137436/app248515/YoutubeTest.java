package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The YouTube screen against the Data API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {
  private static final List<String> FEED = Arrays.asList(
      "Night mix", "Studio tour", "Morning session, part two", "Morning session, part one");
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<Youtube144523> controller;
  private Youtube144523 activity;

  @Before
  public void setUp() {
    TestHost.install();
    TestHost.startServers();
  }

  private void open() {
    controller = Robolectric.buildActivity(Youtube144523.class).setup();
    activity = controller.get();
    TestHost.runServices();
  }

  private RecyclerView list() {
    return activity.findViewById(R.id.recycler);
  }

  private List<String> titles() {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list().getChildCount(); i++) {
      titles.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  private String toast() {
    return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
  }

  @Test
  public void opensWithTheFeedsVideosAndThumbnails() throws Exception {
    open();
    assertEquals(FEED, titles());
    // Thumbnails load in the background; this polls the main looper every 50 ms for up to 10 s,
    // and the assertions below catch a timeout.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean all = true;
      for (int i = 0; i < list().getChildCount(); i++) {
        all &= ((ImageView) list().getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() != null;
      }
      if (all) {
        break;
      }
      Thread.sleep(50);
    }
    ImageView thumb = list().getChildAt(0).findViewById(R.id.thumbnail);
    assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
    // Checks a 16:9 bitmap by cross-multiplying, e.g. height 180 and width 320 give 2880 on both
    // sides.
    assertEquals(thumb.getLayoutParams().height * 16, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() * 9);
  }

  @Test
  public void refreshFromTheMenuShowsProgressThenHidesIt() {
    open();
    MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    List<Boolean> shown = new ArrayList<>();
    IntentFilter starting = new IntentFilter("com.mivorio.dev137436.app248515.intent.action.FEED_STARTING");
    starting.addCategory(Intent.CATEGORY_DEFAULT);
    activity.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Records, at the moment the fetch starts, whether the refresh item shows its progress
        // view.
        shown.add(refresh.getActionView() != null);
      }
    }, starting);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    TestHost.runServices();
    // Exactly one start broadcast, with progress shown; afterwards the progress view is gone
    // again.
    assertEquals(Arrays.asList(true), shown);
    assertNull(refresh.getActionView());
    assertEquals(FEED, titles());
  }

  @Test
  public void pullRefreshesWithTheSpinner() {
    open();
    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
    assertFalse(swipe.isRefreshing());
    long t = SystemClock.uptimeMillis();
    // Down at y 10, move to y 200 and up at y 400, all with one timestamp: a pull long enough to
    // trigger a refresh.
    for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 400}}) {
      swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
    }
    assertTrue(swipe.isRefreshing());
    // The refresh has queued the service but not yet run it, so the spinner is still showing.
    assertNotNull(shadowOf(app).peekNextStartedService());
    TestHost.runServices();
    assertFalse(swipe.isRefreshing());
    assertEquals(FEED, titles());
  }

  @Test
  public void aVideoGoneFromTheFeedLeavesAfterRefresh() {
    open();
    ContentValues gone = new ContentValues();
    gone.put("channel_id", channelId());
    gone.put("video_id", "goneVideo01");
    gone.put("title", "Gone video");
    // A pubdate newer than the feed's videos, so the extra row shows first.
    gone.put("pubdate", "2024-06-01T00:00:00Z");
    app.getContentResolver().insert(FeedUris.EntryUris.CONTENT_URI, gone);
    TestHost.runServices();
    assertEquals("Gone video", titles().get(0));
    shadowOf(activity).clickMenuItem(R.id.refresh);
    TestHost.runServices();
    // A refresh removes stored entries missing from the fetched feed.
    assertEquals(FEED, titles());
  }

  private long channelId() {
    try (android.database.Cursor c = app.getContentResolver().query(FeedUris.ChannelUris.CONTENT_URI,
        new String[] {"_id"}, "link=?", new String[] {app.getString(R.string.Youtube144523_youtube_feed_url)}, null)) {
      c.moveToFirst();
      return c.getLong(0);
    }
  }

  @Test
  public void resumingWithinFiveMinutesFetchesNothing() {
    open();
    // The clock has not moved since open, so resuming is within five minutes and must start no
    // service.
    controller.pause().resume();
    assertNull(shadowOf(app).peekNextStartedService());
    assertEquals(FEED, titles());
  }

  @Test
  public void tappingAVideoOpensIt() {
    open();
    list().getChildAt(1).performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("http://127.0.0.1:8001/watch?v=mvR00000003", opened.getDataString());
  }

  @Test
  public void noConnectionShowsTheNoDataToast() {
    TestHost.stopServers();
    try {
      // No active network is how the app detects a missing connection.
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      open();
      assertEquals(app.getString(R.string.no_data_connection), toast());
      assertEquals(0, list().getChildCount());
    } finally {
      // Restarts the servers so later tests find them running.
      TestHost.startServers();
    }
  }

  @Test
  public void feedErrorsShowTheFetchersMessage() {
    startService("http://127.0.0.1:8001/youtube/v3/videos?part=snippet");
    // Each failing request must put a different code into the same error message.
    assertEquals(app.getString(R.string.youtube_feed_error, 51), toast());
    startService("http://127.0.0.1:8001/youtube/v3/channels?part=contentDetails&id=UCnone");
    assertEquals(app.getString(R.string.youtube_feed_error, 54), toast());
    startService("http://127.0.0.1:8001/youtube/v3/playlistItems?part=snippet");
    assertEquals(app.getString(R.string.youtube_feed_error, 400), toast());
  }

  @Test
  public void searchAndPlaylistFeedsStoreTheirVideos() {
    startService("http://127.0.0.1:8001/youtube/v3/search?part=snippet&q=night&type=video");
    startService("http://127.0.0.1:8001/youtube/v3/playlistItems?part=snippet&playlistId=UUm1v0r10Gue5tS3ss10n515");
    // Neither fetch may show a toast; both succeed.
    assertNull(toast());
    try (android.database.Cursor c = app.getContentResolver().query(FeedUris.EntryUris.CONTENT_URI,
        new String[] {"video_id", "thumb"}, "channel_id=7", null, null)) {
      List<String> ids = new ArrayList<>();
      while (c.moveToNext()) {
        ids.add(c.getString(0));
        assertEquals("http://127.0.0.1:8001/vi/" + c.getString(0) + "/mqdefault.png", c.getString(1));
      }
      // Videos from both feeds are stored under channel 7, in the provider's default order.
      assertEquals(Arrays.asList("mvR00000004", "mvG00000002", "mvG00000001"), ids);
    }
  }

  @Test
  public void aDestroyedServiceEndsItsWorkerThread() throws InterruptedException {
    YouTubeService service = Robolectric.buildService(YouTubeService.class).create().get();
    // The IntentService worker thread, reached through its looper; after onDestroy it must end
    // within 5 s.
    Thread worker = TestHost.serviceLooper(service).getThread();
    service.onDestroy();
    worker.join(5000);
    assertFalse(worker.isAlive());
  }

  private void startService(String url) {
    // Channel id 7 tells the service which channel row the videos belong to.
    app.startService(new Intent(app, YouTubeService.class).putExtra("URL", url).putExtra("CHANNEL_ID", 7L));
    TestHost.runServices();
  }
}
