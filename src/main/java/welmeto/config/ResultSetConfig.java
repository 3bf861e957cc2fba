package welmeto.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The resultSet section: how many rows of a java.sql.ResultSet a reply carries (maxRows; 0, the
 * default, for all).
 */
public class ResultSetConfig extends ConfigHandler
{
  private static int maxRows;

  public ResultSetConfig()
  {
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
    NodeList list = ( (Element) getXMLNode() ).getElementsByTagName( "maxRows" );

    if( list.getLength() > 0 )
      maxRows = Integer.parseInt( list.item( 0 ).getTextContent().trim() );
  }

  public static int getMaxRows()
  {
    return maxRows;
  }
}
