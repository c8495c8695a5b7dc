// Stand-in for the host IDE's data collector: takes each item an indexer finds.
package oracle.ide.index;

public interface DataCollector
{
  void add(Object key, Object value, int offset, int length);
}
