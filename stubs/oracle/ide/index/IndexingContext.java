// Stand-in for the host IDE's indexing context: what an indexer is told about the file it indexes.
package oracle.ide.index;

import java.net.URL;

public interface IndexingContext
{
  URL getURL();
  Object get(Object key);
  void put(Object key, Object value);
}
