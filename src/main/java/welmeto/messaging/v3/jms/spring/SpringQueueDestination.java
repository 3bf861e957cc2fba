/*
 * An empty class that declares no fields, constructors or methods.
 */
package welmeto.messaging.v3.jms.spring;

public class SpringQueueDestination
{
}
