// Stand-in for the host IDE's project cache: a workspace's view of its projects' content.
package oracle.ide.file;

import java.util.Collection;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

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
    Collection<ContentSetRoot> roots =
      ContentSetRoot.getContentSetRoots(project, project.getContentSet());
    Path path = Path.getInstance(roots.size());
    for (ContentSetRoot root : roots) {
      path.add(root.asFileSet());
    }
    return path;
  }

  public void close()
  {
  }
}
