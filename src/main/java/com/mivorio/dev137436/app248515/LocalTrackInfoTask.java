/*
 * TrackInfoTask for local files: read turns the string into a path and reads its tags through
 * readTags on a MediaMetadataRetriever.
 */
package com.mivorio.dev137436.app248515;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Reads the tags of a track stored as a file (a path or a file: URI) with
 * {@link MediaMetadataRetriever}.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {
  /**
   * @param listener told of the result
   */
  public LocalTrackInfoTask(IAsyncTaskListener<MetadataInfo> listener) {
    super(listener);
  }

  @Override
  protected MetadataInfo read(String uri) throws Exception {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(toPath(uri));
    return readTags(retriever);
  }

  /**
   * @param uri a path or a file: URI
   * @return the path
   */
  static String toPath(String uri) {
    return uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
  }
}
