/*
 * Holds no state. After clearCache, later loads through that Picasso instance find nothing in its
 * memory cache.
 */
package com.squareup.picasso;

/** The app's own helper in Picasso's package, where Picasso's memory cache can be reached. */
public final class PicassoTools {
    private PicassoTools() {
    }

    /** Empties the memory cache of this Picasso instance. */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
