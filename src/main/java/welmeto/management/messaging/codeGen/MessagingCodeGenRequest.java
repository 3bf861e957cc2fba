/*
 * Bundles the inputs that DestinationCodegenerator.generate reads to build destination code.
 */
package welmeto.management.messaging.codeGen;

public class MessagingCodeGenRequest
{
  public String destinationId;
  public String welmetoURL;
  public Boolean fullCode;
  public int formatType;
}
