package welmeto.util.log.policies;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

/**
 * Decides where log records go.
 */
public interface ILoggingPolicy
{
  /**
   * The name the console and the configuration use for this policy.
   */
  String getPolicyName();

  /**
   * The parameters the policy was made with, as they are saved in the configuration.
   */
  HashMap<String, String> getParameters();

  /**
   * The writer for the next record.
   */
  Writer getWriter() throws IOException;

  /**
   * The files written so far, or null when the policy writes to no file.
   */
  String[] getFileNames();

  void close();
}
