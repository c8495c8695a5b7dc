// Stand-in for the host IDE's node factory: one node per URL.
package oracle.ide.model;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class NodeFactory
{
  private static final Map<String, Node> NODES = new HashMap<String, Node>();

  private NodeFactory()
  {
  }

  public static Node findOrCreate(URL url)
    throws IllegalAccessException, InstantiationException
  {
    synchronized (NODES) {
      return NODES.computeIfAbsent(url.toString(), u -> new Node(url));
    }
  }
}
