package welmeto.config;

import org.w3c.dom.Node;

/**
 * The resultSet section: how many rows of a java.sql.ResultSet a reply carries (maxRows; 0, the
 * default, for all).
 */
public class ResultSetConfig extends ConfigHandler
{
  private static int maxRows;

  public ResultSetConfig()
  {
    // Resetting the static field drops an earlier configuration's limit.
    maxRows = 0;
  }

  public String getSectionWrapperName()
  {
    return "resultSet";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );
    String rows = getChildText( getXMLNode(), "maxRows" );

    // Without maxRows the limit stays 0, meaning all rows. A non-numeric value throws
    // NumberFormatException.
    if( rows != null )
      maxRows = Integer.parseInt( rows );
  }

  public static int getMaxRows()
  {
    return maxRows;
  }
}
