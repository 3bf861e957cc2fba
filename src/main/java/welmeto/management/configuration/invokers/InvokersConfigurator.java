/*
 * Manages the list of service invokers both in the XML configuration and in the running handler
 * list held by Handlers. Each invoker is identified by its fully qualified class name. getList and
 * lookup read the live handlers, while update, remove, add and updateInvokersSequence edit
 * serviceInvoker elements under the base Configurator's config node and then call save to persist
 * them. add and remove also change the running list, but update only rewrites XML text.
 * updateInvokersSequence reorders the live array and then rebuilds every child of the section from
 * it, so the saved file mirrors the runtime order.
 */
package welmeto.management.configuration.invokers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.config.InvokersConfig;
import welmeto.config.ORBServerConfig;
import welmeto.handler.Handlers;
import welmeto.handler.IInvocationHandler;
import welmeto.management.Configurator;
import welmeto.util.ObjectFactories;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class InvokersConfigurator extends Configurator< InvokersConfig, String >
{  
  private InvokersConfigurator()
  {

  }
  
  /**
   * Hook for the base Configurator: the invokers section of the server configuration is the config
   * it edits.
   */
  @Override
  protected InvokersConfig getConfig() 
  {
    return ORBServerConfig.getInvokersConfig();
  }

  /**
   * Element name for one invoker entry; add and updateInvokersSequence create their elements under
   * this same name.
   */
  @Override
  protected String getEachName() 
  {
    return "serviceInvoker";
  }
  
  private static InvokersConfigurator singleton;
  /**
   * Creates the instance on the first call and returns that same one afterwards.
   */
  public static InvokersConfigurator getInstance()
  {
    if ( singleton == null )
      singleton = new InvokersConfigurator();
    return singleton;
  }
  
  public void update( String invoker, String newInvoker ) throws IOException   
  {
    Node node =  super.findNode( invoker );
    if (node == null) 
    {
      if ( Log.isLogging( ILoggingConstants.ERROR ))
      {
        Log.log( ILoggingConstants.ERROR, String.format( "%s not found!", invoker ) );
      }
      return;
    }
    
    // Only the stored XML text changes; the running handler list keeps the old invoker.
    node.setTextContent( newInvoker );
    save();
  }
  
  public void remove( String invoker )  throws IOException 
  {
    super.removeNode( invoker, true );
    
    IInvocationHandler[] handlers = Handlers.getInvocationHandlers(); 
    // Removes at most one running handler: the first non-null one whose class name equals invoker
    // exactly, without trimming.
    for ( IInvocationHandler h : handlers )
    {
      if ( h == null )
        continue;
      
      if ( h.getClass().getName().equals( invoker ) )
      {
        Handlers.removeInvocationHandler( h );
        break;
      }
    }
  }
  

  /**
   * Moves invoker to index position by swapping: a fresh instance of invoker takes that slot, and
   * the handler previously there moves to invoker's old index. Example: handlers [A, B, C],
   * invoker C, position 0 gives oldPos 2 and the array [C', B, A], where C' is the new instance.
   * An out-of-range position, an empty name or a name that is not currently running leaves
   * everything unchanged.
   */
  public void updateInvokersSequence( String invoker, int position )
  {
    IInvocationHandler[] handlers = Handlers.getInvocationHandlers();
    if ( position >= handlers.length || position < 0)
      return;

    if ( invoker == null || invoker.length() == 0 )
      return;
    
    //we can not remove service invoker from DOM-document(XML-configuration) 
    //if created service object can't be cast to IInvocationHandler interface
    try 
    { 
      // The object is created before the lookup, so an invoker that is not running is still
      // instantiated before the method returns.
      Object invokerObject = ObjectFactories.createServiceObject( invoker );
      if ( !(invokerObject instanceof IInvocationHandler) )
        throw new RuntimeException( String.format( "Can't cast [%s] to IInvocationHandler", invokerObject ) );    
      
      IInvocationHandler old = handlers[ position ];
      int oldPos = lookup( invoker );
      if ( oldPos < 0)
        return;
      handlers[ position ] = (IInvocationHandler) invokerObject;
      handlers[ oldPos ] = old;
      
      // Every child, including whitespace text nodes, is removed so the section can be rewritten
      // purely from the array order.
      Node configNode = getConfigNode();
      Node node = configNode.getFirstChild();
      while(  node != null )
      {
        Node toRemoveNode = node;
        node = node.getNextSibling();
        configNode.removeChild( toRemoveNode );
      }
       
      for ( IInvocationHandler ih : handlers )
      {
        Node e =  configNode.getOwnerDocument().createElement( "serviceInvoker" );
        e.setTextContent( ih.getClass().getName() );
        configNode.appendChild( e );
        // Each element is followed by a newline and two spaces so the saved file stays indented.
        configNode.appendChild( configNode.getOwnerDocument().createTextNode( "\n  " ) );
      }
      
      save();
    }
    catch ( Exception e )
    {
      // Any exception from the block ends up here with this same message and is not rethrown,
      // including an IOException from save as well as a failed cast.
      if ( Log.isLogging( ILoggingConstants.ERROR ) )
      {
        Log.log( ILoggingConstants.ERROR,  "Invalid invoker class. Service invokers must implement the welmeto.handler.IInvocationHandler interface. " 
                                           + "Class name " + invoker );        
      }
      return;
    }
  }
  
  /** lookup handler position by class name */
  private int lookup( String name )
  {
    // -1 means no running handler has that class name.
    int res = -1;
    IInvocationHandler[] handlers = Handlers.getInvocationHandlers();
    for ( int i = 0;  i < handlers.length; i++ )
    {
      IInvocationHandler ih = handlers[ i ];
      if ( ih == null )
        continue;
      
      // Only the given name is trimmed, and the first match wins.
      if ( ih.getClass().getName().equals( name.trim() ) ) 
      {
        res = i;
        break;
      }
    }
    return res;
  }

  public String add( String def ) throws Exception 
  {
    Node configNode = getConfigNode();
    Document doc = configNode.getOwnerDocument();
    Node serviceInvokerElement =  doc.createElement( "serviceInvoker" );
    // The whitespace text nodes around the new element only format the saved XML.
    configNode.appendChild( doc.createTextNode( "\n  " ) );
    configNode.appendChild( serviceInvokerElement );
    configNode.appendChild( doc.createTextNode( "\n  " ) );
    // The new element has no content yet, so its text becomes exactly def.
    serviceInvokerElement.setTextContent( serviceInvokerElement.getTextContent() + def );
    configNode.appendChild( doc.createTextNode( "\n  " ) );
    // The file is saved before the invoker is registered at runtime, so if save throws, the
    // running handlers are not changed.
    save();
    
    //invoker will be added on run-time
    getConfig().configureInvoker( def );
    
    return def;
  }

  public List< String > getList() throws Exception 
  {
    // Built from the running handlers, not from the XML, in their current order with null slots
    // skipped.
    IInvocationHandler[] handlers = Handlers.getInvocationHandlers();
    ArrayList< String > res = new ArrayList< String >( handlers.length );
    for ( IInvocationHandler h : handlers )
    {
      if ( h == null )
        continue;
      
      res.add( h.getClass().getName() );
    }
    return res;
  }
}
