// Stand-in for the host IDE's query progress: cancel and watch a running query.
package oracle.ide.index;

public interface QueryProgress
{
  void cancel();
  boolean isDone();
  int getTotal();
  int getCurrentValue();
}
