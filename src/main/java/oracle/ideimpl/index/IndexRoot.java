/*
 * Maintains an on-disk inverted index for one file set. Each record is named by a 7-character
 * encoding of a key/value hash and holds a delta-encoded list of file ids, with the offsets and
 * lengths where that pair occurs. Instances are shared per file set through a cache with a
 * reference count, and callers bracket work with lock() and unlock(): the first lock opens the
 * storage and namespace and the last unlock closes them. update() hands the instance to a
 * single-threaded scheduler, whose run() indexes the files the id table reports as changed, in
 * memory-bounded batches that saveIndex() merges into the records, while query() decodes records
 * through lookup(). A shutdown hook sets a static flag that the long loops check so they stop
 * early.
 */
package oracle.ideimpl.index;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import oracle.ide.cmd.ExitCommand;
import oracle.ide.cmd.ShutdownHook;
import oracle.ide.file.FileChangesExpiredException;
import oracle.ide.file.FileSet;
import oracle.ide.file.FileSetTable;
import oracle.ide.file.FileTable;
import oracle.ide.index.IndexingListener;
import oracle.ide.index.LockFailedException;
import oracle.ide.index.QueryCriteria;
import oracle.ide.index.QueryFailedException;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.JarIndex;
import oracle.ide.net.JarUtil;
import oracle.ide.performance.PerformanceLogger;
import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;
import oracle.ide.util.IntHashMap;
import oracle.ideimpl.index.extension.IndexingInfo;
import oracle.javatools.assembly.AssemblyException;
import oracle.javatools.assembly.ObjectFactory;
import oracle.javatools.assembly.VariableLengthIntArrayFactory;
import oracle.javatools.util.ArraySortedSet;
import oracle.javatools.util.Maps;

import org.openide.util.RequestProcessor;

/**
 * IndexRoot encapsulates an index on a single FileSet.  It manages updating
 * the index and searching the index to satisfy queries.
 *
 */
@ThreadSafe
public class IndexRoot
  implements Runnable {
  /**
   * Namespace key prefix; getStorageKey appends the root's storage-relative path and the filter
   * identifier to it.
   */
  private static final String STORAGE_PREFIX = "$index" + ".Data$";
  /**
   * Fixed record names for the saved IndexInfo and the id table, kept in the same namespace as the
   * 7-character hash records.
   */
  private static final String INFO_RECORD_NAME = "$index" + ".info$";
  private static final String ID_TABLE_RECORD_NAME = "$index" + ".id.table$";
  /**
   * Thirty-two digits used by encode(), one character per 5-bit group of a hash.
   */
  private static final char[] ENCODING_CHARS = new char[] { '0', '1', '2', '3',
                                                            '4', '5', '6', '7',
                                                            '8', '9', 'a', 'b',
                                                            'c', 'd', 'e', 'f',
                                                            'g', 'h', 'i', 'j',
                                                            'k', 'l', 'm', 'n',
                                                            'o', 'p', 'q', 'r',
                                                            's', 't', 'u',
                                                            'v' };
  private static final int[] EMPTY_INT_ARRAY = new int[0];
  /**
   * When this system property is true, the first lock() reads every record through validate().
   */
  private static final boolean VALIDATE =
    Boolean.getBoolean("ide.index.validate");
  /**
   * Zero disables the check in checkVersionThreshold.
   */
  private static final long VERSION_THRESHOLD;
  /**
   * Set once by the shutdown hook below and never cleared; query, lookup, run, updateImpl,
   * validate and the listener loop all check it to stop early.
   */
  private static boolean shutdown;

  static {
    long threshold = 0;
    String property = System.getProperty("ide.index.version.threshold");
    if (property != null) {
      try {
        // A malformed property value is ignored, leaving the threshold at 0, which disables the
        // check.
        threshold = Long.parseLong(property);
      }
      catch (NumberFormatException e) {
      }
    }

    VERSION_THRESHOLD = threshold;

    ExitCommand.addShutdownHook(new ShutdownHook() {
                                  public boolean canShutdown() {
                                    return true;
                                  }

                                  public void shutdown() {
                                    shutdown = true;
                                  }
                                });
  }

  private static final ObjectFactory INT_ARRAY_FACTORY =
    VariableLengthIntArrayFactory.VARIABLE_LENGTH_INT_ARRAY_FACTORY;

  /**
   * Descending order, used by saveIndex to write hash records from highest hash to lowest.
   */
  private static final Comparator<Integer> REVERSE_COMPARATOR =
    new Comparator<Integer>() {
      public int compare(Integer obj1, Integer obj2) {
        return obj2.compareTo(obj1);
      }
    };

  /**
   * Keyed by the interned file set; when get returns null, getIndexRoot builds and stores a fresh
   * instance.
   */
  private static final Map<FileSet, IndexRoot> INSTANCES =
    new Maps.ManagedCacheMap<FileSet, IndexRoot>(Maps.CacheMap.SOFT,
                                                 IndexRoot.class.getSimpleName());
  /**
   * Batch limit compared with the collector's count in updateImpl: 2 * 1024 * 1024 = 2097152.
   */
  private static final int MEMORY_THRESHOLD = 2 * 1024 * 1024;
  /**
   * One worker thread shared by every root, so runs of different roots execute one after another;
   * being interruptible lets cancel(true) in update stop a run.
   */
  protected static final ExecutorService UPDATE_SCHEDULER =
    new RequestProcessor("Index Update", 1, // Throughput
                         true); // Interruptible

  private final Workspace workspace;
  private final Project project;
  private final FileSet fileSet;

  @GuardedBy("lock")
  private String storageKey;

  /**
   * Reentrant, so run() can call getChangedFileCount while already holding it.
   */
  private ReentrantLock lock = new ReentrantLock();
  /**
   * Signalled by run()'s final block; waiters in update() wake and check whether runningUpdate has
   * changed.
   */
  private Condition updateFinished = lock.newCondition();
  /**
   * Version of the id table at the last complete save; update() compares it and cookie with
   * fileTable to decide whether work is pending, and 0 with cookie -1 mean no saved index.
   */
  @GuardedBy("lock")
  private long version = 0;
  @GuardedBy("lock")
  private long lastCleanup = 0;
  @GuardedBy("lock")
  private long cookie = -1;
  @GuardedBy("lock")
  private Storage storage;
  @GuardedBy("lock")
  private NameSpace namespace;
  @GuardedBy("lock")
  private IndexIdTable fileTable;

  /**
   * Non-null while a run is pending or in progress; cleared by run() or by the last waiter that
   * gives up.
   */
  @GuardedBy("lock")
  private Future runningUpdate;
  /**
   * Progress wrappers of callers waiting on the current run; cleared when the run ends.
   */
  @GuardedBy("lock")
  private List<IndexRootProgressMonitor> monitors =
    new ArrayList<IndexRootProgressMonitor>();
  /**
   * Number of threads waiting in update() on the current run.
   */
  @GuardedBy("lock")
  private int updateCount;
  /**
   * Nesting depth of lock(); storage and namespace are open only while it is above zero.
   */
  @GuardedBy("lock")
  private int lockCount;
  /**
   * Changed under the INSTANCES monitor; cleanup only disposes roots whose count is zero.
   */
  @GuardedBy("INSTANCES")
  private int refCount;
  /**
   * Null means not yet computed against the current fileTable; run() leaves it empty.
   */
  @GuardedBy("lock")
  private int[] changedFiles;
  @GuardedBy("lock")
  private boolean disposed;

  /**
   * Returns the shared root for the file set and always increments its reference count, so each
   * call needs a matching release() before cleanup can dispose it. The workspace and project are
   * used only when the instance is created; a cached one keeps those it was built with.
   */
  public static IndexRoot getIndexRoot(final Workspace workspace,
                                       final Project project,
                                       FileSet fileSet) {
    synchronized (INSTANCES) {
      IndexRoot instance = INSTANCES.get(fileSet);

      if (instance == null) {
        fileSet = fileSet.intern();

        instance = new IndexRoot(workspace, project, fileSet);
        INSTANCES.put(fileSet, instance);
      }

      instance.acquire();

      return instance;
    }
  }

  /**
   * Removes and disposes each cached root of this workspace whose reference count is zero; roots
   * still acquired stay cached. Removing through the iterator keeps the iteration valid.
   */
  public static void cleanup(final Workspace workspace) {
    synchronized (INSTANCES) {
      for (Iterator<IndexRoot> iterator = INSTANCES.values().iterator();
           iterator.hasNext();) {

        IndexRoot root = iterator.next();
        if (root != null && root.refCount == 0 &&
            workspace.equals(root.workspace)) {
          iterator.remove();

          root.dispose();
        }
      }
    }
  }

  /**
   * Same as the workspace variant, matching roots by project.
   */
  public static void cleanup(final Project project) {
    synchronized (INSTANCES) {
      for (Iterator<IndexRoot> iterator = INSTANCES.values().iterator();
           iterator.hasNext();) {

        IndexRoot root = iterator.next();
        if (root != null && root.refCount == 0 && project.equals(root.project)) {
          iterator.remove();

          root.dispose();
        }
      }
    }
  }

  private IndexRoot(final Workspace workspace, final Project project,
                    final FileSet fileSet) {
    this.workspace = workspace;
    this.project = project;
    this.fileSet = fileSet;
  }

  public FileSet getFileSet() {
    return fileSet;
  }

  public URL getRootURL() {
    return fileSet.getRoot();
  }

  /**
   * Opens the index on the first of nested calls and only counts later ones. The first call picks
   * the application storage when project is null and project storage otherwise, opens the
   * namespace, loads the saved info and rebuilds fileTable from the FileSetTable and the saved id
   * table. lockCount grows only after all of that succeeds, so a failed first call leaves the
   * index closed and the next call tries again.
   */
  public void lock()
    throws InterruptedException, LockFailedException {
    lock.lockInterruptibly();
    try {
      if (lockCount == 0) {
        boolean success = false;
        try {
          if (project == null) {
            storage = Storages.getApplicationStorage(workspace);
          }
          else {
            storage =
                workspace == null ? Storages.getProjectStorage(project) : Storages.getProjectStorage(workspace,
                                                                                                     project);
          }

          storage.open();

          storageKey = getStorageKey(storage, fileSet);

          namespace = getNameSpace();
          // Without a namespace nothing can be read, so the storage is closed here before failing.
          if (namespace == null) {
            storage.close();
            storage = null;
            throw new LockFailedException("Unable to open index for " +
                                          fileSet);
          }

          validate();

          IndexInfo info = loadIndexInfo();
          final byte[] tableData = namespace.getRecord(ID_TABLE_RECORD_NAME);

          // Missing info, info over the version threshold (which also deletes the namespace) or a
          // missing id table all reset to the never-saved state.
          if (info == null || !checkVersionThreshold(info) ||
              tableData == null) {
            version = 0;
            lastCleanup = 0;
            cookie = -1;
          }
          else {
            version = info.version;
            lastCleanup = info.lastCleanup;
            cookie = info.cookie;
          }

          final long start = System.nanoTime();


          // With no workspace, the file table lives in the index's own storage; otherwise it lives
          // in the workspace's application storage.
          Storage fileTableStorage =
            workspace == null ? storage : Storages.getApplicationStorage(workspace);

          // The previous table is kept so it can be released once its replacement exists.
          final IndexIdTable oldFileTable = fileTable;
          final FileSetTable table =
            FileSetTable.getInstance(fileTableStorage, fileSet);

          // Listeners receive the full file list before the id table is built.
          invokeIndexingListeners(workspace, project, table);

          try {
            fileTable =
                IndexIdTable.getInstance(table, tableData, (int) version,
                                         cookie);
          }
          catch (FileChangesExpiredException e) {
            // The saved id table no longer matches the recorded file changes, so the whole
            // namespace is discarded and the table is rebuilt from nothing with the reset version
            // and cookie.
            IndexLogger.getLogger().fine("File table expired for " + fileSet);

            namespace.close();
            storage.deleteNameSpace(storageKey);

            namespace = getNameSpace();

            version = 0;
            lastCleanup = 0;
            cookie = -1;

            fileTable =
                IndexIdTable.getInstance(table, null, (int) version, cookie);
          }

          if (oldFileTable != null) {
            oldFileTable.release();
          }

          IndexerStatistics.addFileTableTime(System.nanoTime() - start);

          fileTable.dump();
          // Forces getChangedFileCount to recompute against the new table.
          changedFiles = null;

          success = true;
        }
        finally {
          // On any failure both handles are closed and nulled, so lockCount stays 0 with nothing
          // left open.
          if (!success) {
            if (namespace != null) {
              namespace.close();
              namespace = null;
            }

            if (storage != null) {
              storage.close();
              storage = null;
            }
          }
        }
      }

      lockCount++;
    }
    catch (InterruptedException e) {
      // Rethrown unchanged so the generic catch below does not wrap it.
      throw e;
    }
    catch (RejectedExecutionException e) {
      throw e;
    }
    catch (Exception e) {
      throw new LockFailedException(e);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Each call must match a successful lock(). When the count reaches zero, namespace and storage
   * are closed, but fileTable is kept, so getFileTable and update() still see it.
   */
  public void unlock() {
    lock.lock();
    try {
      if (--lockCount == 0) {
        namespace.close();
        namespace = null;

        storage.close();
        storage = null;
      }
    }
    finally {
      lock.unlock();
    }
  }

  public IndexIdTable getFileTable() {
    lock.lock();
    try {
      return fileTable;
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Works on a copy so the caller's criteria stay untouched. Each entry is removed before its
   * result set starts, so startResultSet receives true only for the last entry. A String value is
   * split on '|' and each alternative is looked up into the same result set; for example, "a|b"
   * does a lookup for "a" and then for "b". Shutdown and interruption are checked between entries.
   */
  public void query(QueryCriteria criteria, ResultCollector results)
    throws InterruptedException, QueryFailedException {
    QueryCriteria copy = new QueryCriteria();

    copy.putAll(criteria);

    Set<Map.Entry<Object, Object>> entries = copy.entrySet();
    for (Iterator<Map.Entry<Object, Object>> iterator = entries.iterator();
         iterator.hasNext();) {
      if (shutdown || Thread.interrupted()) {
        throw new InterruptedException();
      }

      Map.Entry<Object, Object> entry = iterator.next();
      iterator.remove();

      Object value = entry.getValue();

      results.startResultSet(copy.isEmpty());

      if (value instanceof String) {
        String[] values = ((String) value).split("\\|");

        for (String current : values) {
          lookup(entry.getKey(), current, results);
        }
      }
      else {
        lookup(entry.getKey(), entry.getValue(), results);
      }

      results.endResultSet();
    }
  }

  /**
   * Computed lazily from fileTable and cached until the next first lock() resets it or run()
   * empties it; fileTable is only assigned in lock(), so a prior successful lock() is needed.
   */
  public int getChangedFileCount()
    throws InterruptedException {
    lock.lockInterruptibly();
    try {
      if (changedFiles == null) {
        changedFiles = fileTable.getChangedFiles();
      }

      return changedFiles.length;
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Counted under INSTANCES, the same monitor cleanup uses when testing refCount.
   */
  public void acquire() {
    synchronized (INSTANCES) {
      refCount++;
    }
  }

  public void release() {
    synchronized (INSTANCES) {
      refCount--;
    }
  }

  @Override
  protected void finalize() {
    dispose();
  }

  /**
   * The disposed flag makes this run once, whether it is reached from cleanup or from finalize, so
   * fileTable is released at most once here.
   */
  private void dispose() {
    lock.lock();
    try {
      if (!disposed) {
        if (fileTable != null) {
          fileTable.release();
        }

        disposed = true;
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Blocks until pending changes are indexed, and returns at once when fileTable's version and
   * cookie equal the saved ones. Otherwise it joins the run already scheduled or submits a new
   * one, then waits. A rejected submission is reported as InterruptedException. fileTable must
   * have been set by a prior lock().
   */
  public void update(IndexProgressMonitor progress)
    throws InterruptedException {
    lock.lockInterruptibly();
    try {
      if (fileTable.getVersion() != version ||
          fileTable.getCookie() != cookie) {
        IndexRootProgressMonitor rootProgress = null;

        if (progress != null) {
          // The wrapper adds the caller's current progress value at this moment to each position
          // the run reports.
          rootProgress = new IndexRootProgressMonitor(progress);
          monitors.add(rootProgress);
        }

        if (runningUpdate == null) {
          try {
            runningUpdate = UPDATE_SCHEDULER.submit(this);
          } catch (RejectedExecutionException e) {
            if (rootProgress != null) {
              monitors.remove(rootProgress);
            }
            throw new InterruptedException();
          }
        }

        boolean cancelled = false;
        // The loop waits only on the task it joined, so it ends when run() clears runningUpdate,
        // even if a newer run is submitted afterwards.
        final Future task = runningUpdate;
        updateCount++;
        try {
          while (task == runningUpdate) {
            updateFinished.await();
          }
        }
        catch (InterruptedException e) {
          // An interrupted waiter withdraws its monitor; if it was the last waiter, the run is
          // cancelled with interruption and the slot cleared so the next update() submits afresh.
          // The flag stops the finally block from decrementing twice.
          cancelled = true;
          if (rootProgress != null) {
            monitors.remove(rootProgress);
          }

          if (--updateCount == 0 && runningUpdate != null) {
            runningUpdate.cancel(true);
            runningUpdate = null;
          }

          throw e;
        }
        finally {
          if (!cancelled) {
            updateCount--;
          }
        }
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Synchronized, so overlapping calls on one instance run one after the other. Opens the index
   * through lock(), snapshots the changed ids, then repeatedly indexes a memory-bounded batch and
   * merges it into storage. Only the save after the final batch writes the new version and cookie;
   * earlier saves pass -1, so the stored info keeps the old version until every id is done.
   */
  @Override
  public synchronized void run() {
    PerformanceLogger.get().startTiming("IndexRoot.run");
    int[] ids = null;

    try {
      try {
        lock();
        try {
          final IndexIdTable localFileTable;

          lock.lockInterruptibly();
          try {
            if (getChangedFileCount() == 0) {
              return;
            }

            // Copied so the batches work on a stable list outside the lock.
            ids = new int[changedFiles.length];
            System.arraycopy(changedFiles, 0, ids, 0, changedFiles.length);

            localFileTable = fileTable;
          }
          finally {
            lock.unlock();
          }

          Node.beginThreadNodeUsageCycle();
          try {
            int current = 0;
            final IntHashMap<ArraySortedSet<FileData>> data =
              new IntHashMap<ArraySortedSet<FileData>>();

            // The map is reused across batches; each saveIndex removes every hash it writes,
            // emptying it for the next batch.
            while (current < ids.length && !shutdown) {
              current = updateImpl(localFileTable, ids, current, data);

              lock.lockInterruptibly();
              try {
                if (current == ids.length) {
                  // Version and cookie are read from fileTable at save time, not when the ids were
                  // captured.
                  final long newVersion = fileTable.getVersion();
                  final long newCookie = fileTable.getCookie();

                  saveIndex(newVersion, lastCleanup, newCookie, data);

                  version = newVersion;
                  cookie = newCookie;
                }
                else {
                  saveIndex(-1, -1, -1, data);
                }
              }
              finally {
                lock.unlock();
              }
            }
          }
          finally {
            Node.endThreadNodeUsageCycle();
          }
        }
        finally {
          unlock();
        }
      }
      catch (InterruptedException e) {
        // run() cannot throw it, so the interrupt flag is restored instead.
        Thread.currentThread().interrupt();
      }
      catch (Throwable t) {
        IndexLogger.getLogger().log(Level.SEVERE,
                                    "Exception while building index for " +
                                    fileSet, t);
      }
      finally {
        lock.lock();
        try {
          runningUpdate = null;
          monitors.clear();
          // Empty rather than null, so getChangedFileCount reports 0 until the next first lock()
          // resets it.
          changedFiles = EMPTY_INT_ARRAY;
          updateFinished.signalAll();
        }
        finally {
          lock.unlock();
        }
      }
    }
    finally {
      if (ids != null) {
        PerformanceLogger.get().stopTiming("IndexRoot.run",
                                           "Indexed " + ids.length + " files");
      }
      else {
        PerformanceLogger.get().stopTiming("IndexRoot.run", null);
      }
    }
  }

  /**
   * Returns null when no namespace or record exists, or when the record cannot be assembled; in
   * the last case the namespace is deleted and reopened empty.
   */
  private IndexInfo loadIndexInfo() {
    IndexInfo info = null;

    if (namespace != null) {
      byte[] data = namespace.getRecord(INFO_RECORD_NAME);
      if (data != null) {
        try {
          info = (IndexInfo) IndexInfo.INDEX_INFO_FACTORY.assemble(data);
        }
        catch (AssemblyException e) {
          namespace.close();
          storage.deleteNameSpace(storageKey);

          IndexLogger.getLogger().log(Level.FINE,
                                      "Invalid index for " + fileSet, e);
          namespace = getNameSpace();
        }
      }
    }

    return info;
  }

  /**
   * A version of -1 leaves the info and id-table records untouched and writes only the hash
   * records. Each hash's existing record is merged with the batch, so entries of files outside the
   * batch are kept while still valid.
   */
  private void saveIndex(long version, long lastCleanup, long cookie,
                         final IntHashMap<ArraySortedSet<FileData>> dataMap) {
    if (namespace != null) {
      final long start = System.nanoTime();

      try {
        if (version != -1) {
          IndexInfo info = new IndexInfo(version, lastCleanup, cookie);
          byte[] data = IndexInfo.INDEX_INFO_FACTORY.disassemble(info);

          namespace.putRecord(INFO_RECORD_NAME, data);
          namespace.putRecord(ID_TABLE_RECORD_NAME, fileTable.save());
        }

        final Set<Integer> hashSet = dataMap.keySet();

        Integer[] hashesToProcess = hashSet.toArray(new Integer[hashSet.size()]);

        Arrays.sort(hashesToProcess, REVERSE_COMPARATOR);

        for (int hash : hashesToProcess) {
          final String hashStr = encode(hash);

          byte[] data = namespace.getRecord(hashStr);
          int[] oldData = EMPTY_INT_ARRAY;

          if (data != null) {
            oldData = (int[]) INT_ARRAY_FACTORY.assemble(data);
          }

          int[] newData = mergeData(oldData, dataMap.remove(hash));
          data = INT_ARRAY_FACTORY.disassemble(newData);

          namespace.putRecord(hashStr, data);
        }

        namespace.flush();
      }
      catch (ArrayIndexOutOfBoundsException e) {
        namespace.close();
        storage.deleteNameSpace(storageKey);

        IndexLogger.getLogger().log(Level.INFO,
                                    "Corrupted index deleted for " + fileSet);
        namespace = getNameSpace();
      }
      catch (AssemblyException e) {
        namespace.close();
        storage.deleteNameSpace(storageKey);

        IndexLogger.getLogger().log(Level.INFO,
                                    "Unable to save index for " + fileSet, e);
        namespace = getNameSpace();
      }
      finally {
        IndexerStatistics.addSaveTime(System.nanoTime() - start);
      }
    }
  }

  /** Computes the 7-character base-32 string representing a hash code value.
   */
  private static final String encode(int hash) {
    char[] c = new char[7];

    // Fills from the last character with the low 5 bits first; seven characters cover 35 bits, and
    // the unsigned shift lets negative hashes encode too. For example, 33 gives "0000011" and -1
    // gives "3vvvvvv".
    for (int i = 6; i >= 0; i--) {
      c[i] = ENCODING_CHARS[hash & 0x1F];
      hash = hash >>> 5;
    }

    return new String(c);
  }

  /** The hash of the record that an item is filed under. */
  static int hash(Object key, Object value) {
    // For "xml.all" the value is ignored, so every value of that key shares one record.
    return "xml.all".equals(key) ? key.hashCode() : key.hashCode() ^ value.hashCode();
  }

  /**
   * Record layout is repeated entries [id, n, offset1, length1, …]. Each id is a delta from the
   * previous entry's id, with the first absolute; within an entry, offsets and lengths are deltas
   * from the previous location's, with the first absolute. Old entries whose id fileTable no
   * longer calls valid are dropped by compacting in place, then newData's entries are appended.
   */
  private int[] mergeData(int[] oldData, ArraySortedSet<FileData> newData) {
    int i = 0;
    int lastId = -1;
    int lastValidId = -1;

    for (int j = 0; j < oldData.length; ) {
      int data = oldData[j++];

      // Rebuilds the absolute id from the running sum of deltas.
      lastId = lastId == -1 ? data : lastId + data;

      if (fileTable.isValid(lastId)) {
        // i == j - 1 means nothing has been dropped yet, so this valid entry is already in place
        // and is only skipped over.
        if (i == j - 1) {
          lastValidId = lastId;
          j += oldData[j] * 2 + 1;

          i = j;
        }
        else {
          // Re-encoded against the last kept id, because dropped entries changed the base. For
          // example, ids 5 and 7 stored as [5,1,10,3,2,0] with 5 invalid leave the prefix [7,0].
          data = lastValidId == -1 ? lastId : lastId - lastValidId;
          lastValidId = lastId;

          oldData[i++] = data;

          // Location pairs are copied unchanged, since their deltas are relative within the entry.
          int locationCount = oldData[j++];
          oldData[i++] = locationCount;

          for (int k = 0; k < locationCount; k++) {
            oldData[i++] = oldData[j++];
            oldData[i++] = oldData[j++];
          }
        }
      }
      else {
        // Skips an invalid entry: its count plus two ints per location.
        j += oldData[j] * 2 + 1;
      }
    }

    // Two ints per new entry for its id and count, plus two per location. Zero-length locations
    // are not written, so they take no slots.
    int size = i + newData.size() * 2;
    for (FileData fileData : newData) {
      for (DataLocation dataLocation : fileData.locations) {
        if (dataLocation.length != 0) {
          size += 2;
        }
      }
    }

    int[] merged = null;

    // The old array is reused only when the result fits exactly; otherwise the kept prefix is
    // copied into a new one.
    if (size == oldData.length) {
      merged = oldData;
    }
    else {
      merged = new int[size];

      if (i != 0) {
        System.arraycopy(oldData, 0, merged, 0, i);
      }
    }

    for (FileData fileData : newData) {
      ArraySortedSet<DataLocation> locations = fileData.locations;

      // The first new entry is a delta from the last kept old id, or absolute if none was kept.
      merged[i++] = lastValidId != -1 ? fileData.id - lastValidId : fileData.id;

      int sizeIndex = i++;
      int numLocations = locations.size();

      int lastOffset = -1;
      int lastLength = -1;
      for (Iterator<DataLocation> iterator = locations.iterator(); iterator.hasNext();) {
        DataLocation dataLocation = iterator.next();
        // Zero-length locations are dropped and the count reduced; an entry left with count 0 is
        // reported by lookup as one hit at offset 0, length 0.
        if (dataLocation.length == 0) {
          numLocations--;
        }
        else {
          // For example, locations (10,3) and (25,4) are stored as 10, 3, 15, 1.
          merged[i++] =
            lastOffset != -1 ? dataLocation.offset - lastOffset : dataLocation.offset;

          merged[i++] =
              lastLength != -1 ? dataLocation.length - lastLength : dataLocation.length;

          lastOffset = dataLocation.offset;
          lastLength = dataLocation.length;
        }
      }

      merged[sizeIndex] = numLocations;
      lastValidId = fileData.id;
    }

    return merged;
  }

  /**
   * Indexes ids from start until the end or until the collector's count reaches MEMORY_THRESHOLD,
   * and returns the index of the first id not processed. Ids without a URL are skipped but still
   * advance the position. A jar root's jar file stays locked for the batch, and both it and the
   * context are released even when interrupted.
   */
  private int updateImpl(IndexIdTable localFileTable, int[] ids, int start,
                         IntHashMap<ArraySortedSet<FileData>> data)
    throws InterruptedException {
    final IndexingContextImpl context = new IndexingContextImpl(workspace, project);
    context.put("fileTable", localFileTable.getFileTable());

    context.startIndexing();

    JarIndex jarIndex = null;
    if (JarUtil.isJarURL(fileSet.getRoot())) {
      jarIndex = JarIndex.getInstance(JarUtil.getJarFileURL(fileSet.getRoot()));
      jarIndex.lockJarFile();
    }
    try {
      DataCollectorImpl collector = new DataCollectorImpl(data);

      int i = start;
      while (i < ids.length && collector.getCount() < MEMORY_THRESHOLD) {
        int id = ids[i];

        if (shutdown || Thread.interrupted()) {
          throw new InterruptedException();
        }

        URL url = localFileTable.getFileURL(id);

        if (url != null) {
          collector.setId(id);
          context.put("fileId", localFileTable.getFileTableId(id));

          long timestamp = localFileTable.getTimestamp(id);
          context.index(url, timestamp, collector);

          lock.lock();
          try {
            for (IndexRootProgressMonitor progress : monitors) {
              // Reports the absolute position in ids, added to each monitor's start value.
              progress.setCurrentValue(i + 1);
            }
          }
          finally {
            lock.unlock();
          }
        }

        i++;
      }

      return i;
    }
    finally {
      if (jarIndex != null) {
        jarIndex.unlockJarFile();
      }

      context.endIndexing();
    }
  }

  /**
   * Combines the root path relative to the storage with the filter identifier, so one root under
   * different filters gets separate namespaces.
   */
  private static String getStorageKey(Storage storage, FileSet fileSet) {
    StringBuilder builder = new StringBuilder();

    builder.append(STORAGE_PREFIX);

    builder.append(storage.getRelativePath(fileSet.getRoot()));
    builder.append(fileSet.getFilter().getUniqueIdentifier());

    return builder.toString();
  }

  /**
   * Does nothing after shutdown or while the namespace is closed. Otherwise it decodes the record
   * for this key/value and reports each location with absolute id, offset and length. An
   * unreadable record deletes the namespace and raises QueryFailedException.
   */
  private void lookup(Object key, Object value, ResultCollector results)
    throws InterruptedException, QueryFailedException {
    if (shutdown) {
      return;
    }

    lock.lockInterruptibly();
    try {
      if (namespace != null) {
        int hash = hash(key, value);

        byte[] data = namespace.getRecord(encode(hash));
        if (data != null) {
          try {
            int lastId = -1;
            int[] ints = (int[]) INT_ARRAY_FACTORY.assemble(data);
            for (int i = 0; i < ints.length; ) {
              int id = ints[i];
              if (lastId != -1) {
                id += lastId;
              }

              int count = ints[i + 1];

              int lastOffset = -1;
              int lastLength = -1;
              for (int j = 0; j < count; j++) {
                int offset = ints[j * 2 + i + 2];
                if (lastOffset != -1) {
                  offset += lastOffset;
                }

                int length = ints[j * 2 + i + 3];
                if (lastLength != -1) {
                  length += lastLength;
                }

                results.add((String) key, id, null, offset, length);

                lastOffset = offset;
                lastLength = length;
              }

              // An entry with no locations still yields one hit, at offset 0 with length 0.
              if (count == 0) {
                results.add((String) key, id, null, 0, 0);
              }

              // Advances past id, count and two ints per location.
              i += count * 2 + 2;
              lastId = id;
            }
          }
          catch (AssemblyException ae) {
            namespace.close();
            storage.deleteNameSpace(storageKey);
            namespace = getNameSpace();

            throw new QueryFailedException(ae);
          }
        }
      }
    }
    finally {
      lock.unlock();
    }
  }

  private NameSpace getNameSpace() {
    return storage.getNameSpace(storageKey, 1);
  }

  /**
   * Reads each record and discards the result, stopping early on shutdown.
   */
  private void validate() {
    if (VALIDATE && namespace != null) {
      for (Iterator<String> iterator = namespace.getKeyIterator();
           iterator.hasNext() && !shutdown;) {
        String key = iterator.next();
        namespace.getRecord(key);
      }
    }
  }

  /**
   * Saved info whose version exceeds a nonzero threshold causes the namespace to be deleted and
   * reopened; false tells lock() to treat the index as never saved.
   */
  private boolean checkVersionThreshold(IndexInfo info) {
    if (VERSION_THRESHOLD != 0 && info.version > VERSION_THRESHOLD) {
      namespace.close();
      storage.deleteNameSpace(storageKey);

      IndexLogger.getLogger().fine("Index older than threshold for " + fileSet);
      namespace = getNameSpace();

      return false;
    }

    return true;
  }

  /**
   * Each listener receives the full file list through IndexingClient.run. An exception is logged
   * and the remaining listeners still run. Nothing happens when there are no listeners or no
   * files, and shutdown ends the loop.
   */
  private void invokeIndexingListeners(final Workspace workspace,
                                       final Project project,
                                       FileTable table)
    throws IOException, InterruptedException {

    final Collection<IndexingListener> listeners =
      IndexingInfo.getInstance().getIndexingListeners();

    if (!listeners.isEmpty()) {
      final Collection<URL> files = table.getFiles();

      if (!files.isEmpty()) {
        for (IndexingListener listener : listeners) {
          if (shutdown) {
            return;
          }

          try {
            final Runnable runnable = new Runnable() {
                public void run() {
                  listener.indexUpdate(workspace, project, files);
                }
              };

            IndexingClient.run(runnable);
          }
          catch (Exception e) {
            IndexLogger.getLogger().severe("Exception occurred in indexing " +
                                           "listener " +
                                           listener.getClass().getName() +
                                           " for " + fileSet);
          }
        }
      }
    }
  }

  /**
   * Adapts a run position to a caller's monitor: the value set is the caller's value at creation
   * plus the position.
   */
  private final class IndexRootProgressMonitor {
    private IndexProgressMonitor owner;
    private int start;

    public IndexRootProgressMonitor(IndexProgressMonitor owner) {
      this.owner = owner;
      this.start = owner.getCurrentValue();
    }

    public void setCurrentValue(int current) {
      owner.setCurrentValue(start + current);
    }
  }
}
