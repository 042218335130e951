/*
 * Self-rescheduling Handler loop: runnable runs the task, then posts itself again after delay for
 * as long as running is true, so the task repeats every 500 ms on the handler's thread.
 */
package com.mivorio.dev137436.app248515;

import android.os.Handler;

/**
 * Runs a task every delay while running, e.g. to blink a view. Whoever starts it posts
 * runnable with delay and sets running; clearing running and removing runnable stops it.
 */
final class DelayedHider {
  /** The handler of the main thread. */
  final Handler handler = new Handler();
  /** The time between two runs, in milliseconds. */
  final long delay = 500L;
  /** Whether the task is posted. */
  boolean running;
  /** Runs the task, then posts itself again while running. */
  final Runnable runnable;

  DelayedHider(final Runnable task) {
    runnable = new Runnable() {
      @Override
      public void run() {
        task.run();
        // Checked after the task has run, so a task that clears running ends the loop itself.
        if (running) {
          handler.postDelayed(this, delay);
        }
      }
    };
  }
}
