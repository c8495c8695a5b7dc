// Stand-in for the host IDE's content set root: one root URL of a content set.
package oracle.ide.file;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

public final class ContentSetRoot
{
  private final URL url;

  private ContentSetRoot(URL url)
  {
    this.url = url;
  }

  public static Collection<ContentSetRoot> getContentSetRoots(Workspace workspace,
                                                              ContentSet content)
  {
    return getContentSetRoots(content);
  }

  public static Collection<ContentSetRoot> getContentSetRoots(Project project,
                                                              ContentSet content)
  {
    return getContentSetRoots(content);
  }

  private static Collection<ContentSetRoot> getContentSetRoots(ContentSet content)
  {
    Collection<ContentSetRoot> roots = new ArrayList<ContentSetRoot>();
    for (URL url : content) {
      roots.add(new ContentSetRoot(url));
    }
    return roots;
  }

  public FileSet asFileSet()
  {
    return FileSet.getInstance(url);
  }
}
