/*
 * Its a() sends the fixed package name through a.a twice: first as a key-value pair, then inside a
 * map for an app_launch event.
 */
package com.mivorio.dev137436.app248515;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev137436.app248515");
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("package_name", "com.mivorio.dev137436.app248515");
        a.a("app_launch", hashMap);
    }
}
