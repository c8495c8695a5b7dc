// Stand-in for the host IDE's index API: the methods that IndexImpl implements.
package oracle.ide.index;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;

import oracle.ide.index.task.BackgroundTask;
import oracle.ide.model.Node;

public interface Index
{
  /** Put on a query's URL queue after its last result. */
  URL END_OF_RESULTS = endOfResults();

  /** Put on a query's result queue after its last result. */
  QueryResult LAST_RESULT = new QueryResult()
  {
    public String getKey() { return null; }
    public URL getURL() { return null; }
    public int getOffset() { return -1; }
    public int getLength() { return -1; }
  };

  void lock() throws InterruptedException, LockFailedException;
  void unlock();
  void release();
  BackgroundTask build();
  void blockingBuild() throws InterruptedException;
  URL[] blockingQuery(QueryCriteria criteria)
    throws InterruptedException, QueryFailedException;
  Collection<QueryResult> blockingQueryEx(QueryCriteria criteria)
    throws InterruptedException, QueryFailedException;
  BackgroundTask<URL[]> query(QueryCriteria criteria);
  BackgroundTask<Collection<QueryResult>> queryEx(QueryCriteria criteria);
  BackgroundTask<URL[]> query(QueryCriteria criteria, BlockingQueue<URL> queue);
  BackgroundTask<Collection<QueryResult>> queryEx(
    QueryCriteria criteria, BlockingQueue<QueryResult> queue);
  QueryProgress query(QueryCriteria criteria, ResultCallback<URL> callback);
  QueryProgress queryEx(QueryCriteria criteria, ResultCallback<QueryResult> callback);
  int[][] locate(URL url, Object key, Object value);
  QueryProgress findNodes(Class nodeClass, ResultCallback<Node> callback);
  QueryProgress findNodes(QueryCriteria criteria, Class nodeClass,
                          ResultCallback<Node> callback);

  private static URL endOfResults()
  {
    try {
      return new URL("file:/index/end-of-results");
    }
    catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }
}
