/*
 * Static helpers for store links. Two manufacturer checks choose the store. getAmazonAsin and
 * getAlternateStoreLink turn a details?id= sublink into a package name and a web link.
 * openMarketLink starts a VIEW intent and falls back to the web URL.
 */
package com.mivorio.dev137436.app248515;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for the Market classes: which store the device uses, the package named by a
 * sublink, and opening a link.
 */
public final class StoreUtils {
	private StoreUtils() {
	}

	/** Amazon's devices use the Amazon Appstore. */
	public static boolean isAmazonStore() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** BlackBerry's Android devices come with the Amazon Appstore, reached by its web link. */
	public static boolean isAlternateStore() {
		return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The package of a "details?id=…" sublink, or "" when the sublink names none. */
	public static String getAmazonAsin(String sublink) {
		// details?id=pkg gives pkg. A sublink that does not start with details?, such as
		// search?q=x, gives "" even if it has an id parameter.
		String id = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
		return id != null ? id : "";
	}

	/** The Amazon web link of the sublink's package, or null when it names none. */
	public static String getAlternateStoreLink(Context context, String sublink) {
		String asin = getAmazonAsin(sublink);
		// An empty package gives null instead of a link that names nothing.
		return asin.length() > 0 ? "http://www.amazon.com/gp/mas/dl/" + asin : null;
	}

	/** Opens the store's own URI, or the web URL when no app handles the store's URI. */
	public static void openMarketLink(Context context, String marketUri, String webUrl) {
		try {
			view(context, marketUri);
		} catch (ActivityNotFoundException e) {
			// An ActivityNotFoundException for the web URL itself is not caught and reaches the
			// caller.
			view(context, webUrl);
		}
	}

	private static void view(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// NEW_TASK lets a context that is not an activity, such as a service or the application,
		// start the view.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
