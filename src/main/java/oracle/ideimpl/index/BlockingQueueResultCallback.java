package oracle.ideimpl.index;

import java.util.concurrent.BlockingQueue;

import oracle.ide.index.ResultCallback;

/**
 * Puts each result on a queue, then the end marker when the query is done. A null queue puts
 * nothing.
 */
final class BlockingQueueResultCallback<T> implements ResultCallback<T>
{
  /**
   * May be null; then result() and done() put nothing.
   */
  private final BlockingQueue<T> queue;
  private final T                endMarker;

  BlockingQueueResultCallback(BlockingQueue<T> queue, T endMarker)
  {
    this.queue     = queue;
    this.endMarker = endMarker;
  }

  public void result(T result) throws InterruptedException
  {
    // On a bounded queue this blocks while it is full; an interrupt ends the wait with
    // InterruptedException.
    if (queue != null) queue.put(result);
  }

  public void done() throws InterruptedException
  {
    if (queue != null) queue.put(endMarker);
  }
}
