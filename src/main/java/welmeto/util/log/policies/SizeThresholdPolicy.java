package welmeto.util.log.policies;

import java.io.File;
import java.util.HashMap;

/**
 * Starts a new numbered file, welmeto_&lt;n&gt;.log, once the current one reaches the parameter
 * fileSize, in kilobytes (1024 by default).
 */
public class SizeThresholdPolicy extends FilePolicy
{
  public static final String NAME = "File Size Threshold";

  private final long threshold;
  private int fileNumber = -1;

  public SizeThresholdPolicy( HashMap params )
  {
    super( params );

    if( !parameters.containsKey( "fileSize" ) )
      parameters.put( "fileSize", "1024" );

    threshold = Long.parseLong( parameters.get( "fileSize" ).trim() ) * 1024;
  }

  public String getPolicyName()
  {
    return NAME;
  }

  protected synchronized String getCurrentFileName()
  {
    // on the first record, continue after the files an earlier run left
    if( fileNumber < 0 )
    {
      fileNumber = 0;

      while( new File( fileName( fileNumber + 1 ) ).exists() )
        fileNumber++;

      if( fileNumber == 0 )
        fileNumber = 1;
    }

    if( new File( fileName( fileNumber ) ).length() >= threshold )
      fileNumber++;

    return fileName( fileNumber );
  }

  private String fileName( int number )
  {
    return resolve( "welmeto_" + number + ".log" );
  }
}
