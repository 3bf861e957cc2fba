package welmeto.exceptions;

/**
 * No inspection handler could describe the target service.
 */
public class InspectionException extends ServiceException
{
  private static final long serialVersionUID = 1L;

  public InspectionException( String target )
  {
    // The code stays 0, as the one-argument ServiceException constructor sets none.
    super( "Unable to inspect service " + target + ". The service may not exist or none of the inspection handlers can describe it." );
  }
}
