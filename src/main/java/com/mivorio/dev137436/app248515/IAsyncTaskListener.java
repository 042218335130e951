package com.mivorio.dev137436.app248515;

/**
 * Receives the progress and the result of an {@link IAsyncTask} on the main thread.
 *
 * @param <T> the type of the result's data
 */
public interface IAsyncTaskListener<T> {
  /**
   * Called once when the task has finished and was not cancelled.
   *
   * @param task the task
   * @param result its result
   */
  void onTaskCompleted(IAsyncTask task, IServiceResult<T> result);

  /**
   * Called when the task reports progress.
   *
   * @param task the task
   * @param value the progress value
   */
  void onProgressUpdate(IAsyncTask task, int value);
}
