/*
 * Keeps one process-wide set of class names, read from the className children of the section's XML
 * node, and tells whether a class or any of its superclasses is in that set. Constructing a
 * handler empties the set, so configure must follow construction to fill it again.
 */
package welmeto.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * The serializationIgnoreList section: classes (className entries) whose objects, and those of
 * their subclasses, the writer sends as null.
 */
public class SerializationIgnoreListConfig extends ConfigHandler
{
  private static final Set<String> ignored = Collections.synchronizedSet( new HashSet<String>() );

  public SerializationIgnoreListConfig()
  {
    ignored.clear();
  }

  public String getSectionWrapperName()
  {
    return "serializationIgnoreList";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "className" ) )
        ignored.add( node.getTextContent().trim() );
  }

  public static boolean isIgnored( Class type )
  {
    // Walks only the superclass chain, not interfaces: with "java.lang.Number" listed, Integer is
    // ignored but Comparable is not.
    for( ; type != null; type = type.getSuperclass() )
      if( ignored.contains( type.getName() ) )
        return true;

    return false;
  }
}
