/*
 * Identifies a client code language by id and display name; the constants hold the ids for
 * ActionScript and JavaScript.
 */
package welmeto.management.datamanagement;

import welmeto.writer.IUseDirectFieldAccess;

public class ClientCodeLanguage implements IUseDirectFieldAccess
{
  public final static String AS = "actionscript";
  public final static String JS = "javascript";

  public String Id;
  public String Name;

  public ClientCodeLanguage()
  {
  }

  public ClientCodeLanguage( String id, String name )
  {
    Id = id;
    Name = name;
  }
}
