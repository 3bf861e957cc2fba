package welmeto.v3types;

import welmeto.dispatch.Invoker;
import welmeto.message.Message;
import welmeto.registry.ServiceRegistry;
import welmeto.types.IAdaptingType;

/**
 * A remote call (flex.messaging.messages.RemotingMessage): operation on the class of the
 * destination. A remoting destination stands for its source class; another name is taken as a
 * class name; a destination whose source is "*" calls the class the client names as source.
 */
public class RemotingMessage extends V3Message
{
  private static final long serialVersionUID = 1L;

  public String source;
  public String operation;

  public V3Message execute( Message request )
  {
    try
    {
      // With a "*" mapping the client's source names the class; otherwise the destination name
      // itself is the target.
      String target = "*".equals( ServiceRegistry.getMapping( destination ) ) ? source : destination;
      // Part 0 holds the argument array as read from the wire, still unconverted, because setBody
      // put it there.
      IAdaptingType arguments = (IAdaptingType) ( (Object[]) body.body )[ 0 ];
      // The arguments are adapted only to IAdaptingType[], so each one stays unconverted here.
      Object result = Invoker.handleInvoke( request, target, operation, (Object[]) arguments.adapt( IAdaptingType[].class ) );
      return new AcknowledgeMessage( this, result );
    }
    catch( Exception exception )
    {
      return new ErrorMessage( this, exception );
    }
  }
}
