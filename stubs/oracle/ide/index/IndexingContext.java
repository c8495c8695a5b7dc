// Stand-in for the host IDE's indexing context: what an indexer is told about the file it indexes.
package oracle.ide.index;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

public interface IndexingContext
{
  Workspace getWorkspace();
  Project getProject();
  URL getURL();
  long getTimestamp();
  Object get(Object key);
  void put(Object key, Object value);
  Object getFilterKey();
  Object getFilterValue();
}
