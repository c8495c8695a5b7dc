// Stand-in for the host IDE's content set: its root URLs.
package oracle.ide.model;

import java.net.URL;
import java.util.ArrayList;

public class ContentSet extends ArrayList<URL>
{
}
