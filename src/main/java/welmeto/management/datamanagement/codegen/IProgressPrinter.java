/*
 * Callback that receives code generation progress as text.
 */
package welmeto.management.datamanagement.codegen;

public interface IProgressPrinter 
{
  void reportProgress( String strProgress );
}
