// Stand-in for the host IDE's jar index: one per jar file; while a thread holds its lock, no
// other thread can lock that jar.
package oracle.ide.net;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class JarIndex
{
  private static final Map<String, JarIndex> INSTANCES = new HashMap<String, JarIndex>();

  private final ReentrantLock lock = new ReentrantLock();

  private JarIndex()
  {
  }

  public static JarIndex getInstance(URL jarURL)
  {
    synchronized (INSTANCES) {
      return INSTANCES.computeIfAbsent(jarURL.toString(), u -> new JarIndex());
    }
  }

  public void lockJarFile()
  {
    lock.lock();
  }

  public void unlockJarFile()
  {
    lock.unlock();
  }
}
