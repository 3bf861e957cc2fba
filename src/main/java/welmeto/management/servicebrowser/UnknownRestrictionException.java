/*
 * Checked exception with no state beyond a fixed serial version.
 */
package welmeto.management.servicebrowser;

class UnknownRestrictionException extends Exception
{
  private static final long serialVersionUID = 1L;
}
