/*
 * Links the service browser tree with the monitored class registry of the business-intelligence
 * config. getServiceChildren marks each returned node and method with its selection state from the
 * registry, keyed by dotted path and, for methods, by signature text. selectNode and deselectNode
 * cut a browsed node's tree down to the path leading to it, prune it with cleanNode and pass it to
 * the registry. saveSelection persists the registry and notifies observers of the shared instance
 * with SELECTION_SAVED.
 */
package welmeto.management;

import java.util.ArrayList;
import java.util.Observable;

import welmeto.config.ORBServerConfig;
import welmeto.management.rbimanagement.ServerConfiguration;
import welmeto.management.servicebrowser.ServiceMethod;
import welmeto.management.servicebrowser.ServiceMethodArg;
import welmeto.management.servicebrowser.ServiceNode;
import welmeto.registry.MonitoredClassRegistry;

public class RBIManagementService extends Observable
{
  private static RBIManagementService instance;

  public static final String SELECTION_SAVED = "selectionSaved";

  /**
   * Lazily creates one shared instance on first call; the implicit public constructor still allows
   * other instances.
   */
  public static RBIManagementService getInstance()
  {
    if( instance == null )
      instance = new RBIManagementService();

    return instance;
  }
  public ArrayList getServices() throws Exception
  {
    ManagementService ms = new ManagementService();
    ArrayList services = ms.getServices();

    return services;
  }
  public ArrayList getServiceChildren( String servicePackage, String parentName ) throws Exception
  {
    ManagementService ms = new ManagementService();
    ArrayList services = ms.getServiceChildren(servicePackage, parentName);

    MonitoredClassRegistry registry = ORBServerConfig.getORBConfig().getBusinessIntelligenceConfig().getMonitoredClassRegistry();

    for( int i=0; i<services.size(); i++ )
    {
      ServiceNode node = (ServiceNode) services.get(i);
      // Registry keys are dotted paths: with parentName "pkg" and node "Svc" the key is "pkg.Svc",
      // and with an empty parentName it is just "Svc".
      node.Selected = registry.isSelected( parentName.equals("") ? node.Name : parentName + "." + node.Name );

      // Method states are looked up only under nodes that are at least partly selected; under
      // unselected nodes, methods keep whatever state they already had.
      if( node.Selected != ServiceNode.NOT_SELECTED )
      {
        for( int j=0; j<node.Items.size(); j++ )
        {
          // A namespace's Items may hold a service (the Hibernate browser's session): no method.
          if( !( node.Items.get( j ) instanceof ServiceMethod ) )
            continue;

          ServiceMethod method = (ServiceMethod) node.Items.get( j );
          method.Selected = registry.isSelected( parentName.equals("") ? node.Name + "." + createMethodName(method) :
                                                                         parentName + "." + node.Name + "." + createMethodName(method) );
        }
      }
    }

    return services;
  }
  public void selectNode( ServiceNode node ) throws Exception
  {
    String fullName = node.getFullName();
    // The selected node is copied before the node variable is reused to climb, so its name, state,
    // parent and items survive as the last link of the path.
    ServiceNode baseNode = node instanceof ServiceMethod ? new ServiceMethod() : new ServiceNode();

    baseNode.Name = node.Name;
    baseNode.Selected = node.Selected;
    baseNode.Parent = node.Parent;
    baseNode.Items.addAll( node.Items );

    // Climbs until node is a direct child of the topmost node, whose name is then stripped from
    // the full name together with its dot.
    for( ; node.Parent.Parent != null; node = node.Parent ) {}

    fullName = fullName.substring( node.Parent.Name.length()+1 );
    String[] fullNameParts = fullName.split("\\.");
    // Detaching the top-level node makes it the root of the tree handed to the registry; the
    // caller's tree is modified in place.
    node.Parent = null;
    ServiceNode tempNode = node;

    // For full name Root.a.b.c the parts are a, b and c, with node at a. a's items become just b,
    // found by name, and b's items become just the copy of c, leaving a single path. If the node
    // is itself top level, the loop does not run.
    for( int i=1; i < fullNameParts.length; i++ )
    {
      ServiceNode child = i==fullNameParts.length-1 ? baseNode : tempNode.findItem( fullNameParts[i] );
      tempNode.Items = new ArrayList<ServiceNode>();
      tempNode.Items.add( child );
      tempNode = child;
    }

    cleanNode( node );
    ORBServerConfig.getORBConfig().getBusinessIntelligenceConfig().getMonitoredClassRegistry().addSelectedNode( node );
  }
  public void deselectNode( ServiceNode node ) throws Exception
  {
    ServiceNode rootNode = node;

    // Same climb as in selectNode. rootNode is cleaned before the full name is read.
    for( ; rootNode.Parent.Parent != null; rootNode = rootNode.Parent ) {}

    cleanNode( rootNode );

    String fullName = node.getFullName();

    fullName = fullName.substring( rootNode.Parent.Name.length()+1 );
    rootNode.Parent = null;

    ORBServerConfig.getORBConfig().getBusinessIntelligenceConfig().getMonitoredClassRegistry().removeSelectedNode( rootNode, fullName );
  }
  /**
   * Methods are renamed to their signature and lose their argument children. Fully or not selected
   * nodes drop all children, since their state covers the whole subtree, and partly selected nodes
   * recurse.
   */
  private void cleanNode( ServiceNode node )
  {
    if( node instanceof ServiceMethod )
    {
      node.Name = createMethodName( (ServiceMethod) node );
      node.Items.clear();
    }

    if( node.Selected == ServiceNode.FULLY_SELECTED || node.Selected == ServiceNode.NOT_SELECTED )
      node.Items.clear();
    else
      for( int i=0; i<node.Items.size(); i++ )
      {
        ServiceNode child = node.Items.get( i );
        cleanNode( child );
      }
  }
  /**
   * Gives a name like "add( int, int )"; a method without arguments gives "foo(  )" with two
   * spaces. Every item must be a ServiceMethodArg.
   */
  private String createMethodName( ServiceMethod method )
  {
    String name = method.Name + "( ";

    for( int i=0; i<method.Items.size(); i++ )
    {
      if( i != 0 )
        name += ", ";

      ServiceMethodArg arg = (ServiceMethodArg) method.Items.get( i );
      name += arg.DataType.NativeName;
    }

    name += " )";

    return name;
  }
  public void saveConfiguration( ServerConfiguration configuration ) throws Exception
  {
    ORBServerConfig.getORBConfig().getBusinessIntelligenceConfig().saveServerConfiguration( configuration );
  }
  public ServerConfiguration loadConfiguration()
  {
    return ORBServerConfig.getORBConfig().getBusinessIntelligenceConfig().getServerConfiguration();
  }
  /**
   * Validates the business-intelligence config, then returns the top-level services again.
   */
  public ArrayList cancelSelection() throws Exception
  {
    ORBServerConfig.getORBConfig().getBusinessIntelligenceConfig().validate();
    return getServices();
  }
  public void saveSelection() throws Exception
  {
    ORBServerConfig.getORBConfig().getBusinessIntelligenceConfig().saveMonitoredClassRegistry();
    // setChanged must come before notifyObservers, and both go through getInstance so that
    // observers registered on the shared instance hear it, whichever instance saved.
    getInstance().setChanged();
    getInstance().notifyObservers( SELECTION_SAVED );
  }
}
