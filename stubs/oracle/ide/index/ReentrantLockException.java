// Stand-in for the host IDE's exception for a lock asked for from inside indexing.
package oracle.ide.index;

public class ReentrantLockException extends LockFailedException
{
}
