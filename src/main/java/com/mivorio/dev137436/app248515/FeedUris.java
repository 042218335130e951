/*
 * Holds the provider authority and the channels and entries content URIs built from it;
 * FeedFetcher inserts into EntryUris.CONTENT_URI.
 */
package com.mivorio.dev137436.app248515;

import android.net.Uri;

/** Content URIs of YouTubeFeedProvider. */
public final class FeedUris {
    /**
     * Must equal the authority YouTubeFeedProvider is declared with.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app248515.provider.YouTubeFeed";

    private FeedUris() {
    }

    public static final class ChannelUris {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class EntryUris {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
