/*
 * Reads the security section of a server configuration DOM and loads it into the ORBSecurity
 * object from ORBServerConfig: the deployment mode, the authentication and authorization handlers,
 * the roles provider, the named access constraints and the secure resources. configure keeps a
 * reference to the security element, and the public add and remove methods then edit that DOM tree
 * in place, so configure must run before any of them. Restriction edits are routed by the
 * restriction's class name through a lookup table to one of four reflective builder methods. Each
 * builder returns either a matching child that already exists or a new detached element, and the
 * caller attaches or detaches it.
 */
package welmeto.security;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.config.ORBServerConfig;
import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Implements ILoggingConstants so the level constants INFO, ERROR and EXCEPTION can be used
 * unqualified.
 */
public class SecurityConfig implements ILoggingConstants
{
  /**
   * Maps a restriction's fully qualified class name to the name of the builder method in this
   * class. The lookup is an exact string match, so a subclass of a listed restriction has no
   * entry.
   */
  private static HashMap<String, String> RESTRICTION_TYPES = new HashMap<String, String>(4);
  /**
   * Parameter types that every builder named in RESTRICTION_TYPES must declare, in this order, for
   * getDeclaredMethod to find it.
   */
  private static Class[] CLASS_ARGS = new Class[]{Node.class, IRestriction.class};
  private static String[] EMPTY_ARRAY = new String[0];

  // tags
  private static final String SECURITY = "security";
  private static final String ACCESS_CONSTRAINTS = "access-constraints";
  private static final String ACCESS_CONSTRAINT = "access-constraint";
  private static final String SECURE_RESOURCES = "secure-resources";
  private static final String SECURE_RESOURCE = "secure-resource";
  private static final String CONSTRAINT_NAME = "constraint-name";

  private static final String AUTHENTICATION_HANDLER = "authenticationHandler";
  private static final String AUTHORIZATION_HANDLER = "authorizationHandler";
  private static final String RESOURCE_AUTHORIZATION_HANDLER = "resourceAuthorizationHandler";
  private static final String ROLES_PROVIDER = "rolesProvider";

  private static final String RESOURCE = "resource";
  private static final String ACTION = "action";
  private static final String NAME = "name";

  private static final String IP = "IP";
  private static final String IPRANGE = "IPrange";
  private static final String HOSTNAME = "hostname";
  private static final String ROLE = "role";

  private static final String SUBNETADDRESS = "subnet-address";
  private static final String SUBNETMASK = "subnet-mask";

  private static final String DEPLOYMENTMODE = "deploymentMode";
  private static final String PRODUCTIONMODE = "closed";

  /**
   * Set by configure, and read by every public edit method to find the access-constraints and
   * secure-resources containers.
   */
  private Node securityElement;

  static
  {
    RESTRICTION_TYPES.put( "welmeto.security.SingleIPRestriction", "singleIP" );
    RESTRICTION_TYPES.put( "welmeto.security.IPRangeRestriction", "ipRange" );
    RESTRICTION_TYPES.put( "welmeto.security.HostNameRestriction", "hostName" );
    RESTRICTION_TYPES.put( "welmeto.security.RoleNameRestriction", "roleName" );
  }

  public void configure( Node element ) throws Exception
  {
    // Only the first direct child named security is used. Any later ones are ignored.
    for( Node node=element.getFirstChild(); node != null; node=node.getNextSibling() )
    {
      if( node.getNodeName().equals( SECURITY ) )
      {
        securityElement = node;
        break;
      }
    }

    String deploymentMode = null;
    // The first deploymentMode child wins. If there is none, deploymentMode stays null, the log
    // line shows 'null' and open mode is chosen.
    for( Node node=securityElement.getFirstChild(); node != null; node=node.getNextSibling() )
    {
      if( node.getNodeName().equals( DEPLOYMENTMODE ) )
      {
        // Lowercased so that, for example, " Closed " becomes "closed" and selects closed system
        // mode.
        deploymentMode = node.getTextContent().trim().toLowerCase();
        break;
      }
    }

    if( Log.isLogging( INFO ) )
      Log.log( INFO, "WelmeTo Security Mode is set to '"+ deploymentMode + "'" );

    // 2 - closed (production) mode, 1 - open mode
    ORBServerConfig.getORBConfig().getSecurity().setDeploymentMode( PRODUCTIONMODE.equals( deploymentMode ) ? ORBSecurity.CLOSEDSYSTEM_MODE : ORBSecurity.OPENSYSTEM_MODE );

    // Handlers come first. Any exception from creating a handler or the roles provider propagates
    // out of configure, so access constraints and secure resources are then never set.
    initHandlers( securityElement );
    initAccessConstraints( securityElement );
    initSecureResources( securityElement );
  }

  private void initHandlers( Node securityElement ) throws Exception
  {
    //init authentication handler
    String handlerClassName = null;
    // Only the first authenticationHandler child is read, and its trimmed text is taken as a class
    // name for ObjectFactories.
    for( Node node=securityElement.getFirstChild(); node != null; node=node.getNextSibling() )
    {
      if( node.getNodeName().equals( AUTHENTICATION_HANDLER ) )
      {
        handlerClassName = node.getTextContent().trim();
        break;
      }
    }

    ORBSecurity security = ORBServerConfig.getORBConfig().getSecurity();
    // When the element is absent or blank, no setter is called and the security object keeps
    // whatever handler it already had.
    if( handlerClassName != null && handlerClassName.length() > 0 )
      security.setAuthenticationHandler( (IAuthenticationHandler)ObjectFactories.createServiceObject( handlerClassName ) );

    //init authorization handler
    handlerClassName = null;
    for( Node node=securityElement.getFirstChild(); node != null; node=node.getNextSibling() )
    {
      if( node.getNodeName().equals( AUTHORIZATION_HANDLER ) )
      {
        handlerClassName = node.getTextContent().trim();
        break;
      }
    }

    // Same rule as the authentication handler: the first authorizationHandler child only, and a
    // blank or missing class name leaves the handler unchanged.
    if( handlerClassName != null && handlerClassName.length() > 0 )
      security.setAuthorizationHandler( (IAuthorizationHandler)ObjectFactories.createServiceObject( handlerClassName ) );

    String rolesProvider = null;
    for( Node node=securityElement.getFirstChild(); node != null; node=node.getNextSibling() )
    {
      if( node.getNodeName().equals( ROLES_PROVIDER ) )
      {
        rolesProvider = node.getTextContent().trim();
        break;
      }
    }

    // Unlike the handlers, a roles provider is always set, falling back to WelmeToRolesProvider
    // when none is configured.
    IRolesProvider rolesProviderObj;
    if( rolesProvider == null || rolesProvider.length() == 0 )
      rolesProviderObj = new WelmeToRolesProvider();
    else
      rolesProviderObj = (IRolesProvider)ObjectFactories.createServiceObject( rolesProvider );

    security.setRolesProvider( rolesProviderObj );
  }

  private void initSecureResources( Node element )
  {
    // Gathers the secure-resource children of the first secure-resources container only. Other
    // children of that container are ignored.
    ArrayList<Node> resources = new ArrayList<Node>();
    Node node=element.getFirstChild();
    while( node != null )
    {
      if( node.getNodeName().equals( SECURE_RESOURCES ) )
      {
        Node resource=node.getFirstChild();
        while( resource != null )
        {
          if( resource.getNodeName().equals( SECURE_RESOURCE ) )
            resources.add( resource );

          resource=resource.getNextSibling();
        }

        break;
      }

      node=node.getNextSibling();
    }

    for( Node resource : resources )
    {
      String resourceType = null;
      ArrayList<Node> constraintElements = new ArrayList<Node>();
      String handlerClassName = null;

      Node child=resource.getFirstChild();
      while( child != null )
      {
        // If a secure-resource has repeated resource or resourceAuthorizationHandler children, the
        // last one wins. Every constraint-name child is kept, in document order.
        if( child.getNodeName().equals( RESOURCE ) )
          resourceType = child.getTextContent().trim();
        else if( child.getNodeName().equals( CONSTRAINT_NAME ) )
          constraintElements.add( child );
        else if( child.getNodeName().equals( RESOURCE_AUTHORIZATION_HANDLER ) )
          handlerClassName = child.getTextContent().trim();

        child=child.getNextSibling();
      }

      IAuthorizationHandler resourceHandler = null;

      // A missing resource child throws and abandons the remaining resources. A resource child
      // with blank text, by contrast, is skipped silently.
      if( resourceType == null )
        throw new IllegalArgumentException( "invalid configuration - resource name is missing in secure-resource element" );

      if( resourceType.length() == 0 )
        continue;

      // Example: a resource that has no constraint-name and an empty resourceAuthorizationHandler
      // is logged and skipped. One that has constraint names but no handler passes, with
      // resourceHandler staying null.
      if( constraintElements.size() == 0 && ( handlerClassName == null || handlerClassName.length() == 0 ) )
      {
        if( Log.isLogging( ERROR ) )
          Log.log( ERROR, "invalid configuration - either an access constraint name or authorization handler class name must be present in the secure-resource element for " + resourceType );

        continue;
      }

      // A handler that cannot be created is logged with its cause and turned into an
      // IllegalArgumentException, which stops processing of all later resources.
      if( handlerClassName != null && handlerClassName.length() != 0 )
      {
        try
        {
          resourceHandler = (IAuthorizationHandler)ObjectFactories.createServiceObject( handlerClassName );
        }
        catch( Exception exception )
        {
          String error = "unable to create authorization handler for resource " + resourceType;

          if( Log.isLogging( ERROR ) )
            Log.log( ERROR, error, exception );

          throw new IllegalArgumentException( error );
        }
      }

      ArrayList<String> constraints = new ArrayList<String>();
      for( Node constraintElement : constraintElements )
      {
        String constraint = constraintElement.getTextContent().trim();
        constraints.add( constraint );
      }

      // Example: constraint names "admins" and "local" become the array {"admins", "local"}. A
      // resource that lists only a handler passes an empty array along with a non-null handler.
      String[] constraintNames = new String[ constraints.size() ];
      constraints.toArray( constraintNames );

      ORBServerConfig.getORBConfig().getSecurity().secureResource( resourceType, constraintNames, resourceHandler );
    }
  }

  private void initAccessConstraints( Node element )
  {
    // Keyed by constraint name. Built in full here and handed over in a single
    // setAccessConstraints call.
    HashMap<String, AccessConstraint> accessConstraints = new HashMap<String, AccessConstraint>();
    ArrayList<Node> accessConstraintsElements = new ArrayList<Node>();

    Node node=element.getFirstChild();
    while( node != null )
    {
      if( node.getNodeName().equals( ACCESS_CONSTRAINTS ) )
      {
        Node accessNode=node.getFirstChild();
        while( accessNode != null )
        {
          if( accessNode.getNodeName().equals( ACCESS_CONSTRAINT ) )
            accessConstraintsElements.add( accessNode );

          accessNode=accessNode.getNextSibling();
        }

        break;
      }
        
      node=node.getNextSibling();
    }

    // Constraints that processConstraint rejects, returned as null, are left out. If two elements
    // share a name, the later one replaces the earlier one in the map.
    for( Node accessConstraint : accessConstraintsElements )
    {
      AccessConstraint accessConstrObj = processConstraint( accessConstraint );
      if( accessConstrObj != null )
        accessConstraints.put( accessConstrObj.getName(), accessConstrObj );
    }

    ORBServerConfig.getORBConfig().getSecurity().setAccessConstraints( accessConstraints );
  }

  public void addAccessConstraint( AccessConstraint constraint )
  {
    // The name lookup is case-insensitive. When a constraint already exists, its action attribute
    // is left untouched and only the new restrictions are merged in.
    Element accessConstraintElement = (Element)getAccessConstraintElement( constraint.getName() );
    if( accessConstraintElement == null )
    {
      Document doc = securityElement.getOwnerDocument();
      accessConstraintElement = doc.createElement( ACCESS_CONSTRAINT );

      Element accessConstraintNameElement = doc.createElement( NAME );
      accessConstraintNameElement.setTextContent( constraint.getName() );

      accessConstraintElement.appendChild( accessConstraintNameElement );
      accessConstraintElement.setAttribute( ACTION, constraint.getAction() );
      
      // The new element goes into the first access-constraints element child. Its name child is
      // added before any restriction children.
      for( Node child=securityElement.getFirstChild(); child != null; child=child.getNextSibling() )
      {
        if( child.getNodeName().equals( ACCESS_CONSTRAINTS ) && child.getNodeType() == Node.ELEMENT_NODE )
        {
          child.appendChild( accessConstraintElement );
          break;
        }
      }
    }

    // Each restriction goes through addRestriction, which skips any restriction the element
    // already contains, so repeating a call adds no duplicates.
    ArrayList<IRestriction> restrictions = constraint.getRestrictions();
    for( IRestriction restriction : restrictions )
      addRestriction( accessConstraintElement, restriction );
  }

  /**
   * Removes only the first access-constraint whose trimmed name matches, ignoring case. An unknown
   * name changes nothing.
   */
  public void removeAccessConstraint( String constraintName )
  {
    Node accessConstraintsElement = getAccessConstraintElement( constraintName );
    if( accessConstraintsElement != null )
      accessConstraintsElement.getParentNode().removeChild( accessConstraintsElement );
  }

  public void addResourceConstraints( String resourceName, String[] constraintNames )
  {
    // The resource name is matched case-insensitively. If there is no match, a new secure-resource
    // with a resource child is appended to the first secure-resources container.
    Node secureResource = getSecureResourceElement( resourceName );
    Document doc = securityElement.getOwnerDocument();

    if( secureResource == null )
    {
      secureResource = doc.createElement( SECURE_RESOURCE );
      Element secureResourceName = doc.createElement( RESOURCE );
      secureResourceName.setTextContent( resourceName );
      
      secureResource.appendChild( secureResourceName );

      for( Node child=securityElement.getFirstChild(); child != null; child=child.getNextSibling() )
      {
        if( child.getNodeName().equals( SECURE_RESOURCES ) )
        {
          child.appendChild( secureResource );
          break;
        }
      }
    }

    // Each name is appended even if the resource already lists it. The names are not checked
    // against the existing constraint-name children.
    for( String constraintName : constraintNames )
    {
      Element constraintNamesElement = doc.createElement( CONSTRAINT_NAME );
      constraintNamesElement.setTextContent( constraintName );
      secureResource.appendChild( constraintNamesElement );
    }
  }

  public void removeResourceConstraints( String resourceName, String[] constraintNames )
  {
    // The resource must already exist in the tree, because the code goes straight on to read its
    // children.
    Node secureResource = getSecureResourceElement( resourceName );
    
    List<Node> constraints = new LinkedList<Node>();

    Node node=secureResource.getFirstChild();
    while( node != null )
    {
      if( node.getNodeName().equals( CONSTRAINT_NAME ) )
        constraints.add( node );
        
      node=node.getNextSibling();
    }

    // Constraint names are compared exactly, after trimming, unlike the case-insensitive lookup of
    // the resource itself.
    List<String> constraintsToRemove = Arrays.asList( constraintNames );
    HashSet<Node> elementsToDetach = new HashSet<Node>();

    for( Node constraint : constraints )
    {
      String constraintName = constraint.getTextContent().trim();
      if( constraintsToRemove.contains( constraintName ) )
        elementsToDetach.add( constraint );
    }

    // Example: if a resource lists three constraint names and two are removed, two children are
    // detached. If all three are removed, the whole secure-resource element is removed. A resource
    // with no constraint-name children also gives 0 equals 0 and is removed.
    if( elementsToDetach.size() == constraints.size() )
      secureResource.getParentNode().removeChild( secureResource );
    else
    {
      for( Node constraintToRemove : elementsToDetach )
        constraintToRemove.getParentNode().removeChild( constraintToRemove );      
    }
  }

  /**
   * The action is used only when a new constraint has to be created. For an existing constraint it
   * is ignored.
   */
  public void addRestriction( String constraintName, String action, IRestriction restriction )
  {
    Node accessConstraintElement = getAccessConstraintElement( constraintName );
    if( accessConstraintElement == null )
    {
      AccessConstraint accessConstraint = new AccessConstraint( constraintName, action );
      accessConstraint.addRestriction( restriction );
      addAccessConstraint( accessConstraint );
    }
    else
      addRestriction( accessConstraintElement, restriction );
  }

  /**
   * An unknown constraint name throws. A restriction type that is not in the table, by contrast,
   * changes nothing without any error.
   */
  public void removeRestriction( String constraintName, IRestriction restriction )
  {
    Node accessConstraintElement = getAccessConstraintElement( constraintName );
    if( accessConstraintElement == null )
      throw new IllegalArgumentException( "unknown constraint name - "+constraintName );

    removeRestriction( accessConstraintElement, restriction );
  }

  /**
   * The builder returns either a child already under this constraint, which has a parent so
   * nothing is done, or a new detached element, which has no parent and is appended. This is what
   * keeps additions free of duplicates.
   */
  private void addRestriction( Node accessConstraintElement, IRestriction restriction )
  {
    Node element = getRestrictionElement( accessConstraintElement, restriction );

    if( element != null && element.getParentNode() == null )
      accessConstraintElement.appendChild( element );
  }

  /**
   * This mirrors addRestriction. When no matching child exists, the builder returns a new detached
   * element, and with no parent it is not removed.
   */
  private void removeRestriction( Node accessConstraintElement, IRestriction restriction )
  {
    Node element = getRestrictionElement( accessConstraintElement, restriction );

    if( element != null && element.getParentNode() != null )
      accessConstraintElement.removeChild( element );
  }

  // looks up the element builder (singleIP, ipRange, hostName, roleName) by the restriction class
  private Node getRestrictionElement( Node accessConstraintElement, IRestriction restriction )
  {
    String restrictionClassName = restriction.getClass().getName();
    String methodName = RESTRICTION_TYPES.get( restrictionClassName );

    // An unlisted class gives a null method name, so the lookup throws. A failure inside the
    // builder arrives wrapped by invoke. In both cases the exception is logged at EXCEPTION level
    // and null is returned, so callers do nothing.
    try
    {
      Method method = getClass().getDeclaredMethod( methodName, CLASS_ARGS );
      return (Node)method.invoke( this, new Object[]{accessConstraintElement, restriction} );
    }
    catch( Exception exception )
    {
      if( Log.isLogging( EXCEPTION ) )
        Log.log( EXCEPTION, exception );
    }

    return null;
  }

  /**
   * Searches only the first access-constraints container and returns the first access-constraint
   * whose trimmed name child equals constraintName, ignoring case. Returns null when there is
   * none.
   */
  private Node getAccessConstraintElement( String constraintName )
  {
    ArrayList<Node> accessConstraintElements = new ArrayList<Node>();

    Node node=securityElement.getFirstChild();
    while( node != null )
    {
      if( node.getNodeName().equals( ACCESS_CONSTRAINTS ) )
      {
        Node constraints=node.getFirstChild();

        while( constraints != null )
        {
          if( constraints.getNodeName().equals( ACCESS_CONSTRAINT ) )
            accessConstraintElements.add( constraints );

          constraints=constraints.getNextSibling();
        }

        break;
      }

      node=node.getNextSibling();
    }

    for( Node accessConstraintElement : accessConstraintElements )
    {
      Node child=accessConstraintElement.getFirstChild();
      while( child != null )
      {
        if( child.getNodeName().equals( NAME ) && child.getTextContent().trim().equalsIgnoreCase( constraintName ) )
          return accessConstraintElement;

        child = child.getNextSibling();
      }
    }

    return null;
  }

  /**
   * Searches the first secure-resources container and returns the first secure-resource that has a
   * resource child matching resourceName after trimming, ignoring case.
   */
  private Node getSecureResourceElement( String resourceName )
  {
    Node secureResources = null;

    for( Node node=securityElement.getFirstChild(); node != null; node=node.getNextSibling() )
    {
      if( node.getNodeName().equals( SECURE_RESOURCES ) )
      {
        secureResources = node;
        break;
      }
    }

    if( secureResources != null )
    {
      for( Node secureResource=secureResources.getFirstChild(); secureResource != null; secureResource=secureResource.getNextSibling() )
      {
        if( !secureResource.getNodeName().equals( SECURE_RESOURCE ) )
          continue;

        for( Node node=secureResource.getFirstChild(); node != null; node=node.getNextSibling() )
        {
          if( node.getNodeName().equals( RESOURCE ) && node.getTextContent().trim().equalsIgnoreCase( resourceName ) )
            return secureResource;
        }
      }
    }

    return null;
  }


  /**
   * Turns one access-constraint element into an AccessConstraint. The name comes from the first
   * name child. If the name is missing, the problem is logged and null is returned.
   */
  private AccessConstraint processConstraint( Node accessConstraintElement )
  {
    String accessConstraintName = null;

    for( Node node=accessConstraintElement.getFirstChild(); node != null; node=node.getNextSibling() )
    {
      if(node.getNodeName().equals( NAME ) )
      {
        accessConstraintName = node.getTextContent().trim();
        break;
      }
    }

    String action = null;
    if( accessConstraintElement.getNodeType() == Node.ELEMENT_NODE )
      action = ((Element)accessConstraintElement).getAttribute( ACTION );

    if( accessConstraintName == null )
    {
      Log.log( ERROR, "missing 'name' element in access-constraint element" );
      return null;
    }
    
    if( action == null )
    {
      Log.log( ERROR, "missing 'action' attribute in the "+ accessConstraintName + " access-constraint element" );
      return null;
    }

    AccessConstraint accessConstraint = new AccessConstraint( accessConstraintName, action );

    ArrayList<Node> ipElements = new ArrayList<Node>();
    ArrayList<Node> ipRangeElements = new ArrayList<Node>();
    ArrayList<Node> hostNameElements = new ArrayList<Node>();
    ArrayList<Node> roleElements = new ArrayList<Node>();
    
    // Children are sorted by tag, and unknown tags are ignored. Restrictions are then added
    // grouped by type, not in document order. For example, a role listed before an IP is still
    // added after it.
    for( Node node=accessConstraintElement.getFirstChild(); node != null; node=node.getNextSibling() )
    {
      if( node.getNodeName().equals( IP ) )
        ipElements.add( node );
      else if( node.getNodeName().equals( IPRANGE ) )
        ipRangeElements.add( node );
      else if( node.getNodeName().equals( HOSTNAME ) )
        hostNameElements.add( node );
      else if( node.getNodeName().equals( ROLE ) )
        roleElements.add( node );
    }

    processIPs( ipElements, accessConstraint );
    processIPRanges( ipRangeElements, accessConstraint );
    processHostNames( hostNameElements, accessConstraint );
    processRoles( roleElements, accessConstraint );

    return accessConstraint;
  }

  /**
   * Each role child's trimmed text is added as a role. Blank entries are not filtered out here.
   */
  private void processRoles( ArrayList<Node> roleElements, AccessConstraint accessConstraint )
  {
    for( Node roleElement : roleElements )
      accessConstraint.addRole( roleElement.getTextContent().trim() );
  }

  /**
   * Each hostname child's trimmed text is added as-is. Blank entries are not filtered out here.
   */
  private void processHostNames( ArrayList<Node> hostNameElements, AccessConstraint accessConstraint )
  {
    for( Node hostNameElement : hostNameElements )
      accessConstraint.addHostName( hostNameElement.getTextContent().trim() );
  }

  private void processIPRanges( ArrayList<Node> ipRangeElements, AccessConstraint accessConstraint )
  {
    for( Node ipRange : ipRangeElements )
    {
      String subnetAddress = "";
      String subnetMask = "";

      for( Node node=ipRange.getFirstChild(); node != null; node=node.getNextSibling() )
      {
        if( node.getNodeName().equals( SUBNETADDRESS ) )
          subnetAddress = node.getTextContent().trim();
        else if( node.getNodeName().equals( SUBNETMASK ) )
          subnetMask = node.getTextContent().trim();
      }

      // An ipRange with neither a subnet-address nor a subnet-mask is skipped, and any ipRange
      // elements after it are still read. A range with only one part is still added, with "" for the
      // missing part.
      if( subnetAddress.isEmpty() && subnetMask.isEmpty() )
        continue;

      accessConstraint.addIPRange( subnetAddress, subnetMask );
    }
  }

  /**
   * Each IP child's trimmed text is added unchanged.
   */
  private void processIPs( ArrayList<Node> ipElements, AccessConstraint accessConstraint )
  {
    for( Node ipElement : ipElements )
      accessConstraint.addIP( ipElement.getTextContent().trim() );
  }

  /**
   * Builder for SingleIPRestriction, reached through RESTRICTION_TYPES. It returns the first IP
   * child whose trimmed text exactly equals the restriction's address, or else a new, unattached
   * IP element that carries the address.
   */
  public Node singleIP( Node accessConstraintElement, IRestriction restriction )
  {
    SingleIPRestriction restr = (SingleIPRestriction)restriction;
    String ipAddress = restr.getIPAddress();

    for( Node ipAddresses=accessConstraintElement.getFirstChild(); ipAddresses != null; ipAddresses=ipAddresses.getNextSibling() )
    {
      if( ipAddresses.getNodeName().equals( IP ) )
      {
        if( ipAddresses.getTextContent().trim().equals( ipAddress ) )
          return ipAddresses;
      }
    }

    Node ipAddressElement = accessConstraintElement.getOwnerDocument().createElement( IP );
    ipAddressElement.setTextContent( ipAddress );
    return ipAddressElement;
  }

  public Node ipRange( Node accessConstraintElement, IRestriction restriction )
  {
    IPRangeRestriction restr = (IPRangeRestriction)restriction;

    String subnetAddress = restr.getSubnetAddress();
    String subnetMask = restr.getSubnetMask();

    // Compares each IPrange child by its subnet-address and subnet-mask. A child that lacks either
    // one keeps null for that part, and equals(null) is false, so such a child never matches.
    for( Node ipRanges=accessConstraintElement.getFirstChild(); ipRanges != null; ipRanges=ipRanges.getNextSibling() )
    {
      if( ipRanges.getNodeName().equals( IPRANGE ) )
      {
        String ipRangeAddress = null;
        String ipRangeMask = null;

        for( Node ipRange=ipRanges.getFirstChild(); ipRange != null; ipRange=ipRange.getNextSibling() )
        {
          if( ipRange.getNodeName().equals( SUBNETADDRESS ) )
            ipRangeAddress = ipRange.getTextContent().trim();
          else if( ipRange.getNodeName().equals( SUBNETMASK ) )
            ipRangeMask = ipRange.getTextContent().trim();

          // Stops scanning once both parts have been found, so only the first subnet-address and
          // the first subnet-mask in a range count.
          if( ipRangeAddress != null && ipRangeMask != null )
            break;
        }

        if( subnetAddress.equals( ipRangeAddress ) && subnetMask.equals( ipRangeMask ) )
          return ipRanges;
      }
    }

    // No match was found, so a new detached IPrange is built with the address child before the
    // mask child, the same layout processIPRanges reads.
    Document doc = accessConstraintElement.getOwnerDocument();
    Node ipRangeElement = doc.createElement( IPRANGE );

    Node subnetAddressElement = doc.createElement( SUBNETADDRESS );
    subnetAddressElement.setTextContent( subnetAddress );

    Node subnetMaskElement = doc.createElement( SUBNETMASK );
    subnetMaskElement.setTextContent( subnetMask );

    ipRangeElement.appendChild( subnetAddressElement );
    ipRangeElement.appendChild( subnetMaskElement );

    return ipRangeElement;
  }

  /**
   * Builder for HostNameRestriction. It matches the trimmed text exactly and case-sensitively, or
   * else returns a new detached hostname element.
   */
  public Node hostName( Node accessConstraintElement, IRestriction restriction )
  {
    HostNameRestriction restr = (HostNameRestriction)restriction;
    String hostName = restr.getHostName();

    for( Node hostNames=accessConstraintElement.getFirstChild(); hostNames != null; hostNames=hostNames.getNextSibling() )
    {
      if( hostNames.getNodeName().equals( HOSTNAME ) )
      {
        if( hostNames.getTextContent().trim().equals( hostName ) )
          return hostNames;
      }
    }

    Document doc = accessConstraintElement.getOwnerDocument();
    Node hostNameElement = doc.createElement( HOSTNAME );
    hostNameElement.setTextContent( hostName );

    return hostNameElement;
  }

  /**
   * Builder for RoleNameRestriction. It matches a role child's trimmed text exactly, or else
   * returns a new detached role element carrying the role name.
   */
  public Node roleName( Node accessConstraintElement, IRestriction restriction )
  {
    RoleNameRestriction restr = (RoleNameRestriction)restriction;
    String roleName = restr.getRoleName();

    for( Node roleNames=accessConstraintElement.getFirstChild(); roleNames != null; roleNames=roleNames.getNextSibling() )
    {
      if( roleNames.getNodeName().equals( ROLE ) )
      {
        if( roleNames.getTextContent().trim().equals( roleName ) )
          return roleNames;
      }
    }

    Document doc = accessConstraintElement.getOwnerDocument();
    Node roleElement = doc.createElement( ROLE );
    roleElement.setTextContent( restr.getRoleName() );

    return roleElement;
  }
}
