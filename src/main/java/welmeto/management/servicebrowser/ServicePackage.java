package welmeto.management.servicebrowser;

/**
 * Top-level node of one service browser; its Name is the browser's name.
 */
public class ServicePackage extends ServiceNode
{
  /**
   * Reports true like ServiceNamespace, though it is not a security node.
   */
  @Override
  public boolean isNamespace()
  {
    return true;
  }
}
