/*
 * Commits or rolls back a transaction and carries its synchronization scope.
 */
package welmeto.data.management;

public interface ITransactionContext
{

  void commitTransaction() throws Exception;

  void rollbackTransaction() throws Exception;

  SynchronizationScope getSynchronizationScope();

  void setSynchronizationScope( SynchronizationScope synchronizationScope );
}
