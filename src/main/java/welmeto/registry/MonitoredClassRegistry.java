package welmeto.registry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import welmeto.management.servicebrowser.ServiceNode;

/**
 * The services, classes and methods selected for business intelligence monitoring, by their
 * dot-joined path in the service tree ("pkg.Calc", "pkg.Calc.add( int, int )"). Selecting a node
 * selects everything under it.
 */
public class MonitoredClassRegistry
{
  private final Set<String> selected = new LinkedHashSet<String>();

  /**
   * FULLY_SELECTED when the path or a node above it is selected, PARTIALLY_SELECTED when a node
   * under it is, else NOT_SELECTED.
   */
  public int isSelected( String path )
  {
    // Matching on the path plus "." keeps "pkg.Calc" from covering "pkg.Calculator". Ancestors are
    // checked first.
    for( String selectedPath : selected )
      if( path.equals( selectedPath ) || path.startsWith( selectedPath + "." ) )
        return ServiceNode.FULLY_SELECTED;

    for( String selectedPath : selected )
      if( selectedPath.startsWith( path + "." ) )
        return ServiceNode.PARTIALLY_SELECTED;

    return ServiceNode.NOT_SELECTED;
  }

  /**
   * Selects the fully selected nodes of a branch whose top node is a top-level node of the tree.
   */
  public void addSelectedNode( ServiceNode node )
  {
    addSelectedNodes( node, node.Name );
  }

  /**
   * Deselects the node at fullName, and everything above and under it, then selects again the
   * fully selected nodes of the branch (the nodes beside it that stay selected).
   */
  public void removeSelectedNode( ServiceNode rootNode, String fullName )
  {
    // Iterates over a copy because the set changes in the loop. A selected ancestor implied this
    // node, so it goes too.
    for( String selectedPath : new ArrayList<String>( selected ) )
      if( selectedPath.equals( fullName ) || selectedPath.startsWith( fullName + "." ) || fullName.startsWith( selectedPath + "." ) )
        selected.remove( selectedPath );

    // Relies on the tree's Selected flags already showing the deselection; fully selected nodes
    // beside it are added back.
    addSelectedNode( rootNode );
  }

  public void addPath( String path )
  {
    selected.add( path );
  }

  public Set<String> getPaths()
  {
    // The live set; changes show here.
    return selected;
  }

  private void addSelectedNodes( ServiceNode node, String path )
  {
    if( node.Selected == ServiceNode.FULLY_SELECTED )
    {
      // A selected path covers its descendants, so their entries are dropped.
      selected.removeIf( selectedPath -> selectedPath.startsWith( path + "." ) );
      selected.add( path );
    }
    else
      for( Object child : node.Items )
        addSelectedNodes( (ServiceNode) child, path + "." + ( (ServiceNode) child ).Name );
  }
}
