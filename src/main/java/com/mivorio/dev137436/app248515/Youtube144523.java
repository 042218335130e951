/*
 * Configures YouTubeActivityBase for one feed list screen: it supplies the feed URL and title from
 * string resources, a 16:9 adapter, the layout, the options menu and the parent class names.
 * Swipe-to-refresh calls refreshFeed(true), and prepareRefresh and onRefreshFinished turn the
 * spinner on and off.
 */
package com.mivorio.dev137436.app248515;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube144523
        extends
        YouTubeActivityBase
{
    /**
     * Static and created lazily on first request, so every instance of this activity shares one
     * ItemBindings.
     */
    private static ItemBindings itemBindings;
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Null when the layout has no swipe_container; every use checks for that.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected final String getFeedUrl()
    {
        return getString(R.string.Youtube144523_youtube_feed_url);
    }

    @Override
    protected final AspectRatioHelper createAdapter()
    {
        // The adapter is built with a fixed 16:9 ratio string.
        return new AspectRatioHelper(this, "16:9");
    }

    @Override
    protected final void onRefreshFinished() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected final void prepareRefresh() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Youtube144523_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "YouTube";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils()
    {
        if (itemBindings == null) {
            itemBindings = new ItemBindings();
        }
        return itemBindings;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the "material" key to the shared static checker.
        return parentChecker.isEnabledFor(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Youtube144523_activity_title);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            // A pull gesture requests a refresh; the spinner stays on until onRefreshFinished
            // turns it off.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflated before calling super so this screen's items are added first and the base class
        // can still add or change its own.
        inflater.inflate(R.menu.youtube_list_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }
}
