// Stand-in for the host IDE's project cache: a workspace's view of its projects' content.
package oracle.ide.file;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLPath;

public final class ProjectCache
{
  private ProjectCache()
  {
  }

  public static ProjectCache getInstance(Workspace workspace)
  {
    return new ProjectCache();
  }

  public Path getContentPath(Project project)
  {
    URLPath roots = new URLPath();
    roots.addAll(project.getContentSet());
    return Path.getInstance(roots);
  }

  public void close()
  {
  }
}
