package welmeto.management.servicebrowser;

import java.util.ArrayList;
import java.util.Collections;

import welmeto.writer.IUseDirectFieldAccess;

/**
 * Node of the console's service tree. Parent links up, Items holds the children; the console
 * reads and sends back the public fields.
 */
public class ServiceNode implements IUseDirectFieldAccess
{
  public static final int NOT_SELECTED = 0;
  public static final int PARTIALLY_SELECTED = 1;
  public static final int FULLY_SELECTED = 2;

  public String Name;
  public ServiceNode Parent;
  public ArrayList<ServiceNode> Items = new ArrayList<ServiceNode>();
  /**
   * Kept apart from Items: JavaBrowser sets it to a count of children while Items stays empty.
   */
  public int ChildrenCount;
  /**
   * One of NOT_SELECTED, PARTIALLY_SELECTED or FULLY_SELECTED.
   */
  public int Selected;

  /**
   * Appends the child; its Parent is left as the caller set it.
   */
  public void addChildNode( ServiceNode serviceNode )
  {
    Items.add( serviceNode );
  }

  /**
   * The first direct child with the name, or null.
   */
  public ServiceNode findItem( String name )
  {
    // A null name throws NullPointerException; an item whose Name is null never matches.
    for( ServiceNode item : Items )
      if( name.equals( item.Name ) )
        return item;

    return null;
  }

  /**
   * The names from the top node down to this one joined with dots, e.g. "com.acme.Billing".
   */
  public String getFullName()
  {
    // Recurses once per ancestor; a null Name shows as "null" in the result.
    return Parent == null ? Name : Parent.getFullName() + "." + Name;
  }

  public boolean isNamespace()
  {
    return false;
  }

  public boolean isSecurityNode()
  {
    // Also true for ServiceNamespace, which extends ServiceSecurityNode.
    return this instanceof ServiceSecurityNode;
  }

  /**
   * Sorts by name, ignoring case.
   */
  public static void sort( ArrayList<ServiceNode> nodes )
  {
    // Sorts in place; a node with a null Name makes the comparator throw NullPointerException.
    Collections.sort( nodes, ( node1, node2 ) -> String.CASE_INSENSITIVE_ORDER.compare( node1.Name, node2.Name ) );
  }
}
