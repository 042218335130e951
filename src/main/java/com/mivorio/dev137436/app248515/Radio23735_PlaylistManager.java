package com.mivorio.dev137436.app248515;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
   Radio23735_PlaylistManager is an IntentService that when started will load a playlist from internal storage,
   expand the playlist, then broadcast a notification that the playlist is ready for use.
   Other requests such as to save a playlist to internal storage are also handled.
 */
public class Radio23735_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread that runs onHandleIntent and read by onStartCommand and
     * onDestroy on the main thread; volatile makes each write visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by onHandleIntent. It is never
     * reset, so the rest of this service instance's life counts as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance. It is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;

    /**
     * @return the latest loaded or expanded playlist; otherwise null if no
     * playlist was loaded or expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio23735_PlaylistManager() {
        super("Radio23735_PlaylistManager");
    }

    /**
     * @param context context from which the status is required
     * @return the last status stored in shared preferences
     */
    static PlaylistStatus readStatus(@SuppressWarnings("SameParameterValue") ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used in setStatus. The status is stored so other
        // components can query it without binding to the service.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Loads a playlist from internal storage
     *
     * @param filename    name of file
     * @param maxAge_ms   maximum age in milli-seconds from current time after which if the file is
     *                    older it is considered to be stale and will be ignored
     * @return a playlist object if successfully loaded and not stale; otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAge_ms) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Age is measured from when the load started, not when it finished.
                long timestamp = System.currentTimeMillis();

                loader.load(this, filename);

                // An aborted or failed load returns null. A failed one is stored as ERROR_LOADING;
                // for an aborted one onHandleIntent reports the cancellation.
                boolean abort = loader.isAborted() || loader.status == Playlist.Loader.Load_Build_Status.ERROR;
                if (abort) {
                    playlist = null;
                    if (loader.status == Playlist.Loader.Load_Build_Status.ERROR) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the default maximum of 86,400,000 ms, a file written 25 hours
                    // ago has age 90,000,000 and is stale. A negative age means the file time is
                    // ahead of the clock, and that also counts as stale. A maximum of 0 or less
                    // turns the check off.
                    long age = timestamp - loader.timestamp;
                    if (maxAge_ms > 0 && (age < 0 || age > maxAge_ms)) {
                        // No playlist is returned, so the caller sends PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException ex) {
                // A missing file is an expected outcome and is reported through status only.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * @param playlist new current playlist object
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Used by onHandleIntent to save the playlist to internal storage and broadcast progress and errors
     *
     * @param playlist     playlist object to save
     * @param filename     file name to use when saving
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean hasErrors = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can reach it. onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.Loader(playlist);
            Playlist.Loader saver = loader;
            if (saver == null) {
                return;
            }
            DataOutputStream out = null;
            try {
                saver.status = Playlist.Loader.Load_Build_Status.RUNNING;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    saver.write(out);
                    saver.status = Playlist.Loader.Load_Build_Status.DONE;
                } catch (IOException e) {
                    saver.status = Playlist.Loader.Load_Build_Status.ERROR;
                    // Rethrown so the outer handler marks the save as failed.
                    throw e;
                } finally {
                    // An IOException from flush or close also reaches the outer handler. That
                    // marks the save failed even after the status reached DONE.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                hasErrors = true;
            }
        } else {
            // A null playlist or a null or empty filename counts as a save error.
            hasErrors = true;
        }

        if (hasErrors) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);

            // return a broadcast intent
            Intent broadcastIntent = new Intent();
            // Receivers have to match this action string and the FILENAME extra key exactly.
            broadcastIntent.setAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // return save filename as extra data
            broadcastIntent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);

        }

    }

    /**
     * Used by onHandleIntent to save the status in shared preferences
     * @param status latest status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }

    /**
     * Used by onHandleIntent to send an error broadcast
     *
     * @param filename (optional) name of file involved in the error
     * @param id (optional) playlist id of playlist involved in the error
     */
    private void broadcastError(String filename, String id) {
        // broadcast an error intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // return status and (optionally) the filename as extra data
        broadcastIntent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(broadcastIntent);

    }

    /**
     * @return true if the playlist is current being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader built for saving keeps its status while a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.status == Playlist.Loader.Load_Build_Status.PENDING
                        || loader.status == Playlist.Loader.Load_Build_Status.RUNNING) {
                    loader.status = Playlist.Loader.Load_Build_Status.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.status == Playlist.Expander.Expand_Status.PENDING
                    || expander.status == Playlist.Expander.Expand_Status.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME");
            // The default is 24*60*60*1000 = 86,400,000 ms, which is one day.
            final long maxAge_ms = intent.getLongExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
            if (filename != null && !"".equals(filename)) {
                Playlist player_playlist = loadPlaylist(filename, maxAge_ms);
                // Cancellation wins over any result. The expander checked here may be left over
                // from an earlier EXPAND handled by this instance.
                if (cancelled
                        || (loader != null && loader.isAborted())
                        || (expander != null && expander.isAborted())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (player_playlist == null) {
                    // broadcast an error intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // return status and filename as extra data
                    broadcastIntent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } else if (player_playlist != null) {
                    // broadcast an intent that the playlist is ready for use
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = player_playlist;
                    broadcastIntent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND needs a playlist from an earlier LOAD. It rebuilds that playlist from four
            // string-array resources.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded_playlist = null;
            Playlist current = currentPlaylist;
            if (current != null) {
                String old_id = current.id;
                // Each id must name a string-array resource. An id of 0 or an unknown id makes
                // getStringArray throw Resources.NotFoundException.
                final int FILES_RES_ID = intent.getIntExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILES_RES_ID", 0);
                final int TITLES_RES_ID = intent.getIntExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int TRACK_TYPES_RES_ID = intent.getIntExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME");
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Resources resources;
                String[] files;
                String[] titles;
                String[] long_descriptions;
                String[] track_types;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    expanded_playlist = null;
                    // An expander left from an earlier EXPAND is not this request's: the
                    // cancellation is reported once, here.
                    expander = null;
                } else if (current == null
                        || (resources = getResources()) == null
                        || (expander = new Playlist.Expander(current.id, current.name)) == null) {
                    expanded_playlist = null;
                } else {
                    files = resources.getStringArray(FILES_RES_ID);
                    titles = resources.getStringArray(TITLES_RES_ID);
                    long_descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                    track_types = resources.getStringArray(TRACK_TYPES_RES_ID);

                    expander.title = current.title;
                    expander.author = current.author;
                    expander.description = current.description;
                    expander.artwork = current.artwork;
                    expanded_playlist = expander.addTracks(files, titles, long_descriptions, track_types).build();
                }

                // Abort is checked before the result so a cancelled build never replaces
                // currentPlaylist.
                if (expander != null && expander.isAborted()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, old_id);
                } else if (expanded_playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded_playlist != null) {
                        // broadcast an intent that the playlist is ready for use
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded_playlist;
                        broadcastIntent.putExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast. The status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded_playlist, filename);
                    }

                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, old_id);
                }

            } else {
                // No playlist is loaded, so there is no playlist id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev137436.app248515.PlaylistManager.extra.FILENAME");
            // A null current playlist ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if ("com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelled request is handled by onStartCommand
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent runs queued intents one at a time. There
        // it would arrive only after the running work ended.
        if (intent != null && "com.mivorio.dev137436.app248515.Radio23735.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.status = Playlist.Loader.Load_Build_Status.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id ends the service even with intents still queued.
            // onDestroy then cancels any pending or running work.
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
