/*
 * Holds providers sorted once by descending priority and walks them on each showAd call, stopping
 * at the first that is enabled, accepts the container and reports that its ad is shown.
 */
package com.mivorio.dev137436.app248515;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the provider whose ad is shown: the enabled providers are tried from the highest
 * priority down, and the first one that shows an ad wins.
 */
public final class AdManager {
    /** Handed to the provider that shows an ad; the providers here report nothing to it. */
    public interface Listener {
    }

    private final List<AdProvider> providers = new ArrayList<>();

    AdManager(AdProvider... providers) {
        Collections.addAll(this.providers, providers);
        // Comparing b with a gives descending order; the sort is stable, so equal priorities keep
        // their argument order.
        Collections.sort(this.providers, new Comparator<AdProvider>() {
            @Override
            public int compare(AdProvider a, AdProvider b) {
                return Integer.compare(b.getPriority(), a.getPriority());
            }
        });
    }

    boolean showAd(Activity activity, ViewGroup container, Listener listener) {
        for (AdProvider provider : providers) {
            // The checks short-circuit, so showAdView runs only for an enabled provider whose
            // shouldShowAd accepted the container.
            if (provider.isEnabled() && provider.shouldShowAd(activity, container)
                    && provider.showAdView(activity, container, listener)) {
                return true;
            }
        }
        // Also the result for an empty list.
        return false;
    }
}
