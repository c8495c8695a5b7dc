package oracle.ideimpl.index;

import oracle.ide.index.LockFailedException;

/**
 * Thrown by a background build whose index could not be locked.
 */
public class BuildFailedException extends RuntimeException
{
  /**
   * Keeps the lock failure as the cause.
   */
  BuildFailedException(LockFailedException cause)
  {
    super(cause);
  }
}
