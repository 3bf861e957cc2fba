package welmeto.data.management;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlCommandOptions
{
  public boolean CreateIfNotFound = false;
  public boolean InitializeIfNotFound = false;
  public String Conditions = "";
  public ArrayList Include = new ArrayList();
  public ArrayList Select = new ArrayList();
  public ArrayList Group = new ArrayList();
  public Hashtable Fields = new Hashtable();

  public boolean IsStrongCondition()
  {
    // A condition counts as strong only when it has no lowercase " or " with surrounding spaces;
    // the test is case-sensitive.
    return Conditions.indexOf( " or " ) == -1;
  }

  /**
   * The query with each "@field " placeholder of Fields replaced by the field's value as a quoted
   * literal. All placeholders are replaced in one pass, so an inserted value is never scanned
   * again. Quotes inside a value are doubled, and so are backslashes when escapeBackslashes is set.
   */
  public String FillFields( String sqlQuery, boolean escapeBackslashes )
  {
    if( Fields.isEmpty() )
      return sqlQuery;

    StringBuilder names = new StringBuilder();

    for( Object field : Fields.keySet() )
      names.append( names.length() > 0 ? "|" : "" ).append( Pattern.quote( (String) field ) );

    Matcher matcher = Pattern.compile( "@(" + names + ") " ).matcher( sqlQuery );
    StringBuffer result = new StringBuffer();

    while( matcher.find() )
    {
      String value = String.valueOf( Fields.get( matcher.group( 1 ) ) );

      if( escapeBackslashes )
        value = value.replace( "\\", "\\\\" );

      matcher.appendReplacement( result, Matcher.quoteReplacement( "'" + value.replace( "'", "''" ) + "' " ) );
    }

    matcher.appendTail( result );
    return result.toString();
  }
}
