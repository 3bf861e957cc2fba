/*
 * Copies the shipped Flex configuration folder into a temporary directory, adds a proxy service
 * definition to it and runs FlexProxyServiceConfig over that folder. The assertions read the
 * static fields of ProxyDestination for the connection-manager, lax SSL and external proxy
 * settings. They count HttpAdapter constructions to show which adapter definitions were
 * instantiated, and look up the destination through the DataServices destination manager. The
 * temporary folder is deleted whether or not the assertions pass.
 */
package welmeto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.util.IO;
import org.junit.Test;

import welmeto.v3types.core.DataServices;
import welmeto.v3types.core.IAdapter;
import welmeto.v3types.core.IDestination;
import welmeto.v3types.core.ProxyDestination;

/**
 * A proxy-config.xml beside the shipped Flex files, read as the configuration build reads the
 * Flex folder.
 */
public class FlexProxyServiceConfigTest
{
  /**
   * The default adapter definition names this class; its constructor counts instances, so the test
   * can tell whether configuring built one.
   */
  public static class HttpAdapter implements IAdapter
  {
    /**
     * Static and never reset, so the test compares with the count taken just before configuring
     * instead of a fixed number.
     */
    static int made;

    public HttpAdapter()
    {
      made++;
    }
  }

  /**
   * Besides the valid default adapter, one definition names a class that does not exist and one
   * has no class at all; configuring must get past both, and only one HttpAdapter may be made.
   */
  private static final String PROXY_CONFIG = "<service id=\"proxy-service\" class=\"flex.messaging.services.HTTPProxyService\">"
      + "<properties><connection-manager><max-total-connections>100</max-total-connections>"
      + "<default-max-connections-per-host>2</default-max-connections-per-host></connection-manager>"
      + "<allow-lax-ssl>true</allow-lax-ssl>"
      + "<external-proxy><server>proxy.local</server><port>3128</port><nt-domain>CORP</nt-domain><username>bob</username></external-proxy></properties>"
      + "<adapters><adapter-definition id=\"missing\" class=\"no.such.Adapter\"/><adapter-definition id=\"blank\"/>"
      + "<adapter-definition id=\"http-proxy\" class=\"" + HttpAdapter.class.getName() + "\" default=\"true\"/></adapters>"
      + "<destination id=\"catalog\"><properties><url>http://localhost/catalog</url></properties></destination></service>";

  @Test
  public void proxyConfigurationFillsTheProxySettingsAdaptersAndDestinations() throws Exception
  {
    File flex = Files.createTempDirectory( "proxy-flex" ).toFile();

    try
    {
      IO.copyDir( new File( "src/main/webapp/WEB-INF/flex" ), flex );
      Files.write( new File( flex, "proxy-config.xml" ).toPath(), PROXY_CONFIG.getBytes( "UTF-8" ) );
      ORBServerConfig.config( null );
      int made = HttpAdapter.made;

      new FlexProxyServiceConfig().configure( flex.getPath() );

      assertEquals( 100, ProxyDestination.maxTotalConnections );
      assertEquals( 2, ProxyDestination.defaultMaxConnectionsPerHost );
      assertTrue( ProxyDestination.allowLaxSSL );
      assertEquals( "proxy.local:3128 CORP bob", ProxyDestination.server + ":" + ProxyDestination.port + " " + ProxyDestination.ntDomain + " " + ProxyDestination.userName );
      // Exactly one new instance: only the definition with a loadable class was instantiated, and
      // only once.
      assertEquals( made + 1, HttpAdapter.made );

      IDestination catalog = DataServices.getInstance().getDestinationManager().getDestination( "catalog" );
      assertTrue( catalog instanceof ProxyDestination );
      // The destination keeps its url property as written in the XML.
      assertEquals( "http://localhost/catalog", catalog.getProperty( "url" ) );
    }
    finally
    {
      IO.delete( flex );
    }
  }
}
