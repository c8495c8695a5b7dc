// Stand-in for the host IDE's file scope: something whose files can change.
package oracle.ide.file;

public interface FileScope
{
}
