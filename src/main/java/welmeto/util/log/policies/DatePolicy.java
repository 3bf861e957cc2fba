package welmeto.util.log.policies;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Starts a new file whenever the date, formatted with the parameter datePattern (yyyy-MM-dd by
 * default), changes: welmeto_&lt;date&gt;.log.
 */
public class DatePolicy extends FilePolicy
{
  public static final String NAME = "Date Based Logging";

  private final SimpleDateFormat format;

  public DatePolicy( HashMap params )
  {
    super( params );

    if( !parameters.containsKey( "datePattern" ) )
      parameters.put( "datePattern", "yyyy-MM-dd" );

    format = new SimpleDateFormat( parameters.get( "datePattern" ) );
  }

  public String getPolicyName()
  {
    return NAME;
  }

  protected synchronized String getCurrentFileName()
  {
    return resolve( "welmeto_" + format.format( new Date() ) + ".log" );
  }
}
