/*
 * Reads and edits the "serviceInvokers" section of the configuration DOM. Each listed class is
 * created through ObjectFactories and added to the Handlers invocation chain. configure registers
 * every serviceInvoker element. addInvoker and removeInvoker change the DOM, save the whole
 * configuration through ORBConfig, and then add or remove the live handler. Load and type failures
 * are logged, never thrown, so one bad entry does not stop the rest.
 */
package welmeto.config;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.handler.Handlers;
import welmeto.handler.IInvocationHandler;
import welmeto.util.ObjectFactories;
import welmeto.util.log.Log;

public class InvokersConfig extends ConfigHandler
  {
  public String getSectionWrapperName()
    {
    return "serviceInvokers";
    }

  @Override
  public void configure( Node rootNode )
    {
    super.configure( rootNode );

    // Whitespace text children have names that never equal "serviceInvoker", so only elements
    // reach configureInvoker.
    Node invoker = getXMLNode().getFirstChild();

    while( invoker != null )
      {
      if( invoker.getNodeName().equals( "serviceInvoker" ) )
        {
        String className = invoker.getTextContent().trim();

        configureInvoker( className );
        }

      invoker = invoker.getNextSibling();
      }
    }

  public void addInvoker( String className ) throws IOException
    {
    Document doc = rootNode.getOwnerDocument();

    Node node = doc.createElement( "serviceInvoker" );
    node.setTextContent( className );

    // The newline-and-two-space text nodes on either side keep the new element on its own indented
    // line in the saved file.
    getXMLNode().appendChild( doc.createTextNode( "\n  " ) );
    getXMLNode().appendChild( node );
    getXMLNode().appendChild( doc.createTextNode( "\n  " ) );

    // Saving first means a class that later fails to load still stays in the file and is tried
    // again at the next configure.
    ORBConfig.getORBConfig().saveConfig();
    configureInvoker( className );
    }

  public void removeInvoker( String className ) throws IOException
    {
    // Null, empty and the EvalControlDispatcher name all return at once, so that dispatcher can
    // never be removed through this method.
    if( className == null || className.length() == 0 || className.equals( "welmeto.dispatch.EvalControlDispatcher" ) )
      return;

    Node invoker = getXMLNode().getFirstChild();

    while( invoker != null )
      {
      // Matching uses trimmed text, and the break after removal means only the first matching
      // entry is removed.
      if( invoker.getNodeName().equals( "serviceInvoker" ) &&
          invoker.getTextContent().trim().equals( className ) )
        {
        getXMLNode().removeChild( invoker );
        ORBConfig.getORBConfig().saveConfig();

          // get the previously created instance of this invoker handler
        IInvocationHandler handler = Handlers.getInvocationHandler( className );

          // remove the invocation handler from orb's handlers chain
        Handlers.removeInvocationHandler( handler );
        break;
        }
      else
        {
        invoker = invoker.getNextSibling();
        }
      }
    }

  public void configureInvoker( String className )
    {
    if( className == null || className.length() == 0 )
      return;

    try
      {
      Object invokerHandler = ObjectFactories.createServiceObject( className );

      // A null from the factory also fails instanceof, so it is logged the same way as a wrong
      // type.
      if( !( invokerHandler instanceof IInvocationHandler ) )
        {
        if( Log.isLogging( ERROR ) )
          Log.log( ERROR, "Invalid invoker class. Service invokers must implement the welmeto.handler.IInvocationHandler interface. Class name " + className );

        return;
        }

      Handlers.addInvocationHandler( (IInvocationHandler)invokerHandler );
      }
    catch( ClassNotFoundException e )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to load service invoker class " + className, e );
      }
    catch( InstantiationException e )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Default no arg constructor is missing. Unable to create an instance of service invoker with class name " + className, e );
      }
    catch( IllegalAccessException e )
      {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to access default no arg constructor of class " + className, e );
      }
    catch( Throwable e )
      {
      // After the three reflective cases, this catch takes runtime errors from the factory or from
      // Handlers.addInvocationHandler, logging only the message.
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to register invocation handler with class name " + className + " due to exception: " + e.getMessage() );
      }
    }
  }
