package oracle.ideimpl.index;

/**
 * The place of one indexed item in its file, ordered by offset, then length.
 */
final class DataLocation implements Comparable<DataLocation>
{
  final int offset;
  final int length;

  DataLocation(int offset, int length)
  {
    this.offset = offset;
    this.length = length;
  }

  public int compareTo(DataLocation other)
  {
    // Integer.compare rather than subtraction, which overflows, e.g. for Integer.MIN_VALUE and 1.
    return offset != other.offset ?
      Integer.compare(offset, other.offset) : Integer.compare(length, other.length);
  }
}
