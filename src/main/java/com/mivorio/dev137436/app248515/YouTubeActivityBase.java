/*
 * A base screen that lists one feed's entries from a content provider and keeps them fresh through
 * a background service. onCreate and onResume call refreshFeed, which gets the channel row. When
 * forced, or when its last update is more than five minutes old, refreshFeed registers a response
 * receiver, clears last_update and starts YouTubeService. Start and response broadcasts that carry
 * this screen's URL drive the refresh indicator. The final response unregisters its receiver and
 * stamps last_update. Loader 1 loads the channel's entries into the adapter, and onPause
 * unregisters the receivers and stops the service.
 */
package com.mivorio.dev137436.app248515;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks {
    protected AspectRatioHelper adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private MenuItem refreshItem = null;
    private boolean refreshPending = false;
    /**
     * -1 means not resolved yet; onCreate fills it from AppThemes only in that case.
     */
    int themeId = -1;
    /**
     * Stays -1 until refreshFeed finds the channel row; onCreateLoader and both last_update writes
     * use it as the channel key.
     */
    private long channelId = -1;
    private int pendingCount = 0;
    private int retryCount = 0;
    private int lastRefreshTick = 0;
    private int refreshAttempts = 0;

    /**
     * This screen's feed, set in onCreate. The receivers compare incoming URLs against it.
     */
    private String feedUrl;

    protected abstract String getFeedUrl();

    @Override
    protected void onResume() {
        super.onResume();

        // registerStartReceiver does nothing while a receiver is still registered, so running
        // right after onCreate registers only one.
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if( startReceiver != null ) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshing();

        // Stops the feed service whenever the screen leaves the foreground; the next onResume
        // starts a new refresh if one is due.
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected abstract AspectRatioHelper createAdapter();

    /** The binding of the list's rows, which the adapter uses. */
    public abstract ItemBindingUtils getItemBindingUtils();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here, so the receivers and refreshFeed never see a later change in
        // getFeedUrl's result.
        feedUrl = getFeedUrl();

        if(themeId == -1) {
            themeId = AppThemes.getThemeId(this);
        }

        // The content view holding R.id.recycler must already be set when this runs.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if(adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        registerStartReceiver();
        // refreshFeed runs before initLoader so that channelId is cached when onCreateLoader
        // builds its selection.
        refreshFeed(false);

        if( feedUrl != null && !feedUrl.equals("")) {
            // No loader starts for a null or empty feed URL; id 1 matches the case in
            // onLoadFinished.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdEvents.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    protected abstract void prepareRefresh();

    protected abstract void onRefreshFinished();

    protected final void unregisterResponseReceiver() {
        if(responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshing() {
        // Before the menu item exists, the request is kept in refreshPending and replayed from
        // onCreateOptionsMenu.
        if( refreshItem != null ) {
            android.support.v4.view.g.b(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    protected final void hideRefreshing() {
        // clear indicator on menu icon
        if( refreshItem != null ) {
            android.support.v4.view.g.a(refreshItem);
        }

        // onRefreshFinished runs on every call, including from onPause when no refresh was active.
        onRefreshFinished();
        refreshPending = false;
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored, and a missing URL extra never matches.
            if(url != null && url.equals(feedUrl)) {
                showRefreshing();
            }
        }
    }

    private YouTubeStartReceiver startReceiver;
    private YouTubeResponseReceiver responseReceiver;

    private void registerStartReceiver() {
        // The null check stops a second registration from stacking receivers.
        if(startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app248515.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // STARTING true marks progress; false marks the end of this feed's refresh.
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if(intent.getAction().equals("com.mivorio.dev137436.app248515.intent.action.FEED_STARTING")) {
                showRefreshing();
            }
            else if(url != null && url.equals(feedUrl)) {
                if( starting ) {
                    showRefreshing();
                }
                else {
                    hideRefreshing();
                    // Unregistering sets responseReceiver back to null, which refreshFeed needs
                    // before it can start another refresh.
                    unregisterResponseReceiver();

                    // Stamping the current time starts a new five-minute window for refreshFeed's
                    // check.
                    String lastUpdateDate = DateUtils.now();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", lastUpdateDate);
                    resolver.update(FeedUris.ChannelUris.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
                }
            }
        }
    }

    public final void refreshFeed(boolean force) {
        // A registered responseReceiver means a refresh is under way, so no second one starts.
        if( responseReceiver == null && feedUrl != null && !feedUrl.equals("") ) {
            // determine last refresh time
            boolean doRefresh = false;
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // The feed URL is inserted as both title and link. The returned URI is queried for
            // last_update and parsed for channelId.
            Uri uriChannelItem = resolver.insert(FeedUris.ChannelUris.CONTENT_URI, values);

            String currentDate = DateUtils.now();
            Cursor cursorChannels = resolver.query(uriChannelItem, null, null, null, null);
            // With no cursor or no row, doRefresh stays false even when force is true.
            if (cursorChannels != null && cursorChannels.moveToFirst()) {
                channelId = ContentUris.parseId(uriChannelItem);  // cache channel ID

                doRefresh = force;
                if( !doRefresh ) {
                    String lastRefreshDate = cursorChannels.getString(cursorChannels.getColumnIndexOrThrow("last_update"));
                    if (lastRefreshDate != null && !lastRefreshDate.equals("")) {
                        Date lastUpdate = DateUtils.parseDate(lastRefreshDate);
                        if (lastUpdate != null) {
                            Calendar lastUpdateCalendar = Calendar.getInstance();
                            lastUpdateCalendar.setTime(lastUpdate);
                            // Example: a last_update of 10:00 gives a limit of 10:05. At 10:04
                            // compareTo is positive and at 10:05 it is 0, so neither refreshes; at
                            // 10:06 it is negative and a refresh starts. If the current date can't
                            // be parsed, compareResult stays -1 and a refresh starts.
                            lastUpdateCalendar.add(Calendar.MINUTE, 5);   // add 5 minutes
                            Date lastUpdateLimit = lastUpdateCalendar.getTime();

                            int compareResult = -1;
                            Date now = DateUtils.parseDate(currentDate);
                            if (lastUpdateLimit != null && now != null)
                                compareResult = lastUpdateLimit.compareTo(now);

                            if (compareResult < 0) {
                                doRefresh = true;   // last refresh is out of date
                            }
                        } else
                            doRefresh = true;   // invalid date format, so update
                    } else
                        doRefresh = true;   // update if there is no last update
                }

                cursorChannels.close();
            }

            if( doRefresh ) {
                // prepareRefresh runs only for automatic refreshes, not for the refresh menu
                // action.
                if( !force )
                    prepareRefresh();

                // listen for feed response
                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app248515.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                registerReceiver(responseReceiver, filter);

                // clear the last update time of the channel
                ContentValues valuesSet = new ContentValues();
                // Clearing it first means that if no final broadcast arrives, the empty value
                // makes the next check refresh.
                valuesSet.put("last_update", "");
                resolver.update(FeedUris.ChannelUris.CONTENT_URI, valuesSet, "_id=?", new String[]{"" + channelId});

                // start refresh logic
                Intent feedIntent = new Intent(this, YouTubeService.class);
                feedIntent.putExtra("URL", feedUrl);
                feedIntent.putExtra("CHANNEL_ID", channelId);
                // The service receives the URL, the cached channelId and a
                // REMOVE_ITEMS_NOT_IN_FEED flag set to true.
                feedIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                startService(feedIntent);
            } else
                unregisterResponseReceiver();
        }
    }

    // menu events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The menu refresh forces a fetch whatever the five-minute window says.
                refreshFeed(true);
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();

        // findItem gives null if the menu lacks R.id.refresh, and showRefreshing then keeps
        // deferring.
        refreshItem = menu.findItem(R.id.refresh);
        if( refreshPending ) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"
        };
        String where = "channel_id" + " = ?";
        String channelIdArg = Long.toString(channelId);
        String[] selection = {channelIdArg};
        String sortOrder = null;

        // get pref of last refresh
        String lastRefreshDate = null;
        // Refresh dates are stored per channel, keyed by the channel id as a string.
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app248515.YouTubeRefreshDates", Context.MODE_PRIVATE);
        if( pref != null ) {
            lastRefreshDate = pref.getString( channelIdArg, null );
        }

        // Only fetch the latest items since last refresh
        if( lastRefreshDate != null ) {
            where += (" AND " + "last_update" + " >= ?");
            selection = new String[] {channelIdArg, lastRefreshDate};
        }

        // A null sort order leaves ordering to the provider.
        return new CursorLoader(this, FeedUris.EntryUris.CONTENT_URI, projection, where, selection, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only loader 1 feeds the adapter; other ids are ignored.
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Called when the loader's cursor is no longer valid; the adapter gets null in its place.
        adapter.swapCursor(null);
    }
}
