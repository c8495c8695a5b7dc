/*
 * Tests the index lifecycle through IndexImpl and IndexRoot: that release and cleanup dispose only
 * the roots nothing holds, that index calls made from inside indexing are refused, and that
 * indexing listeners are told the files of a root. Each test writes its files into the base
 * class's folder and indexes them with its word indexer.
 */
package oracle.ideimpl.index;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import oracle.ide.file.FileSet;
import oracle.ide.index.ReentrantLockException;
import oracle.ide.index.ReentrantQueryException;
import oracle.ide.model.Project;
import oracle.ideimpl.index.extension.IndexingInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LifecycleTest extends IndexTestCase
{
  /**
   * Looks up the root for the file set of the URL and releases it at once, so the helper holds
   * nothing itself. The object it returns is kept only to compare, by identity, with a later
   * lookup.
   */
  private IndexRoot root(Project project, URL url)
  {
    IndexRoot root = IndexRoot.getIndexRoot(workspace, project, FileSet.getInstance(url));
    root.release();
    return root;
  }

  @Test
  void cleanupDisposesOnlyTheRootsThatNothingHolds() throws Exception
  {
    write("a.txt", "fox");
    IndexImpl first = new IndexImpl(workspace, dirURL());
    IndexImpl second = new IndexImpl(workspace, dirURL());
    IndexRoot root = root(null, dirURL());

    first.lock();
    first.unlock();
    // An unbalanced unlock is refused and leaves later pairs balanced.
    assertThrows(IllegalStateException.class, first::unlock);
    first.lock();
    first.unlock();
    // The second index still holds the root here, so the test expects cleanup to keep it and the
    // lookup to give the same object.
    first.release();
    IndexRoot.cleanup(workspace);
    assertSame(root, root(null, dirURL()));

    // With nothing left holding the root, cleanup drops it, so the next lookup builds a new
    // object.
    second.release();
    IndexRoot.cleanup(workspace);
    assertNotSame(root, root(null, dirURL()));

    // The folder of p/b.txt, found by resolving "." against the file's URI.
    URL projectDir = write("p/b.txt", "fox").toURI().resolve(".").toURL();
    Project project = new Project();
    project.getContentSet().add(projectDir);
    // The index is released at once, so cleanup of the project finds the project's root unheld.
    new IndexImpl(workspace, project).release();
    IndexRoot projectRoot = root(project, projectDir);
    IndexRoot.cleanup(project);
    assertNotSame(projectRoot, root(project, projectDir));
  }

  @Test
  void indexingCodeIsRefused() throws Exception
  {
    write("a.txt", "fox");
    IndexImpl index = new IndexImpl(workspace, dirURL());
    List<Class<?>> refused = new ArrayList<Class<?>>();
    // The hook clears itself first, so it runs for one indexing only.
    hook = () -> {
      hook = null;
      try {
        // Either call may throw, but the try records only the first exception, which the test
        // expects to be ReentrantLockException.
        index.blockingBuild();
        index.lock();
      }
      catch (Exception e) {
        refused.add(e.getClass());
      }
      try {
        index.blockingQueryEx(criteria("word", "fox"));
      }
      catch (Exception e) {
        refused.add(e.getClass());
      }
      try {
        // The background query's failure reaches get as an ExecutionException, so its cause is
        // what gets recorded.
        index.query(criteria("word", "fox")).get();
      }
      catch (ExecutionException e) {
        refused.add(e.getCause().getClass());
      }
      catch (InterruptedException e) {
        refused.add(e.getClass());
      }
    };
    // The hook runs during this build, while the test's own lock is held.
    index.lock();
    index.blockingBuild();
    index.unlock();
    index.release();
    assertEquals(List.of(ReentrantLockException.class, ReentrantQueryException.class,
                         ReentrantQueryException.class), refused);
  }

  @Test
  void listenersAreToldTheFilesOfALockedRoot() throws Exception
  {
    write("a.txt", "fox");
    write("sub/b.txt", "dog");
    List<Collection<URL>> told = new ArrayList<Collection<URL>>();
    // IndexingInfo is shared by every test, so both listeners check the workspace and ignore calls
    // for other tests' indexes.
    IndexingInfo.getInstance().addIndexingListener((ws, project, files) -> {
      if (ws == workspace) throw new IllegalStateException("listener failed");
    });
    IndexingInfo.getInstance().addIndexingListener((ws, project, files) -> {
      if (ws == workspace && project == null) told.add(files);
    });

    IndexImpl index = new IndexImpl(workspace, dirURL());
    // Locking is the only step here that can reach the listeners. The test expects one call with
    // both files, sub/b.txt included, even though the first listener throws.
    index.lock();
    index.unlock();
    index.release();
    assertEquals(1, told.size());
    assertEquals(Set.of("a.txt", "b.txt"), names(told.get(0)));
  }
}
