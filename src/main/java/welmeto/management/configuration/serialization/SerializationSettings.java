/*
 * Carries serialization settings to management callers as public fields with matching getters and
 * setters; SerializationConfigurator fills every field except EnumSerializationType.
 */
package welmeto.management.configuration.serialization;

import java.util.Arrays;

public class SerializationSettings
{
  public boolean SerializePrivateFields;
  /**
   * True when collections are not serialized as arrays, which is the inverse of the runtime
   * handler's flag.
   */
  public boolean CollectionAsArrayCollection;
  public String EnumSerializationType;
  /**
   * Snapshot of the reserved keywords taken from the runtime list.
   */
  public String[] Keywords;
  public String Prefix;
	
  public boolean isSerializePrivateFields()
  {
    return SerializePrivateFields;
  }

  public void setSerializePrivateFields(boolean serializePrivateFields)
  {
    SerializePrivateFields = serializePrivateFields;
  }
	
  public boolean isCollectionAsArrayCollection()
  {
    return CollectionAsArrayCollection;
  }

  public void setCollectionAsArrayCollection( boolean collectionAsArrayCollection )
  {
    CollectionAsArrayCollection = collectionAsArrayCollection;
  }

  public String getEnumSerializationType()
  {
    return EnumSerializationType;
  }

  public void setEnumSerializationType( String enumSerializationType )
  {
    EnumSerializationType = enumSerializationType;
  }

  public String[] getKeywords()
  {
    return Keywords;
  }

  public void setKeywords( String[] keywords )
  {
    Keywords = keywords;
  }

  public String getPrefix()
  {
    return Prefix;
  }

  public void setPrefix( String prefix )
  {
    Prefix = prefix;
  }

  @Override
  public String toString()
  {
    // Arrays.toString prints the keyword contents, or null when Keywords is unset.
    return "ISerializationSettings [CollectionAsArrayCollection=" + CollectionAsArrayCollection + ", EnumSerializationType=" + EnumSerializationType
        + ", Keywords=" + Arrays.toString( Keywords ) + ", Prefix=" + Prefix + ", SerializePrivateFields=" + SerializePrivateFields + "]";
  }
  
  
  
}
