/*
 * Tests the file criteria of the index (names, extensions, name parts, sizes and modification
 * times) over five files of known size, three of them with set times. It also tests these criteria
 * combined with a content criterion and the refusal of empty criteria. File-only queries are run
 * both without a lock and while holding one.
 */
package oracle.ideimpl.index;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.index.QueryCriteria;
import oracle.ide.index.QueryResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FileQueryTest extends IndexTestCase
{
  private IndexImpl index;

  @BeforeEach
  void files() throws Exception
  {
    // File sizes are: Alpha.java 5, beta.JAVA 10, alphabet.txt 3, sub/Alpha.txt 7 and README 0
    // bytes.
    write("Alpha.java", "12345");
    write("beta.JAVA", "1234567890");
    write("alphabet.txt", "123");
    write("sub/Alpha.txt", "1234567");
    write("README", "");
    // The time is increased before each use, giving Alpha.java 1000000001000, beta.JAVA
    // 1000000002000 and alphabet.txt 1000000003000 ms; the other two keep their time of writing.
    long time = 1000000000000L;
    for (String name : new String[] { "Alpha.java", "beta.JAVA", "alphabet.txt" }) {
      Files.setLastModifiedTime(dir.resolve(name), FileTime.fromMillis(time += 1000));
    }
    index = new IndexImpl(workspace, dirURL());
  }

  private Set<String> query(String... keysAndValues) throws Exception
  {
    return names(index.blockingQuery(criteria(keysAndValues)));
  }

  @Test
  void fileOnlyQueriesAreAnsweredWithoutALock() throws Exception
  {
    // No lock is held: file-only criteria are still answered. Each result is a match on the file
    // alone, so offset and length are -1.
    Collection<QueryResult> all = index.blockingQueryEx(criteria("file.all", ""));
    assertEquals(5, all.size());
    for (QueryResult result : all) {
      assertEquals("file.all", result.getKey());
      assertEquals(-1, result.getOffset());
      assertEquals(-1, result.getLength());
    }
    // A null value is logged as such when queries are logged.
    Logger log = Logger.getLogger("oracle.ide.index.Query");
    // Raising the level makes the query log its criteria, null value included; setting the level
    // back to null afterwards makes the logger inherit from its parent again.
    log.setLevel(Level.FINE);
    try {
      assertEquals(5, index.blockingQuery(criteria("file.all", null)).length);
    }
    finally {
      log.setLevel(null);
    }
    // Names match exactly, without their extension; extensions ignore case.
    assertEquals(Set.of("Alpha.java", "Alpha.txt"), query("file.name", "Alpha"));
    assertEquals(Set.of("README"), query("file.name", "README"));
    assertEquals(Set.of(), query("file.name", "alpha"));
    assertEquals(Set.of("Alpha.java", "beta.JAVA"), query("file.extension", ".java"));
    assertEquals(Set.of("Alpha.java", "beta.JAVA", "alphabet.txt", "Alpha.txt"),
                 query("file.extension", ".txt|.Java"));
    // Both criteria must hold, name Alpha and extension .TXT or .md, which leaves only
    // sub/Alpha.txt.
    assertEquals(Set.of("Alpha.txt"), query("file.name", "Alpha", "file.extension", ".TXT|.md"));
    assertEquals(Set.of("Alpha.java", "beta.JAVA", "alphabet.txt", "Alpha.txt"),
                 names(index.query(criteria("file.extension", ".java|.txt")).get()));
    index.release();
  }

  @Test
  void attributeQueriesMatchEveryCriterion() throws Exception
  {
    index.lock();
    // Name-part criteria ignore case and use the name without its extension: ends.with BeT finds
    // alphabet.txt, which could not match if .txt were included.
    assertEquals(Set.of("Alpha.java", "alphabet.txt", "Alpha.txt"),
                 query("file.name.starts.with", "ALPHA"));
    assertEquals(Set.of("alphabet.txt"), query("file.name.ends.with", "BeT"));
    assertEquals(Set.of("alphabet.txt", "beta.JAVA"), query("file.name.contains", "bet"));

    assertEquals(Set.of("Alpha.java"), query("file.size.equals", "5"));
    // Checked against the sizes above, greater than 5 gives the 7- and 10-byte files, and less
    // than 5 gives the 0- and 3-byte files.
    assertEquals(Set.of("Alpha.txt", "beta.JAVA"), query("file.size.greater", "5"));
    assertEquals(Set.of("Alpha.java", "Alpha.txt", "beta.JAVA"),
                 query("file.size.greater.or.equal", "5"));
    assertEquals(Set.of("README", "alphabet.txt"), query("file.size.less", "5"));
    assertEquals(Set.of("README", "alphabet.txt", "Alpha.java"),
                 query("file.size.less.or.equal", "5"));

    // second is the time of beta.JAVA. After it and before 4000 leaves alphabet.txt at 3000, while
    // the inclusive range from 2000 to 3000 also takes in beta.JAVA.
    String second = "1000000002000";
    assertEquals(Set.of("alphabet.txt"), names(index.blockingQuery(
      criteria("file.modified.after", second, "file.modified.before", "1000000004000"))));
    assertEquals(Set.of("beta.JAVA", "alphabet.txt"), names(index.blockingQuery(
      criteria("file.modified.at.or.after", second, "file.modified.at.or.before", "1000000003000"))));
    // Before 3000 and after 0 gives the files at 1000 and 2000; sub/Alpha.txt and README keep
    // their later write times and fall outside.
    assertEquals(Set.of("Alpha.java", "beta.JAVA"),
                 query("file.modified.before", "1000000003000", "file.modified.after", "0"));

    // Two criteria: the files that match both; every file of a name, not just the first.
    assertEquals(Set.of("alphabet.txt"),
                 query("file.name.starts.with", "alpha", "file.size.less", "5"));
    // Both Alpha files (5 and 7 bytes) are kept, so every file of a name is taken; README is the
    // only 0-byte file.
    assertEquals(Set.of("Alpha.java", "Alpha.txt"),
                 query("file.name", "Alpha", "file.size.greater", "0"));
    assertEquals(Set.of("README"), query("file.all", "", "file.size.equals", "0"));
    assertEquals(Set.of(), query("file.name.contains", "gamma"));
    index.unlock();
    index.release();
  }

  @Test
  void namesAreMatchedAsOnDisk() throws Exception
  {
    // The file is written after the index was created in setup, and it is found by its name with
    // the space without a build or lock.
    write("my file.txt", "hello");
    assertEquals(Set.of("my file.txt"), query("file.name", "my file"));
    index.lock();
    assertEquals(Set.of("my file.txt"), query("file.name", "my file", "word", "hello"));
    assertEquals(Set.of("my file.txt"), query("file.name.starts.with", "my f"));
    index.unlock();
    index.release();
  }

  @Test
  void emptyCriteriaAreRefused()
  {
    QueryCriteria empty = new QueryCriteria();
    // Each of the four query forms refuses empty criteria with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> index.blockingQuery(empty));
    assertThrows(IllegalArgumentException.class, () -> index.blockingQueryEx(empty));
    assertThrows(IllegalArgumentException.class, () -> index.query(empty));
    assertThrows(IllegalArgumentException.class, () -> index.queryEx(empty));
    index.release();
  }
}
