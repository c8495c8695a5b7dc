// Stand-in for the host IDE's performance logger: times named spans of work on each thread and
// logs them.
package oracle.ide.performance;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PerformanceLogger
{
  private static final PerformanceLogger INSTANCE = new PerformanceLogger();
  private static final Logger LOGGER = Logger.getLogger("oracle.ide.performance");

  private final ThreadLocal<Map<String, Long>> starts =
    ThreadLocal.withInitial(HashMap::new);

  private PerformanceLogger()
  {
  }

  public static PerformanceLogger get()
  {
    return INSTANCE;
  }

  public void startTiming(String key)
  {
    starts.get().put(key, System.nanoTime());
  }

  /** Logs the message with the time since startTiming; a null message logs nothing. */
  public void stopTiming(String key, String message)
  {
    stopTiming(key, message, 0);
  }

  /** As stopTiming(key, message), and only when the time is at least the threshold. */
  public void stopTiming(String key, String message, int thresholdMillis)
  {
    Long start = starts.get().remove(key);
    if (start == null || message == null) return;
    long millis = (System.nanoTime() - start) / 1000000;
    if (millis >= thresholdMillis) {
      LOGGER.log(Level.FINE, "{0}: {1} ({2} ms)", new Object[] { key, message, millis });
    }
  }
}
