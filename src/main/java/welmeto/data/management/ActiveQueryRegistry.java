/*
 * Keeps queries in a synchronized Hashtable keyed by QueryId; adding an existing id replaces the
 * earlier query.
 */
package welmeto.data.management;

import java.util.Hashtable;

public final class ActiveQueryRegistry
{
  private Hashtable<String, ActiveQuery> queries = new Hashtable<String, ActiveQuery>();

  public ActiveQuery add( ActiveQuery q )
  {
    queries.put( q.QueryId, q );
    return q;
  }

  public ActiveQuery get( String queryId )
  {
    return queries.get( queryId );
  }
}
