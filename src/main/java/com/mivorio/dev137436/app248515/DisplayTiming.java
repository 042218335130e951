/*
 * Four values, from running before the show to running once it closes or fails.
 */
package com.mivorio.dev137436.app248515;

/**
 * When InterstitialHelperBase runs its pending action relative to showing the interstitial.
 */
public enum DisplayTiming {
	RUN_BEFORE_SHOWING,
	RUN_AFTER_SHOWING,
	RUN_ON_CLOSED,
	RUN_ON_CLOSED_OR_FAILED
}
