/*
 * Filters a service scan so that every service passes, no method does, and classes are chosen by
 * how they relate to ApplicationAdapter.
 */
package welmeto.management.messaging;

import java.lang.reflect.Method;

import org.red5.server.adapter.ApplicationAdapter;

import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceScannerFilter;

public class MessagingServiceScannerFilter extends ServiceScannerFilter
{
  @Override
  public boolean isUseClass( Class type )
  {
    // Accepts ApplicationAdapter itself and its supertypes, since the candidate is the receiver of
    // isAssignableFrom.
    return ( type.isAssignableFrom( ApplicationAdapter.class ) );
  }

  @Override
  public boolean isUseService( Service service )
  {
    return true;
  }

  @Override
  public boolean isUseMethod(Method method)
  {
    return false;
  }
}
