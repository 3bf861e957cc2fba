/*
 * Reads and edits serialization settings: the collection mode, private-field serialization, the
 * keyword prefix and the reserved keyword list. Each setter follows one pattern. It finds the XML
 * node through the base Configurator's findNode, changes the node's text, saves the file, and then
 * mirrors the change on the runtime SerializationConfigHandler. getSerializationSettings and
 * getList read back the runtime values rather than the XML.
 */
package welmeto.management.configuration.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.config.SerializationConfigHandler;
import welmeto.management.Configurator;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class SerializationConfigurator extends Configurator< SerializationConfigHandler, String >
{
  /**
   * Hook for the base Configurator: the ORB serialization handler is the config it edits.
   */
  @Override
  protected SerializationConfigHandler getConfig() 
  {
    return ORBServerConfig.getORBConfig().getSerializationConfig();
  }

  @Override
  protected String getEachName() 
  {
    return "serialization";
  }

  private SerializationConfigurator()
  {
  
  }
  
  private static SerializationConfigurator singleton;
  /**
   * Created on the first call, then reused.
   */
  public static SerializationConfigurator getInstance()
  {
    if ( singleton == null )
      singleton = new SerializationConfigurator();
    return singleton;
  }
  
 

  public SerializationSettings getSerializationSettings() throws Exception
  {
    SerializationSettings serializationSettings = new SerializationSettings();
    
    SerializationConfigHandler config = getConfig();
    // The settings flag is the inverse of the runtime serializeCollectionsAsArrays value.
    serializationSettings.setCollectionAsArrayCollection( !config.serializeCollectionsAsArrays() );
    serializationSettings.setPrefix( config.getPrefixForKeywords() );
    // Private-field serialization is read through ORBConfig, the same handler
    // enablePrivateFieldSerialization writes to.
    serializationSettings.setSerializePrivateFields( ORBConfig.getORBConfig().getSerializationConfig().serializePrivateFields() );
    
    List< String > list = getList();
    serializationSettings.setKeywords( list.toArray( new String[ list.size() ] ) );
    
    return serializationSettings;    
  }
  
  public boolean enablePrivateFieldSerialization( boolean enable ) throws IOException{
	  Node node =  super.findNode( "serializePrivateFields" );
	    if ( node != null )
	      node.setTextContent( enable? "yes": "no" );
	    // The file is saved and the runtime flag is updated even when the node is missing.
	    save();
	    ORBConfig.getORBConfig().getSerializationConfig().setSerializePrivateFields( enable );
	    return enable;
  }
  
  /**
   * Passing true writes yes to legacyCollectionSerialization and sets serializeCollectionsAsArrays
   * to false; getSerializationSettings then reports true again through its own inversion.
   */
  public boolean enableCollectionsAsArrayCollections( boolean enable ) throws IOException
  {
    Node node =  super.findNode( "legacyCollectionSerialization" );
    if ( node != null )
      node.setTextContent( enable? "yes": "no" );
    save();
    getConfig().setSerializeCollectionsAsArrays( !enable );
    return enable;
  }
  
  public String setPrefix( String prefix ) throws IOException
  {
    Node prefixKeywordsWith =  super.findNode( "keywordSubstitution/prefixKeywordsWith" );
    // Without the prefix node nothing is saved or applied, but the caller still gets prefix back.
    if ( prefixKeywordsWith == null )
      return prefix;

    prefixKeywordsWith.setTextContent( prefix );
    save();
    getConfig().setPrefixForKeywords( prefix );
    return prefix;
  }
  
  /**
   * Echoes the argument; no setting is stored.
   */
  public String serializeEnumAs( String enumSerializationType )
  {
    return enumSerializationType;
  }
  
  public String add( String def ) throws Exception 
  {
    // Keywords are keyword elements under keywordSubstitution/reservedKeywords; if that section is
    // absent, def is returned with no change.
    Node reservedKeywords =  super.findNode( "keywordSubstitution/reservedKeywords" );
    if ( reservedKeywords == null )
      return def;
    Document doc = reservedKeywords.getOwnerDocument();
    Node keywordElement = doc.createElement( "keyword" );
    keywordElement.setTextContent( def );
    reservedKeywords.appendChild( keywordElement );
    getConfigNode().appendChild( doc.createTextNode( "\n  " ) );
    save();
    // The runtime keyword collection is updated only after save returns.
    getConfig().getKeywords().add(def);
    return def;
  }

  public void remove( String def ) throws Exception
  {
    Node reservedKeywords =  super.findNode( "keywordSubstitution/reservedKeywords" );
    if (reservedKeywords == null) 
    {
      if ( Log.isLogging( ILoggingConstants.ERROR ))
      {
        Log.log( ILoggingConstants.ERROR, "'reservedKeywords' section not found" );
      }
      return;
    }
    
    Node eRemove = null;
    // Takes the first child whose whole text equals def exactly, without trimming; later
    // duplicates stay.
    for ( Node node = reservedKeywords.getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if ( def.equals( node.getTextContent() ) )
      {
        eRemove = node;
        break;
      }
    }
    if ( eRemove == null )
    {
      if ( Log.isLogging( ILoggingConstants.ERROR ) )
      {
        Log.log( ILoggingConstants.ERROR, String.format( "Can not remove keyword %s. Section not found", def ) );
      }
      return;
    }
    reservedKeywords.removeChild( eRemove );
    save();
    getConfig().getKeywords().remove(def);
  }

  public void update( String def, String newDef ) throws Exception
  {
    Node reservedKeywords =  super.findNode( "keywordSubstitution/reservedKeywords" );
    if ( reservedKeywords == null )
      return;
    Node eupdate = null;
    for ( Node node = reservedKeywords.getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if ( def.equals( node.getTextContent() ) )
      {
        eupdate = node;
        break;
      }
    }
    
    if ( eupdate == null )
    {
      if ( Log.isLogging( ILoggingConstants.ERROR ) )
      {
        Log.log( ILoggingConstants.ERROR, String.format( "Can not update keyword %s. Section not found", def ) );
      }
      return;
    }
    
    eupdate.setTextContent( newDef );
    save();
    // After the file is saved, the runtime collection swaps the old keyword for the new one.
    getConfig().getKeywords().remove(def);
    getConfig().getKeywords().add(newDef);
  }

  public List< String > getList() throws Exception 
  {
    // A copy of the runtime keywords, so changing the returned list does not alter the
    // configuration.
    return new ArrayList< String >( getConfig().getKeywords() );
  }

}
