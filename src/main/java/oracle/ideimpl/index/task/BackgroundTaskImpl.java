/*
 * Adapts a Future and a ProgressMonitor to the BackgroundTask interface. Each result and
 * cancellation call is passed to the future, and each progress call to the monitor; the class
 * holds no state beyond those two references.
 */
package oracle.ideimpl.index.task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.ide.index.task.BackgroundTask;

/**
 * A background task: its result and cancellation from a future, its progress from a monitor.
 */
public class BackgroundTaskImpl<V> implements BackgroundTask<V>
{
  private final Future<V>       future;
  private final ProgressMonitor progress;

  public BackgroundTaskImpl(Future<V> future, ProgressMonitor progress)
  {
    this.future   = future;
    this.progress = progress;
  }

  public boolean cancel(boolean mayInterruptIfRunning)
  {
    return future.cancel(mayInterruptIfRunning);
  }

  /**
   * Cancels with interruption, so a running task sees its thread interrupted. ContentQueryTest
   * checks that isDone is true right after this call.
   */
  public void cancel()
  {
    future.cancel(true);
  }

  public boolean isCancelled()
  {
    return future.isCancelled();
  }

  public boolean isDone()
  {
    return future.isDone();
  }

  public V get() throws InterruptedException, ExecutionException
  {
    return future.get();
  }

  public V get(long timeout, TimeUnit unit)
    throws InterruptedException, ExecutionException, TimeoutException
  {
    return future.get(timeout, unit);
  }

  /**
   * The monitor is read rather than the future, so progress can be polled while the task still
   * runs; BuildTest reads it from inside the indexing hook.
   */
  public int getTotal()
  {
    return progress.getTotal();
  }

  public int getCurrentValue()
  {
    return progress.getCurrentValue();
  }
}
