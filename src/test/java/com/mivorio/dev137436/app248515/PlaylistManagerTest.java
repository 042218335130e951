/*
 * Robolectric tests for Radio23735_PlaylistManager's LOAD, SAVE, EXPAND and CANCEL jobs. Each job
 * is an intent with the action prefix P and the FILENAME extra; run starts the jobs and has
 * TestHost process them. last returns the newest broadcast of a name and fails when none was sent.
 * The manager's current playlist is static, so setUp clears it and each test sets it before a job,
 * while readStatus gives the status the manager recorded. The cancel tests deliver CANCEL through
 * onStartCommand and then call onHandleIntent directly, so the job meets the cancellation as it
 * runs.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager's jobs, started with the intents that the radio screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Actions and broadcasts carry the station's prefix, while extras use the shared PlaylistManager
   * prefix in X.
   */
  private static final String P = "com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.";
  private static final String X = "com.mivorio.dev137436.app248515.PlaylistManager.extra.";
  private static final String FILE = "Radio23735_playlist.json";
  private static final String PATH = "Radio23735/radio_playlist_248515_137436_23735";
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    TestHost.install();
    // The current playlist is static, so without this reset one test's playlist would carry over
    // into the next.
    Radio23735_PlaylistManager.setCurrentPlaylist(null);
  }

  private Intent job(String action) {
    return new Intent(P + "action." + action, null, app, Radio23735_PlaylistManager.class)
        .putExtra(X + "FILENAME", FILE);
  }

  private void run(Intent... intents) {
    for (Intent i : intents) {
      app.startService(i);
    }
    TestHost.runServices();
  }

  private Intent last(String broadcast) {
    List<Intent> sent = TestHost.broadcasts(P + "broadcast." + broadcast);
    assertTrue(broadcast + " sent", sent.size() > 0);
    return sent.get(sent.size() - 1);
  }

  private static Playlist stationList(long timestamp) {
    Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    b.path = PATH;
    b.items = new ArrayList<>();
    AudioItem.Builder item = new AudioItem.Builder();
    item.uri = "station_id.ogg";
    item.title = "Station ID";
    item.type = AudioItem.Type.ASSET;
    b.items.add(item.build());
    // The timestamp decides whether a saved file is fresh or stale; the expansion-cancel test
    // passes 0.
    b.timestamp = timestamp;
    return b.build();
  }

  @Test
  public void loadOfMissingFileIsNotFound() {
    run(job("LOAD"));
    assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    // A missing file must leave the current playlist unset.
    assertNull(Radio23735_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void expandBuildsStreamFromPlsThenSaves() {
    TestHost.startServers();
    Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(app);
    b.path = PATH;
    // This playlist has a path but no items, so everything in it after the job comes from
    // expansion.
    Radio23735_PlaylistManager.setCurrentPlaylist(b.build());
    run(job("EXPAND")
        .putExtra(X + "FILES_RES_ID", R.array.Radio23735_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Radio23735_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio23735_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio23735_track_types)
        .putExtra(X + "SAVE_AFTER_EXPANDING", true));

    assertEquals(PATH, last("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
    assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
    assertEquals(PlaylistStatus.SAVED, Radio23735_PlaylistManager.readStatus(app));
    Playlist p = Radio23735_PlaylistManager.getCurrentPlaylist();
    // Expansion gives two items: the stream read from the pls, then the asset.
    assertEquals(2, p.size());
    assertEquals("http://127.0.0.1:8000/stream", p.getItemUri(0));
    assertTrue(p.getItem(0).type.isStream());
    assertTrue(p.getItem(1).isAsset());
    // SAVE_AFTER_EXPANDING wrote a non-empty file.
    assertTrue(app.getFileStreamPath(FILE).length() > 0);
  }

  @Test
  public void loadOfSavedFileGivesSameTracks() {
    Playlist saved = stationList(System.currentTimeMillis());
    Radio23735_PlaylistManager.setCurrentPlaylist(saved);
    run(job("SAVE"));
    Radio23735_PlaylistManager.setCurrentPlaylist(null);

    run(job("LOAD"));
    assertEquals(FILE, last("PLAYLIST_LOADED").getStringExtra(X + "FILENAME"));
    // A timestamp taken just now makes the loaded file FRESH.
    assertEquals(PlaylistStatus.FRESH, Radio23735_PlaylistManager.readStatus(app));
    Playlist loaded = Radio23735_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.hasSameId(saved));
    // The items must survive the save and load round trip unchanged.
    assertEquals(saved.items, loaded.items);
  }

  @Test
  public void loadOfFileWrittenMoreThanADayAgoIsStale() throws Exception {
    Radio23735_PlaylistManager.setCurrentPlaylist(stationList(System.currentTimeMillis()));
    run(job("SAVE"));
    Radio23735_PlaylistManager.setCurrentPlaylist(null);
    Path file = app.getFileStreamPath(FILE).toPath();
    JSONObject written = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    // The timestamp is moved back 25 hours, which is 90,000,000 ms or one hour past a day; the L
    // keeps the product in long.
    Files.write(file, written.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L)
        .toString().getBytes(StandardCharsets.UTF_8));

    run(job("LOAD"));
    assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    assertNull(Radio23735_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void saveWithoutPlaylistFails() {
    run(job("SAVE"));
    // Saving with no current playlist reports ERROR_SAVING and sends no PLAYLIST_SAVED.
    assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(X + "STATUS"));
    assertTrue(TestHost.broadcasts(P + "broadcast.PLAYLIST_SAVED").isEmpty());
  }

  /** A CANCEL reaches onStartCommand while the job is under way on the worker. */
  private Radio23735_PlaylistManager cancelledManager() {
    Radio23735_PlaylistManager m = Robolectric.buildService(Radio23735_PlaylistManager.class).create().get();
    // CANCEL is delivered before any job runs, so the flag is already set when onHandleIntent is
    // called below.
    m.onStartCommand(job("CANCEL"), 0, 1);
    return m;
  }

  @Test
  public void cancelDuringLoad() {
    Radio23735_PlaylistManager.setCurrentPlaylist(stationList(System.currentTimeMillis()));
    run(job("SAVE"));
    Radio23735_PlaylistManager.setCurrentPlaylist(null);

    // onHandleIntent is called on the same instance, bypassing the service's queue, so LOAD sees
    // the cancellation.
    cancelledManager().onHandleIntent(job("LOAD"));
    assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(X + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio23735_PlaylistManager.readStatus(app));
    assertTrue(TestHost.broadcasts(P + "broadcast.PLAYLIST_LOADED").isEmpty());
    assertNull(Radio23735_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void cancelDuringExpansion() {
    Playlist start = stationList(0);
    Radio23735_PlaylistManager.setCurrentPlaylist(start);
    cancelledManager().onHandleIntent(job("EXPAND")
        .putExtra(X + "FILES_RES_ID", R.array.Radio23735_track_files)
        .putExtra(X + "SAVE_AFTER_EXPANDING", true));

    Intent error = last("ERROR");
    assertEquals("CANCELLED_EXPANDING", error.getStringExtra(X + "STATUS"));
    assertEquals(PATH, error.getStringExtra(X + "PLAYLIST_ID"));
    // Exactly one ERROR is sent, so the save requested after expanding is never attempted.
    assertEquals(1, TestHost.broadcasts(P + "broadcast.ERROR").size());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio23735_PlaylistManager.readStatus(app));
    // assertSame shows the current playlist is still the very object set before the job.
    assertSame(start, Radio23735_PlaylistManager.getCurrentPlaylist());
    assertTrue(TestHost.broadcasts(P + "broadcast.PLAYLIST_SAVED").isEmpty());
  }
}
