// Stand-in for the host IDE's URL path: a list of URLs.
package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;

public class URLPath extends ArrayList<URL>
{
}
