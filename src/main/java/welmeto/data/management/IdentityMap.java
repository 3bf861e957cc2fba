/*
 * Tracks seen domain objects by their uri() strings in a list; equal URIs count as one object, so
 * registering twice keeps a single entry.
 */
package welmeto.data.management;

import java.util.ArrayList;

public class IdentityMap
{
  private ArrayList<String> items = new ArrayList();

  public void register( DomainObject object ) throws Exception
  {
    String uri = object.uri();

    if( !( items.contains( uri ) ) )
      items.add( uri );
  }

  public boolean contains( DomainObject object ) throws Exception
  {
    return items.contains( object.uri() );
  }

  public void remove( DomainObject object ) throws Exception
  {
    items.remove( object.uri() );
  }
}
