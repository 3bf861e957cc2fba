package welmeto.security;

/**
 * Decides whether the current caller may access a resource ("service#method", a service or a
 * package).
 */
public interface IAuthorizationHandler
{
  /**
   * True grants access to the resource; false refuses it.
   */
  boolean authorizeAccess( String resource, ORBSecurity security );
}
