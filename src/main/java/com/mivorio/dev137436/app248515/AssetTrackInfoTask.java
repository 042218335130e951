/*
 * Feeds an asset's descriptor range into a MediaMetadataRetriever and returns what the base
 * class's readTags extracts.
 */
package com.mivorio.dev137436.app248515;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track with {@link MediaMetadataRetriever}.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
  /**
   * @param listener told of the result
   */
  public AssetTrackInfoTask(IAsyncTaskListener<MetadataInfo> listener) {
    super(listener);
  }

  @Override
  protected MetadataInfo read(AssetFileDescriptor afd) throws Exception {
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readTags(retriever);
    }
    finally {
      // Closed whether reading succeeds or throws, so the call takes ownership of afd.
      afd.close();
    }
  }
}
