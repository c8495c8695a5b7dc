package oracle.ideimpl.index;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ide.index.DataCollector;
import oracle.ide.index.Indexer;
import oracle.ide.index.IndexingContext;
import oracle.ide.index.QueryCriteria;
import oracle.ide.net.URLFileSystem;
import oracle.ide.model.Workspace;
import oracle.ideimpl.index.extension.IndexingInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the index tests share: a word indexer registered as a caller would, with a hook that a
 * test can set to run inside indexing, and a fresh folder and workspace for each test.
 */
abstract class IndexTestCase
{
  /**
   * Volatile because the indexer may read the hook on another thread than the test that sets it.
   */
  static volatile Runnable hook;

  /** Indexes each word under the key "word", then runs the hook. */
  public static class WordIndexer implements Indexer
  {
    private static final Pattern WORD = Pattern.compile("\\w+");

    public void startIndexing(IndexingContext context)
    {
    }

    public void index(IndexingContext context, DataCollector collector)
    {
      Matcher matcher = WORD.matcher(text(context));
      while (matcher.find()) {
        // The length is end minus start, so in "fox dog" the match "dog" gives offset 4 and length
        // 3.
        collector.add("word", matcher.group(), matcher.start(), matcher.end() - matcher.start());
      }
      // Read once into a local, because a hook may set the field to null while it runs.
      Runnable current = hook;
      if (current != null) current.run();
    }

    public void endIndexing(IndexingContext context)
    {
    }
  }

  static {
    // Registered once, when the class loads, so the indexer is in place before any test makes an
    // index.
    IndexingInfo.getInstance().addIndexer(WordIndexer.class);
  }

  /** The text of the file being indexed. */
  static String text(IndexingContext context)
  {
    try (InputStream in = context.getURL().openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      // Wrapped because index cannot throw a checked exception.
      throw new UncheckedIOException(e);
    }
  }

  @TempDir
  Path dir;
  final Workspace workspace = new Workspace();

  @AfterEach
  void clearHook()
  {
    // The hook is static, so it is cleared after each test to keep it out of the next test's
    // indexing.
    hook = null;
  }

  URL write(String name, String text) throws IOException
  {
    Path file = dir.resolve(name);
    // This makes names with folders, such as "sub/b.txt", work.
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
    return file.toUri().toURL();
  }

  URL dirURL() throws IOException
  {
    return dir.toUri().toURL();
  }

  static QueryCriteria criteria(String... keysAndValues)
  {
    QueryCriteria criteria = new QueryCriteria();
    // Arguments come in key and value pairs: ("word", "fox", "file.extension", ".txt") gives two
    // entries. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      criteria.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return criteria;
  }

  /** The file names of the URLs, sorted. */
  static Set<String> names(Iterable<URL> urls)
  {
    // Sorted and without duplicates, so the result compares equal to a Set.of the expected names
    // in any order.
    Set<String> names = new TreeSet<String>();
    for (URL url : urls) {
      names.add(URLFileSystem.getFileName(url));
    }
    return names;
  }

  static Set<String> names(URL[] urls)
  {
    return names(java.util.Arrays.asList(urls));
  }
}
