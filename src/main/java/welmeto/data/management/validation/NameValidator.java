package welmeto.data.management.validation;

import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Corrects a name into a legal Java identifier: characters that can't be in one become '_', and a
 * name that can't start one gets a leading '_'. Dots are kept, as namespaces have them.
 */
class NameValidator
{
  String validateCharsInName( String name, String description )
  {
    StringBuilder corrected = new StringBuilder();

    // Each char is tested alone, so a surrogate pair becomes two underscores.
    for( char c : name.toCharArray() )
      corrected.append( c == '.' || Character.isJavaIdentifierPart( c ) ? c : '_' );

    // An empty name becomes "_" and "1abc" becomes "_1abc"; a leading dot also gets '_' in front.
    if( corrected.length() == 0 || !Character.isJavaIdentifierStart( corrected.charAt( 0 ) ) )
      corrected.insert( 0, '_' );

    if( !name.equals( corrected.toString() ) && Log.isLogging( ILoggingConstants.INFO ) )
      Log.log( ILoggingConstants.INFO, "Invalid" + description + " \"" + name + "\" corrected to \"" + corrected + "\"" );

    return corrected.toString();
  }
}
