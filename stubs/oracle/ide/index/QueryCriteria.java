// Stand-in for the host IDE's query criteria: key to value, several entries meaning all of them.
package oracle.ide.index;

import java.util.HashMap;

public class QueryCriteria extends HashMap<Object, Object>
{
}
