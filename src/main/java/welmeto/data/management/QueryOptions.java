/*
 * Holds paging, sorting and relation-loading settings for a query, built either directly from
 * numbers or from a loosely typed Hashtable of client options. The Hashtable constructor parses
 * numeric values, turns "name:desc" strings into SortField entries and records the owning mapper.
 * getRelations later filters LoadRelations for one mapper at a time, so the same options can be
 * handed to related mappers, and copy rebinds them to another owner. Convert writes only the
 * scalar settings back out.
 */
package welmeto.data.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import welmeto.util.ThreadContext;

@SuppressWarnings("rawtypes")
public class QueryOptions
{
  public ArrayList SortFields = new ArrayList();
  /**
   * Holds RelationInfo objects or plain strings; getRelations accepts both, reading strings
   * through toString.
   */
  public ArrayList LoadRelations = new ArrayList();

  public boolean IsPaged;
  public int PageSize;
  public boolean IsMonitored = true;
  public int Offset;
  public int Limit;
  /**
   * Mapper the options were built for or copied to; only that mapper receives relations named
   * without a dot.
   */
  private IDataMapper Owner;

  public QueryOptions( int offset, int limit, boolean isMonitored )
  {
    Offset = offset;
    Limit = limit;
    IsMonitored = isMonitored;
  }

  public QueryOptions( int offset, int limit, boolean isMonitored, int pageSize )
  {
    Offset = offset;
    Limit = limit;
    IsMonitored = isMonitored;
    PageSize = pageSize;
    IsPaged = PageSize > 0;
  }

  public QueryOptions( RelationInfo... relations )
  {
    addRelations( relations );
  }

  public void addRelations( RelationInfo... relations ) {
    Collections.addAll( LoadRelations, relations );
  }

  @SuppressWarnings("unchecked")
  public QueryOptions( Hashtable options, IDataMapper dataMapper )
  {
    Owner = dataMapper;

    if( options == null )
      return;

    if( options.containsKey( "PageSize" ) )
      PageSize = (int) Double.parseDouble( options.get( "PageSize" ).toString() );

    if( options.containsKey( "Limit" ) )
      Limit = (int) Double.parseDouble( options.get( "Limit" ).toString() );

    // Any value other than the exact string "true" turns monitoring off.
    if( options.containsKey( "Monitored" ) )
      IsMonitored = options.get( "Monitored" ).toString().equals( "true" );

    if( options.containsKey( "Offset" ) )
      Offset = (int) Double.parseDouble( options.get( "Offset" ).toString() );

    // The incoming offset is one-based, so 11 becomes index 10, while 0 stays 0.
    if( Offset > 0 )
      Offset--;

    if( (options.containsKey( "Sort" )) && (options.get( "Sort" ) instanceof Collection) )
    {
      for( Iterator it = ((Collection) options.get( "Sort" )).iterator(); it.hasNext(); )
      {
        String sort = (String) it.next();
        QueryOptions.SortField field = new SortField();
        int pos;
        if( (pos = sort.indexOf( ':' )) != -1 )
        {
          field.Name = sort.substring( 0, pos );
          String direction = sort.substring( pos + 1 );
          // Only "desc", in any letter case, flips the order; any other suffix keeps ascending.
          if( direction.toLowerCase().equals( "desc" ) ) // asc is default
            field.IsAsc = false;
        }
        else
        {
          field.Name = sort;
        }
        SortFields.add( field );
      }
    }

    if( options.containsKey( "LoadRelations" ) )
    {
      if( options.get( "LoadRelations" ) instanceof RelationInfo[] )
        Collections.addAll( LoadRelations, (RelationInfo[]) options.get( "LoadRelations" ) );
      else
        Collections.addAll( LoadRelations, (String[]) options.get( "LoadRelations" ) );
    }

    if( options.containsKey( "returnAsObject" ) )
      ThreadContext.getRuntimeConfig().put( "SerializeAsSimpleObject", options.get( "returnAsObject" ).toString().equals( "true" ) );

    IsPaged = PageSize > 0;
  }

  /**
   * Sort fields and relations are left out, and Offset is written zero-based, as stored.
   */
  public Hashtable Convert()
  {
    Hashtable result = new Hashtable();
    result.put( "PageSize", PageSize );
    result.put( "Limit", Limit );
    result.put( "Monitored", IsMonitored );
    result.put( "Offset", Offset );

    return result;
  }

  @SuppressWarnings("rawtypes")
  public ArrayList<RelationInfo> getRelations( IDataMapper mapper )
  {
   ArrayList<RelationInfo> results = new ArrayList<>();

    for( int i = 0; i < LoadRelations.size(); i++ )
    {
      Object o = LoadRelations.get( i );

      if( o instanceof RelationInfo )
      {
        // Keeps a typed relation only when the mapper is an instance of the class that encloses
        // the relation's own class.
        if( ((RelationInfo) o).getRelation().getClass().getEnclosingClass().isInstance( mapper ) )
          results.add( (RelationInfo) o );
      }
      else
      {
        String value = o.toString();

        int pos = value.indexOf( '.' );

        if( pos == -1 )
        {
          if( mapper == Owner )
          {
            // a plain relation name belongs to the owning mapper
            RelationInfo r = new RelationInfo( new DataMapper.Relation()
            {
              @Override
              public String toString()
              {
                return value;
              }
            } );
            results.add( r );
          }
        }
        else
        {
          String containerName = value.substring( 0, pos );
          containerName = mapper.getSafeName( containerName );

          String mapperName = mapper.getTableName();

          // strip the schema prefix from the table name
          int schemaPos = mapperName.indexOf( '.' );

          if( schemaPos != -1 )
            mapperName = mapperName.substring( schemaPos + 1 );

          // For example, table name "dbo.Orders" is compared as "Orders", so "Orders.Lines" yields
          // relation "Lines" when getSafeName turns "Orders" into "Orders".
          if( containerName.equals( mapperName ) )
          {
            final String relName = value.substring( pos + 1 );
            RelationInfo r = new RelationInfo( new DataMapper.Relation()
            {
              @Override
              public String toString()
              {
                return relName;
              }
            } );
            results.add( r );
          }

        }


      }
    }

    return results;
  }

  public class SortField
  {
    public String Name;
    public boolean IsAsc = true;
  }

  public QueryOptions copy( IDataMapper mapper )
  {
    // The four-argument constructor recomputes IsPaged from PageSize; the lists are new, but their
    // elements are shared with this object.
    QueryOptions result = new QueryOptions( Offset, Limit, IsMonitored, PageSize );
    result.Owner = mapper;
    result.SortFields = new ArrayList( SortFields );
    ArrayList list = new ArrayList( LoadRelations );
    result.LoadRelations = list;
    return result;
  }
}
