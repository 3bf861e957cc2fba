/*
 * Holds one paged SQL query in public fields that callers read and write directly: its id, SQL
 * text, page size, total rows, filter entries, domain object type and monitoring flag.
 */
package welmeto.data.management;

public class ActiveQuery
{
  public String QueryId;
  public String SqlQuery;
  public int PageSize;
  public int TotalRows;
  public java.util.Hashtable Filter;  
  public Class DomainObjectType;
  public boolean IsMonitored;

  public ActiveQuery( String sqlQuery, String queryId, int pageSize, boolean isMonitored, Class _class, java.util.Hashtable filter )
  {
    this.SqlQuery = sqlQuery;
    this.QueryId = queryId;
    this.DomainObjectType = _class;
    this.PageSize = pageSize;
    this.IsMonitored = isMonitored;
    this.Filter = filter;
  }

  public ActiveQuery( String sqlQuery, String queryId, int pageSize, boolean isMonitored, Class _class )
  {
    this.SqlQuery = sqlQuery;
    this.QueryId = queryId;
    this.DomainObjectType = _class;
    this.PageSize = pageSize;
    this.IsMonitored = isMonitored;
    // Starts with an empty filter table. The third constructor leaves Filter null.
    this.Filter = new java.util.Hashtable();
  }

  public ActiveQuery( String sqlQuery, int totalRows, int pageSize )
  {
    // The id is a fresh random UUID string. DomainObjectType and Filter stay null, and IsMonitored
    // stays false.
    this.QueryId = java.util.UUID.randomUUID().toString();
    this.SqlQuery = sqlQuery;
    this.PageSize = pageSize;
    this.TotalRows = totalRows;
  }
}
