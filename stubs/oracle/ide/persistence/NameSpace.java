// Stand-in for the host IDE's name space: records by name, in memory.
package oracle.ide.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NameSpace
{
  private final Map<String, byte[]> records = new ConcurrentHashMap<String, byte[]>();

  NameSpace()
  {
  }

  public byte[] getRecord(String name)
  {
    return records.get(name);
  }

  public void putRecord(String name, byte[] data)
  {
    records.put(name, data);
  }

  public Iterator<String> getKeyIterator()
  {
    return new ArrayList<String>(records.keySet()).iterator();
  }

  /** Records are written to memory at once, so there is nothing to flush or close. */
  public void flush()
  {
  }

  public void close()
  {
  }
}
