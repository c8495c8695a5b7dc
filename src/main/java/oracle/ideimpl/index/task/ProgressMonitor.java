package oracle.ideimpl.index.task;

/**
 * A total and how much of it is done, safe to set and read across threads.
 */
public class ProgressMonitor
{
  /**
   * Each field is visible across threads on its own; a reader can see a new current value with an
   * old total.
   */
  private volatile int total;
  private volatile int currentValue;

  public int getTotal()
  {
    return total;
  }

  public void setTotal(int total)
  {
    this.total = total;
  }

  public int getCurrentValue()
  {
    return currentValue;
  }

  public void setCurrentValue(int currentValue)
  {
    this.currentValue = currentValue;
  }
}
