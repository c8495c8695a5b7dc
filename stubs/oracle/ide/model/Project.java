// Stand-in for the host IDE's project: its content roots.
package oracle.ide.model;

public class Project
{
  private final ContentSet contentSet = new ContentSet();

  public ContentSet getContentSet()
  {
    return contentSet;
  }
}
