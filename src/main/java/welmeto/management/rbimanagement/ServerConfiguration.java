package welmeto.management.rbimanagement;

import welmeto.writer.IUseDirectFieldAccess;

/**
 * The business intelligence server the monitored invocations are reported to, as the console
 * edits it.
 */
public class ServerConfiguration implements IUseDirectFieldAccess
{
  public String ServerAddress;
  /**
   * Port is 0 until set; no range is checked here.
   */
  public int Port;
}
