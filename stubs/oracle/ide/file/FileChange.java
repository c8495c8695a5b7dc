// Stand-in for the host IDE's file change: one file added, modified or removed.
package oracle.ide.file;

public final class FileChange
{
  public enum Type { ADDED, MODIFIED, BUFFER_MODIFIED, REMOVED }

  private final Type type;
  private final int id;
  private final long lastModified;

  FileChange(Type type, int id, long lastModified)
  {
    this.type = type;
    this.id = id;
    this.lastModified = lastModified;
  }

  public Type getChangeType()
  {
    return type;
  }

  public int getId()
  {
    return id;
  }

  public long getLastModified()
  {
    return lastModified;
  }
}
