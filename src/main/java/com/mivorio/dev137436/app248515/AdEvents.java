/*
 * Keeps the screen and ad layout last given to loadAds in two static weak references, so
 * refreshAds and onInterstitialEvent can ask the shared AdManager to fill that same layout again.
 * onActivityStopped drops both once that screen finishes. The latest loadAds call from any screen
 * replaces the stored pair.
 */
package com.mivorio.dev137436.app248515;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The screens' entry to the ads: shows the ad of the highest-priority enabled provider in the
 * screen's ad layout, and shows it again after an interstitial. None of the providers shipped is
 * enabled, so no ad is shown.
 */
public final class AdEvents {
    /**
     * The manager sorts these by priority, so the order written here does not decide which is
     * tried first.
     */
    private static final AdManager MANAGER = new AdManager(new DisabledAdProviderL(),
            new DisabledAdProviderM(), new DisabledAdProviderN(), new DisabledAdProviderO());

    /** The screen and layout last given, weak so a closed screen is not kept. */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    private static WeakReference<LinearLayout> layoutRef = new WeakReference<>(null);

    private AdEvents() {
    }

    /** Returns true when a provider shows an ad in the layout. */
    public static boolean loadAds(Activity activity, LinearLayout layout) {
        // Both references are replaced even for a null layout, so a later refresh then does
        // nothing.
        activityRef = new WeakReference<>(activity);
        layoutRef = new WeakReference<>(layout);
        return layout != null && MANAGER.showAd(activity, layout, null);
    }

    /** Shows an ad again in the layout last given, if its screen is still open. */
    public static void refreshAds() {
        Activity activity = activityRef.get();
        LinearLayout layout = layoutRef.get();
        if (activity != null && layout != null) {
            loadAds(activity, layout);
        }
    }

    /** A screen that is stopped for good lets go of its ad layout. */
    public static void onActivityStopped(Activity activity) {
        // Compared by identity, so the stop of another screen, or a stop that is not finishing,
        // keeps the pair for a later refresh.
        if (activityRef.get() == activity && activity.isFinishing()) {
            activityRef = new WeakReference<>(null);
            layoutRef = new WeakReference<>(null);
        }
    }

    public static void onInterstitialEvent() {
        refreshAds();
    }
}
