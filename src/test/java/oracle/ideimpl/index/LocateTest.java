/*
 * Tests locate, which gives the offset and length of each place where a key and value were indexed
 * in one file, and findNodes, which hands the node of each matching file to a callback.
 */
package oracle.ideimpl.index;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import oracle.ide.index.QueryCriteria;
import oracle.ide.index.ResultCallback;
import oracle.ide.model.Node;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LocateTest extends IndexTestCase
{
  @Test
  void locateGivesThePlacesOfOneKeyAndValue() throws Exception
  {
    URL url = write("a.txt", "fox dog fox\nfox");
    IndexImpl index = new IndexImpl(workspace, dirURL());

    // In "fox dog fox\nfox", fox starts at 0, 8 and 12 and dog at 4, each 3 long. A value or key
    // never indexed gives an empty array.
    assertArrayEquals(new int[][] { { 0, 3 }, { 8, 3 }, { 12, 3 } }, index.locate(url, "word", "fox"));
    assertArrayEquals(new int[][] { { 4, 3 } }, index.locate(url, "word", "dog"));
    assertEquals(0, index.locate(url, "word", "cat").length);
    assertEquals(0, index.locate(url, "line", "fox").length);
    index.release();
  }

  @Test
  void findNodesGivesTheNodeOfEachMatchingFile() throws Exception
  {
    write("a.txt", "fox");
    write("b.java", "fox");
    write("sub/c.txt", "dog");
    IndexImpl index = new IndexImpl(workspace, dirURL());

    // Without criteria, every file is found, c.txt in the subfolder included.
    assertEquals(Set.of("a.txt", "b.java", "c.txt"), find(index, null, Node.class));
    // Both entries must match: b.java has fox but not the extension, and c.txt has no fox.
    assertEquals(Set.of("a.txt"),
                 find(index, criteria("word", "fox", "file.extension", ".txt"), Node.class));
    // Only nodes of the class asked for, or of its subclasses.
    assertEquals(Set.of(), find(index, null, String.class));
    index.release();
  }

  /**
   * Collects the URL of each node the callback gets and waits for done before reading the list.
   * The latch makes the callback's additions visible to this thread. The file names come back
   * sorted.
   */
  private static Set<String> find(IndexImpl index, QueryCriteria criteria,
                                  Class nodeClass) throws InterruptedException
  {
    List<URL> urls = new ArrayList<URL>();
    CountDownLatch done = new CountDownLatch(1);
    ResultCallback<Node> callback = new ResultCallback<Node>() {
      public void result(Node node) { urls.add(node.getURL()); }
      public void done() { done.countDown(); }
    };
    if (criteria == null) {
      index.findNodes(nodeClass, callback);
    }
    else {
      index.findNodes(criteria, nodeClass, callback);
    }
    done.await();
    return names(urls);
  }
}
