// Stand-in for the host IDE's node: the model object of one URL.
package oracle.ide.model;

import java.net.URL;

public class Node
{
  private final URL url;

  Node(URL url)
  {
    this.url = url;
  }

  public URL getURL()
  {
    return url;
  }

  /** Nodes here are never unloaded, so a cycle of node use has nothing to begin or end. */
  public static void beginThreadNodeUsageCycle()
  {
  }

  public static void endThreadNodeUsageCycle()
  {
  }
}
