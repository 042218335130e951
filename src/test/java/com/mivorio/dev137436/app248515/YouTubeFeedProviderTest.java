/*
 * Tests YouTubeFeedProvider through the application's ContentResolver. channel and entry insert
 * rows with only the columns the tests need and return the new id or row URI; titles lists entry
 * titles in the provider's default order, joined by commas. The tests cover inserts that reuse a
 * row by channel link or by video id, updates that keep the read flag, deletes by row and by
 * selection, and the trim done when the provider is created.
 */
package com.mivorio.dev137436.app248515;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feed's content provider. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedProviderTest {
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  private long channel(String link) {
    ContentValues values = new ContentValues();
    values.put("title", link);
    values.put("link", link);
    // The channel id is the last segment of the URI that insert returns.
    return Long.parseLong(resolver.insert(FeedUris.ChannelUris.CONTENT_URI, values).getLastPathSegment());
  }

  private Uri entry(long channel, String videoId, String title, String pubdate) {
    ContentValues values = new ContentValues();
    values.put("channel_id", channel);
    values.put("video_id", videoId);
    values.put("title", title);
    values.put("pubdate", pubdate);
    return resolver.insert(FeedUris.EntryUris.CONTENT_URI, values);
  }

  private String titles(String where) {
    StringBuilder titles = new StringBuilder();
    try (Cursor c = resolver.query(FeedUris.EntryUris.CONTENT_URI, new String[] {"title"}, where, null, null)) {
      while (c.moveToNext()) {
        // A comma goes before every title but the first; an empty cursor gives "".
        titles.append(titles.length() > 0 ? "," : "").append(c.getString(0));
      }
    }
    return titles.toString();
  }

  @Test
  public void insertReusesTheChannelAndTheVideosRow() {
    long a = channel("http://feed/a");
    // Inserting the same link again returns the same id instead of a new row.
    assertEquals(a, channel("http://feed/a"));
    assertNotEquals(a, channel("http://feed/b"));
    ContentValues retitled = new ContentValues();
    retitled.put("title", "A new title");
    retitled.put("link", "http://feed/a");
    // A new title for a known link also updates the existing row and returns its id.
    assertEquals("" + a, resolver.insert(FeedUris.ChannelUris.CONTENT_URI, retitled).getLastPathSegment());
    Uri first = entry(a, "v1", "Old title", "2024-01-01T00:00:00Z");
    // The same video id in the same channel returns the same row URI, now with the new title.
    assertEquals(first, entry(a, "v1", "New title", "2024-01-01T00:00:00Z"));
    entry(a, "v2", "Newer", "2024-02-01T00:00:00Z");
    // The newer pubdate comes first, so the default order is newest first.
    assertEquals("Newer,New title", titles("channel_id=" + a));
  }

  @Test
  public void updateQueryAndDelete() {
    long a = channel("http://feed/a");
    Uri v1 = entry(a, "v1", "One", "2024-01-01T00:00:00Z");
    entry(a, "v2", "Two", "2024-02-01T00:00:00Z");
    ContentValues read = new ContentValues();
    read.put("has_been_read", 1);
    assertEquals(1, resolver.update(v1, read, null, null));
    assertEquals("One", titles("has_been_read=1"));
    // A sync that brings the entry again, changed, leaves it read.
    assertEquals(v1, entry(a, "v1", "One, edited", "2024-01-01T00:00:00Z"));
    assertEquals("One, edited", titles("has_been_read=1"));
    ContentValues stamp = new ContentValues();
    stamp.put("last_update", "2024-03-01T00:00:00.000Z");
    assertEquals(1, resolver.update(FeedUris.ChannelUris.CONTENT_URI, stamp, "_id=?", new String[] {"" + a}));
    try (Cursor c = resolver.query(Uri.withAppendedPath(FeedUris.ChannelUris.CONTENT_URI, "" + a), null, null, null, null)) {
      c.moveToFirst();
      assertEquals("2024-03-01T00:00:00.000Z", c.getString(c.getColumnIndexOrThrow("last_update")));
    }
    assertEquals(1, resolver.delete(v1, null, null));
    assertEquals("Two", titles(null));
    // A selection delete removes every matching row; here only one is left.
    assertEquals(1, resolver.delete(FeedUris.EntryUris.CONTENT_URI, "channel_id=?", new String[] {"" + a}));
    assertEquals("", titles(null));
  }

  @Test
  public void startTrimsChannelsOverTwoHundredEntriesToTheirNewestHundred() {
    long big = channel("http://feed/big");
    long full = channel("http://feed/full");
    // big gets 201 entries one second apart (i = 200 is minute 3, second 20); full gets 200 with
    // one shared time.
    for (int i = 0; i < 201; i++) {
      entry(big, "b" + i, "b" + i, String.format("2024-01-01T00:%02d:%02dZ", i / 60, i % 60));
      if (i < 200) {
        entry(full, "f" + i, "f" + i, "2024-01-01T00:00:00Z");
      }
    }
    // Creating a provider runs the trim at start.
    Robolectric.buildContentProvider(YouTubeFeedProvider.class).create(FeedUris.AUTHORITY);
    try (Cursor c = resolver.query(FeedUris.EntryUris.CONTENT_URI, new String[] {"title"}, "channel_id=" + big, null, null)) {
      assertEquals(100, c.getCount());
      c.moveToLast();
      // The newest 100 are b101 to b200; newest first, so the last row is b101.
      assertEquals("b101", c.getString(0));
    }
    try (Cursor c = resolver.query(FeedUris.EntryUris.CONTENT_URI, null, "channel_id=" + full, null, null)) {
      // A channel with exactly 200 entries is not trimmed; only channels over 200 are.
      assertEquals(200, c.getCount());
    }
  }
}
