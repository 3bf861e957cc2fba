/*
 * Reads and edits the "serviceInspectors" section of the shared configuration DOM. Each
 * serviceInspector element's class name becomes an instance registered with Handlers as an
 * inspection handler. configure walks the section once. addInspector and removeInspector change
 * the DOM, save the whole configuration through ORBConfig, and then register or unregister the
 * matching handler, so the saved file and the live handler chain change together. Load and type
 * failures in configureInspector are logged rather than thrown, so one bad entry does not stop the
 * others.
 */
package welmeto.config;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.handler.Handlers;
import welmeto.handler.IInspectionHandler;
import welmeto.util.ObjectFactories;
import welmeto.util.log.Log;

class InspectorsConfig extends ConfigHandler
  {
  public String getSectionWrapperName()
    {
    return "serviceInspectors";
    }

  @Override
  public void configure( Node root )
    {
    super.configure( root );

    // Children also include whitespace text nodes, whose names never equal "serviceInspector", so
    // the name check skips them and only elements are configured.
    Node inspector = getXMLNode().getFirstChild();

    while( inspector != null )
      {
      if( inspector.getNodeName().equals( "serviceInspector" ) )
        {
        // Trimmed so that indentation and line breaks around the class name in the file do not
        // become part of the name.
        String className = inspector.getTextContent().trim();

        configureInspector( className );
        }

      inspector = inspector.getNextSibling();
      }
    }

  public void addInspector( String className ) throws IOException
    {
    Document doc = rootNode.getOwnerDocument();

    Node node = doc.createElement( "serviceInspector" );
    node.setTextContent( className );
    
    getXMLNode().appendChild( node );

    // The save happens before instantiation. If saveConfig throws IOException, the element stays
    // in the in-memory DOM but no handler is registered.
    ORBConfig.getORBConfig().saveConfig();
    configureInspector( className );
    }

  public void removeInspector( final String className ) throws IOException
    {
    if( className == null || className.length() == 0 )
      return;

    Node node = getXMLNode().getFirstChild();

    while( node != null )
      {
      // Matching uses the trimmed text. The break after removal means only the first matching
      // element is removed, even if the same class is listed twice.
      if( node.getNodeName().equals( "serviceInspector" ) &&
          node.getTextContent().trim().equals( className ) )
        {
        getXMLNode().removeChild( node );
        // The DOM is saved before the handler is looked up and removed, so a failing save leaves
        // the handler in the chain.
        ORBConfig.getORBConfig().saveConfig();

          // get the previously created instance of this inspector handler
        IInspectionHandler handler = Handlers.getInspectionHandler( className );

          // remove the inspector handler from orb's handlers chain
        Handlers.removeInspectionHandler( handler );
        break;
        }
      else
        {
        node = node.getNextSibling();
        }
      }
    }

  protected void configureInspector( String className )
    {
    if( className == null || className.length() == 0 )
      return;

    try
      {
      Object inspectorHandler = ObjectFactories.createServiceObject( className );

      // instanceof is also false for a null result, so both a wrong type and a null object are
      // logged here and never registered.
      if( !( inspectorHandler instanceof IInspectionHandler ) )
        {
        if( Log.isLogging( ERROR ) )
          Log.log( ERROR, "Invalid inspector class. Service inspectors must implement the welmeto.handler.IInspectionHandler interface. Class name " + className );

        return;
        }

      Handlers.addInspectionHandler( (IInspectionHandler)inspectorHandler );
      }
    catch( ClassNotFoundException e )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to load service inspector class " + className, e );
      }
    catch( InstantiationException e )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Default no arg constructor is missing. Unable to create an instance of service inspector with class name " + className, e );
      }
    catch( IllegalAccessException e )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to access default no arg constructor of class " + className, e );
      }
    catch( Throwable e )
      {
      // This catch takes anything else thrown while creating or registering, including runtime
      // errors, so configure still moves on to the next element.
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to register inspection handler with class name " + className + " due to exception: " + e.getMessage() );
      }        
    }
  }
