package welmeto.v3types;

import java.io.Serializable;
import java.lang.reflect.Type;

import welmeto.exceptions.AdaptingException;
import welmeto.types.IAdaptingType;

/**
 * The body of a V3 message: body is an Object[] whose element 0 is the payload. As an adapting type
 * it stands for that payload, so a message is written with its payload as the body.
 */
public class BodyHolder implements IAdaptingType, Serializable
{
  private static final long serialVersionUID = 1L;

  public Object body;

  public BodyHolder()
  {
  }

  public BodyHolder( Object[] body )
  {
    this.body = body;
  }

  private Object getPayload()
  {
    Object[] parts = (Object[]) body;
    // A null or empty array means there is no payload.
    return parts == null || parts.length == 0 ? null : parts[ 0 ];
  }

  public Class getDefaultType()
  {
    Object payload = defaultAdapt();
    // With no payload the type is Object, since null has no class.
    return payload == null ? Object.class : payload.getClass();
  }

  public Object defaultAdapt()
  {
    Object payload = getPayload();
    return payload instanceof IAdaptingType ? ( (IAdaptingType) payload ).defaultAdapt() : payload;
  }

  public Object adapt( Type type ) throws AdaptingException
  {
    Object payload = getPayload();
    // A value that is not an adapting type is already Java and is given as is, whatever type is
    // asked for.
    return payload instanceof IAdaptingType ? ( (IAdaptingType) payload ).adapt( type ) : payload;
  }

  public boolean canAdaptTo( Type type )
  {
    Object payload = getPayload();
    // Such a value is taken as fitting any type.
    return !( payload instanceof IAdaptingType ) || ( (IAdaptingType) payload ).canAdaptTo( type );
  }
}
