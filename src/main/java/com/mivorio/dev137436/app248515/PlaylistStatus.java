/*
 * The states of the three playlist jobs: loading, expanding and saving. Each has a running value,
 * outcomes and an error, and only loading and expanding have a cancelled value.
 */
package com.mivorio.dev137436.app248515;

/**
 * The state of the playlist manager's latest job, stored by name in its shared preferences and
 * sent in its STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded and not older than the maximum age. */
    FRESH,
    /** Loaded but older than the maximum age, so not used. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
