package io.takari.jarmony.common;

import com.google.common.base.Throwables;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class SafeFutures {

  private SafeFutures() {}

  /**
   * Waits for the task and rethrows its failure unchecked, so callers see the task's own exception
   * rather than an ExecutionException.
   */
  public static <T> T get(Future<T> future) {
    try {
      return future.get();
    } catch (ExecutionException e) {
      // A checked cause comes back wrapped in a RuntimeException, an unchecked one or Error as it
      // is.
      throw Throwables.propagate(e.getCause());
    } catch (InterruptedException e) {
      // Restores the interrupt flag cleared by the wait, so callers further up still see it.
      Thread.currentThread().interrupt();
      throw Throwables.propagate(e);
    }
  }
}
