// Stand-in for the host IDE's exception for a query that failed.
package oracle.ide.index;

public class QueryFailedException extends Exception
{
  public QueryFailedException()
  {
  }

  public QueryFailedException(Throwable cause)
  {
    super(cause);
  }
}
