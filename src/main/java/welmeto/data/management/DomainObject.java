/*
 * Base for persisted records: each instance gets a generated record id, and subclasses supply the
 * uri, property matching, dirty tracking and cleanup.
 */
package welmeto.data.management;

import java.util.Hashtable;

import welmeto.util.ThreadContext;
import welmeto.util.UUID;

public abstract class DomainObject
{
  /**
   * Sets both ids to the same value. SerializeAsSimpleObject is read again from the thread's
   * runtime config on each call, and is false when the key is absent.
   */
  public void setActiveRecordId( String activeRecord )
  {
    ActiveRecordId = activeRecord;
    ActiveRecordUID = activeRecord;

    Boolean serializeAsSimpleObject = (Boolean) ThreadContext.getRuntimeConfig().get( "SerializeAsSimpleObject" );
    SerializeAsSimpleObject = serializeAsSimpleObject != null && serializeAsSimpleObject;
  }

  public String getActiveRecordId()
  {
    return ActiveRecordId;
  }

  public abstract String uri() throws Exception;

  public abstract boolean contains( Hashtable properties ) throws Exception;

  public enum ObjectStatus
  {
    DELETE, PERSIST, ADD,
  }

  /**
   * Field initializers run in declaration order, so ActiveRecordUID copies the freshly generated
   * key.
   */
  public String ActiveRecordId = new UUID().getKey();
  public String ActiveRecordUID = ActiveRecordId; // starts out the same as ActiveRecordId
  protected boolean SerializeAsSimpleObject;

  /**
   * By default returns the object itself; DataServiceClientRegistry sends this value as the
   * message's activeRecord.
   */
  public DomainObject extractSingleObject() throws Exception
  {
    return this;
  }

  public DataMapper createDataMapper( Database database )
  {
    throw new RuntimeException( "This functionality implemented from version 4.2" );
  }

  protected abstract void refreshHash();

  public abstract boolean isDirty();

  public abstract void cleanUp();
}
