/*
 * Runs a subclass's read on the AsyncTask worker thread and wraps what it returns, or an empty
 * MetadataInfo, in an IServiceResult. onPostExecute then passes that result to the listener on the
 * main thread. Subclasses only supply read; readTags is a shared helper for subclasses that have
 * already pointed a MediaMetadataRetriever at a source.
 */
package com.mivorio.dev137436.app248515;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Reads a track's metadata off the main thread and hands it to its listener. Any failure gives
 * {@link MetadataInfo#empty()}; a cancelled task tells its listener nothing.
 *
 * @param <P> the kind of source the task reads
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Integer, IServiceResult<MetadataInfo>>
    implements IAsyncTask {
  private final IAsyncTaskListener<MetadataInfo> listener;

  /**
   * @param listener told of the result on the main thread
   */
  protected TrackInfoTask(IAsyncTaskListener<MetadataInfo> listener) {
    this.listener = listener;
  }

  /**
   * Reads the metadata of the source.
   *
   * @param source the source
   * @return the metadata
   * @throws Exception when it cannot be read
   */
  protected abstract MetadataInfo read(P source) throws Exception;

  /**
   * This method is final, so subclasses cannot change the failure handling. params[0] is evaluated
   * inside the try, so an execute call with no source also ends in MetadataInfo.empty(); any
   * sources after the first are ignored.
   */
  @Override
  @SafeVarargs
  protected final IServiceResult<MetadataInfo> doInBackground(P... params) {
    MetadataInfo info;
    try {
      info = read(params[0]);
    }
    catch (Exception e) {
      Log.w("TrackInfoTask", "Unable to get track info", e);
      info = MetadataInfo.empty();
    }
    // This copy is needed because the anonymous class can only capture an effectively final local,
    // and info is assigned in two branches.
    final MetadataInfo data = info;
    return new IServiceResult<MetadataInfo>() {
      @Override
      public MetadataInfo getData() {
        return data;
      }
    };
  }

  @Override
  protected void onPostExecute(IServiceResult<MetadataInfo> result) {
    listener.onTaskCompleted(this, result);
  }

  /**
   * Reads the title and the bitrate from the tags of a retriever whose source is set, and releases
   * it.
   *
   * @param retriever the retriever
   * @return the metadata of the file, its server status 1 as it could be read
   * @throws Exception when the tags cannot be read
   */
  static MetadataInfo readTags(MediaMetadataRetriever retriever) throws Exception {
    try {
      String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
      // The tag is in bits per second and is truncated to kbps; for example, "128000" gives 128. A
      // non-numeric tag throws NumberFormatException, which doInBackground turns into the empty
      // result.
      int kbps = (bitrate != null) ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
      return new MetadataInfo(0, 1, 0, 0, 0, kbps, title);
    }
    finally {
      // The retriever is released in finally, even when parsing throws, so callers cannot use it
      // again after this call.
      retriever.release();
    }
  }
}
