/*
 * Exposes bean names, bean classes and typed bean lookups from the Spring web application context
 * tied to the server's servlet context.
 */
package welmeto.management;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import welmeto.config.ORBServerConfig;

public class SpringInspector {

    /**
     * Static, so the context fetched by the first constructed instance is shared by all later
     * ones.
     */
    private static ApplicationContext ctx = null;

    public SpringInspector(){
        if (ctx == null){
            ctx = getApplicationContext();
        }
    }
    
    public String[] getBeanNames(){
        return ctx.getBeanDefinitionNames();
    }

    public Class getBeanClass(String beanName){
        return ctx.getBean(beanName).getClass();
    }

    public <X> X getBean(String beanName, Class<X> clazz){
        return ctx.getBean(beanName, clazz);
    }

    public ApplicationContext getApplicationContext(){
        // Throws IllegalStateException when no root web application context is registered for the
        // servlet context.
        return  WebApplicationContextUtils.getRequiredWebApplicationContext(
                ORBServerConfig.getServletContext());        
    }
}
