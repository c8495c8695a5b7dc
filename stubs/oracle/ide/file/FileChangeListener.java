// Stand-in for the host IDE's file change listener.
package oracle.ide.file;

public interface FileChangeListener
{
  void filesChanged(FileScope scope, FileChanges changes);
}
