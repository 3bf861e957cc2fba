/*
 * Contract for data mappers: their connection, table name, name escaping, and a test for whether
 * an object matches an active query.
 */
package welmeto.data.management;

public interface IDataMapper
{
  // operations
  static public final int OPERATION_CREATE = 1;
  static public final int OPERATION_REMOVE = 2;
  static public final int OPERATION_UPDATE = 3;
  static public final int OPERATION_SAVE   = 4;

  // operations for DataService entries
  static public final int update = 0;
  static public final int delete = 1;
  static public final int create = 2;

  IDatabaseConnection getConnection();

  boolean IsInQuery( DomainObject domainObject, ActiveQuery query ) throws Exception;

  String getSafeName( String properName );

  String getTableName();
}
