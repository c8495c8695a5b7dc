package oracle.ideimpl.index;

import oracle.javatools.util.ArraySortedSet;

/**
 * The places of one item in one file, by the file's index id; ordered by id.
 */
final class FileData implements Comparable<FileData>
{
  /**
   * The only field compared, so two FileData of one id compare as equal whatever their locations.
   */
  final int                           id;
  final ArraySortedSet<DataLocation> locations = new ArraySortedSet<DataLocation>();

  FileData(int id)
  {
    this.id = id;
  }

  public int compareTo(FileData other)
  {
    return Integer.compare(id, other.id);
  }
}
