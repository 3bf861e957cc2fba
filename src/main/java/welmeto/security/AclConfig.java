/*
 * Keeps the server's user accounts, each a name with a password and a set of roles, in memory and
 * in WEB-INF/acl.xml. configure must run first: it fixes the file, reads it and registers every
 * user with the server's security. The edit methods then change only the in-memory maps, and
 * saveConfig rewrites the whole file from them.
 */
package welmeto.security;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import welmeto.config.ORBServerConfig;
import welmeto.util.Paths;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * The users of the server, with their passwords and roles, kept in WEB-INF/acl.xml:
 * &lt;acl&gt;&lt;user&gt;&lt;name/&gt;&lt;password/&gt;&lt;role/&gt;...&lt;/user&gt;...&lt;/acl&gt;.
 */
public class AclConfig implements ILoggingConstants
{
  /**
   * Set by configure even when the file is missing, so saveConfig can create it.
   */
  private File file;
  /**
   * Both maps are keyed by user name in insertion order, which saveConfig keeps in the file.
   */
  private final Map<String, String> passwords = new LinkedHashMap<String, String>();
  private final Map<String, Set<String>> roles = new LinkedHashMap<String, Set<String>>();

  /**
   * Loads the users into the server's security. Without a servlet context the file is looked up
   * under the application root Paths knows.
   */
  public void configure( ServletContext context )
  {
    // getRealPath can return null, e.g. when the application is not unpacked, and then the Paths
    // root is used.
    String root = context == null ? null : context.getRealPath( "" );
    file = new File( root == null ? Paths.getWelmeToPath() : root, "WEB-INF" + File.separator + "acl.xml" );

    if( !file.exists() )
    {
      if( Log.isLogging( INFO ) )
        Log.log( INFO, "No ACL file at " + file + ", the server has no users" );

      return;
    }

    try
    {
      // Any failure, such as a user without a name or password element, jumps to the catch and
      // leaves the users after it unloaded.
      NodeList users = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getElementsByTagName( "user" );
      ORBSecurity security = ORBServerConfig.getORBConfig().getSecurity();

      for( int i = 0; i < users.getLength(); i++ )
      {
        Element user = (Element) users.item( i );
        String name = user.getElementsByTagName( "name" ).item( 0 ).getTextContent().trim();
        NodeList roleElements = user.getElementsByTagName( "role" );
        Set<String> userRoles = new LinkedHashSet<String>();

        // Roles are trimmed, and repeated ones collapse while keeping their first position.
        for( int j = 0; j < roleElements.getLength(); j++ )
          userRoles.add( roleElements.item( j ).getTextContent().trim() );

        passwords.put( name, user.getElementsByTagName( "password" ).item( 0 ).getTextContent().trim() );
        // A repeated user name replaces the earlier entry in both maps.
        roles.put( name, userRoles );
        security.addUser( name, passwords.get( name ), userRoles.toArray( new String[ userRoles.size() ] ) );
      }
    }
    catch( Exception exception )
    {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to read the ACL file " + file, exception );
    }
  }

  /**
   * Changes made here and below reach the file only through saveConfig and are not passed to the
   * server's security.
   */
  public void addUser( String userName, String password )
  {
    passwords.put( userName, password );
    // For an existing name this replaces the password and clears the roles.
    roles.put( userName, new LinkedHashSet<String>() );
  }

  public void removeUser( String userName )
  {
    passwords.remove( userName );
    roles.remove( userName );
  }

  public void changePassword( String userName, String password )
  {
    passwords.put( userName, password );
  }

  public void addRoles( String userName, String[] userRoles )
  {
    // Unknown users are ignored.
    if( roles.containsKey( userName ) )
      roles.get( userName ).addAll( Arrays.asList( userRoles ) );
  }

  public void removeRoles( String userName, String[] userRoles )
  {
    if( roles.containsKey( userName ) )
      roles.get( userName ).removeAll( Arrays.asList( userRoles ) );
  }

  /**
   * Writes the users to the ACL file.
   */
  public void saveConfig() throws IOException
  {
    try
    {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      // The document is built from scratch, so the file ends up holding exactly the users in
      // memory.
      Element acl = (Element) document.appendChild( document.createElement( "acl" ) );

      for( String userName : passwords.keySet() )
      {
        Element user = (Element) acl.appendChild( document.createElement( "user" ) );
        user.appendChild( document.createElement( "name" ) ).setTextContent( userName );
        user.appendChild( document.createElement( "password" ) ).setTextContent( passwords.get( userName ) );

        for( String role : roles.get( userName ) )
          user.appendChild( document.createElement( "role" ) ).setTextContent( role );
      }

      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
      transformer.transform( new DOMSource( document ), new StreamResult( file ) );
    }
    catch( Exception exception )
    {
      // XML and I/O failures alike are reported as an IOException with the cause attached.
      throw new IOException( "Unable to save the ACL file " + file, exception );
    }
  }
}
