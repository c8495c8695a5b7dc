package oracle.ideimpl.index;

import oracle.ide.index.DataCollector;
import oracle.ide.util.IntHashMap;
import oracle.javatools.util.ArraySortedSet;

/**
 * Collects the items indexed during a build, under the hash record that IndexRoot looks them up
 * in, by the id of the file being indexed.
 */
final class DataCollectorImpl implements DataCollector
{
  /**
   * Shared with the caller, which reads it after the build; keyed by IndexRoot.hash of key and
   * value.
   */
  private final IntHashMap<ArraySortedSet<FileData>> data;
  // The entries of the current file, by hash.
  private final IntHashMap<FileData> current = new IntHashMap<FileData>();
  /**
   * The file id stored in each new FileData; set by setId before that file's items arrive.
   */
  private int id;
  /**
   * Counts every add, repeats included, and is never reset by setId.
   */
  private int count;

  DataCollectorImpl(IntHashMap<ArraySortedSet<FileData>> data)
  {
    this.data = data;
  }

  /**
   * Names the file whose items are collected next.
   */
  void setId(int id)
  {
    this.id = id;
    // Cleared so the next file gets its own FileData for each hash.
    current.clear();
  }

  /**
   * Returns the number of items collected so far.
   */
  int getCount()
  {
    return count;
  }

  public void add(Object key, Object value, int offset, int length)
  {
    int hash = IndexRoot.hash(key, value);

    FileData fileData = current.get(hash);
    // The first item of a hash in this file adds one FileData to that hash's set. Later items of
    // the same hash in the file, including other key/value pairs whose hash is the same, only add
    // locations to it.
    if (fileData == null) {
      fileData = new FileData(id);
      current.put(hash, fileData);

      ArraySortedSet<FileData> files = data.get(hash);
      if (files == null) {
        files = new ArraySortedSet<FileData>();
        data.put(hash, files);
      }
      files.add(fileData);
    }

    fileData.locations.add(new DataLocation(offset, length));
    count++;
  }
}
