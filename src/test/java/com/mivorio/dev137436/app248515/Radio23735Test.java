/*
 * Tests the radio screen end to end under Robolectric, with TestHost running local servers and
 * AudioService. The helpers launch the activity and then run pending service work, click views or
 * menu items and run services again, and read text, visibility and list rows. Most assertions
 * check both the service state and what the screen shows. Playlist manager broadcasts are counted
 * by action name under PM. That lets tests tell a freshly expanded list from one loaded from saved
 * state.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio23735Test {
  /**
   * The prefix of the playlist manager's broadcast actions; tests append PLAYLIST_NOT_LOADED,
   * PLAYLIST_LOADED or PLAYLIST_EXPANDED to it.
   */
  private static final String PM = "com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.";

  @Before
  public void setUp() {
    // In every test, the servers start and the service is installed before any activity launches.
    TestHost.startServers();
    TestHost.install(AudioService.class);
  }

  private static ActivityController<Radio23735> launch() {
    ActivityController<Radio23735> c = Robolectric.buildActivity(Radio23735.class).setup();
    // setup() only drives the activity lifecycle; pending service work runs here, so the list and
    // the service are ready before the test looks.
    TestHost.runServices();
    return c;
  }

  private static Radio23735 open() {
    return launch().get();
  }

  private static void click(Radio23735 a, int id) {
    a.findViewById(id).performClick();
    TestHost.runServices();
  }

  /** Chooses an item of the toolbar's options menu. */
  private static MenuItem menu(Radio23735 a, int id) {
    Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    // Triggers the item as if it were chosen from the menu; the item is returned so tests can
    // inspect its action view.
    menu.performIdentifierAction(id, 0);
    return menu.findItem(id);
  }

  private static String text(Radio23735 a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static RecyclerView list(Radio23735 a) {
    return a.findViewById(R.id.recycler);
  }

  private static AudioService play(Radio23735 a, int row) {
    // A row is addressed by its child position in the RecyclerView; the click goes through the
    // services before the service instance is returned.
    list(a).getChildAt(row).performClick();
    TestHost.runServices();
    return TestHost.service(AudioService.class);
  }

  private static boolean shown(Radio23735 a, int id) {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void opensWithStationsExpandedByTheManagerTitleAndColours() {
    Radio23735 a = open();
    // A first launch reports one NOT_LOADED and one EXPANDED broadcast, and the list shows two
    // rows in playlist order.
    assertEquals(1, TestHost.broadcasts(PM + "PLAYLIST_NOT_LOADED").size());
    assertEquals(1, TestHost.broadcasts(PM + "PLAYLIST_EXPANDED").size());
    RecyclerView list = list(a);
    assertEquals(2, list.getChildCount());
    assertEquals("Radio Live", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    assertEquals("Station ID", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    assertEquals("Radio", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
    int toolbarColour = a.getColor(R.color.toolbar);
    assertEquals(toolbarColour, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
    // An exact ARGB comparison, alpha included.
    assertEquals("light text on the dark bar", 0xdfffffff, ((TextView) a.findViewById(R.id.time_current)).getCurrentTextColor());
  }

  @Test
  public void tappingARowPlaysItWithTitleTimeAndPause() {
    Radio23735 a = open();
    AudioService service = play(a, 1);
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals("Station ID", service.getCurrentItem().title);
    assertEquals("Station ID", text(a, R.id.track_title));
    assertEquals(false, shown(a, R.id.play));
    assertEquals(true, shown(a, R.id.pause));
    // Advancing the main looper 1.5 seconds must show the elapsed time in whole seconds, as 0:01.
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    assertEquals("0:01", text(a, R.id.time_current));
  }

  @Test
  public void pauseShowsPlayAgain() {
    Radio23735 a = open();
    AudioService service = play(a, 0);
    click(a, R.id.pause);
    assertEquals(AudioService.State.Paused, service.getState());
    assertEquals(true, shown(a, R.id.play));
    assertEquals(false, shown(a, R.id.pause));
  }

  @Test
  public void stopEndsPlaybackAndClearsTheTitle() {
    Radio23735 a = open();
    AudioService service = play(a, 0);
    click(a, R.id.stop);
    assertEquals(AudioService.State.Stopped, service.getState());
    // Stopping clears the title to an empty string and brings the play button back.
    assertEquals("", text(a, R.id.track_title));
    assertEquals(true, shown(a, R.id.play));
  }

  @Test
  public void nextAndPrevMoveThePlayingTrack() {
    Radio23735 a = open();
    AudioService service = play(a, 0);
    // From row 0, next must move to Station ID and prev back to Radio Live, in both the service
    // and the title view.
    click(a, R.id.next);
    assertEquals("Station ID", service.getCurrentItem().title);
    assertEquals("Station ID", text(a, R.id.track_title));
    click(a, R.id.prev);
    assertEquals("Radio Live", service.getCurrentItem().title);
    assertEquals("Radio Live", text(a, R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatByIndicatorsAndMenu() {
    Radio23735 a = open();
    AudioService service = play(a, 0);
    click(a, R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
    // The list expanded again keeps the mode, and the indicator turns it off.
    menu(a, R.id.refresh);
    // The refresh re-expands the list through the services; the shuffle mode must survive it.
    TestHost.runServices();
    assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
    click(a, R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    // Each click of the repeat indicator moves through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
    // with a toast for each.
    click(a, R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    click(a, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    click(a, R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    // Menu items set the modes directly; the repeat mode is also stored in shared preferences
    // under REPEAT_MODE, as the enum name.
    menu(a, R.id.shuffle_mode_on);
    assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
    menu(a, R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    assertEquals("ALL_TRACKS", a.getSharedPreferences("com.mivorio.dev137436.app248515.AudioActivity", 0)
        .getString("REPEAT_MODE", null));
  }

  @Test
  public void refreshReExpandsShowingProgress() {
    Radio23735 a = open();
    MenuItem refresh = menu(a, R.id.refresh);
    // While the refresh runs, the menu item shows an action view; once the second expansion
    // arrives, the action view is gone.
    assertNotNull(refresh.getActionView());
    TestHost.runServices();
    assertEquals(2, TestHost.broadcasts(PM + "PLAYLIST_EXPANDED").size());
    assertNull(refresh.getActionView());
    assertEquals(2, list(a).getChildCount());
  }

  @Test
  public void goToCurrentTrackTellsThatNoneIsPlaying() {
    Radio23735 a = open();
    menu(a, R.id.goto_current_track);
    // With nothing played yet, this menu item only shows a toast.
    assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void appStartOpensAnalyticsWithTheLaunchAndTheScreenSendsItsPageView() {
    // The analytics session is already active before any activity opens.
    assertTrue(FlurryTracker.isSessionActive());
    open();
    StringBuilder log = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
      log.append(item.msg).append('\n');
    }
    assertTrue(log.toString(), log.toString().contains("event app_launch {package_name=com.mivorio.dev137436.app248515}\n"));
    // (?s) lets .* span lines; activity_type=Radio must be followed by a comma or a closing brace,
    // so a longer value such as Radio2 would not match.
    assertTrue(log.toString(), log.toString().matches("(?s).*event page_view \\{[^\n]*activity_type=Radio[,}].*"));
  }

  @Test
  public void comesBackAfterARestartOrRecreateWithItsSavedPlaylistAndPlayingTrack() {
    // A full first lifecycle ends before the relaunch; after it, one LOADED and one EXPANDED
    // broadcast are counted and the two rows come back.
    launch().pause().stop().destroy();
    TestHost.runServices();
    ActivityController<Radio23735> c = launch();
    assertEquals(1, TestHost.broadcasts(PM + "PLAYLIST_LOADED").size());
    assertEquals(1, TestHost.broadcasts(PM + "PLAYLIST_EXPANDED").size());
    assertEquals(2, list(c.get()).getChildCount());
    AudioService service = play(c.get(), 1);
    // The activity stops and restarts, and later is fully recreated; after each, the service must
    // still play row 1 and only that row is activated.
    c.pause().stop();
    TestHost.runServices();
    c.restart().resume();
    TestHost.runServices();
    assertSecondRowPlays(c.get(), service);
    c.recreate();
    TestHost.runServices();
    assertSecondRowPlays(c.get(), service);
    // Next from the last of two rows wraps to index 0, as a manual advance does.
    click(c.get(), R.id.next);
    assertEquals(0, service.getPlaylist().getCurrentIndex());
    assertEquals("Radio Live", service.getCurrentItem().title);
  }

  /**
   * Checks that the service and the list agree the second row plays: index 1, its title, and only
   * row 1 activated.
   */
  private static void assertSecondRowPlays(Radio23735 a, AudioService service) {
    assertEquals("Station ID", service.getCurrentItem().title);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertEquals(false, list(a).getChildAt(0).isActivated());
    assertEquals(true, list(a).getChildAt(1).isActivated());
  }
}
