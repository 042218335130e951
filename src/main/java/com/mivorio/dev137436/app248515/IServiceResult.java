package com.mivorio.dev137436.app248515;

/**
 * The result of a background task.
 *
 * @param <T> the type of the data
 */
public interface IServiceResult<T> {
  /**
   * @return the data, or null when there is none
   */
  T getData();
}
