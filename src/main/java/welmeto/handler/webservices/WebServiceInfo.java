/*
 * Holds what a handler needs in order to call a service: the generated binding class, the SOAP
 * endpoint address and the WSDL URL, none of which change after construction.
 */
package welmeto.handler.webservices;

public class WebServiceInfo
  {
  private Class<?> bindingClass;
  private String endpoint;
  private String wsdlURL;


  public WebServiceInfo( Class<?> bindingClass, String endpoint, String wsdlURL )
    {
    this.bindingClass = bindingClass;
    this.endpoint = endpoint;
    this.wsdlURL = wsdlURL;
    }

  /**
   * Leaves bindingClass and wsdlURL null, so getBindingClass returns null for objects built this
   * way.
   */
  public WebServiceInfo( String endpoint )
  {
  this.endpoint = endpoint;
  }


  public Class<?> getBindingClass()
    {
    return bindingClass;
    }

  public String getEndpoint()
    {
    return endpoint;
    }

  public String getWSDLURL()
    {
    return wsdlURL;
    }
  }
