// Stand-in for the host IDE's file table: the files of a scope.
package oracle.ide.file;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

public abstract class FileTable
{
  public abstract Collection<URL> getFiles() throws IOException;
}
