/*
 * Carries one page of query results, or an error code, back to a caller, with the paging position
 * derived either from an ActiveQuery or from an explicit page size and number.
 */
package welmeto.data.management;

import java.util.List;

import welmeto.writer.IUseDirectFieldAccess;

public class QueryResult implements IUseDirectFieldAccess
{
  public static final int ERROR_CODE_QUERY_NOT_FOUND = 1;

  public int PageSize;
  public boolean IsPaged;
  public boolean IsMonitored;
  public String QueryId;
  public int StartIndex;
  public int TotalRows;
  public Object Result;
  public int PageNumber;
  public boolean IsInitional;
  public int ErrorCode;

  public QueryResult()
  {
  }

  @SuppressWarnings("rawtypes")
  public QueryResult( String queryId, boolean isMonitored, List results )
  {
    IsMonitored = isMonitored;
    QueryId = queryId;
    StartIndex = 0;
    TotalRows = results.size();
    Result = results;
    IsInitional = true;
    // PageSize is never set by this constructor, so IsPaged is false here.
    IsPaged = PageSize > 0;
  }

  public QueryResult( ActiveQuery query )
  {
    this( query, 1 );
  }

  public QueryResult( ActiveQuery query, int pageNumber )
  {
    QueryId = query.QueryId;
    PageSize = query.PageSize;
    IsPaged = PageSize > 0;
    IsMonitored = query.IsMonitored;
    PageNumber = pageNumber;
    // Pages are one-based: page 3 with size 20 starts at row 40, and page 1 starts at 0.
    StartIndex = (PageNumber * PageSize) - PageSize;
    TotalRows = query.TotalRows;
    IsInitional = (PageNumber == 1);
  }

  public QueryResult(String queryId, int pageSize, int pageNumber)
  {
    this(queryId, pageSize, pageNumber, 0);
  }

  /**
   * IsPaged and IsMonitored are not set here and stay false, even when pageSize is positive.
   */
  public QueryResult(String queryId, int pageSize, int pageNumber, int totalRows)
  {
    PageSize = pageSize;
    QueryId = queryId;
    PageNumber = pageNumber;
    StartIndex = (PageNumber * PageSize) - PageSize;
    TotalRows = totalRows;
    IsInitional = (PageNumber == 1);
  }

  /**
   * Only QueryId and ErrorCode are set; the paging fields keep their zero defaults.
   */
  public static QueryResult queryNotFound(String queryId)
  {
    QueryResult result = new QueryResult();
    result.QueryId = queryId;
    result.ErrorCode = ERROR_CODE_QUERY_NOT_FOUND;

    return result;
  }
}
