/*
 * String constants for the kinds of column key: none, primary, unique and full-text.
 */
package welmeto.data.inspector;

public class ColumnKeyType
{
  final public static String NONE = "NONE";
  final public static String PRIMARY = "PRIMARY";
  final public static String UNIQUE = "UNIQUE";
  final public static String FULLTEXT = "FULLTEXT";
}
