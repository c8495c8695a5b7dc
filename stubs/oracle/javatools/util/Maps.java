// Stand-in for the host IDE's maps: the managed cache map is a plain map here, which keeps every
// entry until it is removed.
package oracle.javatools.util;

import java.util.HashMap;

public final class Maps
{
  private Maps()
  {
  }

  public enum CacheMap { SOFT }

  public static class ManagedCacheMap<K, V> extends HashMap<K, V>
  {
    public ManagedCacheMap(CacheMap type, String name)
    {
    }
  }
}
