/*
 * Static helpers that send events through the com.flurry.android library, each guarded by a.a() so
 * nothing is sent or ended when it returns false; every event map carries the fixed package name.
 */
package com.mivorio.dev137436.app248515;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class FlurryTracker {

    public static void trackPageView(String activityType) {
        if (a.a()) {
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("package_name", "com.mivorio.dev137436.app248515");
            // A null or empty type is left out of the map rather than sent as an empty value.
            if (activityType != null && !activityType.equals("")) {
                hashMap.put("activity_type", activityType);
            }
            a.a("page_view", hashMap);
        }
    }

    public static boolean isSessionActive() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("package_name", "com.mivorio.dev137436.app248515");
            a.a("banner_ad", hashMap);
        }
    }
}
