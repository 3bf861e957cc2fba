/*
 * Turns a service description into generated code. The service is serialized in the generate mode
 * picked at startup, and the format's XSLT is applied to it through CodegeneratorUtil. When
 * full-mode output contains an ActionScript project, an html-template directory copied from disk
 * is added. The format is looked up in server config by numeric id. Failures inside the generation
 * step are wrapped in ServiceException.
 */
package welmeto.management.codegen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.stream.StreamSource;

import welmeto.config.IGenerateMode;
import welmeto.config.ORBServerConfig;
import welmeto.config.StartUpMode;
import welmeto.exceptions.ServiceException;
import welmeto.management.servicebrowser.Service;
import welmeto.util.Paths;
import welmeto.util.codegen.CodeDirectory;
import welmeto.util.codegen.CodeFile;
import welmeto.util.codegen.CodeItem;
import welmeto.util.codegen.CodegeneratorResult;
import welmeto.util.codegen.CodegeneratorUtil;
import welmeto.util.codegen.IWelmeToXsltExtension;
import welmeto.util.codegen.IWelmeToXsltExtensionFactory;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

/**
 * Common class for generation code for a service to show how to use it
 */

public class Codegenerator {
	
	/**
	 * Created once per Codegenerator and reused for each generate call.
	 */
	private CodegeneratorUtil codeGen;
	
	public Codegenerator()
	{
		codeGen = new CodegeneratorUtil();
	}
			
	/**
	 * Throws instead of returning null when the config has no format with that id.
	 */
	static CodegenFormat getFormat(int type) throws RuntimeException
	{
	    CodegenFormat format = ORBServerConfig.getORBConfig().getCodegenConfig().getServiceFormat(type);
	    
	    if( format == null )
	  	    throw new RuntimeException("Config file has no codegen format with id " + type + ".");
	    
	    return format;
	}
	
	static String getFilePath(String fileName)
	{
		// For a file name such as "x.xslt", gives <welmeto path>/weborbassets/codegen/x.xslt,
		// built with the platform separator.
		return Paths.getWelmeToPath() + File.separator + "weborbassets" + File.separator + "codegen" + File.separator + fileName;
	}

    public CodegeneratorResult generate(Service service, int type, ArrayList<?> services, String welmetoUrl,  EGenerationMode mode) throws ServiceException
    {
        ServiceSerializer serializer = new ServiceSerializer();
        CodegeneratorResult codegeneratorResult = new CodegeneratorResult();
        
        // The format lookup runs before the try block, so an unknown type reaches the caller as
        // RuntimeException and not as ServiceException.
        CodegenFormat codegenFormat = getFormat(type);
        File xsltFile = new File(getFilePath(codegenFormat.getXslt()));
        try
        {
            // The mode is picked from the service's full name. Serialization runs first, and the
            // same mode object later supplies the stream source for the transform.
            IGenerateMode generateMode = StartUpMode.generateMode(service.getFullName());
            serializer.serialize(service, services, generateMode, welmetoUrl, type, mode);

            // The XSLT file is checked only after serialization. A missing file becomes
            // FileNotFoundException, which the handler below turns into a permissions message.
            if( !xsltFile.exists() )
                throw new FileNotFoundException("Codegen xslt file doesn't exist: " + xsltFile.getAbsolutePath());
            
            IWelmeToXsltExtensionFactory extensionFactory = codegenFormat.getExtensionFactory();
            IWelmeToXsltExtension xsltExtension = null;
            // The extension is told whether this is full mode.
            if(extensionFactory != null)
                xsltExtension = extensionFactory.createExtension(service, (mode == EGenerationMode.FULL));
            
            StreamSource streamSource = generateMode.generateStreamSource();
            
            CodeItem result = codeGen.generate(streamSource, xsltFile, xsltExtension);
            
            // Only full mode, with a ".actionScriptProperties" file somewhere in the tree, gets
            // the template; it is added as a child of the top-level result.
            if (mode == EGenerationMode.FULL && isActionScriptProject(result))
            	((CodeDirectory)result).addItem(generateHtmlTemplate(result));
            
            codegeneratorResult.Result = result;
            codegeneratorResult.DownloadUri = "";
            codegeneratorResult.Info = "";

        }
        catch( FileNotFoundException e )
        {
	    	// For the existence check above, the exception message already holds the explanatory
	    	// text and the path.
	    	String errorMessage = "Can't open file " + e.getMessage() + ". You don't have necessary permissions.";
	    	
	    	throw new ServiceException(errorMessage, e);
        }
        catch( Throwable e )
        {
            // Any other failure is logged when exception logging is on, then wrapped.
            if(Log.isLogging(ILoggingConstants.EXCEPTION))
                Log.log(ILoggingConstants.EXCEPTION, "exception during code generation", e);
	    	
	    	throw new ServiceException(e);
	    }

        return codegeneratorResult;
    }
    
	/**
	 * Depth-first search that returns true at the first file named ".actionScriptProperties" at
	 * any depth. An empty directory, or a file with another name, gives false.
	 */
	private boolean isActionScriptProject(CodeItem codeItem) {
		if (codeItem instanceof CodeFile && codeItem.Name.equals(".actionScriptProperties"))
			return true;
		else if (codeItem instanceof CodeDirectory) {
			for (CodeItem ci: ((CodeDirectory)codeItem).getItems()) {
				if (isActionScriptProject(ci))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Builds a directory item named html-template whose parent link points to the generated tree,
	 * and fills it from the html-template assets folder.
	 */
	private CodeItem generateHtmlTemplate(CodeItem result) throws IOException {
		File templateDirectory = new File(getFilePath("html-template"));
		
		CodeDirectory wrapper = new CodeDirectory();
		wrapper.Directory = (CodeDirectory)result;
		wrapper.Name = "html-template";
		
		fillWrapperDirectory(wrapper, templateDirectory);
		
		return wrapper;
	}

	/**
	 * Recursively mirrors a folder on disk as CodeDirectory and CodeFile items. listFiles returns
	 * null for a missing or unreadable folder, and the wrapper then stays empty.
	 */
	private CodeDirectory fillWrapperDirectory(CodeDirectory wrapper, File wrapperDirectory) throws IOException {
		
		File[] templates = wrapperDirectory.listFiles();
		if (templates != null) {
			for (File template: templates) {
				if (template.isDirectory()) {
					CodeDirectory wrapperSubdirectory = new CodeDirectory();
					wrapperSubdirectory.Name = template.getName();
					
					wrapper.addItem(fillWrapperDirectory(wrapperSubdirectory, template));
				}
				else {
					BufferedReader reader = new BufferedReader( new FileReader (template));
					String text;
					StringBuilder contents = new StringBuilder();
					
					while( (text = reader.readLine()) != null ) {
						// Lines are joined again with the platform line separator, so a non-empty
						// file ends with one and uses local line endings.
						contents.append(text).append(System.getProperty("line.separator"));
					}
					reader.close();

					CodeFile templateCodeFile = new CodeFile();
					templateCodeFile.Name = template.getName();
					templateCodeFile.Directory = wrapper;
					templateCodeFile.Content = contents.toString();
					
					wrapper.addItem(templateCodeFile);
				}
			}
		}
		
		return wrapper;
	}
}
