package oracle.ideimpl.index;

import oracle.ide.index.ResultCallback;

/**
 * A callback that ignores the results.
 */
final class NullResultCallback<T> implements ResultCallback<T>
{
  /**
   * Neither method throws, not even InterruptedException.
   */
  public void result(T result)
  {
  }

  public void done()
  {
  }
}
