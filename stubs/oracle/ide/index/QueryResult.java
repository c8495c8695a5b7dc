// Stand-in for the host IDE's query result: one match of a query.
package oracle.ide.index;

import java.net.URL;

public interface QueryResult
{
  String getKey();
  URL getURL();
  int getOffset();
  int getLength();
}
