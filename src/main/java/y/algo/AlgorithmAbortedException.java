package y.algo;

/**
 * Thrown by a long running algorithm that was asked to stop: its thread was interrupted.
 */
public class AlgorithmAbortedException extends RuntimeException {
  public AlgorithmAbortedException() {
    super("Algorithm aborted");
  }

  /** Throws an AlgorithmAbortedException if the current thread has been interrupted. */
  public static void check() {
    if (Thread.currentThread().isInterrupted()) {
      throw new AlgorithmAbortedException();
    }
  }
}
