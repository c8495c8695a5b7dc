// Stand-in for the host IDE's object factory: an object written as its factory's object code,
// then the factory's own form.
package oracle.javatools.assembly;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ObjectFactory extends AssemblyFactory
{
  public abstract byte getObjectCode();

  public abstract Object assembleImpl(DataInput input)
    throws IOException, AssemblyException;

  public abstract void disassembleImpl(Object object, DataOutput output)
    throws IOException, AssemblyException;

  public Object assemble(DataInput input) throws IOException, AssemblyException
  {
    byte code = input.readByte();
    if (code != getObjectCode()) {
      throw new AssemblyException("unexpected object code " + code, this);
    }
    return assembleImpl(input);
  }

  public void disassemble(Object object, DataOutput output)
    throws IOException, AssemblyException
  {
    output.writeByte(getObjectCode());
    disassembleImpl(object, output);
  }

  public Object assemble(byte[] data) throws AssemblyException
  {
    try {
      return assemble(new DataInputStream(new ByteArrayInputStream(data)));
    }
    catch (IOException e) {
      throw new AssemblyException(e.toString(), this);
    }
  }

  public byte[] disassemble(Object object) throws AssemblyException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      disassemble(object, new DataOutputStream(bytes));
    }
    catch (IOException e) {
      throw new AssemblyException(e.toString(), this);
    }
    return bytes.toByteArray();
  }
}
