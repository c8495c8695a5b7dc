// Stand-in for the host IDE's exception for a blocking query asked for from inside indexing.
package oracle.ide.index;

public class ReentrantQueryException extends QueryFailedException
{
}
