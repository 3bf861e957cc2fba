package welmeto.util.log.policies;

import java.util.HashMap;

/**
 * Writes every record to one file, the parameter fileName (welmeto.log by default).
 */
public class SpecificFilePolicy extends FilePolicy
{
  public static final String NAME = "Specific File";

  public SpecificFilePolicy( HashMap params )
  {
    super( params );

    if( !parameters.containsKey( "fileName" ) )
      parameters.put( "fileName", "welmeto.log" );
  }

  public String getPolicyName()
  {
    return NAME;
  }

  protected String getCurrentFileName()
  {
    return resolve( parameters.get( "fileName" ) );
  }
}
