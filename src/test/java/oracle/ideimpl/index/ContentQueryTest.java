/*
 * Tests content queries over three files, using the word items and the mark items of MarkIndexer.
 * It covers every match with its offset and length, combined criteria, re-indexing of a changed
 * file and zero-length items. It also covers the background query forms with their queues,
 * callbacks, end markers, failures and cancellation.
 */
package oracle.ideimpl.index;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ide.index.DataCollector;
import oracle.ide.index.Index;
import oracle.ide.index.Indexer;
import oracle.ide.index.IndexingContext;
import oracle.ide.index.QueryCriteria;
import oracle.ide.index.QueryProgress;
import oracle.ide.index.QueryResult;
import oracle.ide.index.ResultCallback;
import oracle.ide.index.task.BackgroundTask;
import oracle.ide.net.URLFileSystem;
import oracle.ideimpl.index.extension.IndexingInfo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContentQueryTest extends IndexTestCase
{
  /** A second indexer: the text in each pair of brackets is an item mark=x; "[]" has no length. */
  public static class MarkIndexer implements Indexer
  {
    public void startIndexing(IndexingContext context)
    {
    }

    public void index(IndexingContext context, DataCollector collector)
    {
      // Group 1 is the text inside the brackets, so for mb.txt, "[ab] [cde]", items start at 1 and
      // 6 with lengths 2 and 3. The empty pair in ma.txt gives an item of length 0, which the
      // query reports as offset 0, length 0.
      Matcher matcher = Pattern.compile("\\[(\\w*)]").matcher(text(context));
      while (matcher.find()) {
        collector.add("mark", "x", matcher.start(1), matcher.end(1) - matcher.start(1));
      }
    }

    public void endIndexing(IndexingContext context)
    {
    }
  }

  static {
    // The static block registers MarkIndexer in the shared registry once, when the class loads,
    // before any index in this class is built. The registration stays for any tests that run
    // later.
    IndexingInfo.getInstance().addIndexer(MarkIndexer.class);
  }

  private IndexImpl index;
  private URL a;

  @BeforeEach
  void files() throws Exception
  {
    a = write("a.txt", "fox and fox");
    write("b.java", "a fox");
    write("c.txt", "dog");
    index = new IndexImpl(workspace, dirURL());
  }

  @Test
  void contentQueryGivesEveryMatch() throws Exception
  {
    index.lock();
    // a.txt, "fox and fox", has fox at 0 and 8, and b.java, "a fox", has it at 2, each 3 long.
    // blockingQuery gives one URL per file, hence 2.
    assertEquals(List.of("a.txt word 0 3", "a.txt word 8 3", "b.java word 2 3"),
                 found(criteria("word", "fox")));
    assertEquals(2, index.blockingQuery(criteria("word", "fox")).length);

    // Alternatives, and a file criterion together with a content one.
    assertEquals(Set.of("a.txt", "b.java", "c.txt"),
                 names(index.blockingQuery(criteria("word", "fox|dog"))));
    assertEquals(Set.of("a.txt", "c.txt"),
                 names(index.blockingQuery(criteria("word", "fox|dog", "file.extension", ".txt"))));
    // file.all matches every file, and a size below 6 keeps b.java (5 bytes) but drops a.txt (11
    // bytes).
    assertEquals(Set.of("b.java"), names(index.blockingQuery(
      criteria("word", "fox", "file.all", "", "file.size.less", "6"))));
    index.unlock();

    // A file changed since is indexed again before the next content query.
    write("a.txt", "a cat");
    index.lock();
    assertEquals(Set.of("b.java"), names(index.blockingQuery(criteria("word", "fox"))));
    assertEquals(Set.of("a.txt"), names(index.blockingQuery(criteria("word", "cat"))));
    index.unlock();
    index.release();
  }

  @Test
  void itemsOfNoLengthReportTheirFileOnce() throws Exception
  {
    write("ma.txt", "one []");
    write("mb.txt", "[ab] [cde]");
    index.lock();
    assertEquals(List.of("ma.txt mark 0 0", "mb.txt mark 1 2", "mb.txt mark 6 3"),
                 found(criteria("mark", "x")));
    index.unlock();
    index.release();
  }

  /** Each match as its file name, key, offset and length, sorted. */
  private List<String> found(QueryCriteria criteria) throws Exception
  {
    List<String> found = new ArrayList<String>();
    for (QueryResult result : index.blockingQueryEx(criteria)) {
      found.add(URLFileSystem.getFileName(result.getURL()) + " " + result.getKey() + " " +
                result.getOffset() + " " + result.getLength());
    }
    // The matches are sorted so the comparison does not depend on the order in which results
    // arrive.
    Collections.sort(found);
    return found;
  }

  @Test
  void backgroundQueriesEndWithTheirMarkers() throws Exception
  {
    // No lock is taken anywhere in this test, and the background queries still return their
    // results.
    BackgroundTask<URL[]> task = index.query(criteria("word", "dog"));
    assertEquals(Set.of("c.txt"), names(task.get()));
    assertTrue(task.isDone());

    LinkedBlockingQueue<URL> urls = new LinkedBlockingQueue<URL>();
    // The queue gets two file URLs and then END_OF_RESULTS, so it holds three entries with the
    // marker last.
    index.query(criteria("word", "fox"), urls).get();
    assertEquals(3, urls.size());
    assertSame(Index.END_OF_RESULTS, new ArrayList<URL>(urls).get(2));

    LinkedBlockingQueue<QueryResult> results = new LinkedBlockingQueue<QueryResult>();
    // The returned collection holds the three matches; the queue also gets LAST_RESULT, making
    // four entries.
    Collection<QueryResult> got = index.queryEx(criteria("word", "fox"), results).get();
    assertEquals(3, got.size());
    assertEquals(4, results.size());
    assertSame(Index.LAST_RESULT, new ArrayList<QueryResult>(results).get(3));

    Recorder<URL> recorder = new Recorder<URL>();
    // The callback forms return a QueryProgress, which is polled until done because the callback
    // itself returns nothing.
    await(index.query(criteria("word", "fox"), recorder));
    assertEquals(Set.of("a.txt", "b.java"), names(recorder.results));
    assertEquals(1, recorder.done);

    // A failing query still ends with done().
    Recorder<QueryResult> failed = new Recorder<QueryResult>();
    // "many" is not a number, so the size criterion throws NumberFormatException. With a callback,
    // no result arrives and done is still called once; with get(), the exception is the cause of
    // an ExecutionException.
    await(index.queryEx(criteria("word", "fox", "file.size.equals", "many"), failed));
    assertEquals(List.of(), failed.results);
    assertEquals(1, failed.done);
    ExecutionException e = assertThrows(ExecutionException.class,
      () -> index.queryEx(criteria("word", "fox", "file.size.equals", "many")).get());
    assertInstanceOf(NumberFormatException.class, e.getCause());

    BackgroundTask<URL[]> cancelled = index.query(criteria("word", "fox"));
    // Cancelling marks the task as done at once.
    cancelled.cancel();
    assertTrue(cancelled.isDone());
    index.release();
  }

  /**
   * Polls every 10 ms with no time limit.
   */
  private static void await(QueryProgress progress) throws InterruptedException
  {
    while (!progress.isDone()) Thread.sleep(10);
  }

  /**
   * result is synchronized because the query calls it from its own thread; done is volatile
   * because the test thread reads it after polling.
   */
  private static class Recorder<T> implements ResultCallback<T>
  {
    final List<T> results = new ArrayList<T>();
    volatile int done;

    public synchronized void result(T result)
    {
      results.add(result);
    }

    public void done()
    {
      done++;
    }
  }
}
