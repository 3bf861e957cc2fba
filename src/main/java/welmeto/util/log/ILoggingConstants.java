package welmeto.util.log;

/**
 * Logging categories; the same names switch categories on and off in the logging section of
 * welmeto-config.xml.
 */
public interface ILoggingConstants
{
  String ERROR = "ERROR";
  String EXCEPTION = "EXCEPTION";
  String INFO = "INFO";
  String DEBUG = "DEBUG";
  String INSTR = "INSTR";
  String DEPLOYMENT = "DEPLOYMENT";
  String CLUSTER = "CLUSTER";
  String CLUSTERDEBUG = "CLUSTERDEBUG";
}
