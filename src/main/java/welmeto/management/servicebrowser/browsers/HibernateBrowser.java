/*
 * Exposes Hibernate-mapped entities in the service browser. The constructor builds a static
 * SessionFactory from hibernate.cfg.xml when that resource exists, and every other method reads
 * it. Entities are grouped by package segment. Each segment node gets a HibernateSession service
 * built from Hibernate's Session interface, limited to a few methods and paired with that
 * segment's entity types. getService rebuilds the same service from a name ending in
 * .HibernateSession.
 */
package welmeto.management.servicebrowser.browsers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.metadata.ClassMetadata;

import welmeto.management.security.SecurityConfigurator;
import welmeto.management.servicebrowser.IServiceBrowser;
import welmeto.management.servicebrowser.Service;
import welmeto.management.servicebrowser.ServiceDataType;
import welmeto.management.servicebrowser.ServiceNamespace;
import welmeto.management.servicebrowser.ServiceNode;
import welmeto.management.servicebrowser.ServicePackage;
import welmeto.management.servicebrowser.ServiceScanner;
import welmeto.management.servicebrowser.ServiceScannerFilter;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class HibernateBrowser implements IServiceBrowser
{
  /**
   * Shared by all instances and replaced by each constructor that finds the config, so the last
   * one built wins.
   */
  private static SessionFactory sessionFactory;
  private static final String HIBERNATE_SESSION = "HibernateSession";

  public static SessionFactory getSessionFactory()
  {
    return sessionFactory;
  }

  public HibernateBrowser()
  {
    try
    {
      // Without the config resource no factory is built and the browser stays empty.
      if( getClass().getClassLoader().getResource( "hibernate.cfg.xml" ) != null )
      {
        Configuration configuration = new Configuration();
        configuration = configuration.configure();
        sessionFactory = configuration.buildSessionFactory();
      }
    }
    catch( Exception e )
    {
      // Build failures are logged and leave the factory as it was.
      if (Log.isLogging(ILoggingConstants.ERROR))
        Log.log(ILoggingConstants.ERROR, "Hibernate session factory can't be built", e);
    }
  }

  public void getServices(ArrayList<ServiceNode> serviceNodeList)
  {
    if(sessionFactory == null)
    {
      return;
    }
    try
    {
      ServiceNode root = new ServicePackage();
      root.Name = getName();
      // One child per mapped entity; with none, the package is not listed.
      root.ChildrenCount = sessionFactory.getAllClassMetadata().size();
      if(root.ChildrenCount > 0)
        serviceNodeList.add(root);
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      {
        Log.log( ILoggingConstants.EXCEPTION, e );
      }
    }
  }

  public boolean cangetServiceChildren(String servicePackage, String parentName)
  {
    return servicePackage.equals( getName() );
  }

  /**
   * Groups mapped entities by the next package segment under parentName. Each new segment node
   * gets one HibernateSession service. Each service gets its own entities list, holding only the
   * entities under its segment.
   */
  public Hashtable<String, ServiceNode> getServiceChildren(String servicePackage, String parentName) throws Exception
  {
    Hashtable<String, ServiceNode> children = new Hashtable<String, ServiceNode>();
    List<ServiceDataType> entities = new ArrayList<ServiceDataType>();
    // Maps each segment name to the entity list that the segment's HibernateService holds by
    // reference, so entities added after the service is built still show up in it.
    Hashtable<String, List<ServiceDataType>> partEntities = new Hashtable<String, List<ServiceDataType>>();
    ServiceScanner scanner = new ServiceScanner( new ServiceScannerFilter() );

    try
    {
      Map<String, ClassMetadata> allClassMetadataMap = sessionFactory.getAllClassMetadata();
      Iterator<Entry<String, ClassMetadata>> it = allClassMetadataMap.entrySet().iterator();
      while( it.hasNext() )
      {
        Entry<String, ClassMetadata> pair = it.next();
        ClassMetadata classMetadata = pair.getValue();
        // The POJO class mapped for the entity; its package name is the grouping key.
        Class type = classMetadata.getMappedClass( EntityMode.POJO );
        String nameSpace = type.getPackage().getName();

        // Prefix match on the package; an empty parentName accepts every entity.
        if( nameSpace != null && ( nameSpace.startsWith( parentName ) || parentName.equals( "" ) ) )
        {
          int startIndex = parentName.length() > 0 ? parentName.length() + 1 : 0;

          if( startIndex < nameSpace.length() )
          {
            int endIndex = nameSpace.indexOf( '.', startIndex );

            if( endIndex == -1 )
              endIndex = nameSpace.length();

            // Keeps the match on a segment boundary. With parentName com.acme, package com.acmex
            // gives startIndex 9, and charAt(8) is x, so the entity is skipped.
            if( startIndex == 0 || nameSpace.charAt( startIndex - 1 ) == '.' )
            {
              String partName = nameSpace.substring( startIndex, endIndex );

              // The first entity in a segment creates the namespace node and copies constraints
              // from the full path if it is secure. It also attaches one HibernateSession service
              // with an empty list that is filled below.
              if( !children.containsKey( partName ) )
              {
                ServiceNamespace serviceNamespace = new ServiceNamespace( partName, null );
                ServiceNamespace fullNamespace = new ServiceNamespace( nameSpace.substring( 0, endIndex ), null );

                if( SecurityConfigurator.isSecure( fullNamespace ) )
                {
                  SecurityConfigurator.loadConstraints( fullNamespace );
                  serviceNamespace.Constraints = fullNamespace.Constraints;
                  serviceNamespace.IsSecure = true;
                }

                children.put( partName, serviceNamespace );

                List<ServiceDataType> partList = new ArrayList<ServiceDataType>();
                partEntities.put( partName, partList );
                Service service = buildService( partList );
                service.Parent = serviceNamespace;
                serviceNamespace.addChildNode( service );
              }
              ServiceDataType dataType = scanner.getMappedType( type );

              // Duplicates are skipped using ServiceDataType equality.
              if( !partEntities.get( partName ).contains( dataType ) )
                partEntities.get( partName ).add( dataType );

              // Counts entities, not services, under the segment.
              children.get( partName ).ChildrenCount++;
            }
          }
        }
        else
        {
          if(nameSpace.isEmpty())
          {
            ServiceDataType dataType = scanner.getMappedType( type );

            if( !entities.contains( dataType ) )
              entities.add( dataType );
          }
        }
      }

    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      {
        Log.log( ILoggingConstants.EXCEPTION, e );
      }
    }
    return children;
  }

  /**
   * Scans Session into a Service, renames it HibernateSession and wraps it in a HibernateService,
   * which keeps only the supported methods. The entities list is shared, not copied, as both
   * Entities and implicitDependencies.
   */
  private Service buildService(List<ServiceDataType> entities) throws Exception
  {
    ServiceScanner scanner = new ServiceScanner( new ServiceScannerFilter() );
    Service service = scanner.loadService( Session.class.getName() );
    service.Name = HIBERNATE_SESSION;
    service = new HibernateService(service, entities);
    service.implicitDependencies = entities;
    return service;
  }

  
  
  public String getName()
  {
    return "Hibernate Objects";
  }

  public Service getService(String service) throws Throwable
  {
    if(service.isEmpty() || getSessionFactory() == null)
    {
      return null;
    }
    
    
    int lastDot = service.lastIndexOf(".");

    if( lastDot < 0 )
      lastDot = 0;

    service.substring(0, lastDot);

    String nameSpace = "";
    int lastIndex = service.lastIndexOf(".");

    if(lastIndex != -1)
    {
      nameSpace = service.substring(0, lastIndex);
    }

    // Example: com.acme.HibernateSession gives nameSpace com.acme and suffix HibernateSession; a
    // name without a dot gives an empty nameSpace and the whole name as the suffix.
    String sSubStr = service.substring( lastIndex + 1 );

    // Only HibernateSession services are served; anything else yields null.
    if(!sSubStr.equals( HIBERNATE_SESSION ))
    {
      return null;
    }

    // Plain prefix match, so entities in deeper packages are included too.
    List<ServiceDataType> entities = retrieveEntities(nameSpace);

    if(entities == null || entities.size() == 0)
    {
      return null;
    }

    // A fresh namespace node named by the full path becomes the service's parent.
    ServiceNamespace serviceNamespace = new ServiceNamespace(nameSpace, null);
    Service serviceObj = null;
    try
    {
      serviceObj = buildService( entities );
    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.ERROR ) )
        Log.log( ILoggingConstants.ERROR, e );
    }

    serviceNamespace.addChildNode( serviceObj );
    serviceObj.Parent = serviceNamespace;
    return serviceObj;

  }

  public boolean init(Map<?,?> prop)
  {
    try
    {
      // The browser is enabled only when hibernate.cfg.xml is on the class path; this check does
      // not build the factory.
      return getClass().getClassLoader().getResource( "hibernate.cfg.xml" ) != null;
    }
    catch( Throwable e )
    {
      return false;
    }
  }

  /**
   * Collects the distinct mapped types of every entity whose package starts with parentName, or of
   * all entities when parentName is empty. Errors are logged, and whatever was gathered so far is
   * returned.
   */
  private List<ServiceDataType> retrieveEntities(String parentName)

  {
    List<ServiceDataType> entities = new ArrayList<ServiceDataType>();
    try
    {
      ServiceScanner scanner = new ServiceScanner( new ServiceScannerFilter() );
      Map<String, ClassMetadata> allClassMetadataMap = sessionFactory.getAllClassMetadata();

      Iterator<Entry<String, ClassMetadata>> it = allClassMetadataMap.entrySet().iterator();
      while( it.hasNext() )
      {
        Entry<String, ClassMetadata> pair = it.next();
        ClassMetadata classMetadata = pair.getValue();
        Class type = classMetadata.getMappedClass( EntityMode.POJO );
        String nameSpace = type.getPackage().getName();

        if( nameSpace != null && (nameSpace.startsWith( parentName ) || parentName.isEmpty() )  )
        {
          ServiceDataType entityType = scanner.getMappedType( type );

          if( !entities.contains( entityType ) )
            entities.add( entityType );
        }
      }

    }
    catch( Exception e )
    {
      if( Log.isLogging( ILoggingConstants.EXCEPTION ) )
      {
        Log.log( ILoggingConstants.EXCEPTION, e );
      }
    }

    return entities;
  }

}
