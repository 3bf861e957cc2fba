/*
 * Holds a call's target object, resolved method and optional generic parameter types.
 */
package welmeto.handler;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class ObjectMethodPair
{
    public Object serviceObject = null;
    public Method method = null;
    public Type[] formalArgs = null;
}
