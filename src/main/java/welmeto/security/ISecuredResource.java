/*
 * Supplies the identifier under which a resource is secured.
 */
package welmeto.security;

public interface ISecuredResource
{
  public String getResourceID();
}
