/*
 * Turns an argument that wraps a "name" string into a Hibernate LockMode by exact, case-sensitive
 * comparison, and falls back to READ when no name matches.
 */
package welmeto.handler.hibernateutils;

import java.lang.reflect.Type;

import org.hibernate.LockMode;

import welmeto.reader.AnonymousObject;
import welmeto.reader.StringType;
import welmeto.types.IAdaptingType;
import welmeto.util.IArgumentObjectFactory;

public class LockModeArgFactory implements IArgumentObjectFactory
  {
  public Object createObject( IAdaptingType argument )
    {
    // The argument must be an AnonymousObject whose name property is a StringType, or a cast here
    // fails with ClassCastException.
    String name = (String)( (StringType)( (AnonymousObject)argument ).properties.get( "name" ) ).defaultAdapt();

    // Example: "write" matches no branch because equals is case-sensitive, so it yields READ
    // rather than WRITE.
    if( name.equals( "Forse" ) )
      return LockMode.FORCE;
    else if( name.equals( "None" ) )
      return LockMode.NONE;
    else if( name.equals( "Read" ) )
      return LockMode.READ;
    else if( name.equals( "Upgrade" ) )
      return LockMode.UPGRADE;
    else if( name.equals( "UpgradeNoWait" ) )
      return LockMode.UPGRADE_NOWAIT;
    else if( name.equals( "Write" ) )
      return LockMode.WRITE;
    else
      return LockMode.READ;
    }

  public boolean canAdapt( IAdaptingType type, Type destType )
    {
    return false;
    }
  }
