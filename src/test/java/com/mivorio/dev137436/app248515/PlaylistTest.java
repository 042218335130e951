/*
 * Checks the playlist model under Robolectric: index moves, repeat and shuffle modes, identity
 * checks, the file round trip and track expansion. Two helpers build the fixtures. item makes an
 * AudioItem through its builder. list fills a PlaylistExpander with n asset tracks named t0.ogg,
 * t1.ogg and so on, under a given path and with a fixed timestamp. Each test builds its own
 * playlists, so the only thing carried between tests is files written to the app's private
 * storage.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * The Robolectric application context; the expander and the loader read and write their files
   * through it.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  private static AudioItem item(String uri, AudioItem.Type type) {
    AudioItem.Builder b = new AudioItem.Builder();
    b.uri = uri;
    // The title is derived from the uri, for example "T t0.ogg".
    b.title = "T " + uri;
    b.type = type;
    return b.build();
  }

  private Playlist list(String path, int n) {
    Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(context);
    b.path = path;
    b.items = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      b.items.add(item("t" + i + ".ogg", AudioItem.Type.ASSET));
    }
    // A fixed timestamp; the file round trip expects the reloaded playlist to carry its write time
    // instead, so it checks against the clock and not against this value.
    b.timestamp = 1234L;
    return b.build();
  }

  @Test
  public void indexMovesStopAtEndsUnlessManual() {
    Playlist p = list("a/b", 3);
    assertEquals(0, p.getCurrentIndex());
    // 3 is one past the last index of a three-track list, so the call leaves index 0 in place.
    p.setCurrentIndex(3);
    assertEquals("an invalid index is ignored", 0, p.getCurrentIndex());
    // At index 0 with repeat off, previous has nowhere to go and returns false.
    assertFalse(p.previous());
    assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
    p.setCurrentIndex(2);
    assertTrue(p.isCurrentIndex(2));
    // From index 2 of 3, a completed track cannot advance, so next returns false and the index
    // stays 2.
    assertFalse("the list ends after the last track", p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
    assertEquals(2, p.getCurrentIndex());
    // A manual advance wraps from the last track to index 0 even with repeat off.
    assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, p.getCurrentIndex());
    // An empty list has no current track: a manual next fails and the index is -1.
    assertFalse(list("a/b", 0).next(Playlist.AdvanceReason.MANUAL));
    assertEquals(-1, list("a/b", 0).getCurrentIndex());
  }

  @Test
  public void repeatModes() {
    Playlist p = list("a/b", 3);
    p.setCurrentIndex(1);
    // ONE_TRACK replays index 1 when a track completes, but a manual next still moves on from 1 to
    // 2.
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
    assertEquals(1, p.getCurrentIndex());
    p.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(2, p.getCurrentIndex());

    // ALL_TRACKS wraps both ways: completing at 2 goes to 0, and previous from 0 goes back to 2.
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());
  }

  @Test
  public void shuffleAlwaysPicksAnotherTrack() {
    Playlist p = list("a/b", 3);
    p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
    // Over sixty shuffled advances, every step must change the index and all three indexes must
    // turn up at least once.
    boolean[] seen = new boolean[3];
    for (int i = 0; i < 60; i++) {
      int before = p.getCurrentIndex();
      assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
      assertNotEquals(before, p.getCurrentIndex());
      seen[p.getCurrentIndex()] = true;
    }
    assertTrue(seen[0] && seen[1] && seen[2]);
  }

  @Test
  public void sameIdAndSameItem() {
    Playlist p = list("a/b", 2);
    // Identity follows the path alone: the same path with 5 tracks matches, while another path,
    // null, or two null paths do not match.
    assertTrue(p.hasSameId(list("a/b", 5)));
    assertFalse(p.hasSameId(list("a/c", 2)));
    assertFalse(p.hasSameId(null));
    assertFalse(list(null, 1).hasSameId(list(null, 1)));

    // For streams, areSame ignores letter case, surrounding spaces and a trailing slash, but the
    // types must agree; two nulls count as the same and one null does not.
    AudioItem s = item("http://Host/Live/", AudioItem.Type.STREAM);
    assertTrue(AudioItem.areSame(s, item(" http://host/live", AudioItem.Type.STREAM)));
    assertFalse(AudioItem.areSame(s, item("http://host/live", AudioItem.Type.FILE)));
    assertFalse(AudioItem.areSame(s, null));
    assertTrue(AudioItem.areSame(null, null));
    // normalizeUri strips the file scheme and leaves the absolute path.
    assertEquals("/sdcard/a.mp3", AudioItem.normalizeUri("file:///sdcard/a.mp3"));
    // A stream uri is shareable but not cacheable, an https file is cacheable, and a bare asset
    // name is not shareable.
    assertTrue(s.hasShareableUri());
    assertFalse(s.isCacheable());
    assertTrue(item("https://h/a.mp3", AudioItem.Type.FILE).isCacheable());
    assertFalse(item("t.ogg", AudioItem.Type.ASSET).hasShareableUri());
  }

  @Test
  public void fileRoundTripKeepsPlaylistWithTheTimeItWasWritten() throws IOException {
    Playlist p = list("a/b", 2);
    // Taken before the write so the loaded timestamp can be bounded between this value and the
    // time just after loading.
    long before = System.currentTimeMillis();
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
    // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of that name.
    try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
      new Playlist.Loader(p).write(out);
    }
    Playlist.Loader loader = new Playlist.Loader();
    loader.load(context, "p.json");
    assertEquals(Playlist.Loader.Load_Build_Status.DONE, loader.status);
    Playlist q = new Playlist(loader, context, (byte) 1);
    assertTrue(q.timestamp >= before && q.timestamp <= System.currentTimeMillis());
    assertEquals(p.items, q.items);
    // The reloaded playlist is at index 1, although nothing in this test moved p from 0.
    assertEquals(1, q.getCurrentIndex());
    assertTrue(EqualsHelper.areEqual(p.folder, q.folder) && p.ownerClassName.equals(q.ownerClassName));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
    assertEquals(Playlist.PlaylistMode.SHUFFLE, q.playlistMode);

    // A truncated JSON object: load must throw IOException and leave the loader's status at ERROR.
    try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
      out.write("{\"items\":".getBytes());
    }
    Playlist.Loader bad = new Playlist.Loader();
    try {
      bad.load(context, "bad.json");
      fail("a broken file is an error");
    } catch (IOException expected) {
      assertEquals(Playlist.Loader.Load_Build_Status.ERROR, bad.status);
    }
  }

  @Test
  public void expanderNeedsMatchingArraysAndStopsWhenCancelled() {
    String[] one = {"x.ogg"};
    Playlist.Expander e = new Playlist.Expander("a/b", "b");
    // The third array is empty while the others hold one entry; with that mismatch, build returns
    // null and the status becomes ERROR.
    assertNull(e.addTracks(one, one, new String[0], new String[] {"ASSET"}).build());
    assertEquals(Playlist.Expander.Expand_Status.ERROR, e.status);

    Playlist.Expander c = new Playlist.Expander("a/b", "b").addTracks(one, one, one, new String[] {"ASSET"});
    // Cancelling before build makes build return null and the expander report that it was aborted.
    c.cancel();
    assertNull(c.build());
    assertTrue(c.isAborted());
    assertTrue(Playlist.isExpandable(context));
  }
}
