package welmeto.client;

/**
 * Base for responders written in place.
 */
public abstract class Responder implements IResponder
{
}
