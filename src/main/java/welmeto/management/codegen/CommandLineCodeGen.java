/*
 * Command-line entry point that generates code for one class and writes it to disk. main parses
 * the flags, loads ORB configuration, calls ManagementService.generateCode in the non-full mode,
 * and passes the resulting directory tree to SaveToPath, which writes each child recursively
 * through SaveItem. An exception during the run is printed, not rethrown. printUsage lists the
 * formats registered in config.
 */
package welmeto.management.codegen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import welmeto.ORBInfo;
import welmeto.config.ORBConfig;
import welmeto.config.ORBServerConfig;
import welmeto.management.ManagementService;
import welmeto.util.codegen.CodeDirectory;
import welmeto.util.codegen.CodeFile;
import welmeto.util.codegen.CodeItem;
import welmeto.util.codegen.CodegeneratorResult;

public class CommandLineCodeGen {

  /**
   * Defaults are the current directory for output, type 0, and console output on.
   */
  public static void main(String[] args) {
    String classname = null;
    String outputPath = ".";
    boolean isSilent = false;
    int codegenType = 0;
    
    try
    {
        if( args != null && args.length > 0 )
        {
            // Arguments are read left to right. A flag takes the next argument only when it does
            // not start with "-". Any other token becomes the class name, so if several are given
            // the last one wins. For example, "com.foo.Bar -type 3 -output out" gives class
            // com.foo.Bar, type 3 and output "out".
            for(int i=0; i<args.length;i++) 
            {
                if( args[i].equals("-output") )
                {
                    // A value that starts with "-" counts as missing, so a path that begins with a
                    // dash cannot be given here.
                    if( i+1 < args.length && !args[i+1].startsWith("-") )
                        outputPath = args[++i];
                    else
                    {
                        System.out.println("ERROR: Missing output path. Incomplete -output argument.\n");
                        printUsage();
                        return;
                    }
                }
                else if( args[i].equals("-type") )
                {
                    if( i+1 < args.length && !args[i+1].startsWith("-") )
                    {
                        try
                        {
                            // ++i consumes the value, so the loop does not read it again as a
                            // class name.
                            codegenType = Integer.parseInt(args[++i]);
                        }
                        catch( Exception e )
                        {
                            System.out.println("ERROR: Invalid codegen type. Codegen type must be a number.\n");
                            printUsage();
                            return;
                        }
                                            
                        // Only 0 to 8 inclusive passes this check; whether a format with that id
                        // exists is checked later, when the format is looked up.
                        if( codegenType < 0 || codegenType > 8 )
                        {
                            System.out.println("ERROR: Invalid codegen type value.\n");
                            printUsage();
                            return;
                        }
                    }
                    else
                    {
                        System.out.println("ERROR: Missing codegen type. Incomplete -type argument.\n");
                        printUsage();
                        return;
                    }
                }
                else if( args[i].equals("-silent") )
                {
                    isSilent = true;
                }
                else if( args[i].equals("-help") )
                {
                    // -help prints usage and stops, even when other arguments came before it.
                    printUsage();
                    return;
                }
                else
                {
                    classname = args[i];
                }
            }
        }
  
        // Reached when only flags were given.
        if( classname == null )
        {
            System.out.println("ERROR: missing class name to generate code for.\n");
            printUsage();
            return;
        }
        
        if( !isSilent )
        {
            System.out.println("WelmeTo Code Generator v." + ORBInfo.getVersionString() + " (C) Example Software, Inc. 2003-2011\n");
            System.out.println("Loading WelmeTo configuration from " + new File(".").getAbsolutePath());
        }
          
        // Only the call matters here; the returned config is discarded.
        ORBConfig.getORBConfig();
        
        ManagementService.welmetoURL = "welmeto.wo"; 
        ManagementService managementService = new ManagementService();
        
        if( !isSilent )
            System.out.println("Generating code...");
        
        // A relative path is resolved against the working directory, so the message and the saved
        // files use the same absolute path.
        outputPath = new File(outputPath).getAbsolutePath();
          
        // Always requests the non-full generation variant.
        boolean fullCode = false;
  
        CodegeneratorResult result = managementService.generateCode(classname, null, codegenType, false, fullCode);
          
        if( !isSilent )
            System.out.println("Saving generated code at " + outputPath);
        
        SaveToPath(outputPath, result.Result);
    }
    catch( Exception e )
    {
        System.out.println("WelmeTo Code Generator can not start due to exception - " + e);
        e.printStackTrace();
    }
  }

  /**
   * Saves the children of a directory item in the specified directory
   * @param path - String path to directory
   * @param codeItem - directory whose items are saved
   * @throws Exception
   */
  public static void SaveToPath(String path, CodeItem codeItem) throws Exception {
      // The top-level item itself is not written, only its children, so output goes straight into
      // path and not into a subfolder. The item must be a directory. Each child's parent link is
      // cleared before it is saved.
      ArrayList<CodeItem> items = ((CodeDirectory)codeItem).getItems();
      
      for (CodeItem childItem : items) 
      {
          childItem.Directory = null;
          SaveItem(childItem, path);
      }
  }
  
  /**
   * Saves file in the specified directory
   * @param codeItem - File or codeItem to save
   * @param path - String path to directory
   * @throws Exception
   */
  private static void SaveItem(CodeItem codeItem, String path) throws Exception 
  {
      // Creates the target folder, including missing parents, the first time it is needed.
      if (!new File(path).exists()) new File(path).mkdirs();
      
      if (codeItem.isFile()) 
      {
          // A file with the same name is overwritten. The content is encoded with the platform
          // default charset through getBytes().
          FileOutputStream fos = new FileOutputStream(path + File.separator + codeItem.Name);
          try {
              fos.write(((CodeFile) codeItem).Content.getBytes());
          } finally {
              fos.close();
          }
      } 
      else 
      {
          // A directory is created, and its children are saved recursively with its absolute path
          // as the new base.
          File dir = new File(path + File.separator + codeItem.Name);
          dir.mkdirs();

          for (CodeItem childItem : ((CodeDirectory) codeItem).getItems()) 
          {
              SaveItem(childItem, dir.getAbsolutePath());
          }
      }
  }
  
  private static void printUsage()
  {
      System.out.println("WelmeTo Code Generator v." + ORBInfo.getVersionString() + " (C) Example Software, Inc. 2003-2011");
      System.out.println("");
      System.out.println("Usage:");
      System.out.println("    class-name        - name of the class to generate the remoting code from.");
      System.out.println("    -type typeNumber  - Specifies the type of the code generator to use.");
      System.out.println("                        The following types are currently registered:");
      
      // System.out is swapped for a discarded in-memory stream while the formats are read, so
      // console output produced while reading config does not show up inside the usage text. The
      // original stream is restored right after.
      PrintStream originalSysOut = System.out;
      System.setOut(new PrintStream(new ByteArrayOutputStream()));  // set system.out stream to /dev/null
      
      ArrayList<CodegenFormat> formats = ORBServerConfig.getORBConfig().getCodegenConfig().getServiceFormats();
      
      System.setOut(originalSysOut);  // restore the sysstem out stream
      
      // Prints one line for each configured format, giving its id and name.
      for( CodegenFormat format : formats )
          System.out.println("                          " + format.getId() + " - " + format.getName() );

      System.out.println("    -output path      - [optional] path to a directory where to save the");
      System.out.println("                        generated files. Current directory is used by default.");
      System.out.println("    -silent           - [optional] disables all console output");
      System.out.println("    -help             - print usage instructions");
      System.out.println("");
      System.out.println("Examples:");
      System.out.println("(1)  java welmeto.management.codegen.CommandLineCodeGen com.foo.Bar -type 0");
      System.out.println("");
      System.out.println("    >  generates ActionScript 3 code for the com.foo.Bar class. The");
      System.out.println("    >  generated code uses the com.foo namespace and is copied to");
      System.out.println("    >  the current directory.");
      System.out.println("");
      System.out.println("(2)  java welmeto.management.codegen.CommandLineCodeGen com.foo.Bar -type 0 -output c:\\dev");
      System.out.println("");
      System.out.println("    >  generates ActionScript 3 code for the com.foo.Bar class. The generated");
      System.out.println("    >  code uses the com.foo namespace and is copied to c:\\dev");
      System.out.println("");
  }
}
