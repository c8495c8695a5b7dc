// Stand-in for the host IDE's jar utilities: the parts of a jar: URL.
package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URL;

public final class JarUtil
{
  private JarUtil()
  {
  }

  public static boolean isJarURL(URL url)
  {
    return "jar".equals(url.getProtocol());
  }

  /** The URL of the jar file that a jar: URL points into. */
  public static URL getJarFileURL(URL url)
  {
    String text = url.toString();
    int end = text.indexOf("!/");
    try {
      return new URL(text.substring("jar:".length(), end < 0 ? text.length() : end));
    }
    catch (MalformedURLException e) {
      throw new IllegalArgumentException(url.toString(), e);
    }
  }
}
