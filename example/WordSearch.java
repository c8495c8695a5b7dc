import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ide.index.DataCollector;
import oracle.ide.index.Index;
import oracle.ide.index.Indexer;
import oracle.ide.index.IndexingContext;
import oracle.ide.index.QueryCriteria;
import oracle.ide.index.QueryResult;
import oracle.ide.model.Workspace;
import oracle.ideimpl.index.IndexImpl;
import oracle.ideimpl.index.extension.IndexingInfo;

/**
 * An example caller of the index: registers a word indexer, builds an index over the directory
 * named first on the command line, runs the criteria given after it as key=value arguments and
 * prints each result as URL, key, offset and length.
 */
public class WordSearch
{
  /**
   * Indexes each word of a text file under the key "word", with its offset and length.
   */
  public static class WordIndexer implements Indexer
  {
    /**
     * \w without UNICODE_CHARACTER_CLASS matches only ASCII letters, digits and underscore, so
     * "café" is indexed as "caf".
     */
    private static final Pattern WORD = Pattern.compile("\\w+");

    public void startIndexing(IndexingContext context)
    {
    }

    public void index(IndexingContext context, DataCollector collector)
    {
      String text;
      try (InputStream in = context.getURL().openStream()) {
        // Offsets come from the decoded String, so they count UTF-16 chars, not bytes of the file.
        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      catch (IOException e) {
        // index() declares no checked exceptions, so the read failure is rethrown unchecked.
        throw new UncheckedIOException(e);
      }

      Matcher matcher = WORD.matcher(text);
      while (matcher.find()) {
        collector.add("word", matcher.group(), matcher.start(), matcher.end() - matcher.start());
      }
    }

    public void endIndexing(IndexingContext context)
    {
    }
  }

  public static void main(String[] args) throws Exception
  {
    // Register before building: each indexing context makes its indexers from the registered
    // classes when indexing starts.
    IndexingInfo.getInstance().addIndexer(WordIndexer.class);

    QueryCriteria criteria = new QueryCriteria();
    // args[0] is the directory. Each later argument splits at its first '=', so "word=a=b" gives
    // value "a=b"; an argument without '=' throws StringIndexOutOfBoundsException.
    for (int i = 1; i < args.length; i++) {
      int equals = args[i].indexOf('=');
      criteria.put(args[i].substring(0, equals), args[i].substring(equals + 1));
    }

    Index index = new IndexImpl(new Workspace(), new File(args[0]).toURI().toURL());
    index.lock();
    try {
      index.blockingBuild();

      // Copied into a list so it can be sorted.
      List<QueryResult> results = new ArrayList<QueryResult>(index.blockingQueryEx(criteria));
      // Sorted by URL text, then offset, so the output order does not depend on how the query
      // returns results.
      results.sort(Comparator.comparing((QueryResult r) -> r.getURL().toString())
                     .thenComparingInt(QueryResult::getOffset));
      for (QueryResult result : results) {
        System.out.println(result.getURL() + " " + result.getKey() + " " +
                           result.getOffset() + " " + result.getLength());
      }
    }
    finally {
      // Unlock comes before release, and both run even when the build or query throws.
      index.unlock();
      index.release();
    }
  }
}
