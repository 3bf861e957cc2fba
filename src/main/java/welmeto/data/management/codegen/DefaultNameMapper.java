/*
 * Maps database table and column names to Java-style identifiers. Class and property names come
 * straight from getSafeName. Relation properties prefix Related, with a trailing s for
 * many-to-many. getQuotedName wraps a name in the configurable prefix and suffix.
 * getBeanSpecificationName is a separate static helper that camel-cases all-uppercase underscore
 * names and ensures a valid first character.
 */
package welmeto.data.management.codegen;

import java.util.regex.Pattern;

/**
 * This is default name mapper. It replaces spaces, dashes and dots with underscores
 * and makes first letter uppercase.
 *
 *
 * To override name mapping create a class that implements <i>INameMapper</i> interface.
 */
public class DefaultNameMapper implements INameMapper
{

  public String schemaSeparator;
  public String quoteSuffix;
  public String quotePrefix;

  /**
   * The name must be non-empty, because the first character is indexed directly. Only that
   * character is uppercased; for example, order-item.v2 becomes Order_item_v2.
   */
  public static String getSafeName( String name )
  {
    String className = name.replace( ' ', '_' );
    className = className.replace( '-', '_' );
    className = className.replace( '.', '_' );

    char[] nameInChars = className.toCharArray();
    nameInChars[ 0 ] = Character.toUpperCase( nameInChars[ 0 ] );

    return new String( nameInChars );
  }

  /**
   * The pattern needs at least two characters, so a one-letter name also gets the underscore
   * prefix.
   */
  private static final Pattern NAME_VALIDATION_PATTERN = Pattern.compile( "^[a-zA-Z_$](.)+" );

  /**
   * Only all-uppercase names are camel-cased. Tracing ORDER_ITEM_ID: it is lowered to
   * order_item_id; the underscore at 5 uppercases index 6, and the one at 10 uppercases index 11.
   * Dropping the underscores gives orderItemId, and the result is OrderItemId. Mixed-case names
   * skip straight to validation.
   */
  public static String getBeanSpecificationName( String className )
  {
    if( className.equals( className.toUpperCase() ) )
    {
      className = className.toLowerCase();

      int index = 0;

      while( true )
      {
        if( index > 0 )
        {
          String buf = className.substring( index + 1 );

          if( buf.indexOf( '_' ) == -1 )
            break;
          else
            index = index + buf.indexOf( '_' ) + 1;
        }
        else
          index = className.indexOf( '_' );

        if( index > -1 && index + 1 < className.length() )
        {
          char[] chars = className.toCharArray();
          chars[ index + 1 ] = Character.toUpperCase( chars[ index + 1 ] );
          className = new String( chars );

          // Moving a leading underscore's index from 0 to 1 keeps the next pass in the index > 0
          // branch; left at 0, it would find the same underscore forever.
          if( index == 0 )
            index++;
        }
        else
          break;
      }

      className = className.replaceAll( "_", "" );
    }


    if( !NAME_VALIDATION_PATTERN.matcher( className ).matches() )
      className = "_" + className;

    char[] nameInChars = className.toCharArray();
    nameInChars[ 0 ] = Character.toUpperCase( nameInChars[ 0 ] );

    return new String( nameInChars );
  }

  public String getClassName( String databaseName, String tableName, String schemaName )
  {
    return getSafeName( tableName );
  }

  public String getPropertyName( String databaseName, String tableName, String schemaName, String columnName )
  {
    return getSafeName( columnName );
  }

  /**
   * A true result means getSafeName would change at most the first letter.
   */
  public static boolean isNameSafe( String name )
  {
    if( (name.indexOf( '-' ) != -1) || (name.indexOf( ' ' ) != -1) || (name.indexOf( '.' ) != -1) )
      return false;

    return true;
  }

  public String getChildProperty( String database, String table, String schemaTable, String childTable, String childSchemaTable, String key )
  {
    return "Related" + getSafeName( childTable );
  }


  public String getParentProperty( String database, String table, String schemaTable, String parentTable, String parentSchemaTable, String key )
  {
    return "Related" + getSafeName( parentTable );
  }


  public String getManyToManyProperty( String databaseName, String tableName, String schemaName )
  {
    return "Related" + getSafeName( tableName ) + "s";
  }

  /**
   * quotePrefix and quoteSuffix start null, and string concatenation turns null into the text
   * null.
   */
  public String getQuotedName( String name )
  {
    return quotePrefix + name + quoteSuffix;
  }

}
