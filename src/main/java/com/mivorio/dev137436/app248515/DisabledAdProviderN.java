/*
 * AdProvider that does nothing: each check and show call answers false, the priority is 0, and
 * none of the given activity, view group or listener is touched.
 */
package com.mivorio.dev137436.app248515;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledAdProviderN extends AdProvider {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    public final boolean showAdView(Activity activity, ViewGroup viewGroup, AdManager.Listener listener) {
        return false;
    }

    @Override
    protected final boolean shouldShowAd(Activity activity, View view) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
