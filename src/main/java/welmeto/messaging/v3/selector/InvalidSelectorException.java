/*
 * Checked exception type with a no-argument constructor and one that takes a message.
 */
package welmeto.messaging.v3.selector;

public class InvalidSelectorException extends Exception
{
  public InvalidSelectorException()
  {
  }

  public InvalidSelectorException(String message)
  {
    super(message);
  }

}
