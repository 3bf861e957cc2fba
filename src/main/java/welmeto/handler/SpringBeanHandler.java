/*
 * Routes calls and inspections to beans of the Spring web application context bound to the
 * configured servlet context, using the target name as a bean id. It reuses
 * JavaObjectHandler.invoke, with its locking and error wrapping, and replaces only how the target
 * object and method are found.
 */
package welmeto.handler;

import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import welmeto.config.ORBServerConfig;
import welmeto.inspection.ServiceDescriptor;
import welmeto.util.ClassInspector;
import welmeto.util.MethodLookup;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class SpringBeanHandler extends JavaObjectHandler
{
    @Override
    public String getName()
    {
        return "Spring Bean Handler";
    }

    @Override
	protected ObjectMethodPair getObjectAndMethod( String className, String function, Object[] arguments ) throws Exception {
        // getRequiredWebApplicationContext throws when no context is registered for the servlet
        // context; invoke then catches this as a general failure and returns null.
        ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext( ORBServerConfig.getServletContext() );
		
        Object serviceObject = ctx.getBean( className );
			
        if( serviceObject != null )
        {
            Class clazz = serviceObject.getClass();
            // The method is searched on the bean's runtime class, which for a proxy is the proxy
            // class itself.
            Method method = MethodLookup.findMethod( clazz, function, arguments );
            
            ObjectMethodPair objectMethodPair = new ObjectMethodPair();
            objectMethodPair.serviceObject = serviceObject;
            objectMethodPair.method = method;

            if( AopUtils.isAopProxy( serviceObject ) )
            {
                // for AOP proxies, take the generic parameter types from the
                // matching method of the proxied target class

                objectMethodPair.formalArgs = MethodLookup.findMethod( AopUtils.getTargetClass( serviceObject ), function, arguments ).getGenericParameterTypes();
            }

            return objectMethodPair;
        }
        else
            throw new Exception( "Unable to lookup Spring bean with id - " + className );
    }

    @Override
	public ServiceDescriptor inspect( String targetObject )
	{
  		ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext( ORBServerConfig.getServletContext() );
		Object serviceObject;

        try
        {
			// A failed bean lookup is logged and reported as null instead of being thrown,
			// matching the base inspect for unknown classes.
			serviceObject = ctx.getBean( targetObject );
		}
        catch( Exception e )
        {
            if( Log.isLogging( ERROR ) )
                Log.log( ERROR, "Unable to get bean for " + targetObject );

            if( Log.isLogging( EXCEPTION ) )
                Log.log( EXCEPTION, e );

            return null;
		}

        if( serviceObject != null )
        {
            // The descriptor comes from the runtime class, so for an AOP proxy it describes the
            // proxy class rather than the target class.
            Class clazz = serviceObject.getClass();
            ServiceDescriptor serviceDescriptor = ClassInspector.inspectClass( clazz );

            if( Log.isLogging( ILoggingConstants.INFO ) )
                Log.log( ILoggingConstants.INFO, "Spring bean handler has successfully inspected target service" );

            return serviceDescriptor;
        }
        
        return null;
	}

    @Override
	public String getResourceID()
	{
   		return "Spring Bean Handler";
	}

    
}
