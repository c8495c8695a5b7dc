package oracle.ideimpl.index;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import oracle.ide.index.QueryResult;
import oracle.ide.index.ResultCallback;

/**
 * Collects the answer to a query over one index root. Each criterion gives one result set; a
 * file is in the answer when it is in every set. The hits of the last set are passed on to the
 * callback as they come.
 */
final class ResultCollector
{
  private final IndexIdTable                table;
  private final ResultCallback<QueryResult> callback;
  // The ids in every set ended so far; null before the first set ends.
  private Set<Integer>                      accepted;
  private Set<Integer>                      current;
  private boolean                           last;

  ResultCollector(IndexIdTable table, ResultCallback<QueryResult> callback)
  {
    this.table    = table;
    this.callback = callback;
  }

  /**
   * Starts the result set of the next criterion; the hits of the last one are the results.
   */
  void startResultSet(boolean last)
  {
    // Must be called before add(), which writes to current.
    this.current = new HashSet<Integer>();
    this.last    = last;
  }

  void add(String key, int id) throws InterruptedException
  {
    add(key, id, null);
  }

  void add(String key, int id, URL url) throws InterruptedException
  {
    add(key, id, url, -1, -1);
  }

  /**
   * Adds a hit to the current set, unless its id is no longer valid or was missing from an
   * earlier set.
   */
  void add(String key, int id, URL url, int offset, int length) throws InterruptedException
  {
    // An id hit twice in a set adds it once, but on the last set each hit still gives its own
    // result, e.g. two offsets in one file.
    if (!table.isValid(id) || (accepted != null && !accepted.contains(id))) return;

    current.add(id);

    if (last) {
      callback.result(
        new QueryResultImpl(key, url != null ? url : table.getFileURL(id), offset, length));
    }
  }

  void endResultSet()
  {
    // A set with no hits leaves nothing accepted, so every later hit is dropped.
    accepted = current;
  }
}
