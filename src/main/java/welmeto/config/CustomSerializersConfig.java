/*
 * Reads customWriter entries, each a className and a writerClassName, from the section and keeps
 * one writer instance per class name in a static map that every instance shares. The writer looks
 * a type up through getWriter.
 */
package welmeto.config;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Node;

import welmeto.util.ClassLoaders;
import welmeto.util.log.Log;
import welmeto.writer.ITypeWriter;

/**
 * The customWriters section: classes whose objects the writer hands to a custom ITypeWriter.
 */
public class CustomSerializersConfig extends ConfigHandler
{
  private static final Map<String, ITypeWriter> writers = new Hashtable<String, ITypeWriter>();

  /**
   * Constructing a new section clears the writers of any earlier configuration, so each build
   * starts empty.
   */
  public CustomSerializersConfig()
  {
    writers.clear();
  }

  public String getSectionWrapperName()
  {
    return "customWriters";
  }

  @Override
  public void configure( Node root )
  {
    super.configure( root );

    for( Node node = getXMLNode().getFirstChild(); node != null; node = node.getNextSibling() )
      if( node.getNodeName().equals( "customWriter" ) )
        configureSerializer( getChildText( node, "className" ), getChildText( node, "writerClassName" ) );
  }

  public void configureSerializer( String className, String writerClassName )
  {
    try
    {
      // A writer class that fails to load, construct or cast is logged and skipped. A later entry
      // for the same class name replaces the earlier writer.
      writers.put( className, (ITypeWriter) ClassLoaders.loadClass( writerClassName ).newInstance() );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "unable to create custom serializer " + writerClassName + " for " + className, e );
    }
  }

  public void removeSerializer( String className )
  {
    writers.remove( className );
  }

  /**
   * The custom writer of a class or of its nearest superclass that has one; null when none has.
   */
  public static ITypeWriter getWriter( Class type )
  {
    // Walks up the superclass chain and never checks interfaces. For example, ArrayList is checked
    // first, then AbstractList, AbstractCollection and Object.
    for( ; type != null; type = type.getSuperclass() )
      if( writers.containsKey( type.getName() ) )
        return writers.get( type.getName() );

    return null;
  }
}
