/*
 * Immutable value holding either the seven fields of a SHOUTcast status line or a file's tags; one
 * shared zero instance marks absent metadata.
 */
package com.mivorio.dev137436.app248515;

/**
 * A track's metadata: a SHOUTcast server's status line (the seven fields of its 7.html) or the
 * tags of a file.
 */
public class MetadataInfo {
  /** The one instance that stands for no metadata (skipped fetches and errors). */
  private static final MetadataInfo EMPTY = new MetadataInfo(0, 0, 0, 0, 0, 0, "");

  /** The listeners now connected. */
  public final int currentListeners;
  /** 0 when the server has no source, any other value when it is on the air. */
  public final int serverStatus;
  /** The most listeners at one time. */
  public final int peakListeners;
  /** The listener limit. */
  public final int maxListeners;
  /** The distinct listeners now connected. */
  public final int uniqueListeners;
  /** The bitrate in kbps. */
  public final int bitrate;
  /** The current song's title. */
  private final String songTitle;

  /**
   * Instantiates the metadata, the fields in the order of 7.html.
   */
  public MetadataInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.serverStatus = serverStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    // A null title is stored as the empty string, so getSongTitle never returns null.
    this.songTitle = (songTitle != null) ? songTitle : "";
  }

  /**
   * @return the shared instance that stands for no metadata; callers match it by reference
   */
  public static MetadataInfo empty() {
    // Always the same object. Its fields are all zero and its title is empty, which real metadata
    // could match, so only a reference check tells the two apart; equals is not overridden.
    // Sharing it is harmless because every field is final.
    return EMPTY;
  }

  /**
   * @return the song title, never null
   */
  public String getSongTitle() {
    return songTitle;
  }
}
