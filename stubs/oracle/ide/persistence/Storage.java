// Stand-in for the host IDE's storage: named record spaces kept in memory for the life of the
// process, so that what is written survives a close and a reopen.
package oracle.ide.persistence;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class Storage
{
  private final Map<String, NameSpace> nameSpaces = new HashMap<String, NameSpace>();

  Storage()
  {
  }

  /** Memory needs no opening: the records are there while the process lives. */
  public void open()
  {
  }

  public void close()
  {
  }

  /** The name space of that key, made empty when there is none; the version is not used here. */
  public synchronized NameSpace getNameSpace(String key, int version)
  {
    return nameSpaces.computeIfAbsent(key, k -> new NameSpace());
  }

  public synchronized void deleteNameSpace(String key)
  {
    nameSpaces.remove(key);
  }

  public String getRelativePath(URL url)
  {
    return url.toString();
  }
}
