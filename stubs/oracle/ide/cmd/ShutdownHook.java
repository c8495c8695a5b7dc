// Stand-in for the host IDE's shutdown hook.
package oracle.ide.cmd;

public interface ShutdownHook
{
  boolean canShutdown();
  void shutdown();
}
