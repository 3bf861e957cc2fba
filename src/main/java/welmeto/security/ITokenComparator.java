/*
 * Package-level test of whether one token matches.
 */
package welmeto.security;

interface ITokenComparator
{
  public boolean match( String token );
}
