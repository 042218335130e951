/*
 * Holds an ordered track list with a cursor and play modes, and gives three ways to make one.
 * Loader reads or writes the playlist as a JSON file in internal storage. Expander builds it from
 * parallel track arrays and resolves remote .pls and .m3u links over HTTP. PlaylistExpander wraps
 * items an activity has already made. Loader and Expander keep a volatile status that moves from
 * PENDING to RUNNING and then to DONE or ERROR. Once CANCELLED, their own updates leave it
 * unchanged, and their loops poll it to stop early.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, its play modes and the time it was built. Its id is the
 * asset path of the playlist, which is also the folder its asset tracks are read from.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * One generator shared by the shuffle of every playlist.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String path;
    public String folder;
    public String ownerClassName;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items;
    /** When the playlist was built from the resources, in ms since the epoch. */
    public long timestamp;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Starts at -1, meaning no current track. setCurrentIndex accepts only -1 or an index inside
     * items, while next and previous assign it directly.
     */
    private int currentIndex = -1;

    /**
     * Only the nested builders call this, and they fill the public fields themselves.
     */
    private Playlist() {
    }

    /**
     * Makes the playlist that a loader has read.
     *
     * @param loader     a loader whose load has completed
     * @param context    the context that loaded it
     * @param startIndex the current index to start at (-1 for none)
     */
    public Playlist(Loader loader, Context context, byte startIndex) {
        // The loader must have finished its load. With nothing read, loader.playlist is null and
        // this throws NullPointerException. The items list below is the same object, not a copy.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        author = p.author;
        description = p.description;
        artwork = p.artwork;
        path = p.path;
        folder = p.folder;
        ownerClassName = p.ownerClassName;
        playlistMode = p.playlistMode;
        loadMode = p.loadMode;
        repeatMode = p.repeatMode;
        items = p.items;
        // The loader set this to the timestamp stored in the file, which is the time the file was
        // written.
        timestamp = loader.timestamp;
        // The byte widens to int. A start index outside the items, other than -1, is ignored, so
        // the index stays at its initial -1.
        setCurrentIndex(startIndex);
    }

    static boolean isLoggingEnabled() {
        // Log.isLoggable defaults to INFO, so this stays false until the level of the "Playlist"
        // tag is set to DEBUG or lower.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /**
     * @return true when the station's track files hold a remote playlist link that the playlist
     * manager must expand into its stream
     */
    static boolean isExpandable(Context context) {
        // A single link among the files is enough to need expansion.
        for (String file : context.getResources().getStringArray(R.array.Radio23735_track_files)) {
            if (isPlaylistLink(file)) {
                return true;
            }
        }
        return false;
    }

    /** @return true for a remote .pls or .m3u link */
    static boolean isPlaylistLink(String uri) {
        // Only http and https count, in any letter case, so an asset name or local path is never a
        // link.
        if (uri == null || !uri.matches("(?i)https?://.*")) {
            return false;
        }
        // Query and fragment are cut off before the extension test, so a path ending
        // list.pls?sid=1 still counts as .pls. Lowercasing lets .M3U match too.
        String p = uri.replaceAll("[?#].*$", "").toLowerCase();
        return p.endsWith(".pls") || p.endsWith(".m3u");
    }

    public boolean hasSameId(Playlist other) {
        // Two playlists with null ids never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        // A null items list counts as empty, so every index check fails for it.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes a valid index current, or -1 to have no current track; other values are ignored. */
    public void setCurrentIndex(int index) {
        // Values such as -2 or size() leave the old index in place.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so no row is marked when there is no track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track. A completed track is played again with ONE_TRACK; shuffle picks
     * another track at random; after the last track the list wraps to the first when asked
     * manually or with ALL_TRACKS.
     *
     * @return false when there is no next track (the index is then unchanged)
     */
    public boolean next(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return false;
        }
        // With ONE_TRACK, a completed track stays current and true is returned without moving. A
        // manual skip falls through and moves on as usual.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle never runs out of tracks, whatever the repeat mode. With a single track it falls
        // through to the sequential steps below.
        if (playlistMode == PlaylistMode.SHUFFLE && n > 1) {
            // Picks uniformly among the n-1 other tracks: it draws from 0..n-2 and steps over the
            // current index. With n=4 and current 1, draws 0, 1 and 2 give 0, 2 and 3. With no
            // current track (-1), the draw is used unchanged, within 0..n-2.
            int i = RANDOM.nextInt(n - 1);
            currentIndex = (currentIndex >= 0 && i >= currentIndex) ? i + 1 : i;
            return true;
        }
        // The plain sequential step. From -1 it moves to 0.
        if (currentIndex + 1 < n) {
            currentIndex++;
            return true;
        }
        // After the last track, a manual skip wraps even with repeat OFF. A completed last track
        // wraps only with ALL_TRACKS.
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; from the first it goes to the last only with ALL_TRACKS.
     *
     * @return false when there is no previous track (the index is then unchanged)
     */
    public boolean previous() {
        int n = size();
        // Steps back only from a valid index above 0. Otherwise, -1 and 0 fall through.
        if (currentIndex > 0 && currentIndex < n) {
            currentIndex--;
            return true;
        }
        // From the first track, or with no current track, ALL_TRACKS jumps to the last. Otherwise
        // nothing changes.
        if (n > 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = n - 1;
            return true;
        }
        return false;
    }

    private static String str(JSONObject o, String key) {
        // isNull covers both a missing key and JSON null, so a field written as null reads back as
        // null instead of as a string.
        return o.isNull(key) ? null : o.optString(key);
    }

    /**
     * Reads and writes the saved playlist file: the playlist as JSON with the time it was written.
     */
    public static class Loader {
        public enum Load_Build_Status { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread reaches the read loop. Loader never
         * sets CANCELLED itself.
         */
        public volatile Load_Build_Status status = Load_Build_Status.PENDING;
        /** The time the loaded file was written, in ms since the epoch. */
        public long timestamp;
        /**
         * Filled by load, or given to the saver constructor for write to use.
         */
        Playlist playlist;

        /** A loader that reads a file with load. */
        public Loader() {
        }

        /** A saver of the given playlist. */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isAborted() {
            return status == Load_Build_Status.CANCELLED;
        }

        /**
         * Keeps CANCELLED final: once cancelled, later RUNNING, DONE and ERROR updates are
         * dropped.
         */
        private synchronized void setStatus(Load_Build_Status s) {
            if (!isAborted()) {
                status = s;
            }
        }

        /**
         * Reads the file from the context's internal storage; stops early once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it can't be read or is no playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel made before this call is not checked yet. The read loop sees it after the
            // first chunk.
            setStatus(Load_Build_Status.RUNNING);
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // A cancel between chunks returns quietly with no exception, leaving playlist
                    // unchanged and status CANCELLED. Callers must test isAborted to tell this
                    // from success.
                    if (isAborted()) {
                        return;
                    }
                    bytes.write(buf, 0, n);
                }
                // The whole file is buffered first, then parsed as one UTF-8 JSON object in the
                // layout that write produces.
                JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                p.id = str(o, "id");
                p.name = str(o, "name");
                p.title = str(o, "title");
                p.author = str(o, "author");
                p.description = str(o, "description");
                p.artwork = str(o, "artwork");
                p.path = str(o, "path");
                p.folder = str(o, "folder");
                p.ownerClassName = str(o, "ownerClassName");
                // Modes and item types are stored by enum name. A missing key throws
                // JSONException, and an unknown name throws IllegalArgumentException. Both are
                // reported below as "Not a playlist file".
                p.playlistMode = PlaylistMode.valueOf(o.getString("playlistMode"));
                p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                JSONArray a = o.getJSONArray("items");
                p.items = new ArrayList<AudioItem>(a.length());
                for (int i = 0; i < a.length(); i++) {
                    JSONObject j = a.getJSONObject(i);
                    AudioItem.Builder b = new AudioItem.Builder();
                    b.uri = str(j, "uri");
                    b.title = str(j, "title");
                    b.description = str(j, "description");
                    b.type = AudioItem.Type.valueOf(j.getString("type"));
                    b.artist = str(j, "artist");
                    b.album = str(j, "album");
                    b.year = str(j, "year");
                    p.items.add(b.build());
                }
                // Required, and it holds the time write ran, not the playlist's build time.
                p.timestamp = o.getLong("timestamp");
                // playlist and timestamp are assigned only after the whole file has parsed, so a
                // failed load leaves both as they were.
                playlist = p;
                timestamp = p.timestamp;
                setStatus(Load_Build_Status.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setStatus(Load_Build_Status.ERROR);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                setStatus(Load_Build_Status.ERROR);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** Writes the playlist given to the constructor as JSON, with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // Needs the saver constructor. On a loader made with no playlist and never loaded,
            // playlist is null and this throws NullPointerException.
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                // The time of saving is stored, and load later hands it back as both the
                // playlist's and the loader's timestamp.
                o.put("timestamp", System.currentTimeMillis());
                // JSONObject.put with a null value removes the key, so null fields are simply
                // absent, and str in load reads them back as null.
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("title", p.title);
                o.put("author", p.author);
                o.put("description", p.description);
                o.put("artwork", p.artwork);
                o.put("path", p.path);
                o.put("folder", p.folder);
                o.put("ownerClassName", p.ownerClassName);
                // Stored as enum names that load reads with valueOf. Renaming a constant makes
                // existing files fail to load.
                o.put("playlistMode", p.playlistMode.name());
                o.put("loadMode", p.loadMode.name());
                o.put("repeatMode", p.repeatMode.name());
                JSONArray a = new JSONArray();
                // size() treats null items as empty, so an empty array is written.
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.items.get(i);
                    JSONObject j = new JSONObject();
                    j.put("uri", item.uri);
                    j.put("title", item.title);
                    j.put("description", item.description);
                    j.put("type", item.type.name());
                    j.put("artist", item.artist);
                    j.put("album", item.album);
                    j.put("year", item.year);
                    a.put(j);
                }
                o.put("items", a);
                // Only the JSON bytes are written, with no length prefix, and out is neither
                // flushed nor closed here.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each remote playlist link (.pls, .m3u)
     * by the stream it names. The playlist's id is its asset path.
     */
    public static class Expander {
        public enum Expand_Status { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile Expand_Status status = Expand_Status.PENDING;
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * The connection that expand is reading, kept so that cancel on another thread can
         * disconnect it and unblock the read.
         */
        private volatile HttpURLConnection connection;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Sets the tracks: four arrays of the same length; types hold AudioItem.Type names. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isAborted() {
            return status == Expand_Status.CANCELLED;
        }

        /** Stops the build; a link being read is dropped. */
        public void cancel() {
            // Status is set before the connection is read. expand stores the connection before
            // testing the status, so either expand sees CANCELLED or cancel finds the connection.
            status = Expand_Status.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Returns false when cancelled, whether before or during this call, so callers can stop on
         * a single test.
         */
        private synchronized boolean setStatus(Expand_Status s) {
            if (!isAborted()) {
                status = s;
            }
            return !isAborted();
        }

        /**
         * @return the playlist; null when cancelled, when the arrays differ in length or when a
         * link can't be expanded (status ERROR)
         */
        public Playlist build() {
            if (!setStatus(Expand_Status.RUNNING)) {
                return null;
            }
            // Track i is files[i], titles[i], descriptions[i] and types[i], so all four arrays
            // must exist and be equally long.
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                setStatus(Expand_Status.ERROR);
                return null;
            }
            List<AudioItem> list = new ArrayList<AudioItem>(files.length);
            for (int i = 0; i < files.length; i++) {
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = files[i];
                b.title = titles[i];
                b.description = descriptions[i];
                // A name that is not an AudioItem.Type constant throws IllegalArgumentException
                // out of build.
                b.type = AudioItem.Type.valueOf(types[i]);
                // Only remote .pls and .m3u links go to the network. Every other URI is kept as
                // given.
                if (isPlaylistLink(b.uri)) {
                    b.uri = expand(b.uri);
                }
                // Tested after expansion because a cancel's disconnect also makes expand return
                // null, and that null must count as a cancel, not an error.
                if (isAborted()) {
                    return null;
                }
                // One link that yields no stream fails the whole build.
                if (b.uri == null) {
                    setStatus(Expand_Status.ERROR);
                    return null;
                }
                list.add(b.build());
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.author = author;
            p.description = description;
            p.artwork = artwork;
            // The id serves as both the asset path and the folder asset tracks are read from.
            p.path = id;
            p.folder = id;
            p.items = list;
            p.timestamp = System.currentTimeMillis();
            p.setCurrentIndex(list.isEmpty() ? -1 : 0);
            // A cancel arriving after the loop still discards the finished playlist.
            return setStatus(Expand_Status.DONE) ? p : null;
        }

        /** @return the first stream that the remote playlist names, or null */
        private String expand(String link) {
            try {
                HttpURLConnection c = HttpUtils.openConnection(link, null, null, 10000, 10000);
                // Published before the cancel test below, so that cancel can always reach it.
                connection = c;
                BufferedReader r = null;
                try {
                    if (isAborted()) {
                        return null;
                    }
                    r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    // Returns the first line that names a URL. .m3u lines are bare URLs, and .pls
                    // lines are FileN=URL.
                    for (String line; (line = r.readLine()) != null; ) {
                        line = line.trim();
                        int eq = line.indexOf('=');
                        int scheme = line.indexOf("://");
                        // Skips comments such as #EXTINF, section headers such as [playlist], and
                        // lines with no scheme, which includes the TitleN and LengthN lines of a
                        // .pls file.
                        if (line.startsWith("#") || line.startsWith("[") || scheme < 0) {
                            continue;
                        }
                        // A scheme before any '=' means the line itself is the URL. For example, a
                        // URL with a query such as ?sid=1 has its '=' after ://.
                        if (eq < 0 || scheme < eq) {
                            return line; // an .m3u entry
                        }
                        // Keys such as File1 or FILE2 match. Other keys whose values hold a URL
                        // are skipped.
                        if (line.substring(0, eq).trim().matches("(?i)file\\d+")) {
                            return line.substring(eq + 1).trim(); // a .pls FileN entry
                        }
                    }
                } finally {
                    c.disconnect();
                    // Cleared after the read so that a later cancel does not disconnect a finished
                    // request.
                    connection = null;
                    if (r != null) {
                        r.close();
                    }
                }
            } catch (IOException e) {
                // Network errors, including the one caused by a cancel's disconnect, give null.
                // build then tells a cancel from a failure by status.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds the playlist of an activity from the items it has made; the id, name and folder come
     * from the path.
     */
    public static class PlaylistExpander {
        public enum Status { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * build never reads or updates this status.
         */
        public volatile Status status = Status.PENDING;
        public String path;
        public List<AudioItem> items;
        public long timestamp;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        public PlaylistExpander(Context context) {
            // The class name of the creating context becomes the owner of the built playlist.
            ownerClassName = context.getClass().getName();
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = path;
            p.path = path;
            p.folder = path;
            // The name is the last path segment: a path music/rock gives rock, and a path with no
            // '/' is used whole.
            p.name = (path != null) ? path.substring(path.lastIndexOf('/') + 1) : null;
            p.title = p.name;
            // Taken as is. Null items give an empty playlist with no current track.
            p.items = items;
            p.timestamp = timestamp;
            p.loadMode = loadMode;
            p.playlistMode = playlistMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.setCurrentIndex(p.size() > 0 ? 0 : -1);
            return p;
        }
    }
}
