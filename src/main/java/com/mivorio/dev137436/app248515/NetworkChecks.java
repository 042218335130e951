/*
 * Two static network probes. isReachable sends an HTTP HEAD request with 3-second connect and read
 * timeouts and reports whether any status comes back. isNetworkAvailable asks ConnectivityManager
 * for the active network. The two public flags are shared state for callers, and nothing in this
 * class reads or writes them.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state checks: whether a site answers, and whether the device has a connection.
 */
public final class NetworkChecks {
    /** Set once the ACCESS_NETWORK_STATE permission has been looked up. */
    public static boolean permissionChecked = false;
    /** Whether the app holds ACCESS_NETWORK_STATE; valid once permissionChecked is set. */
    public static boolean hasNetworkStatePermission = false;

    private NetworkChecks() {
    }

    /** True when the site at this URL answers an HTTP HEAD request within a few seconds. */
    public static boolean isReachable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Any status counts, even 404 or 500. getResponseCode gives -1 when no valid HTTP
            // status can be read, and that reads as unreachable.
            return connection.getResponseCode() > 0;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null here, so the method returns false instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
