/*
 * Turns the serviceBrowsers configuration section into a list of live IServiceBrowser instances.
 * configure walks the section's serviceBrowser elements, and configureBrowser builds each one. It
 * reads the className child, creates the object through ObjectFactories, and collects property
 * elements into a map of names to value lists. It registers the browser only when that browser's
 * init accepts the map. Failures are logged and skip just that browser, so one bad entry does not
 * stop the others.
 */
package welmeto.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welmeto.management.servicebrowser.IServiceBrowser;
import welmeto.util.ClassLoaders;
import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class ServiceBrowsersConfig extends ConfigHandler
{
  /**
   * Holds only browsers whose init returned true; it is rebuilt from scratch on every configure
   * call.
   */
  private List<IServiceBrowser> serviceBrowsers = new ArrayList();

  public String getSectionWrapperName()
  {
    return "serviceBrowsers";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );
    // Clearing first makes a repeated configure replace the earlier browsers instead of appending
    // duplicates.
    serviceBrowsers.clear();
    Node inspector = xmlNode.getFirstChild();
    while( inspector != null )
    {
      // Children with any other node name, including whitespace text nodes, are ignored.
      if( inspector.getNodeName().equals( "serviceBrowser" ) )
        configureBrowser( inspector );
      inspector = inspector.getNextSibling();
    }
  }

  /**
   * Uses only the first className child and returns silently when there is none, so an entry
   * without a class name registers nothing.
   */
  private void configureBrowser( Node browserNode )
  {
    Node node = browserNode.getFirstChild();
    Node classNameNode = null;
    while( node != null )
    {
      if( node.getNodeName().equals( "className" ) )
      {
        classNameNode = node;
        break;
      }
      node = node.getNextSibling();
    }

    if( classNameNode == null )
      return;

    String browserClassName = classNameNode.getTextContent().trim();

    try
    {
      // The Hibernate browser is skipped when the Hibernate proxy class cannot be loaded, so a
      // missing library costs one log line instead of a failed instantiation.
      if( browserClassName.equals( "welmeto.management.servicebrowser.browsers.HibernateBrowser" ) )
      {
        try
        {
          Class c = ClassLoaders.loadClass( "org.hibernate.proxy.HibernateProxy" );
          if( c == null )
            return;
        }
        catch( ClassNotFoundException ex )
        {
          if( Log.isLogging( ILoggingConstants.ERROR ) )
          {
            Log.log( ILoggingConstants.ERROR, "Hibernate wasn't found. Hibernate Service Browser and Handler won't be working" );
          }

          return;
        }
      }

      if( ( browserClassName == null ) || ( browserClassName.length() == 0 ) )
      {
        return;
      }

      Object browserObject = ObjectFactories.createServiceObject( browserClassName );

      // A class that loads but does not implement IServiceBrowser is logged and dropped, never
      // registered.
      if( !( browserObject instanceof IServiceBrowser ) )
      {
        if( Log.isLogging( Log.ERROR ) )
        {
          Log.log( Log.ERROR, "Invalid service browser class. Service browsers must implement the welmeto.management.servicebrowser.IServiceBrowser interface. Class name " + browserClassName );
        }

        return;
      }

      // Searches the browser element again from its first child, because the earlier loop stopped
      // at className.
      node = browserNode.getFirstChild();

      Node propNode = null;
      while( node != null )
      {
        if( node.getNodeName().equals( "properties" ) )
        {
          propNode = node;
          break;
        }
        node = node.getNextSibling();
      }

      // Maps each property name to all of its values in document order. For example, two property
      // elements with name="x" holding "a" and "b" give x -> [a, b]. Entries with an empty name
      // attribute or blank trimmed text are skipped, and with no properties element the map stays
      // empty.
      Map<String, List<String>> prop = new HashMap<String, List<String>>();

      if( propNode != null )
      {
        ArrayList<Node> list = new ArrayList<Node>();
        node = propNode.getFirstChild();

        while( node != null )
        {
          if( node.getNodeName().equals( "property" ) )
            list.add( node );

          node = node.getNextSibling();
        }

        for( int i = 0; i < list.size(); i++ )
        {
          Node n = list.get( i );

          if( n.getNodeType() == Node.ELEMENT_NODE )
          {
            Element e = (Element) list.get( i );
            String name = e.getAttribute( "name" );
            if( ( name == null ) || ( name.length() == 0 ) )
              continue;

            String value = e.getTextContent().trim();
            if( ( value == null ) || ( value.length() == 0 ) )
              continue;

            List<String> old = prop.get( name );
            if( old != null )
            {
              old.add( value );
            }
            else
            {
              ArrayList<String> data = new ArrayList<String>( 5 );
              data.add( value );
              prop.put( name, data );
            }
          }
        }
      }

      // The browser decides from the property map whether it is usable; a false result drops it
      // without logging.
      if( ((IServiceBrowser) browserObject).init( prop ) )
      {
        serviceBrowsers.add( (IServiceBrowser) browserObject );
      }
    }
    catch( ClassNotFoundException exception )
    {
      if( Log.isLogging( Log.ERROR ) )
      {
        Log.log( Log.ERROR, "Unable to load service browser class " + browserClassName, exception );
      }
    }
    catch( InstantiationException exception )
    {
      if( Log.isLogging( Log.ERROR ) )
      {
        Log.log( Log.ERROR, "Default no arg constructor is missing. Unable to create an instance of service browser with class name " + browserClassName, exception );
      }
    }
    catch( IllegalAccessException exception )
    {
      if( Log.isLogging( Log.ERROR ) )
      {
        Log.log( Log.ERROR, "Unable to access default no arg constructor of class " + browserClassName, exception );
      }
    }
    catch( Throwable throwable )
    {
      if( Log.isLogging( Log.ERROR ) )
      {
        Log.log( Log.ERROR, "Unable to register service browser with class name " + browserClassName + " due to exception: " + throwable.getMessage() );
      }

      if( Log.isLogging( Log.EXCEPTION ) )
      {
        Log.log( Log.EXCEPTION, throwable );
      }
    }
  }

  /**
   * Returns the field itself rather than a copy, so changes made by a caller show up here.
   */
  public List<IServiceBrowser> getServiceBrowsers()
  {
    return serviceBrowsers;
  }

  /**
   * Matches the exact runtime class name and returns the first hit, or null when no registered
   * browser has that class.
   */
  public IServiceBrowser getServiceBrowser( String className )
  {
    for( IServiceBrowser browser : serviceBrowsers )
    {
      if( browser.getClass().getName().equals( className ) )
        return browser;
    }

    return null;
  }
}
