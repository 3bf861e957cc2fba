/*
 * Red5 application adapter that runs code generation through WDMFCodeGenerator and relays each
 * progress message to the calling client and to XsltExtention.
 */
package welmeto.management.datamanagement.codegen;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;

import welmeto.data.management.codegen.XsltExtention;

public class AppHandler extends ApplicationAdapter implements IProgressPrinter
{
  public int Generate( String strModel, String strIP, String strServer, int port ) throws Throwable
  {
    // The four-argument form always passes report as true.
    return Generate( strModel, strIP, strServer, port, true );
  }
  
  public int Generate( String strModel, String strIP, String strServer, int port, boolean report ) throws Throwable
  {
    WDMFCodeGenerator wdmfCodeGen = new WDMFCodeGenerator();
    return wdmfCodeGen.Generate( strModel, strIP, strServer, port, report );
  }

  public void reportProgress( String strProgress )
  {
    // Null outside a client call; then only XsltExtention receives the progress text.
    IConnection connLocal = Red5.getConnectionLocal();
    if( connLocal != null )
    {
      ( (IServiceCapableConnection) connLocal ).invoke( "onCodegenProcess", new Object[]{strProgress} );
    }
    XsltExtention.Progress( strProgress );
  }
}
