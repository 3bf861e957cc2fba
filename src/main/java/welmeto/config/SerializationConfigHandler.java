package welmeto.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The serialization section: whether the writer adds private fields to typed objects, whether
 * collections go as arrays (legacyCollectionSerialization yes sends ArrayCollections), and the
 * prefix that reserved keywords take as property names on the wire.
 */
public class SerializationConfigHandler extends ConfigHandler
{
  private static boolean privateFields;
  private static boolean collectionsAsArrays = true;
  private static String prefix = "_";
  private static final List<String> keywords = new CopyOnWriteArrayList<String>();

  public SerializationConfigHandler()
  {
    // These fields are static, so they are reset here. Without the clear, each configure would
    // append the keywords again.
    privateFields = false;
    collectionsAsArrays = true;
    prefix = "_";
    keywords.clear();
  }

  public String getSectionWrapperName()
  {
    return "serialization";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );
    Element section = (Element) getXMLNode();
    // Only exactly "yes" enables private fields. A missing element leaves them off.
    privateFields = "yes".equals( getValue( section, "serializePrivateFields" ) );
    // Collections go as arrays unless legacyCollectionSerialization is exactly "yes".
    collectionsAsArrays = !"yes".equals( getValue( section, "legacyCollectionSerialization" ) );

    if( getValue( section, "prefixKeywordsWith" ) != null )
      prefix = getValue( section, "prefixKeywordsWith" );

    // getElementsByTagName searches all descendants, so keyword elements count at any depth.
    // Duplicates are kept.
    NodeList list = section.getElementsByTagName( "keyword" );

    for( int i = 0; i < list.getLength(); i++ )
      keywords.add( list.item( i ).getTextContent().trim() );
  }

  private static String getValue( Element section, String name )
  {
    // This takes the first match in document order at any depth, or null when there is none.
    NodeList list = section.getElementsByTagName( name );
    return list.getLength() == 0 ? null : list.item( 0 ).getTextContent().trim();
  }

  public static boolean serializePrivateFields()
  {
    return privateFields;
  }

  public static void setSerializePrivateFields( boolean serialize )
  {
    privateFields = serialize;
  }

  public static boolean serializeCollectionsAsArrays()
  {
    return collectionsAsArrays;
  }

  public static void setSerializeCollectionsAsArrays( boolean asArrays )
  {
    collectionsAsArrays = asArrays;
  }

  public static String getPrefixForKeywords()
  {
    return prefix;
  }

  public static void setPrefixForKeywords( String prefixForKeywords )
  {
    prefix = prefixForKeywords;
  }

  /**
   * The reserved keywords; the live list, changed in place by the console.
   */
  public static List<String> getKeywords()
  {
    // Copy-on-write, so it can be iterated while the console edits it.
    return keywords;
  }

  /**
   * The name as sent to the client: prefixed when it is a reserved keyword.
   */
  public static String getWithPrefix( String name )
  {
    // The match is exact and case-sensitive. Example: with prefix "_" and keyword "class", "class"
    // goes out as "_class".
    return keywords.contains( name ) ? prefix + name : name;
  }

  /**
   * The name as the server knows it: without the prefix a reserved keyword took on the wire.
   */
  public static String getWithoutPrefix( String name )
  {
    // Example: "_class" comes back as "class". "_foo" stays as it is unless "foo" is a keyword.
    return name.startsWith( prefix ) && keywords.contains( name.substring( prefix.length() ) ) ? name.substring( prefix.length() ) : name;
  }
}
