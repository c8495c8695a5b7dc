// Stand-in for the host IDE's assembly exception: data that a factory cannot read or write.
package oracle.javatools.assembly;

public class AssemblyException extends Exception
{
  public AssemblyException(String message, ObjectFactory factory)
  {
    super(message + " (" + factory.getClass().getName() + ")");
  }
}
