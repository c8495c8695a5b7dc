/*
 * Tests which files an index covers: a workspace index covers every content root of the
 * application content, while a project index covers only its own project's content set.
 */
package oracle.ideimpl.index;

import java.net.URL;
import java.util.Set;

import oracle.ide.model.ApplicationContent;
import oracle.ide.model.Project;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScopeTest extends IndexTestCase
{
  /**
   * Queries fox under the lock. The finally block unlocks and releases the index even when the
   * query throws.
   */
  private Set<String> fox(IndexImpl index) throws Exception
  {
    index.lock();
    try {
      return names(index.blockingQuery(criteria("word", "fox")));
    }
    finally {
      index.unlock();
      index.release();
    }
  }

  private URL folder(String name, String text) throws Exception
  {
    // Writes name/name.txt and returns its folder, found by resolving ".", so that each content
    // root is a folder.
    return write(name + "/" + name + ".txt", text).toURI().resolve(".").toURL();
  }

  @Test
  void workspaceIndexHasEveryContentRoot() throws Exception
  {
    ApplicationContent.getInstance(workspace).getAllContents().add(folder("one", "fox"));
    ApplicationContent.getInstance(workspace).getAllContents().add(folder("two", "a fox"));

    assertEquals(Set.of("one.txt", "two.txt"), fox(new IndexImpl(workspace)));
  }

  @Test
  void projectIndexHasOnlyItsOwnFiles() throws Exception
  {
    Project mine = new Project();
    mine.getContentSet().add(folder("mine", "fox"));
    Project other = new Project();
    other.getContentSet().add(folder("other", "fox"));

    // Both folders hold fox, so any file of the other project in the result would show a wrong
    // scope.
    assertEquals(Set.of("mine.txt"), fox(new IndexImpl(workspace, mine)));
    assertEquals(Set.of("other.txt"), fox(new IndexImpl(workspace, other)));
  }
}
