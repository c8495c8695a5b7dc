/*
 * Keeps a single shared registry of indexer classes and indexing listeners. Callers such as
 * WordSearch register classes before an index is built, and IndexingContextImpl reads the indexers
 * each time it starts indexing, making one instance per class.
 */
package oracle.ideimpl.index.extension;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.index.Indexer;
import oracle.ide.index.IndexingListener;

/**
 * The indexers and indexing listeners registered with the index.
 */
public final class IndexingInfo
{
  private static final IndexingInfo INSTANCE = new IndexingInfo();

  /**
   * Copy-on-write lists let callers register while another thread iterates over a snapshot.
   * Duplicates are kept, so a class added twice is instantiated twice per context.
   */
  private final Collection<Class<? extends Indexer>> indexers =
    new CopyOnWriteArrayList<Class<? extends Indexer>>();
  private final Collection<IndexingListener> listeners =
    new CopyOnWriteArrayList<IndexingListener>();

  private IndexingInfo()
  {
  }

  public static IndexingInfo getInstance()
  {
    return INSTANCE;
  }

  /**
   * Registers an indexer class; each indexing context makes its own instance of it.
   */
  public void addIndexer(Class<? extends Indexer> indexer)
  {
    indexers.add(indexer);
  }

  public void addIndexingListener(IndexingListener listener)
  {
    listeners.add(listener);
  }

  /**
   * The returned view is read-only but live, so later additions show through it.
   */
  public Collection<Class<? extends Indexer>> getIndexers()
  {
    return Collections.unmodifiableCollection(indexers);
  }

  public Collection<IndexingListener> getIndexingListeners()
  {
    return Collections.unmodifiableCollection(listeners);
  }
}
