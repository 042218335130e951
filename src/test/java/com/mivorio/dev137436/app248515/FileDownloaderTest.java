/*
 * Robolectric tests for the FileDownloader service against a real HttpServer on a free local port.
 * The handler serves an HTML page at /page and BODY as audio everywhere else. /slow.mp3 sends 1000
 * bytes and then blocks on the release latch, so a test can cancel while the transfer is in
 * progress. download() builds the start intent, sent() reads recorded broadcasts by name, and
 * waitFor polls for broadcasts sent from the downloader's own thread.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  static final String P = "com.mivorio.dev137436.app248515.";
  /**
   * BODY is 12 bytes repeated 3000 times, which is 36000 bytes.
   */
  static final byte[] BODY = "audio-bytes;".repeat(3000).getBytes();
  /**
   * The latch count is 1; either the cancel test or tearDown counts it down, so the handler thread
   * never stays blocked.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private Context app;
  private HttpServer server;
  private String base;
  private File file;

  @Before
  public void setUp() throws Exception {
    TestHost.install();
    app = RuntimeEnvironment.getApplication();
    file = new File(app.getFilesDir(), "track.mp3");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      byte[] body = path.equals("/page") ? "<html></html>".getBytes() : BODY;
      ex.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      ex.sendResponseHeaders(200, body.length);
      OutputStream out = ex.getResponseBody();
      if (path.equals("/slow.mp3")) {
        out.write(body, 0, 1000);
        out.flush();
        try {
          release.await();
        } catch (InterruptedException e) {
          return;
        }
        out.write(body, 1000, body.length - 1000);
      } else {
        out.write(body);
      }
      out.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    // The latch is released before stopping, so a handler still waiting in /slow.mp3 can finish;
    // stop(0) does not wait for exchanges.
    release.countDown();
    server.stop(0);
  }

  private Intent download(String uri, boolean overwrite) {
    return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
        .putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.OVERWRITE", overwrite);
  }

  private static List<Intent> sent(String name) {
    return TestHost.broadcasts(P + "FileDownloader.broadcast." + name);
  }

  /**
   * This tries up to 500 times at 20 ms, about 10 seconds, then asserts once more so that a
   * timeout fails the test.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void downloadsUrlToFileWithProgress() throws Exception {
    app.startService(download(base + "/track.mp3", true));
    TestHost.runServices();

    assertEquals(file.getPath(), sent("DOWNLOADING").get(0).getStringExtra(P + "extra.TO_PATH"));
    List<Intent> progress = sent("PROGRESS");
    // The last PROGRESS broadcast reports the full length that the server declared.
    assertEquals(BODY.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
    Intent done = sent("DOWNLOADED").get(0);
    assertEquals(base + "/track.mp3", done.getStringExtra(P + "extra.FROM_URI"));
    assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void refusesUnacceptableContentTypeAndMissingUri() {
    app.startService(download(base + "/page", true)
        .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
    // This second intent has no FROM_URI extra, so it must fail with the invalid-parameters
    // message.
    app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.TO_PATH", file.getPath()));
    TestHost.runServices();

    List<Intent> errors = sent("ERROR");
    // The two errors arrive in the order the intents were started.
    assertEquals(2, errors.size());
    assertEquals(base + "/page", errors.get(0).getStringExtra(P + "extra.FROM_URI"));
    assertEquals(app.getString(R.string.error_invalid_parameters), errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    assertTrue(sent("DOWNLOADED").isEmpty());
    assertFalse(file.exists());
  }

  @Test
  public void keepsExistingFileUnlessOverwrite() throws Exception {
    Files.write(file.toPath(), "old".getBytes());
    app.startService(download(base + "/track.mp3", false));
    TestHost.runServices();
    // With overwrite false and the file already present, DOWNLOADED is reported with no
    // DOWNLOADING, and the file is left untouched.
    assertEquals(1, sent("DOWNLOADED").size());
    assertTrue(sent("DOWNLOADING").isEmpty());
    assertEquals("old", new String(Files.readAllBytes(file.toPath())));

    app.startService(download(base + "/track.mp3", true));
    TestHost.runServices();
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void cancelsRunningDownloadByUri() throws Exception {
    String uri = base + "/slow.mp3";
    // buildService gives the test a controller, so it can deliver a second command with startId 2
    // while the first download is still running.
    ServiceController<FileDownloader> c =
        Robolectric.buildService(FileDownloader.class, download(uri, true)).create().startCommand(0, 1);
    // The test waits for the first chunk to produce progress, so the download is known to be in
    // flight before it cancels.
    waitFor(() -> !sent("PROGRESS").isEmpty());

    c.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
    // The first CANCELLED is sent while the CANCEL command itself is handled.
    assertEquals(uri, sent("CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));
    c.destroy(); // the system ends the service that stopped itself
    // Releasing the server lets the blocked transfer go on, so the worker thread reaches its own
    // cancellation check.
    release.countDown();

    // A second CANCELLED comes from the worker when it abandons the download, and it leaves no
    // file.
    waitFor(() -> sent("CANCELLED").size() == 2);
    assertTrue(sent("DOWNLOADED").isEmpty());
    assertFalse(file.exists());
  }
}
