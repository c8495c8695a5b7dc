// Stand-in for the host IDE's application content: every content root of a workspace.
package oracle.ide.model;

public final class ApplicationContent
{
  private final ContentSet allContents = new ContentSet();

  ApplicationContent()
  {
  }

  public static ApplicationContent getInstance(Workspace workspace)
  {
    return workspace.content;
  }

  public ContentSet getAllContents()
  {
    return allContents;
  }
}
