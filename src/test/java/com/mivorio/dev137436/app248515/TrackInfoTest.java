package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info: long-press a row, choose Track info, read the dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * The dialog joins its lines with the system separator, so expected strings must use it too.
   */
  private static final String NL = System.getProperty("line.separator");
  private Radio23735 radio;

  @Before
  public void setUp() {
    TestHost.startServers();
    TestHost.install(AudioService.class);
    radio = Robolectric.buildActivity(Radio23735.class).setup().get();
    TestHost.runServices();
  }

  /** Long-presses the row, chooses Track info and waits for the task. */
  private void trackInfo(int row) {
    RecyclerView recycler = radio.findViewById(R.id.recycler);
    recycler.getChildAt(row).performLongClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Matches entries by title, so the menu's item order does not matter.
      if (radio.getString(R.string.audio_context_menu_track_info).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
        shadowOf(menu).clickOnItem(i);
      }
    }
    TestHost.runServices();
  }

  private TextView view(int id) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Fails at once if the latest dialog has already been closed.
    assertTrue(dialog.isShowing());
    return dialog.findViewById(id);
  }

  private String shown(int id) {
    return view(id).getText().toString();
  }

  private String status(int current, int unique, int peak, int max, int kbps) {
    return radio.getString(R.string.metadata_status_online) + NL
        + radio.getString(R.string.metadata_current_listeners, current, unique) + NL
        + radio.getString(R.string.metadata_peak_listeners, peak) + NL
        + radio.getString(R.string.metadata_max_listeners, max) + NL
        + radio.getString(R.string.metadata_bitrate, kbps);
  }

  @Test
  public void streamShowsTheStationStatus() throws Exception {
    try (Socket listener = new Socket("127.0.0.1", 8000)) {
      OutputStream out = listener.getOutputStream();
      out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
      InputStream in = listener.getInputStream();
      // Reading to the end of the first response line makes sure the server has taken the
      // connection before the stats request.
      while (in.read() != '\n') {
        // the status line: the server now counts this listener
      }
      String[] f;
      try (Scanner page = new Scanner(new URL("http://127.0.0.1:8000/7.html").openStream(), "UTF-8")) {
        // "\\A" reads the whole body; tags are stripped and a limit of 7 fields keeps any commas
        // of the last field, the song title, in f[6]. status then expects current 1, unique 1, and
        // peak, max and bitrate from f[2], f[3] and f[5].
        f = page.useDelimiter("\\A").next().replaceAll("<[^>]*>", "").split(",", 7);
      }
      trackInfo(0);
      // Expected title: station name, a blank line, then the song title from the page.
      assertEquals("Radio Live" + NL + NL + f[6], shown(R.id.title_text));
      assertEquals(status(1, 1, Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[5])),
          shown(R.id.shoutcast_text));
    }
  }

  @Test
  public void assetShowsItsTags() throws Exception {
    // The device's decoder: tags for the data source at the asset's place in the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor afd = radio.getAssets().openFd("Radio23735/radio_playlist_248515_137436_23735/station_id.ogg")) {
      // Under the transform the key is "asset@" plus the asset's offset, the same key the app's
      // retriever builds when it opens this asset.
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station announcement");
      // 40000 bit/s shows as 40 kbps; listener counts are all 0 because this is not a SHOUTcast
      // station.
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "40000");
    }
    trackInfo(1);
    assertEquals("Station ID" + NL + NL + "Station announcement", shown(R.id.title_text));
    assertEquals(status(0, 0, 0, 0, 40), shown(R.id.shoutcast_text));
  }

  /** Starts the fetch for a station at the port, as choosing Track info does. */
  private void stationAt(int port) {
    AudioItem.Builder b = new AudioItem.Builder();
    b.uri = "http://127.0.0.1:" + port + "/stream";
    b.title = "Quiet Station";
    b.type = AudioItem.Type.STREAM;
    radio.gettingTrackInfoItem = b.build();
    radio.showDialog(3);
  }

  @Test
  public void stationDownShowsThePlainTitle() throws Exception {
    int port;
    // Binding port 0 picks a free port; closing it right away leaves nothing listening, so the
    // fetch is refused.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = free.getLocalPort();
    }
    stationAt(port);
    TestHost.runServices();
    assertEquals("Quiet Station", shown(R.id.title_text));
    // When the fetch fails only the plain title is shown and the status field is hidden.
    assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void cancellingTheProgressStopsTheTask() throws Exception {
    // A server that never answers keeps the task running.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      // With a backlog of 1 the connection is accepted but never answered, so the task blocks
      // while it reads.
      stationAt(silent.getLocalPort());
      TrackInfoTask task = radio.trackInfoTask;
      Dialog progress = ShadowDialog.getLatestDialog();
      progress.cancel();
      // The cancel callback is posted to the main looper; idling runs it before the checks.
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(task.isCancelled());
      assertNull(radio.trackInfoTask);
    }
    // After the socket closes, the cancelled task must not open the info dialog.
    TestHost.runServices();
    assertFalse(radio.showingTrackInfo);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }
}
