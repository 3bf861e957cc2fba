/*
 * Holds the names that describe a many-to-many link: the referred element and field, the
 * intermediate element, its columns pointing to each side, and an identifier of the originating
 * table.
 */
package welmeto.management.datamanagement.codegen;

public class ManyToManyRelation
{
  String referElement;
  String referField;
  String intermElement;
  String intermReferColumn;
  String intermOriginColumn;
  /**
   * Unlike the other fields, which code in the same package can read directly, this one is
   * reachable only through its getter.
   */
  private String originTableIdentifier;
  
  /**
   * The arguments are stored in order, and the last one becomes originTableIdentifier.
   */
  public ManyToManyRelation( String _referElement, String _referField, String _intermElement, String _intermReferColumn, String _intermOriginColumn, String _originCoumnId )
  {
    referElement = _referElement;
    referField = _referField;
    intermElement = _intermElement;
    intermReferColumn = _intermReferColumn;
    intermOriginColumn = _intermOriginColumn;
    originTableIdentifier = _originCoumnId;
  }

  public String getReferElement()
  {
    return referElement;
  }
  
  public String getReferField()
  {
    return referField;
  }
  
  public String getIntermElement()
  {
    return intermElement;
  }
  
  public String getIntermReferColumn()
  {
    return intermReferColumn;
  }
  
  public String getIntermOriginColumn()
  {
    return intermOriginColumn;
  }

  public String getOriginTableIdentifier()
  {
    return originTableIdentifier;
  }  
}
