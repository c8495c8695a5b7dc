// Stand-in for the host IDE's storages: one storage per workspace or project.
package oracle.ide.persistence;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

public final class Storages
{
  private static final Map<Object, Storage> STORAGES = new HashMap<Object, Storage>();

  private Storages()
  {
  }

  public static Storage getApplicationStorage(Workspace workspace)
  {
    return getStorage(workspace);
  }

  public static Storage getProjectStorage(Project project)
  {
    return getStorage(project);
  }

  public static Storage getProjectStorage(Workspace workspace, Project project)
  {
    return getStorage(project);
  }

  private static Storage getStorage(Object owner)
  {
    synchronized (STORAGES) {
      return STORAGES.computeIfAbsent(owner, o -> new Storage());
    }
  }
}
