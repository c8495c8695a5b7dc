// Stand-in for the host IDE's result callback: told each result, then done().
package oracle.ide.index;

public interface ResultCallback<T>
{
  void result(T result) throws InterruptedException;
  void done() throws InterruptedException;
}
