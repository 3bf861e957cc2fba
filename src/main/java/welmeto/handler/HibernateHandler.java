/*
 * Exposes a Hibernate Session as a remotely callable service for any target whose name ends in
 * "HibernateSession". inspect describes the service by merging the Session and Query method
 * descriptors that HibernateService.processMethod accepts. invoke opens a new session, stores it
 * in the thread context, and runs the call inside a transaction. Query calls are built by chaining
 * the steps in the argument array, starting from the session; every other call resolves against
 * Session directly. The session stays open after invoke returns until cleanup flushes, closes and
 * removes it.
 */
package welmeto.handler;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.metadata.ClassMetadata;

import welmeto.exceptions.ServiceException;
import welmeto.handler.hibernateutils.LockModeArgFactory;
import welmeto.inspection.MethodDescriptor;
import welmeto.inspection.ServiceDescriptor;
import welmeto.management.servicebrowser.browsers.HibernateBrowser;
import welmeto.management.servicebrowser.browsers.HibernateService;
import welmeto.reader.ArrayType;
import welmeto.reader.ConcreteObject;
import welmeto.types.IAdaptingType;
import welmeto.util.ClassInspector;
import welmeto.util.ClassLoaders;
import welmeto.util.IArgumentObjectFactory;
import welmeto.util.Invocation;
import welmeto.util.MethodLookup;
import welmeto.util.MethodMatches;
import welmeto.util.ObjectFactories;
import welmeto.util.ThreadContext;
import welmeto.util.ThrowableUtils;
import welmeto.util.Value;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class HibernateHandler implements IInvocationHandler, IInspectionHandler, ILoggingConstants, IHandlerConstants, MethodMatches
{
  /**
   * Static flag shared by every instance; each constructor call recomputes it, and invoke, inspect
   * and cleanup do nothing while it is false.
   */
  private static boolean isValid = true;
  /**
   * Maps a formal type's toString to a wrapper class in matches; an int parameter, whose toString
   * is "int", is checked as Integer.class before canAdaptTo.
   */
  public static Map<String, Class> typesMap = new HashMap<String, Class>();
  /**
   * Key under which invoke stores the open session in the thread context properties and cleanup
   * later reads it.
   */
  public static String HIBERNATE_SESSION = "hibernateSession";

  static
  {
    typesMap.put("int", Integer.class);
    typesMap.put("long", Long.class);
    typesMap.put("double", Double.class);
    typesMap.put("float", Float.class);
    typesMap.put("bool", Boolean.class);
    typesMap.put("char", Character.class);
    typesMap.put("byte", Byte.class);
    typesMap.put("void", Void.class);
    typesMap.put("short", Short.class);
  }

  public HibernateHandler()
  {
    isValid = HibernateIsInstalled();
    if( isValid )
      ObjectFactories.addArgumentObjectFactory( LockMode.class.getName(), new LockModeArgFactory() );
  }

  public static boolean HibernateIsInstalled()
  {
    boolean inst = false;
    try
    {
      // The probe class is loaded by name; a ClassNotFoundException is logged and leaves the
      // result false.
      inst = ClassLoaders.loadClass( "org.hibernate.proxy.HibernateProxy" ) != null;
    }
    catch (ClassNotFoundException e)
    {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, e );
    }

    return inst;
  }

  public String getName()
  {
    return "Hibernate Handler";
  }

  public static void cleanup()
  {
    if( !isValid )
      return;

    //
    // flush and close the session bound to the current thread
    //
    Session session = (Session)ThreadContext.getProperties().get( HIBERNATE_SESSION );

    if( session != null && session.isOpen() )
    {
      // Flushing before close writes pending changes; removing the entry means a later cleanup
      // finds no session and does nothing.
      session.flush();
      session.close();
      session = null;
      ThreadContext.getProperties().remove( HIBERNATE_SESSION );
    }
  }

  /**
   * Each argument is an Object[] holding a method name followed by its arguments, applied to the
   * result of the previous step. For example, steps [["createQuery", hql], ["setMaxResults", 10]]
   * call session.createQuery(hql) and then setMaxResults(10) on the returned query.
   */
  private Object constructQuery( Session session, Object[] args ) throws NoSuchMethodException
  {
    Object queryObj = session;
    for( Object arg : args )
    {
      Object[] parameters = (Object[]) arg;

      String methodName = (String) parameters[ 0 ];
      // Every occurrence of "Named" is removed from the step name before lookup.
      methodName = methodName.replace( "Named", "" );

      Object[] values = new Object[ parameters.length - 1 ];
      System.arraycopy( parameters, 1, values, 0, parameters.length - 1 );

      if( methodName.equals( "setBinary" ) )
        values[ 1 ] = convertToBytes( (int[]) values[ 1 ] );

      for( int j = 0; j < values.length; j++ )
        values[ j ] = new ConcreteObject( values[ j ] );

      Method method = MethodLookup.findMethod( queryObj.getClass(), methodName, values, this );
      queryObj = Invocation.invoke( queryObj, method, values );

      // A step that returns an Exception ends the chain, and the exception itself becomes the
      // result.
      if( queryObj instanceof Exception )
        return queryObj;
    }
    return queryObj;
  }

  public Value invoke( String targetObject, String function, Object[] arguments )
  {
    if( isValid && targetObject.endsWith( "HibernateSession" )  )
    {
      try
      {
        // A system resource with the target's name marks a different kind of service, so the
        // handler declines.
        if( ClassLoader.getSystemResource( targetObject ) != null )
          return null;      // this is not a Hibernate service. This handler should not process it

        Session session = HibernateBrowser.getSessionFactory().openSession();
        ThreadContext.getProperties().put( HIBERNATE_SESSION, session );
        Transaction transaction = session.beginTransaction();

        Object res = null;
        Method method = null;
        Object queryObj;

        if( function.equals( "list" ) || function.equals( "uniqueResult" ) || function.equals( "executeUpdate" ) )
        {
          // The first argument must be an ArrayType whose default adaptation yields the chain of
          // query steps.
          Object[] args = (Object[]) ( (ArrayType) arguments[ 0 ] ).defaultAdapt();
          queryObj = constructQuery( session, args );

          if( !(queryObj instanceof Exception) )
          {
            method = MethodLookup.findMethod( queryObj.getClass(), function, new Object[ 0 ] );

            // The first public method with this name and no parameters replaces the lookup result,
            // so the no-argument overload is the one invoked.
            for( Method m : queryObj.getClass().getMethods() )
            {
              if( m.getName().equals( function ) && m.getParameterTypes().length == 0 && m.getGenericParameterTypes().length == 0 )
              {
                method = m;
                break;
              }
            }
            res = Invocation.invoke( queryObj, method, new Object[ 0 ] );
          }
          else
            res = queryObj;
        }
        else
        {
          // Remote callers send "__delete", which maps to Session.delete.
          if( function.equals( "__delete" ) )
            function = "delete";

          method = findMethod( arguments, function );

          if( method == null )
            return null;

          // invoke the resolved method on the session
          res = Invocation.invoke( session, method, arguments );
          // A Query returned from a session method runs at once, and its list is returned instead
          // of the query.
          if( res instanceof Query )
          {
            Query q = (Query) res; 
            res = q.list();
          }
        }

        // A ServiceException result rolls back the transaction but is still returned wrapped in a
        // Value; any other result commits.
        if (res instanceof ServiceException)
        {
          transaction.rollback();
          return new Value(res);
        }

        transaction.commit();

        return new Value(res);
      }
      catch( Exception exception )
      {
        // Failures are logged with the stack trace, and execution falls through to return null.
        String message = exception.getMessage();
        
        if( message == null || message.isEmpty() )
          message = "Unable to invoke method of hibernate session  " + targetObject;
        
        message += " " + ThrowableUtils.getStackTraceString( exception );
        if( Log.isLogging( ERROR ) )
          Log.log( ERROR, message );
      }
    }
    return null;
  }

  public ServiceDescriptor inspect( String targetObject )
  {
    if( isValid && targetObject.endsWith( "HibernateSession" ) )
    {
      try
      {
        // Only Session's descriptor supplies the address and description; Query contributes
        // accepted methods alone.
        ServiceDescriptor serviceDescriptor = ClassInspector.inspectClass( Session.class );
        ServiceDescriptor newDescriptor = new ServiceDescriptor();

        newDescriptor.address = serviceDescriptor.address;
        newDescriptor.description = serviceDescriptor.description;

        for( MethodDescriptor methodDescriptor : serviceDescriptor.getFunctions() )
          if( HibernateService.processMethod( methodDescriptor ) )
            newDescriptor.addMethod( methodDescriptor );

        serviceDescriptor = ClassInspector.inspectClass( Query.class );

        for( MethodDescriptor methodDescriptor : serviceDescriptor.getFunctions() )
          if( HibernateService.processMethod( methodDescriptor ) )
            newDescriptor.addMethod( methodDescriptor );

        if( Log.isLogging( INFO ) )
          Log.log( INFO, "Hibernate handler has successfully inspected target service" );

        return newDescriptor;
      }
      catch( Exception exception )
      {
        String message = exception.getMessage();
        if( message == null || message.length() == 0 )
          message = "Unable to inspect Hibernate session object";

        message += " " + ThrowableUtils.getStackTraceString( exception );
        if( Log.isLogging( ERROR ) )
          Log.log( ERROR, message );

      }
    }
    return null;
  }

  /**
   * Resolves a Session method for the call and may rewrite the arguments in place. A
   * NoSuchMethodException is logged and yields null; other exceptions, including a missing
   * identifier field, propagate to invoke's catch.
   */
  private Method findMethod( Object[] arguments, String function ) throws Exception
  {
    Method method = null;

    try
    {
      // Resolve the 'get' method. Resolve the match of the entity name against data
      // model and adjust parameters to perform invocation against correct method.
      if( function.equals( "get" ) || function.equals( "load" ) )
      {
        // Both get and load are bound to the (String entity name, Serializable id) overload.
        method = Session.class.getMethod( function, String.class, Serializable.class );

        String alias = (String)( (IAdaptingType)arguments[ 0 ] ).adapt( String.class );
        ClassMetadata metadata = HibernateBrowser.getSessionFactory().getClassMetadata( alias );

        if( metadata == null )
        {
          Map<String, ClassMetadata> classesMetadata = HibernateBrowser.getSessionFactory().getAllClassMetadata();
          for( ClassMetadata classMetadata : classesMetadata.values() )
          {
            // A short alias matches the first entity whose full name ends in "." plus the alias,
            // so "Order" finds "shop.Order". The argument is then replaced with the full name.
            if( classMetadata.getEntityName().endsWith( "." + alias ) )
            {
              metadata = classMetadata;
              arguments[ 0 ] = new ConcreteObject( metadata.getEntityName() );
              break;
            }
          }
        }

        if( metadata == null )
          throw new Exception( "Unable to find entity - " + alias );

        // The identifier field is looked up among the mapped class's own declared fields, and its
        // type sets what the id argument adapts to. A Long id field, for example, turns the second
        // argument into a Long.
        Field pkField = metadata.getMappedClass( EntityMode.POJO )
                                .getDeclaredField( metadata.getIdentifierPropertyName() );

        Class idType = pkField.getType();

        arguments[ 1 ] = new ConcreteObject( ( (IAdaptingType)arguments[ 1 ] ).adapt( idType ) );
      }
      else
        method = MethodLookup.findMethod( Session.class, function, arguments );
    }
    catch( NoSuchMethodException exception )
    {
      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, "Unable to find method in class. method name " + function, exception );

      return null;
    }

    if( Log.isLogging( INFO ) )
      Log.log( INFO, "Resolved object. invoke - " + Session.class.getName() + ", method - " + function );

    return method;
  }

  // ----------------------------------------- Utility Methods

  private byte[] convertToBytes( int[] ints )
  {
    // Each int keeps only its low 8 bits, so 200 becomes -56 and 256 becomes 0.
    byte[] bytes = new byte[ ints.length ];
    for( int i = 0; i < ints.length; i++ )
      bytes[ i ] = (byte) ints[ i ];

    return bytes;
  }

  /**
   * Decides, in order, whether an argument fits a formal parameter. It matches when the argument's
   * class is a supertype of the formal class, or when the argument is not an IAdaptingType. A
   * registered factory for the formal class name decides next. After that, primitive names map to
   * wrappers, and two array types match. An argument whose default type directly extends Object
   * matches a formal Object. Otherwise canAdaptTo decides.
   */
  @Override
  public boolean matches( Method method, Object argument, Type formalArg )
  {
    if( formalArg instanceof Class && argument.getClass().isAssignableFrom( (Class) formalArg ) )
      return true;

    if( !( argument instanceof IAdaptingType ) )
      return true;

    IAdaptingType type = (IAdaptingType) argument;

    formalArg.toString();
    IArgumentObjectFactory factory = ObjectFactories.getArgumentObjectFactory( ( (Class) formalArg ).getName() );
    if( factory != null )
    { 
      Object o = factory.createObject( (IAdaptingType) argument );
      // The factory's own canAdapt judges the match against the class of the object it just
      // created from the argument.
      return factory.canAdapt( type, o.getClass() );
    }
    
    if(typesMap.containsKey( formalArg.toString()) )
      formalArg = typesMap.get( formalArg.toString() );

    if( ( (IAdaptingType) argument ).getDefaultType().isArray() && ( (Class)formalArg ).isArray() )
      return true;
    
    if( ((IAdaptingType) argument ).getDefaultType().getSuperclass().getSimpleName().equals( "Object" ) &&
        ((Class) formalArg ).getSimpleName().equals( "Object" ) )
      return true;
    
    return ( (IAdaptingType) argument ).canAdaptTo( formalArg );
  }
}
