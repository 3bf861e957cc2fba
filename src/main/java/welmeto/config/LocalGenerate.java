/*
 * Manages one intermediate XML file under weborbassets/codegen/xmls for code generation. The
 * constructor creates the file, and generateStreamResult opens a writer on it. closeStream must
 * follow once writing ends, and generateStreamSource then reads the same file back.
 */
package welmeto.config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import welmeto.util.Paths;

public class LocalGenerate implements IGenerateMode
  {
  File xmlIntermediateFile;
  FileWriter fileWriter;

  static String getFilePath(String fileName)
    {
    // Example: fileName "xmls" gives the welmeto path followed by weborbassets, codegen and xmls,
    // joined by the platform separator.
    return Paths.getWelmeToPath() + File.separator + "weborbassets" + File.separator + "codegen" + File.separator + fileName;
    }

  public LocalGenerate( String path )throws IOException
    {
    File xmlsDir = new File(getFilePath("xmls"+File.separator));
    xmlIntermediateFile = new File(getFilePath("xmls"+File.separator+path+".xml"));

    xmlsDir.mkdirs();
    // createNewFile returns false when the file already exists; that result is ignored, so an
    // existing file is reused.
    xmlIntermediateFile.createNewFile();
    }

  public StreamResult generateStreamResult() throws IOException
    {
    // FileWriter truncates the file. fileWriter is set only here, so closeStream needs this call
    // to come first.
    fileWriter = new FileWriter(xmlIntermediateFile);
    return new StreamResult( fileWriter);
    }

  public void closeStream() throws IOException
    {
    fileWriter.close();
    }

  public StreamSource generateStreamSource() throws IOException
    {
    return new StreamSource(xmlIntermediateFile);
    }
  }
