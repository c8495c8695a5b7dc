// Stand-in for the host IDE's exception for changes asked of a table that no longer knows them.
package oracle.ide.file;

public class FileChangesExpiredException extends Exception
{
}
