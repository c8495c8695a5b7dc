// Stand-in for the host IDE's file set: the files under one root URL, through a filter.
package oracle.ide.file;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class FileSet implements FileScope
{
  /** The filter of a file set; this stand-in has the one that takes every file. */
  public static final class Filter
  {
    static final Filter ALL = new Filter();

    private Filter()
    {
    }

    public String getUniqueIdentifier()
    {
      return "";
    }
  }

  private static final Map<FileSet, FileSet> INTERNED = new HashMap<FileSet, FileSet>();

  private final URL root;
  private final Filter filter;

  private FileSet(URL root, Filter filter)
  {
    this.root = root;
    this.filter = filter;
  }

  public static FileSet getInstance(URL root)
  {
    return new FileSet(root, Filter.ALL);
  }

  public URL getRoot()
  {
    return root;
  }

  public Filter getFilter()
  {
    return filter;
  }

  public FileSet intern()
  {
    synchronized (INTERNED) {
      FileSet interned = INTERNED.putIfAbsent(this, this);
      return interned == null ? this : interned;
    }
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof FileSet && ((FileSet) o).root.toString().equals(root.toString())
      && ((FileSet) o).filter == filter;
  }

  @Override
  public int hashCode()
  {
    return root.toString().hashCode();
  }

  @Override
  public String toString()
  {
    return root.toString();
  }
}
