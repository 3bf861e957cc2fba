package welmeto.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils
{
  public static String getStackTraceString( Throwable throwable )
  {
    StringWriter writer = new StringWriter();
    throwable.printStackTrace( new PrintWriter( writer ) );
    return writer.toString();
  }
}
