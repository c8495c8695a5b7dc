// Stand-in for the host IDE's URL key: a URL as a map key, equal by its text.
package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class URLKey
{
  private final URL url;

  private URLKey(URL url)
  {
    this.url = url;
  }

  public static URLKey getInstance(URL url)
  {
    return new URLKey(url);
  }

  public static List<URL> asURLs(Collection<URLKey> keys)
  {
    List<URL> urls = new ArrayList<URL>(keys.size());
    for (URLKey key : keys) {
      urls.add(key.url);
    }
    return urls;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof URLKey && ((URLKey) o).url.toString().equals(url.toString());
  }

  @Override
  public int hashCode()
  {
    return url.toString().hashCode();
  }
}
