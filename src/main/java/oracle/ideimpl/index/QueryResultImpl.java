package oracle.ideimpl.index;

import java.net.URL;

import oracle.ide.index.QueryResult;

/**
 * One match of a query: the key that matched, the file, and the place in it (-1 for a match on
 * the file alone).
 */
final class QueryResultImpl implements QueryResult
{
  private final String key;
  private final URL    url;
  /**
   * -1, with length -1, for a match on the file alone.
   */
  private final int    offset;
  private final int    length;

  QueryResultImpl(String key, URL url, int offset, int length)
  {
    this.key    = key;
    this.url    = url;
    this.offset = offset;
    this.length = length;
  }

  public String getKey()
  {
    return key;
  }

  public URL getURL()
  {
    return url;
  }

  public int getOffset()
  {
    return offset;
  }

  public int getLength()
  {
    return length;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof QueryResultImpl)) return false;

    QueryResultImpl other = (QueryResultImpl) o;
    // URLs are compared by their text, since URL.equals may resolve host names.
    return offset == other.offset && length == other.length &&
      key.equals(other.key) && url.toString().equals(other.url.toString());
  }

  @Override
  public int hashCode()
  {
    // Length is left out of the hash; results that differ only in length share a hash but are
    // still unequal.
    return (key.hashCode() * 31 + url.toString().hashCode()) * 31 + offset;
  }
}
