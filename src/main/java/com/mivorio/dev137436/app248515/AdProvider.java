/*
 * Declares the hooks AdManager uses to rank providers, skip disabled ones and let one add its
 * view.
 */
package com.mivorio.dev137436.app248515;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A source of banner ads. AdManager asks the enabled providers, highest priority first, to show
 * their ad view in a container.
 */
public abstract class AdProvider {

    protected abstract boolean isEnabled();

    /** Adds the ad view to viewGroup; true when an ad is shown. */
    public abstract boolean showAdView(Activity activity, ViewGroup viewGroup, AdManager.Listener listener);

    /**
     * Receives the container that AdManager is about to fill, typed as a plain View.
     */
    protected abstract boolean shouldShowAd(Activity activity, View view);

    protected abstract int getPriority();
}
