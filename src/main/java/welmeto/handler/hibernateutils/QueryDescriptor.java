/*
 * Carries a single public, mutable array named parameters and nothing else.
 */
package welmeto.handler.hibernateutils;

public class QueryDescriptor
  {
  public Object[] parameters;
  }
