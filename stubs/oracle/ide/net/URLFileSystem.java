// Stand-in for the host IDE's URL file system: the name parts of a URL.
package oracle.ide.net;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class URLFileSystem
{
  private URLFileSystem()
  {
  }

  /** The last segment of the URL's path, with its escapes decoded: the file's name on disk. */
  public static String getFileName(URL url)
  {
    String path = url.getPath();
    // A '+' in a path is itself, not an escaped space.
    return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1).replace("+", "%2B"),
                             StandardCharsets.UTF_8);
  }

  /** The file name's extension with its dot, such as ".java", or "" when it has none. */
  public static String getSuffix(URL url)
  {
    String name = getFileName(url);
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot);
  }
}
