/*
 * Opens a database connection only if it was closed and then takes ownership of it for close,
 * commit and rollback.
 */
package welmeto.data.management;

public class DatabaseConnectionMonitor
{
  private IDatabaseConnection connection = null;

  public DatabaseConnectionMonitor( IDatabaseConnection databaseConnection ) throws Exception
  {
    // When the connection is already open, connection stays null, so every method is a no-op and
    // whoever opened it stays in charge.
    if( !databaseConnection.isOpened() )
    {
      databaseConnection.open();
      connection = databaseConnection;
    }
  }

  public void close() throws Exception
  {
    if( connection != null )
      connection.close();
  }

  public void commitTransaction() throws Exception
  {
    if( connection != null )
      connection.commitTransaction();
  }

  public void rollbackTransaction() throws Exception
  {
    if( connection != null )
      connection.rollbackTransaction();
  }
}
