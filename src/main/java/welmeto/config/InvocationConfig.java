/*
 * Keeps two lookup tables of observer classes, keyed by the target each one observes. The tables
 * are filled from the "observer" elements under the "observers" child of the "invocation" section.
 * configure finds or creates that observers element and passes each element's class and appliesTo
 * attributes to configureObserver. configureObserver loads the class, checks that it implements
 * IInvocationMonitor, and files it in the package table or the class table. The getters return the
 * live concurrent maps themselves, so callers share their current contents.
 */
package welmeto.config;

import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.util.IInvocationMonitor;
import welmeto.util.log.Log;

public class InvocationConfig extends ConfigHandler
  {
  /**
   * Keys are exact target names such as "com.example.Foo"; values are observer classes, not
   * instances.
   */
  private ConcurrentHashMap<String, Class<?>> classObservers = new ConcurrentHashMap<String, Class<?>>();
  /**
   * Keys keep their trailing ".*", such as "com.example.*".
   */
  private ConcurrentHashMap<String, Class<?>> packageObservers = new ConcurrentHashMap<String, Class<?>>();

  private Node observersNode = null;

  public Node getObserversNode()
    {
    return observersNode;
    }

  @Override
  public void configure( Node rootNode )
    {
    super.configure( rootNode );

    Node node = getXMLNode().getFirstChild();

    while( node != null )
      {
      if( node.getNodeName().equals( "observers" ) )
        {
        // Only the first observers element is used; any later one is ignored.
        observersNode = node;
        break;
        }

      node = node.getNextSibling();
      }

    if( observersNode == null )
      {
      // Created only in the in-memory DOM; nothing in this method saves it to disk.
      observersNode = getXMLNode().getOwnerDocument().createElement( "observers" );
      xmlNode.appendChild( observersNode );
      }

    node = observersNode.getFirstChild();

    while( node != null )
      {
      // The node type check comes first so that whitespace text and comment nodes are never cast
      // to Element.
      if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals( "observer" ) )
        {
        Element e = (Element) node;

        String className = e.getAttribute( "class" );
        String appliesTo = e.getAttribute( "appliesTo" );

        configureObserver( className, appliesTo );
        }

      node = node.getNextSibling();
      }
    }

  public ConcurrentHashMap<String, Class<?>> getClassObservers()
    {
    return classObservers;
    }

  public ConcurrentHashMap<String, Class<?>> getPackageObservers()
    {
    return packageObservers;
    }

  public String getSectionWrapperName()
    {
    return "invocation";
    }

  public Boolean configureObserver( String className, String appliesTo )
    {
    appliesTo = appliesTo.trim();

    ConcurrentHashMap<String, Class<?>> observers;

    // Example: " com.example.* " trims to "com.example.*" and goes to packageObservers, while
    // "com.example.Foo" goes to classObservers.
    if( appliesTo.endsWith( ".*" ) )
      observers = packageObservers;
    else
      observers = classObservers;

    // The first registration for a target wins. A duplicate is logged and returns false before its
    // class is even loaded.
    if( observers.containsKey( appliesTo ) )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Observer for such class or package [" + appliesTo + "] already exists." );

      return false;
      }

    Class<?> observerClass = getObserverClass( className );

    if( observerClass != null )
      {
      observers.put( appliesTo, observerClass );
      return true;
      }

    return false;
    }

  /**
   * Besides answering the question, logs at ERROR whenever the answer is true.
   */
  public Boolean isClassObserverExists( String appliesTo )
    {
    if( classObservers.containsKey( appliesTo ) )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Observer for " + appliesTo + " already exists." );

      return true;
      }

    return false;
    }

  public Boolean isPackageObserverExists( String appliesTo )
    {
    if( packageObservers.containsKey( appliesTo ) )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Observer for " + appliesTo + " already exists." );

      return true;
      }

    return false;
    }

  public Class<?> getObserverClass( String className )
    {
    try
      {
      // Class.forName resolves the name through the loader that defined this class and initializes
      // the loaded class.
      Class<?> invocationMonitor = Class.forName( className );

      if( IInvocationMonitor.class.isAssignableFrom( invocationMonitor ) )
        return invocationMonitor;
      else
        {
        if( Log.isLogging( ERROR ) )
          Log.log( ERROR, "Invalid observer class. Observer class must implement the welmeto.util.IInvocationMonitor interface. Class name " + className );

        return null;
        }
      }
    catch( ClassNotFoundException e )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to load observer class " + className, e );
      }

    // Reached only after ClassNotFoundException; a null result tells configureObserver not to
    // register anything.
    return null;
    }
  }
