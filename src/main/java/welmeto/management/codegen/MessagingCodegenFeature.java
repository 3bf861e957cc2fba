package welmeto.management.codegen;

/**
 * A feature the messaging application code generator can include (codegenFeature of
 * welmeto-config.xml).
 */
public class MessagingCodegenFeature
{
  /**
   * Plain public fields with no checks; id is 0 until set.
   */
  public int id;
  public String name;
  public String shortDescription;
}
