package oracle.ideimpl.index;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ide.index.DataCollector;
import oracle.ide.index.Indexer;
import oracle.ide.index.IndexingContext;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ideimpl.index.extension.IndexingInfo;

/**
 * The context of one run of indexing: one instance of each registered indexer, the file being
 * indexed, the items put by the index and the indexers, and an optional filter on the data.
 */
final class IndexingContextImpl implements IndexingContext
{
  /**
   * Lives for the whole run, so indexers can share state across the files of one run through put
   * and get.
   */
  private final Map<Object, Object> items    = new HashMap<Object, Object>();
  private final List<Indexer>       indexers = new ArrayList<Indexer>();
  private Object                    filterKey;
  private Object                    filterValue;
  /**
   * Set before the indexers see each file, so getURL() names the file being indexed.
   */
  private URL                       url;

  IndexingContextImpl(Workspace workspace, Project project)
  {
    // The index hands in its workspace and project; no indexer asks for them.
  }

  public URL getURL()
  {
    return url;
  }

  public Object get(Object key)
  {
    return items.get(key);
  }

  public void put(Object key, Object value)
  {
    items.put(key, value);
  }

  void setFilterKey(Object filterKey)
  {
    this.filterKey = filterKey;
  }

  void setFilterValue(Object filterValue)
  {
    this.filterValue = filterValue;
  }

  /**
   * Makes an instance of each registered indexer and starts it.
   */
  void startIndexing()
  {
    IndexingClient.run(new Runnable() {
      public void run() {
        // Each indexer class needs an accessible no-argument constructor; a static nested class
        // such as WordIndexer has one. On the first failure the loop stops and no later class is
        // created.
        for (Class<? extends Indexer> indexerClass : IndexingInfo.getInstance().getIndexers()) {
          try {
            Indexer indexer = indexerClass.getDeclaredConstructor().newInstance();
            indexer.startIndexing(IndexingContextImpl.this);
            // Added only after startIndexing returns, so endIndexing and index reach only indexers
            // that started.
            indexers.add(indexer);
          }
          catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create indexer " + indexerClass, e);
          }
        }
      }
    });
  }

  /**
   * Indexes one file with every indexer; while a filter is set, only the items of the filter's
   * key and value reach the collector.
   */
  void index(URL url, long timestamp, final DataCollector collector)
  {
    this.url = url;

    // With no filter, the collector is used directly. Otherwise each item must equal every part of
    // the filter that is set; a null key or value matches anything.
    final DataCollector target = (filterKey == null && filterValue == null) ? collector :
      new DataCollector() {
        public void add(Object key, Object value, int offset, int length) {
          if ((filterKey == null || filterKey.equals(key)) &&
              (filterValue == null || filterValue.equals(value))) {
            collector.add(key, value, offset, length);
          }
        }
      };

    IndexingClient.run(new Runnable() {
      public void run() {
        // An exception from one indexer skips the remaining indexers for this file and reaches the
        // caller.
        for (Indexer indexer : indexers) {
          indexer.index(IndexingContextImpl.this, target);
        }
      }
    });
  }

  /**
   * Ends indexing for every indexer started.
   */
  void endIndexing()
  {
    IndexingClient.run(new Runnable() {
      public void run() {
        // Called in start order on every started indexer; a throw skips the rest.
        for (Indexer indexer : indexers) {
          indexer.endIndexing(IndexingContextImpl.this);
        }
      }
    });
  }
}
