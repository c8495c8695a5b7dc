// Stand-in for the host IDE's exception for an index that cannot be locked.
package oracle.ide.index;

public class LockFailedException extends Exception
{
  public LockFailedException()
  {
  }

  public LockFailedException(String message)
  {
    super(message);
  }

  public LockFailedException(Throwable cause)
  {
    super(cause);
  }
}
