/*
 * Describes one service browser as a class name plus a map from property name to its list of
 * values; ServiceBrowserConfigurator builds these in getList and reads them in add, update and
 * remove.
 */
package welmeto.management.configuration.servicebrowsers;

import java.util.List;
import java.util.Map;

public class ServiceBrowserDefinition
{
  private String serviceBrowserClass;
  /**
   * Left null when no properties element was read; each list keeps its values in document order.
   */
  private Map<String, List<String>> properties;

  public ServiceBrowserDefinition()
  {
  }

  public ServiceBrowserDefinition(String serviceBrowserClass, Map<String, List<String>> properties)
  {
    this.serviceBrowserClass = serviceBrowserClass;
    this.properties = properties;
  }

  public String getServiceBrowserClass()
  {
    return serviceBrowserClass;
  }

  public void setServiceBrowserClass( String serviceBrowserClass )
  {
    this.serviceBrowserClass = serviceBrowserClass;
  }

  public Map<String, List<String>> getProperties()
  {
    return properties;
  }

  public void setProperties( Map<String, List<String>> properties )
  {
    this.properties = properties;
  }

  /**
   * Joins the values, putting a space after each one, so [a, b] gives "a b " with a trailing
   * space.
   */
  private String toListString( List<String> list )
  {
    StringBuilder bf = new StringBuilder();
    for( String s : list )
    {
      bf.append( s ).append( " " );
    }
    return bf.toString();
  }

  /**
   * Renders as ServiceDefinition cls [{k}=(v1 v2 )]; a null properties map gives empty brackets.
   * update uses this text in its log message.
   */
  @Override
  public String toString()
  {
    StringBuilder bf = new StringBuilder();
    if( properties != null )
    {
      for( String s : properties.keySet() )
      {
        bf.append( String.format( "{%s}=(%s)", s, toListString( properties.get( s ) ) ) );
      }
    }
    return String.format( "ServiceDefinition %s [%s]", serviceBrowserClass, bf.toString() );
  }
}
