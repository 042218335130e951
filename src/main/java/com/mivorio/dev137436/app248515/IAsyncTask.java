package com.mivorio.dev137436.app248515;

/**
 * A background task that reports to an {@link IAsyncTaskListener}; the listener is handed the
 * task so that it can tell which task answered.
 */
public interface IAsyncTask {
}
