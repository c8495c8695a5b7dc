// Stand-in for the host IDE's feedback log options: a throwable that carries the stack of the
// code that made it, for a later log record.
package oracle.ide.feedback;

public class FeedbackLogOptions extends Throwable
{
  public FeedbackLogOptions(Throwable cause, int apiDepth)
  {
    super(cause);
  }

  /**
   * How many frames of the stack belong to the API rather than to its caller; this stand-in logs
   * the whole stack, so the depth is not kept.
   */
  public void setApiDepth(int apiDepth)
  {
  }
}
