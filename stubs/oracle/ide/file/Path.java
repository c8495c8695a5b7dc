// Stand-in for the host IDE's path: an ordered list of file sets.
package oracle.ide.file;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.ide.net.URLPath;

public final class Path
{
  private final List<FileScope> entries;

  private Path(List<FileScope> entries)
  {
    this.entries = entries;
  }

  public static Path getInstance(int size)
  {
    return new Path(new ArrayList<FileScope>(size));
  }

  public static Path getInstance(URLPath urls)
  {
    Path path = getInstance(urls.size());
    for (URL url : urls) {
      path.add(FileSet.getInstance(url));
    }
    return path;
  }

  public static Path getInstance(FileSet[] fileSets)
  {
    return new Path(new ArrayList<FileScope>(Arrays.asList(fileSets)));
  }

  public void add(FileScope entry)
  {
    entries.add(entry);
  }

  public int size()
  {
    return entries.size();
  }

  public FileScope get(int index)
  {
    return entries.get(index);
  }
}
