/*
 * Runs one feed refresh per intent on the IntentService worker thread: it reads the CHANNEL_ID and
 * URL extras, broadcasts FEED_STARTING, records the refresh time in shared preferences under the
 * channel id, checks connectivity and calls the FeedFetcher method chosen by the URL's last path
 * segment. Failures are shown as toasts posted through the handler made in onCreate. If asked,
 * entries of the channel whose last_update is older than the time taken at the start are then
 * deleted, and FEED_PROCESSED is broadcast once activeSyncCount is back at zero. An intent without
 * extras does nothing.
 */
package com.mivorio.dev137436.app248515;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {

    /**
     * Overwritten by each intent's extras; getLong gives 0 when CHANNEL_ID is absent.
     */
    private long channelId = -1;
    private Handler handler = null;
    private String feedUrl = "";
    /**
     * Static count of fetches in progress, raised before the fetch and lowered after it;
     * FEED_PROCESSED is sent only when it reads zero.
     */
    private static int activeSyncCount = 0;

    public YouTubeService() {
        super("YouTubeService");
    }

    /**
     * Holds the application context rather than the service, so a queued toast does not keep the
     * service object.
     */
    private static final class ToastRunnable implements Runnable {

        private final String message;
        private final Context appContext;

        public ToastRunnable(String message, Context context) {
            this.message = message;
            this.appContext = context.getApplicationContext();
        }

        @Override
        public final void run() {
            if (appContext != null) {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * onHandleIntent runs off the main thread, so toasts are posted to the handler; before
     * onCreate the handler is null and the message is dropped.
     */
    private void showToast(String message) {
        if (handler != null) {
            handler.post(new ToastRunnable(message, getApplicationContext()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, which runs on the main thread, so the handler posts to the main
        // looper.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        feedUrl = "";
        if (extras != null) {
            channelId = extras.getLong("CHANNEL_ID");
            feedUrl = extras.getString("URL");

            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction("com.mivorio.dev137436.app248515.intent.action.FEED_STARTING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("URL", feedUrl);
            broadcastIntent.putExtra("STARTING", true);
            sendBroadcast(broadcastIntent);

            boolean success = false;

            activeSyncCount++;

            // Taken once before the fetch: it is both the stored refresh time and, below, the
            // cutoff, so entries whose last_update was not rewritten during this run compare lower
            // and can be removed.
            String currentDateTime = DateUtils.now();
            String feedRefreshDateKey = String.valueOf(channelId);
            SharedPreferences feedRefreshDates =
                    getSharedPreferences("com.mivorio.dev137436.app248515.YouTubeRefreshDates",
                            Context.MODE_PRIVATE);
            if (feedRefreshDates != null) {
                SharedPreferences.Editor editor = feedRefreshDates.edit();
                if (editor != null) {
                    editor.putString(feedRefreshDateKey, currentDateTime);
                    editor.commit();
                }
            }


            ContentResolver cr = getContentResolver();
            String feedUrlParsed = feedUrl;

            boolean connected;
            if (!NetworkChecks.isReachable(getString(R.string.youtube_site_url))) {
                // The network state can only be queried once the permission is known to be granted.
                if (!NetworkChecks.permissionChecked && this != null) {
                    NetworkChecks.hasNetworkStatePermission = getApplicationContext()
                            .checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")
                            == PackageManager.PERMISSION_GRANTED;
                    NetworkChecks.permissionChecked = true;
                }
                // Counts as connected only when the permission was granted and the network check
                // also passes.
                connected = NetworkChecks.hasNetworkStatePermission && NetworkChecks.isNetworkAvailable(this);
            } else {
                connected = true;
            }

            if (connected) {
                FeedFetcher fetcher = new FeedFetcher(this);
                if (feedUrlParsed != null && !feedUrlParsed.equals("")) {
                    if (fetcher.context != null) {
                        Uri uri = Uri.parse(feedUrlParsed);
                        if (uri != null) {
                            // The path alone chooses the fetch, so a URL whose path ends in
                            // /playlistItems goes to fetchPlaylist whatever its query string; any
                            // other segment is reported as an error.
                            String path = uri.getLastPathSegment();
                            if ("channels".equals(path)) {
                                success = fetcher.fetchChannel(uri, channelId, cr);
                            } else if ("playlistItems".equals(path)) {
                                success = fetcher.fetchPlaylist(uri, channelId, cr);
                            } else if ("search".equals(path)) {
                                success = fetcher.fetchSearch(uri, channelId, cr);
                            } else {
                                success = false;
                                fetcher.reportError(51);
                            }
                        }
                    }
                }

                // Also reached when the URL is empty, since success then stays false.
                if (success == false) {
                    showToast(fetcher.errorMessage);
                }
            } else {
                showToast(getString(R.string.no_data_connection));
            }

            activeSyncCount--;

            // Runs whether or not the fetch succeeded or the device was connected.
            boolean removeItems = extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);
            if (removeItems) {
                String[] whereArgs = new String[2];
                whereArgs[0] = String.valueOf(channelId);
                whereArgs[1] = currentDateTime;
                cr.delete(FeedUris.EntryUris.CONTENT_URI,
                        YouTubeFeedProvider.FeedColumns.CHANNEL_ID + "= ? AND " + YouTubeFeedProvider.FeedColumns.LAST_UPDATE + " < ?",
                        whereArgs);
            }

            // Other listeners learn the refresh for this URL has ended, with STARTING false to
            // tell it from the start broadcast.
            if (activeSyncCount == 0) {
                Intent processedIntent = new Intent();
                processedIntent
                        .setAction("com.mivorio.dev137436.app248515.intent.action.FEED_PROCESSED");
                processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                processedIntent.putExtra("URL", feedUrl);
                processedIntent.putExtra("STARTING", false);
                sendBroadcast(processedIntent);
            }
        }
    }

}
