// Stand-in for the host IDE's array sorted set: a sorted set.
package oracle.javatools.util;

import java.util.TreeSet;

public class ArraySortedSet<T> extends TreeSet<T>
{
}
