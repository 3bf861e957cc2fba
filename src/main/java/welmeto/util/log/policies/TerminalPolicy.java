package welmeto.util.log.policies;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

/**
 * Writes log records to the standard output.
 */
public class TerminalPolicy implements ILoggingPolicy
{
  public static final String NAME = "Terminal";

  /**
   * One writer serves the policy for its whole life; close leaves it and System.out open.
   */
  private final Writer writer = new OutputStreamWriter( System.out );

  public TerminalPolicy( HashMap params )
  {
  }

  public String getPolicyName()
  {
    return NAME;
  }

  public HashMap<String, String> getParameters()
  {
    return new HashMap<String, String>();
  }

  public Writer getWriter()
  {
    return writer;
  }

  public String[] getFileNames()
  {
    // No files back this policy, so there are none to list.
    return null;
  }

  public void close()
  {
  }
}
