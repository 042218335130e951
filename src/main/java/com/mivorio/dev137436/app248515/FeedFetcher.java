/*
 * Turns YouTube Data API v3 JSON answers into rows of the entries table. Every fetch goes through
 * get(), which returns null after calling reportError, and then through store(), which inserts one
 * row per video under the given channelId. fetchChannel makes two requests: the channels answer
 * yields the uploads playlist id, and a playlistItems URI built from it is then fetched like any
 * other playlist. Each method returns false on failure and leaves the reason in errorMessage.
 */
package com.mivorio.dev137436.app248515;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the YouTube Data API v3 answers of channels, playlistItems and search and stores each
 * video in YouTubeFeedProvider. A failure leaves its message in errorMessage.
 */
public class FeedFetcher {
    /**
     * Error codes besides HTTP statuses: no answer, an unreadable answer, no such channel. (51, a
     * feed path that is none of the three calls, is YouTubeService's.)
     */
    static final int NO_ANSWER = 52, BAD_ANSWER = 53, NO_CHANNEL = 54;

    final Context context;
    /**
     * Set only by reportError, and this class never clears it, so after a later success it may
     * still hold an earlier failure's message.
     */
    String errorMessage;

    public FeedFetcher(Context context) {
        this.context = context;
    }

    /** Sets the message shown for the error code; an HTTP status serves as its own code. */
    public void reportError(int code) {
        // The code is formatted into the string resource, so the message shows e.g. 404 for an
        // HTTP failure or 54 for a missing channel.
        errorMessage = context.getString(R.string.youtube_feed_error, code);
    }

    /** Reads the channel's uploads playlist id, then stores that playlist's items. */
    public boolean fetchChannel(Uri uri, long channelId, ContentResolver cr) {
        JSONObject answer = get(uri);
        if (answer == null)
            return false;
        // Each opt call yields null, or an empty string, when a key is missing. So an answer
        // lacking items, a first item, contentDetails or relatedPlaylists always ends in an empty
        // uploads and NO_CHANNEL.
        JSONArray items = answer.optJSONArray("items");
        JSONObject first = items == null ? null : items.optJSONObject(0);
        JSONObject details = first == null ? null : first.optJSONObject("contentDetails");
        JSONObject related = details == null ? null : details.optJSONObject("relatedPlaylists");
        String uploads = related == null ? "" : related.optString("uploads");
        if (uploads.isEmpty()) {
            reportError(NO_CHANNEL);
            return false;
        }
        // The last path segment is swapped for playlistItems: in /youtube/v3/channels the last
        // slash is at index 11, so /youtube/v3/ is kept and becomes /youtube/v3/playlistItems.
        // clearQuery drops the channel query, and only the first page of up to 50 items is
        // requested.
        String path = uri.getPath();
        Uri.Builder playlist = uri.buildUpon().clearQuery()
                .path(path.substring(0, path.lastIndexOf('/') + 1) + "playlistItems")
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("playlistId", uploads)
                .appendQueryParameter("maxResults", "50");
        // The API key went with the cleared query, so it is copied over when the channel URI had
        // one.
        String key = uri.getQueryParameter("key");
        if (key != null)
            playlist.appendQueryParameter("key", key);
        return fetchPlaylist(playlist.build(), channelId, cr);
    }

    /** Stores the videos of a playlistItems answer. */
    public boolean fetchPlaylist(Uri uri, long channelId, ContentResolver cr) {
        return store(get(uri), false, channelId, cr);
    }

    /** Stores the videos of a search answer; channels and playlists it finds are skipped. */
    public boolean fetchSearch(Uri uri, long channelId, ContentResolver cr) {
        return store(get(uri), true, channelId, cr);
    }

    /**
     * Returns false only when get failed; an answer with no items, or with none usable, still
     * returns true having inserted nothing.
     */
    private boolean store(JSONObject answer, boolean search, long channelId, ContentResolver cr) {
        if (answer == null)
            return false;
        JSONArray items = answer.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = item == null ? null : item.optJSONObject("snippet");
            // Search results carry the video id in item.id and playlist items carry it in
            // snippet.resourceId. Search hits for channels or playlists have no videoId there, so
            // they end up with an empty id and are skipped.
            JSONObject id = snippet == null ? null : search ? item.optJSONObject("id") : snippet.optJSONObject("resourceId");
            String videoId = id == null ? "" : id.optString("videoId");
            if (snippet == null || videoId.isEmpty())
                continue;
            ContentValues values = new ContentValues();
            values.put("channel_id", channelId);
            values.put("title", snippet.optString("title"));
            values.put("video_id", videoId);
            values.put("description", snippet.optString("description"));
            // publishedAt is stored as the API's text, which DateUtils.parseDate reads with or
            // without milliseconds.
            values.put("pubdate", snippet.optString("publishedAt"));
            values.put("thumb", thumbnail(snippet.optJSONObject("thumbnails")));
            cr.insert(FeedUris.EntryUris.CONTENT_URI, values);
        }
        return true;
    }

    /** The URL of the medium thumbnail (16:9), else the high or default one. */
    private static String thumbnail(JSONObject thumbnails) {
        // Takes the first size, in this order, that has a non-empty url; with no thumbnails at all
        // the row gets an empty thumb.
        for (String size : new String[]{"medium", "high", "default"}) {
            JSONObject thumb = thumbnails == null ? null : thumbnails.optJSONObject(size);
            if (thumb != null && !thumb.optString("url").isEmpty())
                return thumb.optString("url");
        }
        return "";
    }

    /** The JSON answer to a GET of this URI, or null after reporting the error. */
    private JSONObject get(Uri uri) {
        HttpURLConnection connection = null;
        try {
            // No Accept header and no User-Agent; allows 15 seconds each to connect and to read.
            connection = HttpUtils.openConnection(uri.toString(), null, null, 15000, 15000);
            int status = connection.getResponseCode();
            // Any status other than 200, other 2xx codes included, is reported with the status
            // itself as the code.
            if (status != HttpURLConnection.HTTP_OK) {
                reportError(status);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            // The whole body is read into memory and must be a single JSON object in UTF-8; an
            // array or other text is reported as BAD_ANSWER.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            reportError(NO_ANSWER);
        } catch (JSONException e) {
            reportError(BAD_ANSWER);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
