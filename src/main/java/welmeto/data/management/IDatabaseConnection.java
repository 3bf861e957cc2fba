/*
 * A database connection that is also a transaction context, with open/close, statement
 * preparation, observers and tracking of affected objects.
 */
package welmeto.data.management;

import java.sql.PreparedStatement;

public interface IDatabaseConnection extends ITransactionContext
{
  void open() throws Exception;

  void close() throws Exception;

  void registerAffected( DomainObject domainObject, IDataMapper dataMapper, int operation );

  void addObserver( Object observer );

  void removeObserver( Object observer );

  boolean isOpened() throws Exception;

  PreparedStatement prepareStatement( String query ) throws Exception;
}
