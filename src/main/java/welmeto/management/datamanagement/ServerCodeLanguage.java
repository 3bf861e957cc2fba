/*
 * Identifies a server code language by id and display name; JAVA holds the id string for Java.
 */
package welmeto.management.datamanagement;

import welmeto.writer.IUseDirectFieldAccess;

public class ServerCodeLanguage implements IUseDirectFieldAccess
{
  public final static String JAVA = "java";

  public String Id;
  public String Name;

  public ServerCodeLanguage()
  {

  }

  public ServerCodeLanguage( String id, String name )
  {
    Id = id;
    Name = name;
  }
}
