package welmeto.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Converts nested property maps between the Hashtable form the destinations keep and the HashMap
 * form the console exchanges. Null values, which a Hashtable can't hold, are left out.
 */
public class HashClassConvertor
{
  public static Hashtable deepConvert( HashMap map )
  {
    Hashtable result = new Hashtable();
    copy( map, result );
    return result;
  }

  public static HashMap deepConvert( Hashtable table )
  {
    HashMap result = new HashMap();
    copy( table, result );
    return result;
  }

  @SuppressWarnings( "unchecked" )
  private static void copy( Map source, Map target )
  {
    // A null map gives an empty one.
    if( source == null )
      return;

    for( Object entry : source.entrySet() )
    {
      Object key = ( (Map.Entry) entry ).getKey();
      Object value = ( (Map.Entry) entry ).getValue();

      // Any nested HashMap becomes a Hashtable and any nested Hashtable a HashMap, whichever way
      // the outer map goes.
      if( value instanceof HashMap )
        value = deepConvert( (HashMap) value );
      else if( value instanceof Hashtable )
        value = deepConvert( (Hashtable) value );

      // Null keys, which a HashMap allows, are dropped as well.
      if( key != null && value != null )
        target.put( key, value );
    }
  }
}
