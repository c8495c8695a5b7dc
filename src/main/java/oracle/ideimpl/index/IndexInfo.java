package oracle.ideimpl.index;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.javatools.assembly.ObjectFactory;

/**
 * What an index root saves about itself: the file table version and cookie its data was built
 * from, and when it was last cleaned up.
 */
final class IndexInfo
{
  /**
   * Reads and writes an IndexInfo as its three longs.
   */
  static final ObjectFactory INDEX_INFO_FACTORY = new ObjectFactory()
  {
    public byte getObjectCode()
    {
      return (byte) 'I';
    }

    public Object assembleImpl(DataInput input) throws IOException
    {
      // Arguments evaluate left to right, so the longs are read in written order: version,
      // lastCleanup, cookie.
      return new IndexInfo(input.readLong(), input.readLong(), input.readLong());
    }

    public void disassembleImpl(Object object, DataOutput output) throws IOException
    {
      IndexInfo info = (IndexInfo) object;

      // This order must stay the same as the read order in assembleImpl.
      output.writeLong(info.version);
      output.writeLong(info.lastCleanup);
      output.writeLong(info.cookie);
    }
  };

  final long version;
  final long lastCleanup;
  final long cookie;

  IndexInfo(long version, long lastCleanup, long cookie)
  {
    this.version     = version;
    this.lastCleanup = lastCleanup;
    this.cookie      = cookie;
  }
}
