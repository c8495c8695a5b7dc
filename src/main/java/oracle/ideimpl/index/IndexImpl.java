/*
 * Builds and queries an index over a fixed set of roots, one per FileSet, resolved once by the
 * constructors from a workspace, project, content set, path or URL. Each query's criteria are
 * split in two. File criteria are answered from each root's file table. Content criteria first
 * need changed files re-indexed through buildImpl and then a query on every root. The asynchronous
 * query and build methods submit an IndexQuery or IndexBuilder to one scheduler shared by all
 * instances, which acquires the roots, locks them, runs the work, unlocks and releases, while the
 * blocking methods call queryImpl or buildImpl directly on the calling thread. Results pass
 * through a collecting callback that drops duplicates before forwarding them and that supplies the
 * task's final value.
 */
package oracle.ideimpl.index;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.feedback.FeedbackLogOptions;
import oracle.ide.file.ContentSetRoot;
import oracle.ide.file.FileSet;
import oracle.ide.file.FileSetTable;
import oracle.ide.file.FileTable;
import oracle.ide.file.Path;
import oracle.ide.file.ProjectCache;
import oracle.ide.index.Index;
import oracle.ide.index.LockFailedException;
import oracle.ide.index.QueryCriteria;
import oracle.ide.index.QueryFailedException;
import oracle.ide.index.QueryProgress;
import oracle.ide.index.QueryResult;
import oracle.ide.index.ReentrantLockException;
import oracle.ide.index.ReentrantQueryException;
import oracle.ide.index.ResultCallback;
import oracle.ide.index.task.BackgroundTask;
import oracle.ide.model.ApplicationContent;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;
import oracle.ide.net.URLPath;
import oracle.ide.performance.PerformanceLogger;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;
import oracle.ideimpl.index.task.BackgroundTaskImpl;
import oracle.ideimpl.index.task.ProgressMonitor;

import org.openide.util.RequestProcessor;

// ------------------------------------------------------------------------
public class IndexImpl implements Index
//=====================================
{
  // ---------------------------------------------------------------------------
  static private Path getContentPath(Workspace workspace, ContentSet content)
  // ---------------------------------------------------------------------------
  {
    // Makes one FileSet per content set root of the workspace, in the order the roots are
    // returned.
    return getPath(ContentSetRoot.getContentSetRoots(workspace, content));
  }
  
  // ---------------------------------------------------------------------------
  static private Path getContentPath(Workspace workspace, Project project)
  // ---------------------------------------------------------------------------
  {
    // The cache is closed in the finally block, so it is released even when getContentPath throws.
    ProjectCache cache = ProjectCache.getInstance(workspace);

    try {
      return cache.getContentPath(project);
    }
    finally {
      cache.close();
    }
  }

  // ---------------------------------------------------------------------------
  static private Path getContentPath(Project project, ContentSet content)
  // ---------------------------------------------------------------------------
  {
    return getPath(ContentSetRoot.getContentSetRoots(project, content));
  }
  
  // ---------------------------------------------------------------------------
  static private Path getPath(Collection<ContentSetRoot> roots)
  // ---------------------------------------------------------------------------
  {
    // The Path is sized to the root count and filled in iteration order, so later roots[i] follow
    // that order.
    Path path = Path.getInstance(roots.size());
    
    for (ContentSetRoot root : roots) {
      path.add(root.asFileSet());
    }
    
    return path;
  }

  
  /**
   * Shared by every instance: at most three index queries or builds run at once, and the
   * RequestProcessor is created with thread interruption enabled so that cancelling a task can
   * interrupt its thread.
   */
  protected static final ExecutorService QUERY_SCHEDULER =
    new RequestProcessor("Index Query", 3, true);

  /**
   * Keys for which isFileOnlyQuery returns true; a query made only of these is answered from the
   * stored file tables, with no lock and no re-indexing. All three also appear in FILE_QUERIES.
   */
  private static final Set<String> OPTIMIZED_FILE_QUERIES =
    new HashSet<String>(
      Arrays.asList(
        new String[]
        {
          "file.all",
          "file.name",
          "file.extension",
        }));

  /**
   * Every key that getFileCriteria treats as a file criterion. Any other key, including any key
   * that is not a String, is a content criterion that forces buildImpl before the roots are
   * queried.
   */
  private static final String[] FILE_QUERIES =
  {
    "file.all",
    "file.extension",
    "file.modified.after",
    "file.modified.at.or.after",
    "file.modified.at.or.before",
    "file.modified.before",
    "file.name",
    "file.name.contains",
    "file.name.starts.with",
    "file.name.ends.with",
    "file.size.equals",
    "file.size.greater",
    "file.size.greater.or.equal",
    "file.size.less",
    "file.size.less.or.equal",
  };
  
  /**
   * Parallel to the Path given to the main constructor: roots[i] is the IndexRoot for path element
   * i.
   */
  private final IndexRoot[]      roots;
  private final Workspace        workspace;
  /**
   * Null for the constructors that pass null; handleFileOnlyQuery uses workspace, not project, to
   * choose its storage.
   */
  private final Project          project;
  /**
   * Volatile because release() sets it on a caller thread and finalize() reads it on the finalizer
   * thread.
   */
  private volatile boolean       released;
  /**
   * Number of successful lock() calls not yet matched by unlock(); finalize() reports a leak when
   * it is above zero.
   */
  private final AtomicInteger    lockCount = new AtomicInteger();
  // Call stack of the creator, logged if the index is leaked.
  private final FeedbackLogOptions created = 
    new FeedbackLogOptions(new IllegalStateException(), 3);

  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace) 
  // ---------------------------------------------------------------------------
  // Constructs an instance over all content in a workspace
  {
     // Covers every content set the workspace's ApplicationContent reports.
     this(workspace, ApplicationContent.getInstance(workspace).getAllContents());
  }

  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, ContentSet content)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a content set
  {
    // No project is given, so each root is resolved with a null project.
    this(workspace, null, getContentPath(workspace, content));
  }
    
  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, URLPath path)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a URL path
  {
    this(workspace, null, Path.getInstance(path));
  }
  
  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, URL url)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a single URL
  {
    this(workspace, null, FileSet.getInstance(url));
  }
  
  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, Project project)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a project
  {
    this(workspace, project, getContentPath(workspace, project));
    // Only this constructor raises the depth to 4; every other one keeps the 3 given where the
    // field is initialised.
    created.setApiDepth(4);
  }

  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, Project project, ContentSet content)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a project and content set
  {
    this(workspace, project, getContentPath(project, content));
  }
 
  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, Project project, Path path)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a document path relative to a project
  {
    // Main constructor that the others delegate to. Each path element is cast to FileSet, so a
    // path holding any other element type fails here with ClassCastException.
    this.workspace = workspace;
    this.project   = project;
    this.roots     = new IndexRoot[path.size()];
    
    for (int i = 0; i < roots.length; i++) {
      roots[i] = IndexRoot.getIndexRoot(workspace, project, (FileSet) path.get(i));
    }
  }

  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, Project project, FileSet fileSet)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a document set relative to a project
  {
    // Wraps the single FileSet in a one-element Path, so this index has exactly one root.
    this(workspace, project, Path.getInstance(new FileSet[] { fileSet }));
  }
  
  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, Project project, URLPath path)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a URL path relative to a project
  {
    this(workspace, project, Path.getInstance(path));
  }
  
  // ---------------------------------------------------------------------------
  public IndexImpl(Workspace workspace, Project project, URL url)
  // ---------------------------------------------------------------------------
  // Constructs an instance over a URL relative to a project
  {
    // Same as the FileSet form, with the FileSet built from the URL first.
    this(workspace, project, Path.getInstance(new FileSet[] { FileSet.getInstance(url) }));
  }
    
  // ---------------------------------------------------------------------------
  public void lock() 
  throws InterruptedException, LockFailedException
  // ---------------------------------------------------------------------------
  {
    // Locking is refused with ReentrantLockException while IndexingClient reports it is running.
    if (IndexingClient.isRunning()) throw new ReentrantLockException();
    
    boolean success = false;
    // Records which roots were locked before a failure, so the finally block undoes only those.
    // Example: with three roots, if roots[1].lock() throws, locked is {true, false, false} and
    // only roots[0] is unlocked.
    boolean locked[] = new boolean[roots.length];
    
    try {
      for (int i = 0; i < roots.length; i++) {
        // Thread.interrupted() clears the flag as it checks it, so the interrupt is passed on only
        // as the exception.
        if (Thread.interrupted()) throw new InterruptedException();
        roots[i].lock();
        locked[i] = true;
      }
      // Counted only after every root is locked, so a partial lock never raises the count.
      lockCount.incrementAndGet();
      success = true;
    }
    finally {
      if (!success) {
        for (int i = 0; i < roots.length; i++) {
          if (locked[i]) roots[i].unlock();
        }
      }
    }
  }
  
  // ---------------------------------------------------------------------------
  public void unlock()
  // ---------------------------------------------------------------------------
  {
    // An unbalanced unlock() puts the count back and leaves the roots untouched, so later
    // lock() and unlock() pairs still balance.
    if (lockCount.decrementAndGet() < 0) {
        lockCount.incrementAndGet();
        throw new IllegalStateException("Index not locked");
    }

    // Every root is unlocked in the same array order that lock() used.
    for (IndexRoot root: roots) {
      root.unlock();
    }
  }
  
  // ---------------------------------------------------------------------------
  public BackgroundTask build()
  // ---------------------------------------------------------------------------
  {
    // One monitor is shared by the builder and the returned task, so the caller can watch progress
    // while the build runs on the shared scheduler.
    IndexProgressMonitor progress = new IndexProgressMonitor();
    IndexBuilder         builder  = new IndexBuilder(progress);
    Future<?>            future   = QUERY_SCHEDULER.submit(builder);
    
    return new IndexTask<>(future, progress);
  }
    
  // ---------------------------------------------------------------------------
  public void blockingBuild()
  throws InterruptedException
  // ---------------------------------------------------------------------------
  {
    // Returns without building while IndexingClient is running, whereas blockingQuery throws in
    // the same case.
    if (IndexingClient.isRunning()) return;
    checkEventThread();
    buildImpl(null);
  }
  
  // ---------------------------------------------------------------------------
  private void buildImpl(IndexProgressMonitor progress) 
  throws InterruptedException
  // ---------------------------------------------------------------------------
  {
    // First pass sums the changed-file counts, so the monitor can be given a total before any root
    // is updated. When the sum is zero no root is updated at all.
    int total = 0;
    int numFilesToIndex[] = new int[roots.length];
    
    for (int i = 0; i < roots.length; i++) {
      numFilesToIndex[i] = roots[i].getChangedFileCount();
      total             += numFilesToIndex[i];
    }
    
    if (total > 0) {
      int current = 0;
      
      if (progress != null) {
        progress.setTotal(total);
        // Starts from the monitor's current value instead of zero, so a build that runs inside a
        // query does not reset progress already shown.
        current = progress.getCurrentValue();
      }

      for (int i = 0; i < roots.length; i++) {
        // progress is null when the build comes from blockingBuild or the blocking queries.
        roots[i].update(progress);
              
        if (progress != null) {
          // Progress moves by the count taken before the update. Example: counts {5, 0} give a
          // total of 5; after roots[0] the value rises by 5 and after roots[1] by 0, whatever
          // update itself reported.
          current += numFilesToIndex[i];
          progress.setCurrentValue(current);
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  private void queryImpl(
    QueryCriteria              criteria, 
    ResultCallback<QueryResult>      callback, 
    IndexProgressMonitor progress)
  throws InterruptedException, QueryFailedException
  // ---------------------------------------------------------------------------
  {
    // Set once the content query has run, so that its time is logged against the threshold.
    boolean complete = false;

    PerformanceLogger.get().startTiming("IndexImpl.queryImpl");
 
    try {
      // Takes the short path with no criteria copy, no file/content split and no call to
      // buildImpl.
      if (isFileOnlyQuery(criteria)) {
        handleFileOnlyQuery(criteria, callback, progress);
        return;
      }

      // Split the criteria into file queries and content queries.
      QueryCriteria copy = new QueryCriteria();
      // Works on a copy so that removeAll below leaves the caller's criteria unchanged.
      copy.putAll(criteria);
 
      QueryCriteria fileCriteria = getFileCriteria(copy);
      // The copy now holds only content criteria. Example: {file.extension=java, k=v} gives
      // fileCriteria {file.extension=java} and copy {k=v}.
      copy.keySet().removeAll(fileCriteria.keySet()); 
  
      // Perform the file query first.
      IndexIdTable[]   tables  = new IndexIdTable[roots.length];
      ResultCollector[] results = new ResultCollector[roots.length];
    
      for (int i = 0; i < roots.length; i++) {
        tables[i]  = roots[i].getFileTable();
        // Each root has its own collector wrapping the caller's callback. The third argument tells
        // the table whether any content criteria remain.
        results[i] = new ResultCollector(tables[i], callback);
        tables[i].query(fileCriteria, results[i], copy.isEmpty());        
      }

      // Nothing more to do if there are no content criteria
      if (copy.isEmpty()) return;
        
      // Re-index any files that have changed
      try {
        // Runs only when content criteria exist, so that the roots see up-to-date content before
        // they are queried.
        buildImpl(progress);
      }
      catch (RejectedExecutionException e) {
        throw new QueryFailedException(e);
      }
    
      // Now the indexable content is up to date and we can run our
      // query
      for (int i = 0; i < roots.length; i++) {
        // Reuses the collector that received this root's file query results.
        roots[i].query(copy, results[i]);
      }
      complete = true;
    }
    finally {
      if (complete) {
        PerformanceLogger.get().stopTiming(
          "IndexImpl.queryImpl", "Index query complete", 200);
      }
      else {
        // Reached on a file-only query, on a query with only file criteria, and on any exception:
        // the timer is stopped with no message.
        PerformanceLogger.get().stopTiming("IndexImpl.queryImpl", null);
      }
    }
  }

  // ---------------------------------------------------------------------------
  public URL[] blockingQuery(QueryCriteria criteria)
  throws InterruptedException, QueryFailedException
  // ---------------------------------------------------------------------------
  {
    // checkEventThread only logs, at FINEST; a blocking query on the event thread still runs.
    if (IndexingClient.isRunning()) throw new ReentrantQueryException();
    checkEventThread();
    
    if (criteria.isEmpty()) {
      throw new IllegalArgumentException("Empty index query");
    }
        
    logQuery(criteria);
    
    ResultCallback<URL>       callback;
    UrlResultCollectingCallback results;
    
    // The inner callback discards everything, so the results exist only in the collecting callback
    // and are read once queryImpl returns.
    callback = new NullResultCallback<URL>();
    results  = new UrlResultCollectingCallback(callback); 
   
    queryImpl(criteria, results, null);
    
    // Each distinct URL appears once, in no set order, because the collector keeps them in a
    // HashSet.
    return results.getResults();     
  }
  
  // ---------------------------------------------------------------------------
  public Collection<QueryResult> blockingQueryEx(QueryCriteria criteria)
  throws InterruptedException, QueryFailedException
  // ---------------------------------------------------------------------------
  {
    if (IndexingClient.isRunning()) throw new ReentrantQueryException();
    checkEventThread();
    
    if (criteria.isEmpty()) {
      throw new IllegalArgumentException("Empty index query");
    }
        
    logQuery(criteria);
    
    ResultCallback<QueryResult>       callback;
    QueryResultCollectingCallback results;
    
    callback = new NullResultCallback<QueryResult>();
    results  = new QueryResultCollectingCallback(callback); 
   
    queryImpl(criteria, results, null);
    
    // Returns an unmodifiable view of the collector's set of distinct QueryResults.
    return results.getResults();     
  }

  // ---------------------------------------------------------------------------
  public BackgroundTask<URL[]> query(QueryCriteria criteria)
  // ---------------------------------------------------------------------------
  {
    // The cast selects the queue overload; a null queue is what this method passes on.
    return query(criteria, (BlockingQueue<URL>) null);
  }
  
  // ---------------------------------------------------------------------------
  public BackgroundTask<Collection<QueryResult>> queryEx(QueryCriteria criteria)
  // ---------------------------------------------------------------------------
  {
    return queryEx(criteria, (BlockingQueue<QueryResult>) null);
  }
  
  // ---------------------------------------------------------------------------
  public BackgroundTask<URL[]> query(QueryCriteria criteria, 
                                     BlockingQueue<URL> queue)
  // ---------------------------------------------------------------------------
  {
    if (criteria.isEmpty()) {
      throw new IllegalArgumentException("Empty index query");
    }
                                       
    IndexProgressMonitor progress = new IndexProgressMonitor();
    ResultCallback<URL>          callback;
    UrlResultCollectingCallback results;
    IndexQuery<URL[]>           query;

    // Each URL that passes the duplicate check is handed to this callback, which is built with the
    // END_OF_RESULTS value.
    callback = 
      new BlockingQueueResultCallback<URL>(queue, END_OF_RESULTS);
    results  = new UrlResultCollectingCallback(callback);    
    
    query    = new IndexQuery<URL[]>(criteria, results, progress);
    
    // Returns at once; the IndexQuery runs on the shared scheduler, and the IndexTask wraps its
    // Future and the monitor.
    Future<URL[]> future = QUERY_SCHEDULER.submit(query);

    return new IndexTask<URL[]>(future, progress);
  }
  
  // ---------------------------------------------------------------------------
  public BackgroundTask<Collection<QueryResult>> queryEx(
    QueryCriteria         criteria, 
    BlockingQueue<QueryResult> queue)
  // ---------------------------------------------------------------------------
  {
    if (criteria.isEmpty()) {
      throw new IllegalArgumentException("Empty index query");
    }
                                       
    IndexProgressMonitor progress = new IndexProgressMonitor();
    ResultCallback<QueryResult>          callback;
    QueryResultCollectingCallback results;
    IndexQuery<Collection<QueryResult>>           query;
    
    callback = 
      new BlockingQueueResultCallback<QueryResult>(queue, LAST_RESULT);
    results  = new QueryResultCollectingCallback(callback);    
    
    query    = new IndexQuery<Collection<QueryResult>>(criteria, results, progress);
    
    Future<Collection<QueryResult>> future = QUERY_SCHEDULER.submit(query);

    return new IndexTask<Collection<QueryResult>>(future, progress);
  }
  
  // ---------------------------------------------------------------------------
  public QueryProgress query(QueryCriteria criteria, ResultCallback<URL> callback)
  // ---------------------------------------------------------------------------
  {
    // The caller's callback receives each distinct URL as it is found, and its done() is called by
    // IndexQuery.call when the query ends, including after a failure.
    if (criteria.isEmpty()) {
      throw new IllegalArgumentException("Empty index query");
    }
                                       
    IndexProgressMonitor progress = new IndexProgressMonitor();
    UrlResultCollectingCallback results;
    IndexQuery<URL[]>           query;
    
    // The returned QueryProgress is the IndexTask, so its get() also yields the collected URL
    // array.
    results = new UrlResultCollectingCallback(callback);    
    query   = new IndexQuery<URL[]>(criteria, results, progress);    
    
    Future<URL[]> future = QUERY_SCHEDULER.submit(query);
    
    return new IndexTask<URL[]>(future, progress);
  }

  // ---------------------------------------------------------------------------
  public QueryProgress queryEx(
    QueryCriteria        criteria, 
    ResultCallback<QueryResult> callback)
  // ---------------------------------------------------------------------------
  {
    if (criteria.isEmpty()) {
      throw new IllegalArgumentException("Empty index query");
    }
                                       
    IndexProgressMonitor progress = new IndexProgressMonitor();
    QueryResultCollectingCallback results;
    IndexQuery<Collection<QueryResult>>           query;
    
    results = new QueryResultCollectingCallback(callback);    
    query   = new IndexQuery<Collection<QueryResult>>(criteria, results, progress);    
    
    Future<Collection<QueryResult>> future = QUERY_SCHEDULER.submit(query);
    
    return new IndexTask<Collection<QueryResult>>(future, progress);
  }
  
  // ---------------------------------------------------------------------------
  public int[][] locate(URL url, Object key, Object value)
  // ---------------------------------------------------------------------------
  {
    // Runs synchronously on the calling thread and does not touch the roots; the DataLocator
    // gathers the locations for key while the URL is indexed.
    DataLocator     data = new DataLocator(key);
    IndexingContextImpl context;
    
    // Indexes this one URL in a private context whose filter key and value limit what is recorded.
    // No timestamp is known for the URL here, so -1 is passed.
    context = new IndexingContextImpl(workspace, project);
    context.setFilterKey(key);
    context.setFilterValue(value);    
    context.startIndexing();
    
    try {
      context.index(url, -1L, data);
    }
    finally {
      // endIndexing runs even when index throws, so each startIndexing is always matched.
      context.endIndexing();
    }

    return data.getLocations();
  }

  // ---------------------------------------------------------------------------
  public QueryProgress findNodes(Class nodeClass, ResultCallback<Node> callback)
  // ---------------------------------------------------------------------------
  {
    QueryCriteria criteria;
    
    criteria = new QueryCriteria();
    // file.all is one of the OPTIMIZED_FILE_QUERIES, so this lists every file of the roots with no
    // lock or re-indexing.
    criteria.put("file.all", "file.all");
    
    return findNodes(criteria, nodeClass, callback);
  }
  
  // ---------------------------------------------------------------------------
  public QueryProgress findNodes(QueryCriteria criteria, Class nodeClass, 
                                 ResultCallback<Node> callback)
  // ---------------------------------------------------------------------------
  {
    // Each distinct URL is turned into a Node and passed on only when its class matches nodeClass.
    return query(criteria, 
      new FindNodesResultCallback(nodeClass, callback));
  }
  
  // ---------------------------------------------------------------------------
  public void release()
  // ---------------------------------------------------------------------------
  {
    // The double-release check works only with assertions enabled. released is set after the roots
    // are released, so a release that throws leaves it false.
    assert !released;
    releaseRoots();
    released = true;
  }
  
  // ---------------------------------------------------------------------------
  public void finalize()
  // ---------------------------------------------------------------------------
  {
    // Only logs, with the creator's stack from the created field; it neither releases the roots
    // nor unlocks them.
    if (!released) {
      // Log the stack trace in which the object leaked, not Finalizer's.
      IndexLogger.getLogger()
        .log(Level.SEVERE, "Index not released", created);
    }

    if (lockCount.get() > 0) {
      // Log the stack trace in which the object leaked, not Finalizer's.
      IndexLogger.getLogger()
        .log(Level.SEVERE, "Index not unlocked", created);
    }
  }
  
  // ---------------------------------------------------------------------------
  private void acquireRoots()
  // ---------------------------------------------------------------------------
  {
    // Paired with releaseRoots in IndexQuery.call and IndexBuilder.run, which hold the roots for
    // the whole task.
    for (IndexRoot root: roots) {
      root.acquire();
    }
  }
  
  // ---------------------------------------------------------------------------
  private void releaseRoots()
  // ---------------------------------------------------------------------------
  {
    for (IndexRoot root: roots) {
      root.release();
    }
  }

  // ---------------------------------------------------------------------------
  private void checkEventThread()
  // ---------------------------------------------------------------------------
  {
    // Never blocks the call; it only records the caller's stack at FINEST.
    if (EventQueue.isDispatchThread()) {
      // Record where a blocking call is made on the event thread.
      IndexLogger.getLogger()
        .log(Level.FINEST, "Blocking index call on event thread", 
          new IllegalStateException());      
    }
  }

  // ---------------------------------------------------------------------------
  static private void logQuery(QueryCriteria criteria)
  // ---------------------------------------------------------------------------
  {
    Logger logger = Logger.getLogger("oracle.ide.index.Query");
    
    if (logger.isLoggable(Level.FINE)) {
      // Uses the platform line separator so that the multi-line message reads correctly in the
      // log.
      String lineSep = System.getProperty("line.separator");
      
      StringBuilder buf;
      
      buf = new StringBuilder();
      buf.append("Index query executed with criteria:");
      buf.append(lineSep);
      
      for (Map.Entry e : criteria.entrySet()) {
        buf.append("  ");
        buf.append(e.getKey().toString());
        buf.append(" = ");
        // Appended as an object, so a null criterion value is logged as "null".
        buf.append(e.getValue());
        buf.append(lineSep);
      }

      // The full stack of the querying thread is added only at FINEST. IndexQuery logs from its
      // constructor so that this stack shows the caller.
      if (logger.isLoggable(Level.FINEST)) {
        buf.append("Call stack of query:");
        buf.append(lineSep);
        
        StackTraceElement[] elements = 
          Thread.currentThread().getStackTrace();

        for (StackTraceElement element : elements) {
          buf.append("\tat ");
          buf.append(element.toString());
          buf.append(lineSep);
        }
      }
      
      // Logged once as a single message, so the criteria lines stay together.
      logger.fine(buf.toString());
    }
  }
  
  // ---------------------------------------------------------------------------
  static private boolean isFileOnlyQuery(QueryCriteria criteria)
  // ---------------------------------------------------------------------------
  {
    // Every key must be in OPTIMIZED_FILE_QUERIES. Example: {file.name=Foo, file.extension=java}
    // gives true; adding file.size.greater gives false, because it is a file criterion but not an
    // optimized one. Empty criteria give true, but the public methods reject them first.
    for (Map.Entry e : criteria.entrySet()) {
      if (!OPTIMIZED_FILE_QUERIES.contains(e.getKey())) {
        return false;
      }
    }
    
    return true;
  }
  
  // ---------------------------------------------------------------------------
  private void handleFileOnlyQuery(
    QueryCriteria              criteria,
    ResultCallback<QueryResult>      callback,
    IndexProgressMonitor progress)
  throws InterruptedException, QueryFailedException
  // ---------------------------------------------------------------------------
  {
    // We can optimize a certain class of query we know aren't present in the
    // index store.  In this case, we don't need to update the index to retrieve
    // the result from it.
    
    Storage storage = (workspace == null) 
                        ? Storages.getProjectStorage(project)
                        : Storages.getApplicationStorage(workspace);
  
    // Application storage is used whenever a workspace is set and project storage only when it is
    // null; storage is closed in the finally block on every path.
    storage.open();
    
    try {
      // With file.all present every file matches, and the name and extension values are not
      // checked.
      boolean isAllFilesQuery = 
        criteria.containsKey("file.all");
        
      String name      = (String)  criteria.get("file.name");
      String extension = (String)  criteria.get("file.extension");
      // The extension value is split on '|', so "java|jsp" gives two alternatives, any one of
      // which can match.
      String extStr[]  = (extension == null) ? null : extension.split("\\|");
      
      for (IndexRoot root: roots) {
        FileSet   fileSet = root.getFileSet();
        FileTable table   = FileSetTable.getInstance(storage, fileSet);
        
        for (URL url: table.getFiles()) {
          // A file matches when its name without suffix equals name exactly (case-sensitive) and
          // its suffix equals one alternative ignoring case; a missing name or extension counts as
          // a pass for that test.
          boolean match = isAllFilesQuery;
          
          if (!match) {
            boolean nameMatches;          
            // Holds the suffix computed for the name test, so the extension test does not compute
            // it again.
            String  suffix = null;
            
            if (name != null) {
              String fileName = URLFileSystem.getFileName(url);

              suffix  = URLFileSystem.getSuffix(url);
              // Strips the suffix reported by URLFileSystem so that name is compared with the base
              // name only.
              fileName = fileName.substring(0, fileName.length() - suffix.length());
              nameMatches  = fileName.equals(name);
            }
            else {
              nameMatches = true;
            }
          
            if (nameMatches) {
              if (extStr != null) {
                if (suffix == null) suffix = URLFileSystem.getSuffix(url);
                for (String s : extStr) {
                  if (suffix.equalsIgnoreCase(s)) {                
                    match = true;
                    break;
                  }
                }
              }
              else {
                match = true;
              }
            }
          }
                  
          if (match) {
            try {
              // Every match is reported under the key "file.all" with both numeric fields -1,
              // whichever criteria matched. progress is never updated on this path.
              callback.result(
                new QueryResultImpl(
                  "file.all", url, -1, -1));
            }
            catch (RuntimeException e) {
              // An exception from the caller's callback is logged and the scan goes on with the
              // next file.
              IndexLogger.getLogger()
                .log(Level.SEVERE, "Exception in ResultCallback for " + url, e);
            }
          }
        }
      }
    }
    catch (IOException e) {
      // IOException from the file tables becomes QueryFailedException; storage is still closed.
      throw new QueryFailedException(e);
    }
    finally {
      storage.close();
    }
  }
  
  // -------------------------------------------------------------------------------
  public static QueryCriteria getFileCriteria(QueryCriteria criteria)
  // -------------------------------------------------------------------------------
  {
    // Leaves the given criteria untouched and returns a new QueryCriteria with only the file
    // entries; queryImpl removes those keys from its copy itself.
    Set<Map.Entry<Object, Object>> entries      = criteria.entrySet();
    QueryCriteria        fileCriteria = new QueryCriteria();
    Iterator<Map.Entry<Object, Object>> iter         = entries.iterator();
    
    while (iter.hasNext()) {
      Map.Entry<Object, Object> e   = iter.next();
      Object               key = e.getKey();

      if (isFileQuery(key)) {
        fileCriteria.put(key, e.getValue());
      }
    }
    
    return fileCriteria;
  }

  // -------------------------------------------------------------------------------
  private static boolean isFileQuery(Object key)
  // -------------------------------------------------------------------------------
  {
    // Any key that is not a String is never a file criterion, so it is treated as content.
    if (key instanceof String) {
      for (String fileQuery: FILE_QUERIES) {
        if (fileQuery.equals(key)) return true;
      }
    }

    return false;
  }

  // -------------------------------------------------------------------------
  private class IndexQuery<E> implements Callable<E>
  // -------------------------------------------------------------------------
  {
    public IndexQuery(
      QueryCriteria              criteria, 
      ResultCollectingCallback<E>      callback, 
      IndexProgressMonitor progress)
    {
      this.criteria = criteria;
      this.callback = callback;
      this.progress = progress;
      
      // Log the query here, on the calling thread; in call() it runs on the
      // query scheduler and the stack trace would not show the caller.
      logQuery(criteria);
    }
    
    // ---------------------------------------------------------------------------
    public E call() throws QueryFailedException
    // ---------------------------------------------------------------------------
    {
      try {
        // The roots stay acquired until the finally block below. Only queries with content
        // criteria take the lock, since only they re-index and query the roots.
        acquireRoots();
        
        try {
          boolean isFileOnlyQuery = isFileOnlyQuery(criteria);
          if (!isFileOnlyQuery) {
            lock();
          }
          
          try {
            queryImpl(
              criteria, 
              callback, 
              progress);
          }
          finally {
            if (!isFileOnlyQuery) {
              unlock();
            }
          }
        }
        catch (LockFailedException lfe) {
          throw new QueryFailedException(lfe);
        }
        catch (InterruptedException ie) {
          // An interrupt ends the query quietly: the flag is restored and call returns whatever
          // was collected so far instead of throwing.
          Thread.currentThread().interrupt();
        }
        finally {
          releaseRoots();
        }        
      }
      finally {
        try {
          // done() is called on every path, including after a failure, so a queue or caller
          // waiting for the end is always told.
          callback.done();
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        catch (Exception e) {
          IndexLogger.getLogger()
            .log(Level.SEVERE, "Exception in ResultCallback", e);
        }
      }
      
      // Can be partial or empty after an interrupt; a QueryFailedException skips this and reaches
      // the caller through the Future.
      return callback.getResults();
    }

    private QueryCriteria        criteria;
    private ResultCollectingCallback<E> callback;
    private IndexProgressMonitor progress;
  }
  
  /**
   * Adds getResults so that IndexQuery can return the collected value from call().
   */
  private interface ResultCollectingCallback<E> extends ResultCallback<QueryResult>
  {
    public E getResults();
  }
  
  // -------------------------------------------------------------------------
  private static class UrlResultCollectingCallback 
    implements ResultCollectingCallback<URL[]>
  // -------------------------------------------------------------------------
  {
    public UrlResultCollectingCallback(ResultCallback<URL> callback)
    {
      this.callback = callback;
    }

    public void result(QueryResult result) throws InterruptedException
    {
      // URLs are compared through URLKey rather than URL.equals.
      URL url = result.getURL();
    
      // Don't bother notifying the callback if multiple documents end up
      // pointing to the same file.
      if (results.add(URLKey.getInstance(url))) {
        callback.result(url);
      } 
    }
    
    public void done() throws InterruptedException
    {
      callback.done();
    }
    
    public URL[] getResults()
    {
      // Order follows the HashSet and is not the order in which results arrived.
      return URLKey.asURLs(results).toArray(new URL[results.size()]);
    }
    
    private final ResultCallback<URL>   callback;
    private final Set<URLKey>           results = new HashSet<URLKey>();
  }

  // -------------------------------------------------------------------------
  private static class QueryResultCollectingCallback 
    implements ResultCollectingCallback<Collection<QueryResult>>
  // -------------------------------------------------------------------------
  {
    public QueryResultCollectingCallback(ResultCallback<QueryResult> callback)
    {
      this.callback = callback;
    }

    public void result(QueryResult result) throws InterruptedException
    {
      // Duplicates are decided by QueryResult's own equals and hashCode.
      if (results.add(result)) {
        callback.result(result);
      } 
    }
    
    public void done() throws InterruptedException
    {
      callback.done();
    }
    
    public Collection<QueryResult> getResults()
    {
      // An unmodifiable view of the live set, not a copy.
      return Collections.unmodifiableSet(results);
    }
    
    private final ResultCallback<QueryResult>   callback;
    private final Set<QueryResult>              results = new HashSet<QueryResult>();
  }
  
  // -------------------------------------------------------------------------
  private class IndexBuilder implements Runnable
  // -------------------------------------------------------------------------
  {
    public IndexBuilder(IndexProgressMonitor progress)
    {
      this.progress = progress;
    }
    
    public void run()
    {
      // The roots are acquired before locking, and the finally block releases them on every path.
      acquireRoots();
      
      try {
        lock();
        
        try {
          buildImpl(progress);
        }
        finally {
          unlock();
        }
      }
      catch (LockFailedException lfe) {
        // Wrapped in BuildFailedException, it escapes run(), so the task's Future reports it as a
        // failure to get().
        throw new BuildFailedException(lfe);
      }
      catch (InterruptedException ie) {
        // The interrupt flag is restored and the build ends without error; the finally block still
        // releases the roots.
        Thread.currentThread().interrupt();
        return;
      }
      finally {
        releaseRoots();
      }
    }
    
    private IndexProgressMonitor progress;
  }
  
  // -------------------------------------------------------------------------
  private static class FindNodesResultCallback implements ResultCallback<URL>
  // -------------------------------------------------------------------------
  {
    public FindNodesResultCallback(Class nodeClass, ResultCallback<Node> callback)
    {
      this.nodeClass = nodeClass;
      this.callback = callback;
    }
    
    public void result(URL url) throws InterruptedException    
    {
      try {
        // NodeFactory.findOrCreate may create the node; reflection failures are logged and that
        // URL is skipped.
        Node node = NodeFactory.findOrCreate(url);
        
        // isAssignableFrom also accepts subclasses of nodeClass.
        if (nodeClass.isAssignableFrom(node.getClass())) {
          callback.result(node);
        }
      }
      catch (IllegalAccessException iae) {
        IndexLogger.getLogger()
          .log(Level.SEVERE, "Unable to find node", iae);
      }
      catch (InstantiationException ie) {
        IndexLogger.getLogger()
          .log(Level.SEVERE, "Unable to find node", ie);
      }
    }
    
    public void done() throws InterruptedException
    {
      // Forwards done so that the caller's Node callback sees the end of the query.
      callback.done();
    }
    
    private Class                 nodeClass;
    private ResultCallback<Node> callback;
  }

  private class IndexTask<V> 
    extends BackgroundTaskImpl<V>
  {
    public IndexTask(Future<V> future, ProgressMonitor progress)
    {
      super(future, progress);
    }
    
    @Override
    public V get()
    throws InterruptedException, ExecutionException
    {
      // Waiting is refused while IndexingClient runs, with the same ReentrantQueryException as
      // blockingQuery, wrapped to fit the Future contract.
      if (IndexingClient.isRunning()) {
        throw new ExecutionException(new ReentrantQueryException());
      }
  
      checkEventThread();
  
      return super.get();
    }
    
    @Override
    public V get(long timeout, TimeUnit unit)
    throws InterruptedException, ExecutionException, TimeoutException
    {
      // Same check and wrapping as get() before the timed wait.
      if (IndexingClient.isRunning()) {
        throw new ExecutionException(new ReentrantQueryException());
      }
  
      checkEventThread();
  
      return super.get(timeout, unit);
    }
  }
}
