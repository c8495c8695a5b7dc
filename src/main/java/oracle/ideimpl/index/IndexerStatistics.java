package oracle.ideimpl.index;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Running totals of the time the index spends on its file tables and on saving.
 */
final class IndexerStatistics
{
  /**
   * Nanosecond totals, added atomically so threads building at once lose no time.
   */
  private static final AtomicLong FILE_TABLE_TIME = new AtomicLong();
  private static final AtomicLong SAVE_TIME       = new AtomicLong();

  private IndexerStatistics()
  {
  }

  static void addFileTableTime(long nanos)
  {
    FILE_TABLE_TIME.addAndGet(nanos);
  }

  static void addSaveTime(long nanos)
  {
    SAVE_TIME.addAndGet(nanos);
  }
}
