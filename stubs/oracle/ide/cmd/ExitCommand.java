// Stand-in for the host IDE's exit command: its shutdown hooks run when the process exits.
package oracle.ide.cmd;

public final class ExitCommand
{
  private ExitCommand()
  {
  }

  public static void addShutdownHook(ShutdownHook hook)
  {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      if (hook.canShutdown()) hook.shutdown();
    }));
  }
}
