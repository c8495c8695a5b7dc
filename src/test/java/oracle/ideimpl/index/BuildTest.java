/*
 * Tests building the index: the progress and content of a first build, a rebuild after one file is
 * edited and another deleted, indexing the entries of a jar, and re-indexing a file whose indexing
 * failed. Each test writes files under dir, creates an IndexImpl over it and queries while holding
 * the lock. The hook runs while each file is indexed.
 */
package oracle.ideimpl.index;

import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import oracle.ide.file.FileSet;
import oracle.ide.index.task.BackgroundTask;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BuildTest extends IndexTestCase
{
  @Test
  void buildIndexesEveryFile() throws Exception
  {
    write("a.txt", "red fox");
    write("b.txt", "blue fox");
    write("sub/c.txt", "green");
    IndexImpl index = new IndexImpl(workspace, dirURL());
    // While each file is indexed, the progress counts the files indexed before it.
    CountDownLatch started = new CountDownLatch(1);
    // A one-element array lets the lambda read the task that build() returns, which is only known
    // after the hook is set.
    BackgroundTask[] building = new BackgroundTask[1];
    List<Integer> progress = new ArrayList<Integer>();
    // The hook waits on the latch so it cannot read building[0] before it is assigned; the latch
    // opens only once the task has been stored.
    hook = () -> {
      try {
        started.await();
      }
      catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      progress.add(building[0].getCurrentValue());
    };

    BackgroundTask task = building[0] = index.build();
    started.countDown();
    task.get();
    // Three files are indexed one at a time, so the hook sees 0, 1 and 2 files done, and the total
    // and final value are both 3, which includes sub/c.txt in the subdirectory.
    assertEquals(List.of(0, 1, 2), progress);
    assertEquals(3, task.getTotal());
    assertEquals(3, task.getCurrentValue());

    index.lock();
    assertEquals(Set.of("a.txt", "b.txt"), names(index.blockingQuery(criteria("word", "fox"))));
    assertEquals(Set.of("c.txt"), names(index.blockingQuery(criteria("word", "green"))));
    index.unlock();
    index.release();
  }

  @Test
  void secondBuildIndexesOnlyChangedFilesAndDropsTheirOldEntries() throws Exception
  {
    write("a.txt", "red fox");
    write("b.txt", "blue fox");
    write("c.txt", "fox");
    IndexImpl index = new IndexImpl(workspace, dirURL());
    index.lock();
    index.blockingBuild();
    index.unlock();

    // After the first build, a.txt is rewritten, b.txt is deleted and c.txt is left alone; the
    // changed-file count asserted below is 1 for this rewrite plus delete.
    write("a.txt", "a grey wolf");
    Files.delete(dir.resolve("b.txt"));
    IndexRoot root = IndexRoot.getIndexRoot(workspace, null, FileSet.getInstance(dirURL()));
    index.lock();
    assertEquals(1, root.getChangedFileCount());
    index.blockingBuild();
    assertEquals(Set.of("c.txt"), names(index.blockingQuery(criteria("word", "fox"))));
    assertEquals(Set.of("a.txt"), names(index.blockingQuery(criteria("word", "wolf"))));
    // The entries of the deleted b.txt are gone: blue, found only in that file, gives no match.
    assertEquals(0, index.blockingQuery(criteria("word", "blue")).length);
    index.unlock();

    // The saved version, cookie and ids are read back, so nothing is indexed again.
    index.lock();
    assertEquals(0, root.getChangedFileCount());
    assertEquals(Set.of("a.txt"), names(index.blockingQuery(criteria("word", "grey"))));
    index.unlock();
    root.release();
    index.release();
  }

  @Test
  void jarFileSetIsIndexedThroughItsEntries() throws Exception
  {
    // write is called first to create the file and get its URL; the file is then overwritten with
    // a jar holding three entries.
    URL jar = write("lib/x.jar", "");
    try (OutputStream file = Files.newOutputStream(dir.resolve("lib/x.jar"));
         JarOutputStream out = new JarOutputStream(file)) {
      out.putNextEntry(new JarEntry("p/one.txt"));
      out.write("hello fox".getBytes());
      out.putNextEntry(new JarEntry("q/two.txt"));
      out.write("hello".getBytes());
      out.putNextEntry(new JarEntry("p/50% off.txt"));
      out.write("fox".getBytes());
    }
    // The index covers only the p/ folder of the jar, so q/two.txt lies outside it even though it
    // contains hello; that leaves a single hello result.
    IndexImpl index = new IndexImpl(workspace, new URL("jar:" + jar + "!/p/"));

    index.lock();
    URL[] found = index.blockingQuery(criteria("word", "hello"));
    // The entry name, with its space and percent sign, is matched as written rather than in
    // URL-encoded form.
    assertEquals(Set.of("50% off.txt"),
                 names(index.blockingQuery(criteria("file.name", "50% off"))));
    index.unlock();
    index.release();
    assertEquals(1, found.length);
    // Results keep the jar: URL form, with the entry path after the !/ separator.
    assertEquals("jar:" + jar + "!/p/one.txt", found[0].toString());
  }

  @Test
  void failedUpdateIsIndexedAgainAfterTheNextLock() throws Exception
  {
    write("a.txt", "zebra");
    IndexImpl index = new IndexImpl(workspace, dirURL());
    // Every indexing call throws, so the update run by the first lock fails and zebra is not
    // found. Clearing the hook lets the next lock index a.txt again, with no explicit build.
    hook = () -> { throw new IllegalStateException("indexer failed"); };
    index.lock();
    assertEquals(0, index.blockingQuery(criteria("word", "zebra")).length);
    index.unlock();

    hook = null;
    index.lock();
    assertEquals(Set.of("a.txt"), names(index.blockingQuery(criteria("word", "zebra"))));
    index.unlock();
    index.release();
  }
}
