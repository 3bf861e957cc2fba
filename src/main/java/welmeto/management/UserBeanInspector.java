/*
 * Lists and fetches beans from the Spring web application context, optionally narrowed by a
 * service-scanner filter. The context is looked up on first use and kept per instance. With a
 * filter, the accepted bean names are computed once and cached, so beans added to the context
 * later are not seen.
 */
package welmeto.management;

import java.util.ArrayList;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.context.support.WebApplicationContextUtils;

import welmeto.config.ORBServerConfig;
import welmeto.management.servicebrowser.IServiceScannerFilter;
import welmeto.management.servicebrowser.Service;

@Controller
public class UserBeanInspector {

    public UserBeanInspector(IServiceScannerFilter filter){
        this.filter = filter;
    }

    private IServiceScannerFilter filter;
    public ApplicationContext getContext(){
        if (ctx == null){
            ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(
                    ORBServerConfig.getServletContext());
        }
        return ctx;
    }

    private ApplicationContext ctx;
    private String[] names;
    
    /**
     * Wraps each bean name in a Service whose Name is the bean name, and keeps the name only when
     * the filter accepts it. filter must be non-null here.
     */
    private String[] getNames(){
        if (names == null){
           String[] arr = getContext().getBeanDefinitionNames();
           ArrayList<String> res = new ArrayList<String>(arr.length);
           for (String string : arr) {
               Service service = new Service(string, null);
               service.Name = string;
               if (filter.isUseService(service)){
                   res.add(string);
               }
           }
           names = res.toArray(new String[res.size()]);
       }
       return names;
    }

    /**
     * Without a filter, every bean name is returned and read from the context on each call,
     * uncached.
     */
    public String[] getBeanNames(){
        if (filter != null){
            return getNames();
        }
        return getContext().getBeanDefinitionNames();
    }

    /**
     * Returns the bean itself, checked against clazz by Spring, which throws if the bean is not of
     * that type.
     */
    public <X> X getBeanClass(String beanName, Class<X> clazz){
        return getContext().getBean(beanName, clazz);
    }

    public  Class<?> getBeanClass(String beanName){
        return getContext().getBean(beanName).getClass();
    }
}
