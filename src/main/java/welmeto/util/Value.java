package welmeto.util;

/**
 * The outcome of a handler: the returned object, or the exception the call ended with.
 */
public class Value
{
  private Object object;

  public Value()
  {
  }

  public Value( Object object )
  {
    this.object = object;
  }

  public Object getObject()
  {
    return object;
  }
}
