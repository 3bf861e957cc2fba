package welmeto.reader;

/**
 * A string read from a request.
 */
public class StringType extends ConcreteObject
{
  public StringType( String value )
  {
    // Adapts as the ConcreteObject it is; the target type decides any parsing.
    super( value );
  }
}
