// Stand-in for the host IDE's file changes: the changes since a version, and the version now.
package oracle.ide.file;

import java.util.Iterator;
import java.util.List;

public final class FileChanges implements Iterable<FileChange>
{
  private final List<FileChange> changes;
  private final int version;
  private final long cookie;

  FileChanges(List<FileChange> changes, int version, long cookie)
  {
    this.changes = changes;
    this.version = version;
    this.cookie = cookie;
  }

  public Iterator<FileChange> iterator()
  {
    return changes.iterator();
  }

  public int getVersion()
  {
    return version;
  }

  public long getCookie()
  {
    return cookie;
  }
}
