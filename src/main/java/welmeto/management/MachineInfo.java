/*
 * Holds host details such as name, operating system, CPU counts and machine id in public fields.
 */
package welmeto.management;

import welmeto.writer.IUseDirectFieldAccess;

public class MachineInfo  implements IUseDirectFieldAccess
{
  public String machineName;
  public String welmeToVersion;
  public String osName;
  public int physicalCPUs;
  public int logicalCPUs;
  public String machineId;
  public int htStatus;
}
