/*
 * Robolectric tests that drive AudioCacheService through its start intents. TestHost runs started
 * services and records broadcasts, and action and extra names are the prefix P plus a suffix. The
 * download test uses a real local HttpServer. The other tests seed the cache with cached(), which
 * writes BODY to the service's own generated path and marks it cached, then send DOWNLOAD, DELETE,
 * SAVE_CACHE or LOAD_CACHE and check the broadcasts, files and cache state.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  static final String P = "com.mivorio.dev137436.app248515.";
  /**
   * BODY is 13 bytes repeated 2000 times, which is 26000 bytes, and it is compared byte for byte
   * after a round trip.
   */
  static final byte[] BODY = "cached-audio;".repeat(2000).getBytes();
  /**
   * Nothing listens on port 1. The tests that use this uri seed the cache first, so it is never
   * fetched.
   */
  static final String URI = "http://127.0.0.1:1/episode.mp3";
  private Context app;

  @Before
  public void setUp() {
    TestHost.install();
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * After TestHost processes the intent, the same service instance is returned each time, so cache
   * state carries over between sends within a test.
   */
  private AudioCacheService send(String action, String extra, String value) {
    app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
        .putExtra(P + "extra." + extra, value));
    TestHost.runServices();
    return TestHost.service(AudioCacheService.class);
  }

  private static List<Intent> sent(String name) {
    return TestHost.broadcasts(P + "AudioCache.broadcast." + name);
  }

  /** The service with URI's file in its cache. */
  private AudioCacheService cached() throws Exception {
    // A START intent is sent first only so that a created service instance exists to be fetched.
    AudioCacheService s = send("START", "FILENAME", "");
    String path = s.generatePath(URI);
    new File(path).getParentFile().mkdirs();
    Files.write(Paths.get(path), BODY);
    // Both the path and the cached flag are set, because isCached and getPath are checked
    // separately.
    s.setPath(URI, path);
    s.setCached(URI, true);
    return s;
  }

  @Test
  public void downloadPutsFileInCache() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, BODY.length);
      ex.getResponseBody().write(BODY);
      ex.close();
    });
    server.start();
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/show.mp3";
    try {
      AudioCacheService s = send("DOWNLOAD", "FROM_URI", uri);

      List<String> statuses = new ArrayList<>();
      for (Intent i : sent("STATUS_CHANGE")) {
        assertEquals(uri, i.getStringExtra(P + "extra.FILE"));
        statuses.add(i.getStringExtra(P + "extra.STATUS"));
      }
      // Exactly three status broadcasts are expected for this uri, in this order.
      assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
      String path = sent("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");
      assertEquals(s.getPath(uri), path);
      assertTrue(s.isCached(uri));
      assertArrayEquals(BODY, Files.readAllBytes(Paths.get(path)));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void downloadOfCachedFileAnswersAlreadyInCache() throws Exception {
    AudioCacheService s = cached();
    send("DOWNLOAD", "FROM_URI", URI);

    assertEquals(s.getPath(URI), sent("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
    assertEquals(CacheItem.Status.READY, s.getStatus(URI));
    // A cached file must not start any FileDownloader work.
    assertTrue(TestHost.broadcasts(P + "FileDownloader.broadcast.DOWNLOADING").isEmpty());
  }

  @Test
  public void deleteRemovesCachedFile() throws Exception {
    AudioCacheService s = cached();
    String path = s.getPath(URI);
    send("DELETE", "FROM_URI", URI);

    assertEquals(path, sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(s.isCached(URI));
  }

  @Test
  public void saveAndLoadCacheKeepItems() throws Exception {
    AudioCacheService s = cached();
    // A second item is queued but never downloaded, to show that saving keeps items that are not
    // cached, along with their status.
    s.setStatus("http://127.0.0.1:1/next.mp3", CacheItem.Status.QUEUED);
    send("SAVE_CACHE", "FILENAME", "test_cache.dat");
    assertEquals("test_cache.dat", sent("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

    // The in-memory map is replaced with an empty one, so the assertions below can only pass if
    // LOAD_CACHE restores the items from the file.
    s.cache = new AudioCacheMap();
    send("LOAD_CACHE", "FILENAME", "test_cache.dat");
    assertEquals("test_cache.dat", sent("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
    assertEquals(s.generatePath(URI), s.getPath(URI));
    assertTrue(s.isCached(URI));
    assertFalse(s.isCached("http://127.0.0.1:1/next.mp3"));
    assertEquals(CacheItem.Status.QUEUED, s.getStatus("http://127.0.0.1:1/next.mp3"));
  }
}
