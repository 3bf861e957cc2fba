package welmeto.writer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

import welmeto.config.ClassMappingConfig;
import welmeto.config.CustomSerializersConfig;
import welmeto.config.ResultSetConfig;
import welmeto.config.SerializationConfigHandler;
import welmeto.config.SerializationIgnoreListConfig;
import welmeto.exceptions.ServiceException;
import welmeto.message.Body;
import welmeto.message.Message;
import welmeto.reader.INamedType;
import welmeto.service.ExcludeProperties;
import welmeto.service.ExcludeProperty;
import welmeto.types.IAdaptingType;
import welmeto.util.ObjectInspector;
import welmeto.util.ObjectProperty;
import welmeto.util.ThreadContext;
import welmeto.util.ThrowableUtils;
import welmeto.util.XmlUtil;

/**
 * Writes the reply of a request through the formatter of its protocol: one body per request body,
 * addressed to the request's response URI with /onResult or /onStatus, and each value by its kind.
 */
public class MessageWriter
{
  public static void writeObject( Message message, IProtocolFormatter formatter ) throws Exception
  {
    // Header count 0: the reply carries no headers.
    formatter.beginWriteMessage( 0 );
    formatter.beginWriteBodies( message.getBodyCount() );

    for( Body body : message.getBodies() )
    {
      formatter.beginWriteBody( body.getResponseTarget(), "null" );
      writeValue( body.getResponseData(), formatter );
      formatter.endWriteBody();
    }
  }

  /**
   * Writes a value: a custom serializer's class by it; null, strings, characters, enums (by name),
   * booleans, numbers, dates, XML nodes, byte arrays; exceptions as faults (code, description,
   * details, type, level); arrays; collections as arrays, or as ArrayCollections unless the
   * serialization section says arrays; maps and result set rows as untyped objects; other objects
   * as typed objects. A request value is written as its default Java value, an object of an
   * ignored class as null, an object written before in the same value as a reference.
   */
  public static void writeValue( Object value, IProtocolFormatter formatter ) throws Exception
  {
    // The request value is adapted first, so every check below sees the Java value.
    if( value instanceof IAdaptingType )
      value = ( (IAdaptingType) value ).defaultAdapt();

    // The writer is looked up by the runtime class. An ignored class is written as null even when
    // it has a writer.
    ITypeWriter writer = value == null ? null : CustomSerializersConfig.getWriter( value.getClass() );

    if( value == null || SerializationIgnoreListConfig.isIgnored( value.getClass() ) )
      formatter.writeNull();
    else if( writer != null )
      writer.write( value, formatter );
    else if( value instanceof String || value instanceof Character )
      formatter.writeString( value.toString() );
    else if( value instanceof Enum )
      formatter.writeString( ( (Enum) value ).name() );
    else if( value instanceof Boolean )
      formatter.writeBoolean( (Boolean) value );
    else if( value instanceof Number )
      formatter.writeNumber( (Number) value );
    else if( !formatter.writeReference( value ) )
      writeComplexValue( value, formatter );
  }

  private static void writeComplexValue( Object value, IProtocolFormatter formatter ) throws Exception
  {
    if( value instanceof Date )
      formatter.writeDate( (Date) value );
    else if( value instanceof Calendar )
      formatter.writeDate( ( (Calendar) value ).getTime() );
    else if( value instanceof Node )
      formatter.writeXML( XmlUtil.toString( (Node) value ) );
    else if( value instanceof byte[] )
      formatter.writeByteArray( (byte[]) value );
    else if( value instanceof Throwable )
      writeFault( (Throwable) value, formatter );
    else if( value.getClass().isArray() )
    {
      // Registered before its elements, so an element that contains the array refers back to it.
      // byte[] was already handled above.
      formatter.beginWriteArray( value, Array.getLength( value ) );

      for( int i = 0; i < Array.getLength( value ); i++ )
        writeValue( Array.get( value, i ), formatter );
    }
    else if( value instanceof Collection )
    {
      Collection collection = (Collection) value;
      // When the array is wrapped, the ArrayCollection stands for the collection in references and
      // the inner array is given null, so the collection is not remembered twice.
      boolean wrapped = !SerializationConfigHandler.serializeCollectionsAsArrays() && formatter.beginWriteArrayCollection( collection );
      formatter.beginWriteArray( wrapped ? null : collection, collection.size() );

      for( Object item : collection )
        writeValue( item, formatter );
    }
    else if( value instanceof Map )
    {
      // Keys are turned into text, so a null key becomes "null". Keys with the same text collapse
      // into the later value. The insertion order keeps names and values aligned.
      Map<String, Object> properties = new LinkedHashMap<String, Object>();

      for( Map.Entry entry : ( (Map<?, ?>) value ).entrySet() )
        properties.put( String.valueOf( entry.getKey() ), entry.getValue() );

      writeProperties( value, null, properties, formatter );
    }
    else if( value instanceof ResultSet )
      writeResultSet( (ResultSet) value, formatter );
    else
      writeBean( value, formatter );
  }

  private static void writeProperties( Object object, String typeName, Map<String, Object> properties, IProtocolFormatter formatter ) throws Exception
  {
    // The names are passed in the same order as the values that follow; sealed traits depend on
    // this.
    formatter.beginWriteObject( object, typeName, properties.keySet().toArray( new String[ properties.size() ] ) );

    for( Map.Entry<String, Object> property : properties.entrySet() )
    {
      formatter.writeFieldName( property.getKey() );
      writeValue( property.getValue(), formatter );
    }

    formatter.endWriteObject();
  }

  private static void writeFault( Throwable exception, IProtocolFormatter formatter ) throws Exception
  {
    Map<String, Object> fault = new LinkedHashMap<String, Object>();
    // Exceptions other than ServiceException get code 0.
    fault.put( "code", exception instanceof ServiceException ? ( (ServiceException) exception ).getCode() : 0 );
    // An exception without a message is described by its toString.
    fault.put( "description", exception.getMessage() == null ? exception.toString() : exception.getMessage() );
    fault.put( "details", ThrowableUtils.getStackTraceString( exception ) );
    fault.put( "type", exception.getClass().getName() );
    fault.put( "level", "error" );
    // Written as an untyped object, and the exception is registered for references.
    writeProperties( exception, null, fault, formatter );
  }

  /**
   * The rows, up to the result set section's limit, each an object of column label and value.
   */
  private static void writeResultSet( ResultSet resultSet, IProtocolFormatter formatter ) throws Exception
  {
    ResultSetMetaData meta = resultSet.getMetaData();
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    // 0 means no limit. The limit is checked before next(), so no row beyond it is consumed.
    int maxRows = ResultSetConfig.getMaxRows();

    while( ( maxRows == 0 || rows.size() < maxRows ) && resultSet.next() )
    {
      Map<String, Object> row = new LinkedHashMap<String, Object>();

      // JDBC columns start at 1. Labels are used so that aliases appear; duplicate labels keep the
      // last value.
      for( int i = 1; i <= meta.getColumnCount(); i++ )
        row.put( meta.getColumnLabel( i ), resultSet.getObject( i ) );

      rows.add( row );
    }

    // The rows go through writeValue as a list, so the collection setting applies to them.
    writeValue( rows, formatter );
  }

  /**
   * A typed object: its alias is the INamedType's name, else the class mapping's client class, else
   * the class name (none while SerializeAsSimpleObject is on). Its properties are the public
   * fields, then the bean getters (not for IUseDirectFieldAccess), then the other fields when the
   * serialization section asks for private fields; less @ExcludeProperty/@ExcludeProperties
   * names, and reserved keywords prefixed.
   */
  private static void writeBean( Object bean, IProtocolFormatter formatter ) throws Exception
  {
    Class type = bean.getClass();
    Map<String, Object> properties = new LinkedHashMap<String, Object>();

    // Public fields, including inherited ones. Static fields such as constants are skipped.
    for( Field field : type.getFields() )
      if( !Modifier.isStatic( field.getModifiers() ) )
        properties.put( field.getName(), getField( bean, field ) );

    if( !( bean instanceof IUseDirectFieldAccess ) )
    {
      Map<String, Object> values = new LinkedHashMap<String, Object>();
      ObjectInspector.getObjectProperties( type, bean, values, new ArrayList<ObjectProperty>(), false );

      // A public field wins over a getter with the same name.
      for( Map.Entry<String, Object> value : values.entrySet() )
        if( !properties.containsKey( value.getKey() ) )
          properties.put( value.getKey(), value.getValue() );
    }

    // Walks up to Object, taking non-static, non-transient fields not already named, including
    // private ones.
    if( SerializationConfigHandler.serializePrivateFields() )
      for( Class owner = type; owner != Object.class; owner = owner.getSuperclass() )
        for( Field field : owner.getDeclaredFields() )
          if( !Modifier.isStatic( field.getModifiers() ) && !Modifier.isTransient( field.getModifiers() ) && !properties.containsKey( field.getName() ) )
            properties.put( field.getName(), getField( bean, field ) );

    ExcludeProperty exclude = (ExcludeProperty) type.getAnnotation( ExcludeProperty.class );
    ExcludeProperties excludes = (ExcludeProperties) type.getAnnotation( ExcludeProperties.class );

    // Exclusions match Java names, before any prefix is added.
    if( exclude != null )
      properties.remove( exclude.propertyName() );

    if( excludes != null )
      properties.keySet().removeAll( Arrays.asList( excludes.propertyNames() ) );

    Map<String, Object> named = new LinkedHashMap<String, Object>();

    for( Map.Entry<String, Object> property : properties.entrySet() )
      named.put( SerializationConfigHandler.getWithPrefix( property.getKey() ), property.getValue() );

    String typeName = bean instanceof INamedType ? ( (INamedType) bean ).getTypeName() : ClassMappingConfig.getClientClass( type.getName() );

    // Only Boolean.TRUE counts; the string "true" does not.
    if( Boolean.TRUE.equals( ThreadContext.getRuntimeConfig().get( "SerializeAsSimpleObject" ) ) )
      typeName = null;
    else if( typeName == null )
      typeName = type.getName();

    writeProperties( bean, typeName, named, formatter );
  }

  private static Object getField( Object bean, Field field ) throws IllegalAccessException
  {
    // Needed for private fields and for public fields of non-public classes.
    field.setAccessible( true );
    return field.get( bean );
  }
}
