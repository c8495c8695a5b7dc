// Stand-in for the host IDE's indexing listener: told the files of a file set about to be indexed.
package oracle.ide.index;

import java.net.URL;
import java.util.Collection;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

public interface IndexingListener
{
  void indexUpdate(Workspace workspace, Project project, Collection<URL> files);
}
