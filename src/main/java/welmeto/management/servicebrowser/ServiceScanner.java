/*
 * Turns a Java class into a tree of nodes that describes it as a service: its package becomes a
 * chain of ServiceNamespace nodes, its accepted methods become ServiceMethod nodes, and every
 * argument, return and field type becomes a ServiceDataType. Type mapping is recursive, covering
 * generics, arrays, collections, maps, enums and plain objects through their fields, bean
 * properties and superclasses. One scanner keeps state across calls: a cache of mapped types keyed
 * by canonical name, a record of actual generic arguments per raw type, and a growing set of
 * excluded property names. Failures are logged and recorded on the Service as ErrorText and
 * IsError rather than thrown.
 */
package welmeto.management.servicebrowser;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import welmeto.config.CodegenConfig;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.config.SerializationConfigHandler;
import welmeto.management.security.SecurityConfigurator;
import welmeto.service.ExcludeProperties;
import welmeto.service.ExcludeProperty;
import welmeto.service.NotInvocableMethod;
import welmeto.service.ParameterNames;
import welmeto.util.ClassLoaders;
import welmeto.util.ClassUtils;
import welmeto.util.KeyValuePair;
import welmeto.util.ObjectInspector;
import welmeto.util.ObjectProperty;
import welmeto.util.ThreadContext;
import welmeto.util.classreader.ParamNameExtractor;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;
import welmeto.util.reflect.MethodUtils;
import welmeto.util.reflect.TypeUtils;

public class ServiceScanner implements ILoggingConstants
{
  ArrayList namespaces;
  /**
   * Matching is by name only, so any overload a service declares under one of these names is
   * skipped as well.
   */
  static HashSet<String> excludedMethods = new HashSet<String>();

  static
  {
		excludedMethods.add( "equals" );
		excludedMethods.add( "toString" );
		excludedMethods.add( "getClass" );
		excludedMethods.add( "hashCode" );
		excludedMethods.add( "notify" );
		excludedMethods.add( "notifyAll" );
		excludedMethods.add( "wait" );
  }

  /**
   * Subclasses can override this to change which method names getServiceMethods skips.
   */
  protected HashSet<String> getExcludeMethods()
  {
    return excludedMethods;
  }

  /**
   * Read once at class load; several methods below fetch the configuration again into a local
   * variable of the same name, which hides this field.
   */
  static SerializationConfigHandler serializationConfig =
          ORBConfig.getORBConfig().getSerializationConfig();

  Set< String > userExcludeList;
  /**
   * Keyed by canonical class name; entries are added before a type's element or field types are
   * mapped, so a type that refers to itself finds its own entry instead of recursing without end.
   */
  Hashtable< String, ServiceDataType > typeCache;
  Hashtable namespaceCash;
  IServiceScannerFilter filter;
  ServiceNodeMap namespaceMap;
  /**
   * Maps a raw generic type to its type-parameter names and the actual arguments last seen for
   * them; a later parameterization of the same raw type overwrites the earlier one.
   */
  Hashtable< Type, Hashtable< String, Type > > genericNameToTypeMappings;

  public ServiceScanner()
  {
    init( new ServiceScannerFilter() );
  }

  public ServiceScanner( IServiceScannerFilter filter)
  {
    init( filter );
  }

  private void init( IServiceScannerFilter filter )
  {
    namespaceMap = new ServiceNodeMap();
    typeCache = new Hashtable();
    namespaceCash = new Hashtable();
    userExcludeList = new HashSet();
    genericNameToTypeMappings = new Hashtable<Type, Hashtable<String, Type>>();
    this.filter = filter;
  }

  /**
   * Walks the directory tree and adds every .class file found at any depth to
   * namespace.ChildrenCount, so nested calls need no return value. Counts add to whatever the
   * namespace already holds. path must name an existing directory, since listFiles returns null
   * for anything else.
   */
  public static boolean isEmpty( ServiceNamespace namespace, String path )
  {
    File dir = new File( path );
    File[] children = dir.listFiles();
    for( int i = 0; i < children.length; i++ )
    {
      if( children[ i ].isDirectory() )
        isEmpty( namespace, path + File.separator + children[ i ].getName() );
      else
      {
        if( children[ i ].getName().endsWith( ".class" ) )
          namespace.ChildrenCount++;
      }
    }
    if( namespace.ChildrenCount > 0 )
      return false;
    else
      return true;
  }
  
  
  /**
   * loadServiceClass returns null when the class cannot be loaded, and loadService(Class) then
   * returns null, so a load failure yields null here rather than an error Service; the catch
   * covers other failures.
   */
  public Service loadService(String className)
  {
    try
    {
      return loadService(loadServiceClass(className));
    } catch (Throwable exception){
        if( Log.isLogging( EXCEPTION ) )
          Log.log( EXCEPTION, "exception resolving service", exception );

        Service service = new Service();
        service.ErrorText = exception.getMessage();
        service.IsError = true;
        return service;
    }
  }

  /**
   * For "com.acme.Calc" the loop builds namespace "com" with no parent, then "acme" added to com's
   * Items, then Service "Calc" added to acme's Items. A name without dots gives a Service with no
   * parent. The topmost namespace is not added to any parent, and nested classes keep their "$"
   * segment, for example "Outer$Inner".
   */
  public Service loadService( Class serviceClass )
  {
    Service service = null;
    try
    {
      if( serviceClass == null )
        return null;

      String className = serviceClass.getName();
      String[] serviceNamespaces = className.split( "\\." );

      if( serviceNamespaces.length == 1 )
        service = new Service( className, null );
      else
      {
        ArrayList<ServiceNode> namespaceList = new ArrayList<ServiceNode>();

        for( int i = 0; i < serviceNamespaces.length; i++ )
        {
          if( i == 0 )
          {
            ServiceNamespace namespace = new ServiceNamespace( serviceNamespaces[ i ], null );
            namespaceList.add( namespace );
          }
          else if( i != serviceNamespaces.length - 1 )
          {
            ServiceNamespace namespace = new ServiceNamespace( serviceNamespaces[ i ], (ServiceNamespace) namespaceList.get( i - 1 ) );
            namespace.Parent.Items.add( namespace );
            namespaceList.add( namespace );
          }
          else
          {
            service = new Service( serviceNamespaces[ i ], (ServiceNamespace) namespaceList.get( i - 1 ) );
            service.Parent.Items.add( service );
          }
        }
      }

      // Security is checked only after the methods are attached, so the configurator sees the full
      // method list.
      service.Items = getServiceMethods(service, serviceClass);
      service.ChildrenCount = service.Items.size();

      if( SecurityConfigurator.isSecure( service ) )
      {
        service.IsSecure = true;
        SecurityConfigurator.loadConstraints( service );
      }
      
      return service;
    } catch (Throwable e){
        if( Log.isLogging( EXCEPTION ) )
          Log.log( EXCEPTION, "exception resolving service", e );

        // Reached when the failure comes before the Service is created, so the caller still gets
        // an error node instead of null.
        if( service == null )
          service = new Service();

        service.ErrorText = e.getMessage();
        service.IsError = true;
        return service;
    }
  }

  /**
   * Describes the declared fields of serviceClass as argument nodes with a mapped type and, where
   * one can be read, a default value. Fields whose names contain "$" are skipped. A failure on one
   * field is logged and that field is left out.
   */
  public ArrayList< ServiceNode > getFields( Service service, Class serviceClass )
  {
    ArrayList<ServiceNode> res = new ArrayList<ServiceNode>();
    Field[] fields = serviceClass.getDeclaredFields();
    for( Field field : fields )
    {
      if( !field.getName().contains( "$" ) )
      {
        try
        {
          ServiceMethodArg f = new ServiceMethodArg( field.getName() );
          f.DataType = getMappedType( field.getType() );
          // A successful read with a null target marks the field static; any exception from that
          // read, including the one an instance field raises for a null target, marks it
          // non-static, and if the second read also fails the default value stays unset.
          try
          {
            f.defaultValue = field.get( null );
            f.isStatic = true;
          }
          catch( Exception e )
          {
            f.isStatic = false;
            try
            {
              f.defaultValue = field.get( field.getClass().newInstance() );
            }
            catch( Exception e2 )
            {

            }

          }
          res.add( f );
        }
        catch( Exception e )
        {
          if( Log.isLogging( EXCEPTION ) )
            Log.log( EXCEPTION, e );
        }
      }
    }
    return res;
  }

  /**
   * Walks serviceClass.getMethods(), so inherited public methods are included. A method is skipped
   * if its name is excluded, the filter rejects it, it carries NotInvocableMethod, or it is
   * synthetic. Any Throwable ends the scan: the methods gathered so far are returned and the
   * service is marked as an error.
   */
  public ArrayList< ServiceNode > getServiceMethods( Service service, Class serviceClass )
  {
    String[] paramNames;
    ArrayList<ServiceNode> returnMethods = new ArrayList<ServiceNode>();

    try
    {
      Method[] methods = serviceClass.getMethods();

      for( Method method : methods )
      {
        if( !Modifier.isPublic( method.getModifiers() ) || getExcludeMethods().contains( method.getName() ) || !filter.isUseMethod( method ) )
          continue;

        Object notInvocationMethodAnnotation = method.getAnnotation( NotInvocableMethod.class );

        if( notInvocationMethodAnnotation == null && !MethodUtils.isTrulySyntheticMethod( serviceClass, method ) )
        {
          ServiceMethod serviceMethod = new ServiceMethod( method.getName(), service );
          // The ServiceMethod already holds its name and parent here, which the security lookup
          // can use.
          if( SecurityConfigurator.isSecure( serviceMethod ) )
          {
            serviceMethod.IsSecure = true;
            SecurityConfigurator.loadConstraints( serviceMethod );
          }

          serviceMethod.ReturnDataType = getMappedType( method.getGenericReturnType() );

          Type[] parameters = method.getGenericParameterTypes();

		      ParameterNames paramNamesAnnotation = method.getAnnotation( ParameterNames.class );

          if( paramNamesAnnotation == null )
            paramNames = ParamNameExtractor.getParameterNames(method);
          else
          {
            // Names are split on "," with no trimming, so "a, b" yields "a" and " b". On a count
            // mismatch the names are dropped and the arguments fall back to "arg0", "arg1" and so
            // on.
            paramNames = paramNamesAnnotation.names().split( "," );
            if(paramNames == null || paramNames.length != parameters.length )
            {
              if( Log.isLogging( ERROR ) )
                Log.log( ERROR, String.format("Invalid ParameterNames annotation for method %s. Number of formal parameters does not match the number of parameter names in the annotation", method.getName()));

              paramNames = null;
            }
          }

          // NeutralName becomes "" for no arguments, the type's neutral name for one argument, and
          // "array of (A, B)" for two or more.
          StringBuilder textDesc = new StringBuilder();

          if( parameters.length > 1 )
            textDesc.append( "array of (" );

          for( int j = 0; j < parameters.length; j++ )
          {
            ServiceMethodArg serviceMethodArg = new ServiceMethodArg( paramNames != null ? paramNames[ j ] : "arg" + j );
            serviceMethodArg.DataType = getMappedType( parameters[ j ] );
            serviceMethodArg.Parent = serviceMethod;

            serviceMethod.Items.add( serviceMethodArg );
            serviceMethod.ChildrenCount++;

            textDesc.append( serviceMethodArg.DataType.neutralName );

            if( j != parameters.length - 1 )
              textDesc.append( ", " );
          }

          if( parameters.length > 1 )
            textDesc.append( ")" );

          serviceMethod.NeutralName = textDesc.toString();

          returnMethods.add( serviceMethod );
        }
      }
    }
    catch( Throwable e )
    {
      if( Log.isLogging( EXCEPTION ) )
        Log.log( EXCEPTION, e );

      service.ErrorText = e.getMessage();
      service.IsError = true;
    }
    return returnMethods;
  }

  public ServiceDataType getMappedType( Type type) throws Exception
  {
    return getMappedType(type, true);
  }

  /**
   * Dispatches on the kind of reflected Type. doCache reaches only the class and type-variable
   * paths; parameterized, generic-array and nested element mappings use the caching overload. A
   * wildcard is mapped as "Object", and any other Type kind throws.
   */
  public ServiceDataType getMappedType( Type type, boolean doCache) throws Exception
  {
    if( type instanceof ParameterizedType )
      return getGenericMappedType( (ParameterizedType)type );

    if( type instanceof GenericArrayType )
      return getGenericArrayMappedType( (GenericArrayType)type );

    if( type instanceof TypeVariable )
    {
      GenericDeclaration gd = ((TypeVariable)type).getGenericDeclaration();

      if( gd instanceof Class )
      {
        // For a variable declared on a class, the actual argument recorded by getGenericMappedType
        // is used first; the inequality check stops a mapping that points back to the same
        // variable from recursing forever.
        if( genericNameToTypeMappings.containsKey( gd ) )
        {
          Type genericType = genericNameToTypeMappings.get( gd ).get( ( (TypeVariable)type ).getName(  ) );

          if( type != genericType )
            return getMappedType( genericNameToTypeMappings.get( gd ).get( ( (TypeVariable)type ).getName(  ) ), doCache );
        }

        // Falls back to the first bound. A self-referencing bound, as in class Node<T extends
        // Node<T>>, is mapped as the declaring class itself so the bound is not expanded again.
        Type bound = ((TypeVariable)type).getBounds(  )[ 0 ];

        if( bound instanceof ParameterizedType && ( (ParameterizedType)bound ).getRawType(  ) == gd )
          return getMappedType( (Class)gd, doCache );

        return getMappedType( bound, doCache );
      }
      else
      {
        // Variables declared on a method map to that method's raw return type, and those declared
        // on a constructor map to its declaring class.
        if( gd instanceof Method )
          return getMappedType( ((Method)gd).getReturnType(), doCache );
        else
          return getMappedType( ((Constructor)gd).getDeclaringClass(), doCache );
      }
    }

    if( type instanceof Class )
      return getNonGenericMappedType( (Class) type, doCache );
    
    if( type instanceof WildcardType )
      return new ServiceDataType(type, "Object", null);

    throw new Exception( "Unhandled type " + type.toString( ) );
  }
  
  /**
   * A generic array such as List<String>[] gets the mapped element as ElementType, and both names
   * are the element's names plus "[]".
   */
  private ServiceDataType getGenericArrayMappedType( GenericArrayType genericArrayType ) throws Exception
  {
    ServiceDataType serviceDataType = new ServiceDataType( genericArrayType, "Array", null );
    Type componentType = genericArrayType.getGenericComponentType(  );
    serviceDataType.ElementType = getMappedType( componentType );
    serviceDataType.NativeName = serviceDataType.ElementType.NativeName + "[]";
    serviceDataType.javaType = serviceDataType.ElementType.javaType + "[]";
    return serviceDataType;
  }

  /**
   * Records the actual arguments for the raw type before mapping it, so type variables met while
   * mapping its members resolve to them. The raw type is mapped without caching, and any "<...>"
   * suffix on its native name is stripped before the arguments are appended. With one argument,
   * List<String> is named Raw<String's name>. Two-argument types under "java." become an "Object"
   * when the thread has the codegenForDownload property, otherwise an "Array" of KeyValuePair.
   * Three or more arguments leave the stripped raw mapping as it is.
   */
  private ServiceDataType getGenericMappedType( ParameterizedType parameterizedType ) throws Exception
  {
    Type[] actualTypeArgs = parameterizedType.getActualTypeArguments(  );

    Type rawType = parameterizedType.getRawType(  );

    if( rawType instanceof GenericDeclaration )
    {
      TypeVariable[] typeVariables = ( ( GenericDeclaration )rawType ).getTypeParameters(  );
      Hashtable<String, Type> nameToTypeMapping = new Hashtable<String, Type>(  );
      // Assumes one actual argument per type parameter, in declaration order, which reflection
      // gives for a parameterized type.
      for( int i = 0; i < typeVariables.length; i++ )
        nameToTypeMapping.put( typeVariables[ i ].getName(  ), actualTypeArgs[ i ] );
      genericNameToTypeMappings.put( rawType, nameToTypeMapping );
    }

    ServiceDataType dataType = getMappedType( rawType, false );

    Type[] actualargs = parameterizedType.getActualTypeArguments();

    int index = dataType.NativeName != null ? dataType.NativeName.indexOf( "<" ) : -1;
    if( actualargs.length != 0 && index >= 0 )
      dataType.NativeName = dataType.NativeName.substring( 0, index );

    if( actualargs.length == 1 )
    {
      dataType = (ServiceDataType) dataType.clone();

      dataType.ElementType = getMappedType( actualargs[ 0 ] );

      dataType.NativeName += "<" + dataType.ElementType.NativeName + ">";
      dataType.javaType += "<" + dataType.ElementType.javaType + ">";
    }
    else
    if( actualargs.length == 2 )
    {
      String className = ClassUtils.getTypeName( parameterizedType );

      if( className != null )
      {
        String originalNativeName = dataType.NativeName;
        String originalJavaType = dataType.javaType;
        ServiceDataType firstActualArg = getMappedType( actualargs[ 0 ] );
        ServiceDataType secondActualArg = getMappedType( actualargs[ 1 ] );

        if( className.startsWith( "java." ) )
        {
          if( ThreadContext.getProperties().containsKey( "codegenForDownload" ) )
            dataType = new ServiceDataType( parameterizedType, "Object", null );
          else
          {
            dataType = new ServiceDataType( parameterizedType, "Array", null );
            getKeyValuePairDataType( dataType, actualargs );
          }
        }
        else
        if( rawType instanceof Class )
          dataType = (ServiceDataType) dataType.clone();

        // Both arguments are mapped before dataType is replaced, so the names built here come from
        // the raw type's stripped names whichever branch ran.
        dataType.NativeName = originalNativeName + "<" + firstActualArg.NativeName + ", " + secondActualArg.NativeName + ">";
        dataType.javaType = originalJavaType + "<" + firstActualArg.javaType + ", " + secondActualArg.javaType + ">";
      }
    }

    return dataType;
  }

  /**
   * Cases are tried in order: a codegen mapping for the class or a superclass, arrays, types the
   * filter rejects or primitives, plain objects, and last enums or Enum itself. With doCache true
   * a cached entry is returned at once; with doCache false a fresh mapping is built, though nested
   * lookups still use the cache. For a nested class "a.B.C" the canonical name is used as the key
   * and typeName is "C".
   */
  private ServiceDataType getNonGenericMappedType( Class type, boolean doCache ) throws Exception
  {
    final String longName = type.getCanonicalName();
    final String typeName = longName.substring( longName.lastIndexOf(".") + 1 );

    if (!doCache || !typeCache.containsKey(longName))
    {
      ServiceDataType serviceDataType;

      if ( (serviceDataType = processMappedType( type )) != null)
      {
        if( doCache )
          typeCache.put(longName, serviceDataType);
      }
      else
      {
        if ( !type.isEnum() && type != Enum.class )//Regular java object (POJO)
        {
          if( type.isArray() )
          {
            serviceDataType = new ServiceDataType( type, "Array", null );
            if( doCache )
              typeCache.put(longName, serviceDataType);

            if( type.getComponentType() != null )
            {
              serviceDataType.ElementType = getMappedType( type.getComponentType() );

              serviceDataType.NativeName = serviceDataType.ElementType.NativeName + "[]";
              serviceDataType.javaType = serviceDataType.ElementType.javaType + "[]";
            }
            else
            {
              serviceDataType.ElementType = getMappedType( Object.class );

              serviceDataType.NativeName = "Object[]";
              serviceDataType.javaType = "java.lang.Object[]";
            }

            serviceDataType.IsHashTable = ClassUtils.isMap( type );
          }
          else
          {
            // Rejected types and primitives are not expanded into fields: collections become an
            // Array or ArrayCollection of Object according to configuration, and anything else
            // takes its names from the codegen mappings.
            if( !filter.isUseType( type ) || type.isPrimitive() )
            {
              if( Collection.class.isAssignableFrom( type ) )
              {
                SerializationConfigHandler serializationConfig = ORBConfig.getORBConfig().getSerializationConfig();

                if( serializationConfig.serializeCollectionsAsArrays() )
                  serviceDataType = new ServiceDataType( type, "Array", null );
                else
                  serviceDataType = new ServiceDataType( type, "ArrayCollection", null );

                if( doCache )
                  typeCache.put(longName, serviceDataType);

                serviceDataType.ElementType = getMappedType( Object.class );
              }
              else
              {
                CodegenConfig config = ORBServerConfig.getORBConfig().getCodegenConfig();
                serviceDataType = new ServiceDataType( type, config.getAsTypeMapping( type ), null );
                serviceDataType.javaType = longName;

                serviceDataType.NativeName = config.getSlTypeMapping( type );
              }
            }
            else
            {
              // Exclusions from ExcludeProperty and ExcludeProperties are added to the
              // scanner-wide set and stay there, so they also apply to types mapped later by the
              // same scanner.
              for( Annotation annotation : type.getAnnotations() )
              {
                if( annotation instanceof ExcludeProperty )
                  userExcludeList.add( ( (ExcludeProperty)annotation ).propertyName() );
                else if( annotation instanceof ExcludeProperties )
                  userExcludeList.addAll( Arrays.asList( ( (ExcludeProperties)annotation ).propertyNames() ) );
              }

              // Package part of the binary name, for example "a.b" for "a.b.C" and for
              // "a.b.Outer$In", or "" for the default package.
              String nameSpace = "";
              if( type.getName().lastIndexOf( '.' ) != -1 )
                nameSpace = type.getName().substring( 0, type.getName().lastIndexOf( '.' ) );

              SerializationConfigHandler serializationConfig = ORBConfig.getORBConfig().getSerializationConfig();

              serviceDataType = new ServiceDataType( type, serializationConfig.getWithPrefix( typeName ), namespaceMap.getNamespace( nameSpace ) );
              if( doCache )
                typeCache.put( longName, serviceDataType );

              Field[] fields = type.getDeclaredFields();
              if( fields != null )
              {
                for( int i = 0; i < fields.length; i++ )
                {
                  // Field exclusion is matched against the raw field name. Non-public fields are
                  // included only when the configuration allows private fields.
                  if( userExcludeList.contains( fields[ i ].getName() ) )
                    continue;

                  int modifiers = fields[ i ].getModifiers();
                  if( !( Modifier.isPublic( modifiers ) || ORBConfig.getORBConfig().getSerializationConfig().serializePrivateFields() ) )
                    continue;

                  // Only public static final non-transient fields become constants, with their
                  // value's toString or "null"; for example public static final int MAX = 5 yields
                  // "5". Every other admitted field, static or not, becomes a regular field with
                  // the configured prefix.
                  if( !( Modifier.isFinal( modifiers ) && Modifier.isStatic( modifiers ) && !Modifier.isTransient( modifiers ) && Modifier.isPublic( modifiers ) ) )
                  {
                    serviceDataType.Items.add( new ServiceDataTypeField( serializationConfig.getWithPrefix( fields[ i ].getName() ), createFieldDataType( fields[ i ].getGenericType() ), serviceDataType ) );
                  }
                  else
                  {
                    //Handle constant fields

                    Object value = fields[ i ].get( null );

                    serviceDataType.Items.add( new ServiceConstantField( fields[ i ].getName(), value == null ? "null" : value.toString(), getMappedType( fields[ i ].getGenericType() ), serviceDataType ) );
                  }
                }
              }

              ArrayList props = new ArrayList();
              // A non-zero result from the inspector is taken to mean properties were found and
              // collected into props.
              boolean useSetter = ObjectInspector.getObjectProperties( type, null, null, props, false ) != 0;

              if( useSetter )
              {
                Iterator propsIterator = props.iterator();
                ObjectProperty propDesc;

                while( propsIterator.hasNext() )
                {
                  propDesc = (ObjectProperty)propsIterator.next();

                  try
                  {
                    // A property backed by a public field declared on this class was already added
                    // by the field loop, so it is skipped to avoid a duplicate.
                    Field declaredField = type.getDeclaredField( propDesc.name );
                    if( Modifier.isPublic( declaredField.getModifiers() ) )
                      continue;
                  }
                  catch( NoSuchFieldException noSuchFieldException )
                  {
                    // ignored
                  }

                  Type fieldType = propDesc.readMethod.getGenericReturnType(  );

                  ServiceDataType mappedFieldType = createFieldDataType( fieldType );

                  ServiceDataTypeField dataTypeField = new ServiceDataTypeField( propDesc.name, mappedFieldType, serviceDataType );

                  // Unlike the field loop, property exclusion is checked against the prefixed
                  // name.
                  if( userExcludeList.contains( serializationConfig.getWithPrefix( dataTypeField.Name ) ) )
                    continue;

                  dataTypeField.Name = serializationConfig.getWithPrefix( dataTypeField.Name );

                  serviceDataType.Items.add( dataTypeField );
                }
              }

              // Both names are set after the members are mapped, so during the recursion above
              // this type's cached entry does not yet carry them.
              serviceDataType.NativeName = longName;
              serviceDataType.javaType = longName;

              Class superclass = type.getSuperclass();
              // Superclasses become a base type only when they are not Object and the filter
              // accepts them; the superclass is mapped and cached in its own right.
              if ( superclass != null && superclass != Object.class && filter.isUseType( superclass ) )
              {
                serviceDataType.setBaseType( getMappedType( superclass ) );
              }
            }
          }
        }
        else //Enum
        {
          String nameSpace = "";
          if (type.getName().lastIndexOf('.') != -1)
            nameSpace = type.getName().substring(0, type.getName().lastIndexOf('.'));

          serviceDataType = new ServiceDataType( type, type.getSimpleName(), namespaceMap.getNamespace( nameSpace ) );

          serviceDataType.isEnum = type.isEnum();
          serviceDataType.NativeName = type.getName();
          serviceDataType.javaType = type.getName();

          // Each enum constant becomes a field typed as a copy of the String mapping that carries
          // the enum's own names. Enum.class itself has no constants, so it maps to an empty type.
          Field[] fields = type.getFields();
          for( Field field : fields )
          {
            if( field.isEnumConstant() )
            {
              ServiceDataType dataType = getMappedType( String.class );
              dataType = (ServiceDataType) dataType.clone();
              dataType.NativeName = serviceDataType.NativeName;
              dataType.javaType = serviceDataType.javaType;

              ServiceDataTypeField enode = new ServiceDataTypeField( field.getName(), dataType, serviceDataType );
              serviceDataType.Items.add( enode );
              serviceDataType.ChildrenCount++;
            }
          }

          if( doCache )
            typeCache.put( longName, serviceDataType );
        }
      }
      return serviceDataType;
    } else
      return typeCache.get(longName);
  }

  /**
   * For a field whose type is a type variable, the first bound class with either codegen mapping
   * decides the type; without one it falls back to Object's mappings. Unlike getMappedType, this
   * path does not consult the recorded generic arguments.
   */
  private ServiceDataType createFieldDataType( Type fieldType ) throws Exception
  {
    ServiceDataType mappedFieldType;
    if( fieldType instanceof TypeVariable )
    {
      List< Class > bounds = TypeUtils.getBoundClasses( (TypeVariable)fieldType );

      CodegenConfig config = ORBServerConfig.getORBConfig().getCodegenConfig();

      for( Class boundClass : bounds )
      {
        final String className = boundClass.getName();

        String asType = config.getAsTypeMapping( boundClass );
        String slType = config.getSlTypeMapping( boundClass );

        if( asType != null || slType != null  )
        {
          return new ServiceDataType( fieldType, asType, slType, className, null );
        }
      }

      final String className = "java.lang.Object";

      mappedFieldType = new ServiceDataType( fieldType, config.getAsTypeMapping( Object.class ), config.getSlTypeMapping( Object.class ), className, null );
    }
    else
      mappedFieldType = getMappedType( fieldType );

    return mappedFieldType;
  }

  /**
   * Returns a mapping only when the class, or the nearest superclass, has both an AS and an SL
   * mapping; it returns null when none has, which the caller treats as unmapped. A match found on
   * a superclass carries that superclass's canonical name. Interfaces are not consulted.
   */
  private ServiceDataType processMappedType( Class type ) throws Exception
  {
    final String longName = type.getCanonicalName();

    CodegenConfig config = ORBServerConfig.getORBConfig().getCodegenConfig();

    String asType = config.getAsTypeMapping( type );
    String slType = config.getSlTypeMapping( type );

    if( asType != null && slType != null)
    {
      // A collection configured as "Array" is reported as "ArrayCollection" unless the
      // serialization configuration serializes collections as arrays.
      if( Collection.class.isAssignableFrom( type ) && asType.equals( "Array" ))
      {
        final SerializationConfigHandler serializationConfig = ORBConfig.getORBConfig().getSerializationConfig();

        if( !serializationConfig.serializeCollectionsAsArrays() )
          asType = "ArrayCollection";
      }

      ServiceDataType serviceDataType = new ServiceDataType( type, asType, slType, longName, null );
      if( Collection.class.isAssignableFrom( type ) )
        serviceDataType.ElementType = getMappedType( Object.class );
      else if( type.isArray() )
        serviceDataType.ElementType = getMappedType( type.getComponentType() );
      else if( ClassUtils.isMap( type ) )
      {
        if( ThreadContext.getProperties().containsKey( "codegenForDownload" ) )
          serviceDataType = new ServiceDataType( type, "Object", slType, longName, null );
        else
        {
          serviceDataType = new ServiceDataType( type, "Array", slType, longName, null );
          getKeyValuePairDataType( serviceDataType, new Type[]{ Object.class, Object.class } );
        }
        serviceDataType.IsHashTable = true;
      }

      return serviceDataType;
    }

    Class superClass = type.getSuperclass();

    if( superClass != Object.class && superClass != null )
      return processMappedType( superClass );
    else
      return null;
  }

  /**
   * Logs and returns null on any load failure so callers can treat a missing class as absent.
   */
  private Class loadServiceClass( String className )
  {
    if( Log.isLogging( DEBUG ))
      Log.log( DEBUG, "Loading service class: " + className );

    try
    {
      return ClassLoaders.loadClass( className );
    }
    catch( Throwable exception )
    {
      String error = "Can't load class " + className + " with class loader, due to an error: " + exception.getMessage();

      if( Log.isLogging( ERROR ) )
        Log.log( ERROR, error );

      if( Log.isLogging( EXCEPTION ) )
        Log.log( EXCEPTION, error, exception );

      return null;
    }
  }

  /**
   * Builds a new KeyValuePair type in namespace "util" under "welmeto" on each call, with "key"
   * and "value" fields mapped from the first two entries of actualargs, which must hold at least
   * two types. The result becomes the element type of dataType.
   */
  private void getKeyValuePairDataType( ServiceDataType dataType, Type[] actualargs ) throws Exception
  {
    ServiceDataType serviceDataType = new ServiceDataType( KeyValuePair.class, "KeyValuePair", new ServiceNamespace( "util", new ServiceNamespace( "welmeto", null ) ) );
    serviceDataType.addChildNode( new ServiceDataTypeField( "key", getMappedType( actualargs[ 0 ] ), serviceDataType ) );
    serviceDataType.addChildNode( new ServiceDataTypeField( "value", getMappedType( actualargs[ 1 ] ), serviceDataType ) );
    dataType.ElementType = serviceDataType;
  }
}
