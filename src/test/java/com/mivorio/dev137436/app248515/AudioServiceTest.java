/*
 * Robolectric tests for AudioService's playback states. setUp installs the service through
 * TestHost and gives it a three-track FILE playlist A, B, C whose uris are their titles. Actions
 * are started as intents and processed by TestHost.runServices, and states() collects the
 * STATE_CHANGED broadcasts in order. playFor moves time forward by idling the main looper, which
 * lets ShadowMediaPlayer advance position and finish tracks. This covers pause, stop, next and
 * previous, the repeat modes, the end of the list and a failing source.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  static final String EXTRA = "com.mivorio.dev137436.app248515.extra.";
  static final String BROADCAST = "com.mivorio.dev137436.app248515.broadcast.";
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    TestHost.install(AudioService.class);
    service = TestHost.service(AudioService.class);
    playlist = playlist(AudioItem.Type.FILE, "A", "B", "C");
    service.setPlaylist(playlist);
  }

  /** A playlist of tracks whose uris are their titles. */
  static Playlist playlist(AudioItem.Type type, String... titles) {
    // The expander needs a path before build, and the items are added directly through
    // AudioItem.Builder.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    expander.path = "test";
    expander.items = new ArrayList<>();
    for (String title : titles) {
      AudioItem.Builder b = new AudioItem.Builder();
      b.title = title;
      b.uri = title;
      b.type = type;
      expander.items.add(b.build());
    }
    return expander.build();
  }

  /** Sends the action as the app does (index -1: none) and runs the service. */
  static void send(AudioService service, String action, int index) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(action, null, app, service.getClass());
    // -1 is the sentinel for no TRACK_INDEX extra, so the service acts on its own current track.
    if (index != -1) {
      intent.putExtra(EXTRA + "TRACK_INDEX", index);
    }
    app.startService(intent);
    TestHost.runServices();
  }

  /** The STATE extras broadcast so far. */
  static List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent i : TestHost.broadcasts(BROADCAST + "STATE_CHANGED")) {
      states.add(i.getStringExtra(EXTRA + "STATE"));
    }
    return states;
  }

  static void playFor(long ms) {
    // Idling the main looper advances the fake clock, so the media player's scheduled progress and
    // completion events run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void play(int index) {
    // The action string comes from the service's getter, not a literal, so the test follows
    // whatever name the service uses.
    send(service, service.getPlayAction(), index);
  }

  @Test
  public void playOfTrackIndexPreparesThenPlaysWithItsText() {
    play(1);
    assertEquals(List.of("Preparing", "Playing"), states());
    Intent text = TestHost.broadcasts(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").get(0);
    assertEquals("B", text.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
    assertEquals("B", service.getNowPlayingText());
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(AudioService.State.Playing, playlist.playerState);
    // The foreground notification's text carries the current title.
    assertEquals("B", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void anAssetPlaysFromThePlaylistsFolder() {
    Playlist assets = playlist(AudioItem.Type.ASSET, "station_id.ogg");
    // Asset tracks resolve against the playlist's folder, so the folder is set before the playlist
    // is handed over.
    assets.folder = "Radio23735/radio_playlist_248515_137436_23735";
    service.setPlaylist(assets);
    play(0);
    assertEquals(List.of("Preparing", "Playing"), states());
  }

  @Test
  public void pauseKeepsThePositionAndAPausePlaysOn() {
    play(0);
    playFor(3000);
    send(service, service.getPauseAction(), -1);
    assertEquals("Paused", states().get(2));
    // Pausing broadcasts the position reached, which is 3000 ms after playFor(3000).
    assertEquals(3000, TestHost.broadcasts(BROADCAST + "POSITION_CHANGED").get(0).getIntExtra(EXTRA + "SEEK_POSITION", 0));
    assertEquals(3000, service.getPosition());
    playFor(2000);
    // The position stays frozen while paused, even as looper time passes.
    assertEquals(3000, service.getPosition());
    // PLAY of the paused track, or PAUSE again, plays on from there
    play(0);
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals(3000, service.getPosition());
    send(service, service.getPauseAction(), -1);
    // The second PAUSE resumes playback, as the final "Playing" in the list below shows.
    send(service, service.getPauseAction(), -1);
    assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing"), states());
  }

  @Test
  public void stopReleasesThePlayerAndTheNotification() {
    play(0);
    send(service, service.getStopAction(), -1);
    assertEquals("Stopped", states().get(2));
    // After STOP the service reports a position of -1.
    assertEquals(-1, service.getPosition());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void nextAndPreviousPlayTheNeighbouringTracks() {
    play(0);
    send(service, service.getNextAction(), -1);
    assertEquals("B", service.getCurrentItem().title);
    assertEquals(AudioService.State.Playing, service.getState());
    send(service, service.getPreviousAction(), -1);
    assertEquals("A", service.getCurrentItem().title);
    // there is nothing before the first track with repeat off
    send(service, service.getPreviousAction(), -1);
    // There are only three Preparing/Playing pairs, so the last PREVIOUS broadcast no state at
    // all.
    assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());
  }

  @Test
  public void withRepeatOffTheListPlaysOnToItsEnd() {
    play(1);
    // Ten seconds of looper time are enough for B to finish and C to start, as the next assertion
    // shows. A second span finishes C, and the service stops.
    playFor(10000);
    assertEquals("C", service.getCurrentItem().title);
    assertEquals(AudioService.State.Playing, service.getState());
    playFor(10000);
    assertEquals(AudioService.State.Stopped, service.getState());
    // The index stays on the last track instead of going back to the start.
    assertEquals(2, playlist.getCurrentIndex());
  }

  @Test
  public void repeatOneTrackPlaysItAgain() {
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    play(1);
    playFor(10000);
    assertEquals("B", service.getCurrentItem().title);
    // The repeat shows up as a second Preparing/Playing pair for the same track.
    assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
  }

  @Test
  public void repeatAllTracksGoesFromTheLastToTheFirst() {
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    play(2);
    playFor(10000);
    assertEquals("A", service.getCurrentItem().title);
    assertEquals(AudioService.State.Playing, service.getState());
  }

  @Test
  public void aSourceThatFailsIsReportedAndStops() {
    // The exception is registered only for data source "B", so A plays normally and setting B's
    // source throws.
    ShadowMediaPlayer.addException(DataSource.toDataSource("B"), new IOException("unreadable"));
    play(0);
    send(service, service.getNextAction(), -1);
    // B never reaches Preparing; the failure goes straight to Stopped.
    assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
    Intent error = TestHost.broadcasts(BROADCAST + "ERROR").get(0);
    assertEquals("Cannot play B", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    // After the failure, the service's player field is null.
    assertNull(service.player);
  }
}
