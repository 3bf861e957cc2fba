package welmeto.config;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The abstractClassMappings section: the concrete class the reader instantiates where an
 * argument, property or field asks for an abstract class or interface.
 */
public class AbstractMappingsConfig extends ConfigHandler
{
  /**
   * Shared by all instances. Hashtable takes no nulls, so a null name or mapped name makes
   * configureMapping throw NullPointerException.
   */
  private static final Map<String, String> mappedClasses = new Hashtable<String, String>();

  public AbstractMappingsConfig()
  {
    // Creating a section object drops every mapping read before, so reconfiguring starts empty.
    mappedClasses.clear();
  }

  public String getSectionWrapperName()
  {
    return "abstractClassMappings";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    // Only abstractClassMapping children count; text and other nodes are skipped. A repeated
    // className keeps the last mapping.
    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "abstractClassMapping" ) )
        configureMapping( getChildText( node, "className" ), getChildText( node, "mappedClassName" ) );
  }

  public void configureMapping( String className, String mappedClassName )
  {
    mappedClasses.put( className, mappedClassName );
  }

  public void removeMapping( String className, String mappedClassName )
  {
    // Only className is used, so the mapping is removed whatever it maps to.
    mappedClasses.remove( className );
  }

  /**
   * The concrete class name mapped to an abstract class or interface; null when it has none.
   */
  public static String getMappedClass( String className )
  {
    // A null className throws NullPointerException instead of returning null.
    return mappedClasses.get( className );
  }
}
