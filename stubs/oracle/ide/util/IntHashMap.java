// Stand-in for the host IDE's int-keyed hash map.
package oracle.ide.util;

import java.util.HashMap;

public class IntHashMap<V> extends HashMap<Integer, V>
{
}
