/*
 * Defines the two default playback choices a track can be given.
 */
package com.mivorio.dev137436.app248515;

/**
 * How a track is played by default: streamed from its URL, or downloaded to the cache first.
 * Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum StreamMode {
	STREAM,
	DOWNLOAD
}
