// Stand-in for the host IDE's assembly factory: turns objects into bytes and back.
package oracle.javatools.assembly;

public abstract class AssemblyFactory
{
  public abstract Object assemble(byte[] data) throws AssemblyException;

  public abstract byte[] disassemble(Object object) throws AssemblyException;
}
