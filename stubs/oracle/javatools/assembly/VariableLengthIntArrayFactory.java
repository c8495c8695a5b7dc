// Stand-in for the host IDE's variable-length int array factory: an int[] as its length, then
// each int, in seven-bit groups, small magnitudes of either sign taking the fewest bytes.
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class VariableLengthIntArrayFactory extends ObjectFactory
{
  public static final ObjectFactory VARIABLE_LENGTH_INT_ARRAY_FACTORY =
    new VariableLengthIntArrayFactory();

  private VariableLengthIntArrayFactory()
  {
  }

  public byte getObjectCode()
  {
    return (byte) 'V';
  }

  public Object assembleImpl(DataInput input) throws IOException
  {
    int[] ints = new int[read(input)];
    for (int i = 0; i < ints.length; i++) {
      int zigzag = read(input);
      ints[i] = (zigzag >>> 1) ^ -(zigzag & 1);
    }
    return ints;
  }

  public void disassembleImpl(Object object, DataOutput output) throws IOException
  {
    int[] ints = (int[]) object;
    write(output, ints.length);
    for (int value : ints) {
      write(output, (value << 1) ^ (value >> 31));
    }
  }

  private static void write(DataOutput output, int value) throws IOException
  {
    while ((value & ~0x7F) != 0) {
      output.writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    output.writeByte(value);
  }

  private static int read(DataInput input) throws IOException
  {
    int value = 0;
    for (int shift = 0; ; shift += 7) {
      byte b = input.readByte();
      value |= (b & 0x7F) << shift;
      if ((b & 0x80) == 0) return value;
    }
  }
}
