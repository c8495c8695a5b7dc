package oracle.ideimpl.index;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.index.DataCollector;

/**
 * Collects the places of one key's items in a file, in the order they are reported.
 */
final class DataLocator implements DataCollector
{
  /**
   * Must not be null, or add() throws NullPointerException.
   */
  private final Object      key;
  private final List<int[]> locations = new ArrayList<int[]>();

  DataLocator(Object key)
  {
    this.key = key;
  }

  public void add(Object key, Object value, int offset, int length)
  {
    // Only the key is compared; the value is ignored. Locations keep report order, and repeats are
    // kept.
    if (this.key.equals(key)) {
      locations.add(new int[] { offset, length });
    }
  }

  /**
   * Returns the {offset, length} of each item.
   */
  int[][] getLocations()
  {
    return locations.toArray(new int[locations.size()][]);
  }
}
