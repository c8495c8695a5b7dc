package oracle.ideimpl.index;

/**
 * Marks the threads that are running indexing-client code (indexers and indexing listeners), so
 * that the index can refuse the locks and blocking queries that such code would deadlock on.
 */
final class IndexingClient
{
  private static final ThreadLocal<Boolean> RUNNING = new ThreadLocal<Boolean>();

  private IndexingClient()
  {
  }

  /**
   * Returns true if the current thread is running indexing-client code.
   */
  static boolean isRunning()
  {
    // The outer value may be restored as null, so null counts as "not running".
    return RUNNING.get() != null;
  }

  /**
   * Runs the runnable as indexing-client code; what it throws reaches the caller.
   */
  static void run(Runnable runnable)
  {
    // The outer mark is saved and restored, so a nested run leaves the thread still marked when it
    // returns.
    Boolean outer = RUNNING.get();
    RUNNING.set(Boolean.TRUE);
    try {
      runnable.run();
    }
    finally {
      RUNNING.set(outer);
    }
  }
}
