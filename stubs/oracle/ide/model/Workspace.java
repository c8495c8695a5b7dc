// Stand-in for the host IDE's workspace: holds the application content.
package oracle.ide.model;

public class Workspace
{
  final ApplicationContent content = new ApplicationContent();
}
