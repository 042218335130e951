/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage by
 * broadcast. onHandleIntent reads the extras. download resolves the target file, holds a Wi-Fi
 * lock and checks the content type. It then hands the connection to HttpUtils.writeToFile with a
 * DownloadProgressListener that turns write callbacks into PROGRESS broadcasts. A CANCEL action
 * comes through onStartCommand on the main thread and sets both the volatile cancelled flag and
 * the listener's own flag. onHandleIntent then sends CANCELLED instead of DOWNLOADED.
 */
package com.mivorio.dev137436.app248515;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file from a URI to a local path and reports the start, progress,
 * completion, cancellation or failure of the download through broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Bridges HttpUtils callbacks to broadcasts. onBytesWritten keeps a running sum of bytes
     * written, and onProgress sends that sum with the reported progress value.
     */
    private final class DownloadProgressListener implements HttpUtils.ProgressCallback {
        /**
         * Set from onStartCommand and onDestroy on the main thread; once true, onProgress sends no
         * more PROGRESS broadcasts.
         */
        boolean cancelled;
        private long bytesTransferred;
        private String fromUri;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastDownloadProgress(fromUri, progressBytes, bytesTransferred);
            }
            // Hands the cancel state back to the caller in HttpUtils on every progress call.
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long count) {
            bytesTransferred += count;
        }
    }

    /**
     * Volatile because onStartCommand and onDestroy set it on the main thread while onHandleIntent
     * reads it on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * URI of the current download; onStartCommand compares a CANCEL intent's FROM_URI against it.
     */
    private volatile String downloadUri;

    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null when either argument is null or an IOException was
     * caught and broadcast as ERROR. With overwrite false, an existing file is returned at once,
     * with no request and no DOWNLOADING broadcast.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        // A directory destination gets a name guessed from the URI: toPath "/sdcard/Music" with a
        // URI ending in "/song.mp3" gives "/sdcard/Music/song.mp3".
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // Thrown before the try block, so it escapes the IOException handler and no ERROR
            // broadcast is sent.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        if (!overwrite && toFile.exists())
            return toFile;
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally drops the lock however
                // many acquire calls were made.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // The download goes on without the lock.
                    ex.printStackTrace();
                }
            }
            String toPathAbsolute = toFile.getAbsolutePath();
            broadcastDownloadingStarted(fromUri, toPathAbsolute);
            // Kept in the field so onStartCommand and onDestroy can set its cancelled flag while
            // writeToFile runs.
            progressListener = new DownloadProgressListener(fromUri);
            DownloadProgressListener listener = progressListener;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // Thrown as FileNotFoundException so the IOException handler below reports it
                    // as an ERROR broadcast with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.writeToFile(connection, toFile, listener);
            }
            return toFile;
        } catch (IOException ex) {
            // Report the failure to listeners.
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage());
        } finally {
            // isHeld guards the release because acquire may have thrown and left the lock unheld.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev137436.app248515.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", fromUri);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelledIntent);
    }

    private void broadcastDownloadingStarted(String fromUri, String toPath) {
        final Intent startedIntent = new Intent();
        startedIntent.setAction("com.mivorio.dev137436.app248515.FileDownloader.broadcast.DOWNLOADING");
        startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        startedIntent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", fromUri);
        startedIntent.putExtra("com.mivorio.dev137436.app248515.extra.TO_PATH", toPath);
        sendBroadcast(startedIntent);
    }

    /**
     * TOTAL_BYTES carries the listener's running sum of written bytes; PROGRESS_BYTES carries the
     * value HttpUtils reported.
     */
    private void broadcastDownloadProgress(String fromUri, long progressBytes, long totalBytes) {
        final Intent downloadProgressIntent = new Intent();
        downloadProgressIntent.setAction("com.mivorio.dev137436.app248515.FileDownloader.broadcast.PROGRESS");
        downloadProgressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadProgressIntent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", fromUri);
        downloadProgressIntent.putExtra("com.mivorio.dev137436.app248515.extra.PROGRESS_BYTES", progressBytes);
        downloadProgressIntent.putExtra("com.mivorio.dev137436.app248515.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(downloadProgressIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app248515.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev137436.app248515.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // Flags any download still running so its next onProgress call returns true and no further
        // PROGRESS broadcasts go out.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The URI from which to download a file
        downloadUri = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.FROM_URI");
        // Destination file/directory path
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.TO_PATH");
        // Accept header
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.ACCEPT_HEADER");
        // Unacceptable mime types
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app248515.extra.UNACCEPTABLE_MIME_TYPES");
        // Whether to overwrite existing file
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app248515.extra.OVERWRITE", true);
        // The local path to which the file was downloaded
        String downloadedPath = null;
        // A missing FROM_URI or TO_PATH ends the request with an ERROR broadcast, whose FROM_URI
        // may be null.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = download(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked before the result, so a cancelled download reports CANCELLED even when download
        // returned a file.
        if (cancelled) {
            broadcastCancelled(downloadUri);
            return;
        }
        if (downloadedFile != null)
            downloadedPath = downloadedFile.getAbsolutePath();

        // DOWNLOADED is sent only when a file came back; an IOException failure was already
        // broadcast as ERROR inside download.
        if (downloadedPath != null) {
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app248515.extra.AUTOPLAY", false);
            {
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev137436.app248515.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtra("com.mivorio.dev137436.app248515.extra.FROM_URI", downloadUri);
                downloadedIntent.putExtra("com.mivorio.dev137436.app248515.extra.TO_PATH", downloadedPath);
                downloadedIntent.putExtra("com.mivorio.dev137436.app248515.extra.AUTOPLAY", autoplay);
                sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app248515.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.FROM_URI");
                // A CANCEL with no FROM_URI cancels whatever is downloading. One with FROM_URI
                // must be non-empty and equal downloadUri, so an empty string cancels nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(downloadUri))) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(downloadUri);
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
