/*
 * Contract for a single access check plus a matching explanation text.
 */
package welmeto.security;

public interface IRestriction
 {
  public boolean pass();
  public String getDetails( boolean grant );
}
