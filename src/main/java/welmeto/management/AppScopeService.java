/*
 * Runs as an application adapter that serves a management client: it pushes scope reports to its
 * own connections and exposes remote-callable methods that browse and edit other applications. A
 * Timer shared by appConnect and appDisconnect runs AppTimerTask once a second while at least one
 * client is connected. Each tick, loadReport walks the scope tree into MessagingScopeReport
 * objects, and the task sends them to each connection. The other methods use findScope to resolve
 * a path string to a live scope, or write a Spring bean file into the class path directory and
 * edit beanRefContext.xml through registerInContext. The content-file methods move, rename or
 * delete media files only after isInside confirms that every canonical path stays under its root.
 */
package welmeto.management;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IBasicScope;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.so.ISharedObject;
import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import welmeto.management.messaging.MessagingConnectionInfo;
import welmeto.management.messaging.MessagingMediaContentInfo;
import welmeto.management.messaging.MessagingScope;
import welmeto.management.messaging.MessagingScopeReport;
import welmeto.management.messaging.MessagingSharedObject;
import welmeto.util.ClassLoaders;
import welmeto.util.ClassUtils;
import welmeto.util.Paths;
import welmeto.util.log.ILoggingConstants;
import welmeto.util.log.Log;

public class AppScopeService extends ApplicationAdapter
{
    /**
     * Handler class written into the generated bean file when SaveScope receives a null handler.
     */
    private final static String DEFAULT_APPHANDLER = "welmeto.messaging.WelmeToApplication";

    /**
     * Null while no timer is running; appConnect creates it and appDisconnect cancels it, so at
     * most one report timer exists at a time.
     */
    private Timer timer;
    private ArrayList<String> skipFileList = new ArrayList<String>(); //Collects file to skip

    /**
     * Runs on the timer thread each second: it builds reports for the whole tree under this
     * scope's parent, then sends the same array to every connection of this scope.
     */
    private class AppTimerTask extends TimerTask
  {
    @Override
    public void run()
      {
      ArrayList<MessagingScopeReport> reports = new ArrayList<MessagingScopeReport>();
      // Starting at the parent makes the reports cover sibling applications as well as this one.
      loadReport(getScope().getParent(), reports);
      for (Set<IConnection> iConnections : getScope().getConnections())
          {
          for (IConnection iConnection : iConnections)
              {
              IServiceCapableConnection serviceCapableConnection = (IServiceCapableConnection)iConnection;
              try
                  {
                  // The report array is wrapped in an Object[] so the client's OnReports handler
                  // receives it as a single argument.
                  serviceCapableConnection.invoke("OnReports", new Object[]{reports.toArray(new MessagingScopeReport[reports.size()])});
                  }
              catch (Exception e)
                  {
                  // A failure on one connection is logged and the loop moves on, so one broken
                  // client does not keep the others from getting the report.
                  if (Log.isLogging(ILoggingConstants.EXCEPTION))
                      Log.log(ILoggingConstants.EXCEPTION, e);
                  }
              }
          }
      }
  }

    public AppScopeService()
    {
        skipFileList.add("asm-2.2.jar");
    }

    @Override
    public boolean appConnect(IConnection conn, Object[] params)
    {
        // The timer is only considered when the base adapter accepts the connection; a rejected
        // connection returns false without starting it.
        if (super.appConnect(conn, params)) {
            // The null check keeps later connections from starting a second timer. A delay of 0
            // and a period of 1000 ms send the first report at once and then one every second.
            if(timer == null)
            {
                timer = new Timer();
                timer.scheduleAtFixedRate(new AppTimerTask(), 0, 1000);
            }
            return true;
        }
        
        return false;
    }

    @Override
    public void appDisconnect(IConnection conn)
    {
        super.appDisconnect(conn);
        // The leaving client's set is still in the scope, empty, while the handler hears of it.
        boolean connected = false;
        // ORs non-emptiness over every client's connection set. For example, with two clients
        // where one has just left, its set is empty but the other holds one connection, so
        // connected is true and the timer keeps running.
        for (Set<IConnection> connections : getScope().getConnections())
            connected |= !connections.isEmpty();
        if(!connected && timer != null)
        {
            // Cancel and then null, because a cancelled Timer cannot schedule again; the next
            // appConnect builds a fresh one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Depth-first walk that adds one report per named scope to resultList, each parent before its
     * children. A scope with an empty name adds nothing, and its children are not visited either.
     */
    void loadReport(IScope scope, ArrayList<MessagingScopeReport> resultList)
    {
        if (!"".equals(scope.getName()))
        {
            MessagingScopeReport report = new MessagingScopeReport();
            report.ScopePath = scope.getName();
            // Seconds since the epoch, truncated by integer division.
            report.TimeStamp = System.currentTimeMillis()/1000;
            resultList.add(report);

            for (IClient client : scope.getClients())
            {
                // Counts only open connections per client, but read and written bytes are summed
                // over all of the client's connections, open or not.
                int activeConnectionsCount = 0;
                for (IConnection connection : client.getConnections())
                {
                    if (connection.isConnected())
                    {
                        activeConnectionsCount++;
                        // Assigned rather than added, so the report keeps the stream count taken
                        // from the scope of the last open connection visited.
                        report.ActiveStreamsCount = getBroadcastStreamNames(connection.getScope()).size();
                    }
                    report.ReadBytes += connection.getReadBytes();
                    report.WriteBytes += connection.getWrittenBytes();
                }
                // A client counts once if at least one of its connections is open. For example, a
                // client with three connections, two of them open, adds 2 to ConnectionsCount and
                // 1 to ClientsCount.
                if (activeConnectionsCount > 0)
                {
                    report.ConnectionsCount += activeConnectionsCount;
                    report.ClientsCount++;
                }
            }

            Iterator<IBasicScope> iterator = scope.iterator();
            while(iterator.hasNext())
            {
                IBasicScope current = iterator.next();
                if (current instanceof IScope)
                {
                    IScope childScope = (IScope)current;
                    // A child scope gets its own report through the recursion, and its counts are
                    // not added to this one; continue skips the shared-object test.
                    loadReport(childScope, resultList);
                    continue;
                }
                if (current instanceof ISharedObject)
                {
                    ISharedObject sharedObject = (ISharedObject)current;
                    // The counter and the list both grow by one for each shared object held
                    // directly in this scope.
                    report.SharedObjectsCount ++;
                    report.AddSharedObject(new MessagingSharedObject(sharedObject.getName(), sharedObject.getVersion()));
                }
            }
        }
    }

    /**
     * Returns a tree rooted at this application's parent, labelled "Applications", with loadScopes
     * filling in every level below it.
     */
    public MessagingScope GetScopeTree()
    {
        MessagingScope globalScope = new MessagingScope(getParent());
        globalScope.Name = "Applications";
        
        loadScopes(getParent(), globalScope);
        
        return globalScope;
    }

    /**
     * Mirrors each child scope as a MessagingScope node, recursively. Scopes named empty,
     * "streams" or "persistence" are skipped together with their whole subtrees.
     */
    private void loadScopes(IScope rootScope, MessagingScope parentScope)
    {
        Iterator<IBasicScope> iterator = rootScope.iterator();

        while(iterator.hasNext())
        {
            IBasicScope current = iterator.next();
            if (current instanceof IScope)
            {
                IScope childScope = (IScope) current;

                String childName = childScope.getName();
                if(!"".equals(childName) && !"streams".equals(childName) && !"persistence".equals(childName))
                {
                    MessagingScope messagingScope = new MessagingScope(childScope);
                    messagingScope.Parent = parentScope;

                    // Only the exact string "true" disables codegen; any other value, or none,
                    // leaves CodegenEnabled as MessagingScope set it.
                    if ("true".equals(childScope.getAttribute("codegenDisabled")))
                    {
                        messagingScope.CodegenEnabled = false;
                    }

                    // For example, a path of "/default" and a name of "live" give
                    // "streams/default/live/", which is then searched for *.flv and then *.mp3.
                    String resourcePath = "streams" + childScope.getPath() + "/" + childName + "/";

                    getResources(childScope, messagingScope, resourcePath + "*.flv");
                    getResources(childScope, messagingScope, resourcePath + "*.mp3");

                    // The node is attached before recursing, so its children link to a node that
                    // is already in the tree.
                    parentScope.addItem(messagingScope);
                    loadScopes(childScope, messagingScope);
                }
            }
        }
    }

    /**
     * Resolves the pattern through the scope and adds each match as a media entry. A
     * FileNotFoundException adds nothing and is silent; other errors are logged. In both cases the
     * tree walk continues.
     */
    private void getResources(IScope childScope, MessagingScope messagingScope, String locationPattern)
    {
        try {
        Resource[] resources = childScope.getResources(locationPattern);
        for (Resource resource : resources)
        {
            messagingScope.addVideoResource(new MessagingMediaContentInfo(resource));
        }
        }
        catch (FileNotFoundException e)
        {
        }
        catch (Exception e)
        {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                Log.log(ILoggingConstants.EXCEPTION, e);
        }
    }

    /**
     * Detaches the scope found at scopePath, deletes its lowercased bean file from the class path
     * directory, and drops its entry from beanRefContext.xml. Returns false if no scope matches or
     * if the registry edit throws; by then the scope is already detached and the file deleted.
     */
    public boolean RemoveScope(String scopePath)
    {
        IScope scope = findScope(getParent(), scopePath);
        if (scope != null)
        {
            scope.getParent().removeChildScope(scope);
            // The name is lowercased to match SaveScope's file naming; for example, "MyApp"
            // becomes "myapp-web.xml".
            String scopeXmlPath = (scope.getName() + "-web.xml").toLowerCase();
            String scopeXmlFullPath = Paths.getClassPath() + File.separator + scopeXmlPath;
            new File(scopeXmlFullPath).delete();
            try {
                // A null new path selects the removal branch of registerInContext.
                registerInContext(scopeXmlPath, null);
                return true;
            }
            catch (Exception e)
            {
                if (Log.isLogging(ILoggingConstants.EXCEPTION))
                    Log.log(ILoggingConstants.EXCEPTION, e);
                return false;
            }
        }
        return false;
    }

    /**
     * Edits beanRefContext.xml in the class path directory and writes it back. The arguments
     * choose the mode: the same String object for both appends a new value to the first list,
     * another non-null newAppPath replaces the text of the value equal to appPath, and null
     * removes that value element.
     */
    private void registerInContext(String appPath, String newAppPath) throws ParserConfigurationException, SAXException, IOException, TransformerException {
        String fileName = Paths.getClassPath() + File.separator + "beanRefContext.xml";
        File file = new File(fileName);

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder  docBuilder = docBuilderFactory.newDocumentBuilder();
        Document  document = docBuilder.parse(file);

        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            // the application path is bound as a variable so it is never parsed as XPath
            xpath.setXPathVariableResolver(variableName -> appPath);
            String expr = "//value[. = $appPath]";
            // The first value element in document order whose text equals appPath, or null if
            // there is none.
            Node appNode = (Node) xpath.evaluate(expr, document.getDocumentElement(), XPathConstants.NODE);


            if (newAppPath != null && appPath == newAppPath)
            {
                // The new entry goes into the first list element in document order; appNode is not
                // consulted in this branch.
                Node list = (Node) xpath.evaluate("//list", document.getDocumentElement(), XPathConstants.NODE);
                Element newApp = document.createElement("value");
                newApp.appendChild(document.createTextNode(appPath));
                list.appendChild(newApp);
            }
            else if (newAppPath != null )
            {
                if (appNode != null)
                    appNode.setTextContent(newAppPath);
            }
            else
            {
                if (appNode != null)
                {
                    // The text node following the entry is removed along with it, so no stray
                    // whitespace is left where the entry stood.
                    Node textNode = appNode.getNextSibling();
                    if ( textNode.getNodeType() == Node.TEXT_NODE )
                    {
                         textNode.getParentNode().removeChild(textNode);
                    }
                    appNode.getParentNode().removeChild(appNode);
                }
            }
        }
        catch (XPathExpressionException e) {
            // An XPath error is logged, and the document is still written back below without that
            // change.
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                Log.log(ILoggingConstants.EXCEPTION, e);
        }

        StringWriter sw = new StringWriter();
        StreamResult stream = new StreamResult(sw);
        Source source = new DOMSource(document);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The Spring beans DOCTYPE is set explicitly so the rewritten file keeps it; serializing a
        // DOMSource does not emit the parsed doctype.
        String doctype = "-//SPRING//DTD BEAN//EN";
        String dtdname = "http://www.springframework.org/dtd/spring-beans.dtd";
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype);
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdname);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Xalan's indent-amount property sets a four-space indent, since INDENT alone does not fix
        // the width.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(source, stream);

        // The document is serialized to memory first, so the file is opened for writing only after
        // the transform has succeeded.
        String xmlString = sw.toString();
        FileWriter fw = new FileWriter(fileName);
        fw.write(xmlString);
        fw.close();
        sw.close();
    }

    /**
     * Writes an application's bean file, updates beanRefContext.xml, and then loads the file as a
     * child of the parent scope's application context. Returns false when either file name escapes
     * the class path directory or the beans fail to load. Throws when a given handler class cannot
     * be loaded.
     */
    public boolean SaveScope(String appPath, String changeName, String handler ) throws Exception{
        String appFilePath = (changeName + "-web.xml").toLowerCase();
        String xmlFileName = Paths.getClassPath() + File.separator + appFilePath;
        File xmlFile = new File(xmlFileName);
        File classPathDir = new File(Paths.getClassPath());
        // Both the lowercased name and the name as given are checked. For example, a changeName of
        // "../x" resolves outside the class path directory, so the method returns false before any
        // file is touched.
        if (!isInside(classPathDir, xmlFile) || !isInside(classPathDir, new File(Paths.getClassPath() + File.separator + changeName + "-web.xml")))
        {
            return false;
        }
        // The mode comes from whether the lowercased file exists: missing means creation, and an
        // existing file means renaming when changeName is non-null and deleting otherwise.
        boolean creation = !xmlFile.exists();
        boolean renaming = !creation && changeName != null;
        boolean deleting = !creation && changeName == null;

        // For example, "/default/live" gives index 8, a parentPath of "/default" and an
        // appNonRelativePath of "/live", and parentPath then keeps only its last segment,
        // "/default". An appPath with no "/" makes substring(0, -1) throw.
        int index = appPath.lastIndexOf("/");
        String parentPath = appPath.substring(0, index);
        String appNonRelativePath = appPath.substring(index);
        parentPath = parentPath.substring(parentPath.lastIndexOf("/"));

        IScope parentScope = findScope(getParent(), parentPath);
        String parentName = "global";
        // An unknown parent, or one named "default", falls back to this application's parent scope
        // with the bean parent "global"; otherwise the bean parent is named after the scope that
        // was found.
        if( parentScope == null || parentScope.getName().equals("default") )
        {
            parentScope = getParent();
        }
        else
        {
            parentName = parentScope.getName();
        }

        // A null or empty handler skips loading. A ClassNotFoundException is logged, and the null
        // handlerType then produces the thrown Exception.
        boolean handlerPassed = !"".equals(handler) && handler != null;
        Class handlerType = null;

        if (handlerPassed)
        {
            try
            {
                handlerType = ClassLoaders.loadClass(handler);
            }
            catch (ClassNotFoundException e)
            {
                if(Log.isLogging(ILoggingConstants.EXCEPTION))
                    Log.log(ILoggingConstants.EXCEPTION, e);
            }
            if (handlerType == null)
            {
                throw new Exception("Unable to load handler " + handler);
            }
        }

        if (creation)
        {
            xmlFile.createNewFile();
            BufferedWriter out = new BufferedWriter(new FileWriter(xmlFile));
            // A null handler is replaced by DEFAULT_APPHANDLER in the generated XML.
            out.write(getAppXML(changeName, handler == null ? DEFAULT_APPHANDLER : handler, parentName));
            out.close();
            // Passing the same String object twice selects the append mode of registerInContext.
            registerInContext(appFilePath, appFilePath);
        }else if (renaming){
            String newXmlFileName = (changeName + "-web.xml").toLowerCase();
            // The current file is deleted and a new one is written with regenerated XML; the
            // registry entry matching appFilePath is then set to the new name.
            new File(Paths.getClassPath() + File.separator + appFilePath).delete();
            File newXmlFile = new File(Paths.getClassPath() + File.separator + newXmlFileName);
            newXmlFile.createNewFile();
            BufferedWriter out = new BufferedWriter(new FileWriter(newXmlFile));
            out.write(getAppXML(changeName, handler == null ? DEFAULT_APPHANDLER : handler, parentName));
            out.close();
            registerInContext(appFilePath, newXmlFileName);
        }else if (deleting)
        {
            xmlFile.delete();
            registerInContext(appFilePath, null);
        }

        // On a rename, the running scope is located by its last segment under the parent and
        // detached before the context is loaded again.
        if (renaming)
        {
            IScope updatedScope = findScope(parentScope, appNonRelativePath);
            updatedScope.getParent().removeChildScope(updatedScope);
        }

        try
          {
          // Loading the file instantiates its beans, including the scope bean with its register
          // init-method. A BeansException returns false, but the written file and the registry
          // edit remain.
          new ClassPathXmlApplicationContext(new String[]{appFilePath}, parentScope.getContext().getApplicationContext());
          return true;
          }
        catch(BeansException beansException)
          {
          return false;
          }
    }

    /**
     * Finds the scope under this scope's parent and returns the data of the shared object directly
     * in it whose name matches exactly. Returns null when either lookup fails, and nested scopes
     * are not searched.
     */
    public Object GetSharedObjectData(String scopePath, String sharedObjectName)
    {
      IScope scope = findScope(getScope().getParent(), scopePath);
      if (scope != null)
      {
          Iterator<IBasicScope> iterator = scope.iterator();
          while (iterator.hasNext())
          {
              IBasicScope current = iterator.next();
              if (current instanceof ISharedObject)
              {
                  ISharedObject sharedObject = (ISharedObject)current;
                  if (sharedObject.getName().equals(sharedObjectName))
                      {
                      return sharedObject.getData();
                      }
              }
          }
      }
      return null;
    }

    /**
     * Any Throwable, a missing class included, yields an empty list instead of an error.
     */
    public List<String> getServices()
    {
        try
        {
            return ClassUtils.findClasses( ClassLoaders.loadClass( "welmeto.messaging.WelmeToApplication" ) );
        }
        catch( Throwable ignore )
        {
            // ignore
        }
        return new ArrayList<String>();
    }

    /**
     * Returns an empty array rather than null when no scope matches; toArray allocates an array of
     * the right size from the zero-length one.
     */
    public MessagingConnectionInfo[] GetConnections(String appPath)
    {
        MessagingConnectionInfo[] results = new MessagingConnectionInfo[0];
        IScope scope = findScope(getScope().getParent(), appPath);
        if (scope != null)
        {
            ArrayList<MessagingConnectionInfo> result = new ArrayList<MessagingConnectionInfo>();
            loadConnections(scope, result);
            results = result.toArray(results);
        }
        return results;
    }

    /**
     * Adds one entry for each connection of each client in this scope only, whether open or
     * closed; child scopes are not included.
     */
    private void loadConnections(IScope scope, ArrayList<MessagingConnectionInfo> result)
    {
        for (IClient client : scope.getClients())
        {
            for (IConnection connection : client.getConnections())
            {
                MessagingConnectionInfo messagingConnectionInfo = new MessagingConnectionInfo();
                messagingConnectionInfo.Port = connection.getRemotePort();
                messagingConnectionInfo.IPAddress = connection.getRemoteAddress();
                messagingConnectionInfo.Host = connection.getHost();
                messagingConnectionInfo.Type = connection.getType();
                result.add(messagingConnectionInfo);
            }
        }
    }

    /**
     * Closes at most one connection whose remote address equals ipAddress exactly, and returns
     * whether one was found. The break leaves only the inner loop, so a match in a later set
     * replaces an earlier one; the connection closed is the first match in the last set that has
     * one.
     */
    public boolean CloseConnection(String scopePath, final String ipAddress)
    {
        IScope scope = findScope(getScope().getParent(), scopePath);
        if (scope == null)
        {
            return false;
        }

          Iterator<Set<IConnection>> connectionEnumerator = scope.getConnections().iterator();
          IConnection foundConnection = null;
          while (connectionEnumerator.hasNext())
          {
              Set<IConnection> connections = connectionEnumerator.next();
              for (IConnection connection : connections)
              {
                  if (connection.getRemoteAddress().equals(ipAddress))
                  {
                      foundConnection = connection;
                      break;
                  }
              }
          }
          if (foundConnection != null)
          {
            foundConnection.close();
          }
          return foundConnection != null;
    }

    /**
     * Renames a file inside "<applications>/<appPath>/streams". It returns false unless all three
     * paths stay within their bases, and true once the rename has been attempted.
     */
    public boolean RenameContentFile(String appPath, String fileName, String newFileName)
    {
        try {
            String dirPath = Paths.getApplicationsPath() + File.separator + appPath + File.separator + "streams";
            String filePath = dirPath + File.separator + fileName;
            String newFilePath = dirPath + File.separator + newFileName;
            File dir = new File(dirPath);
            File file = new File(filePath);
            File newFile = new File(newFilePath);
            // For example, a dir of /apps/live/streams with a fileName of "../a.flv" resolves to
            // /apps/live/a.flv, which lies outside the "/apps/live/streams/" prefix, so the method
            // returns false.
            if (!isInside(new File(Paths.getApplicationsPath()), dir) || !isInside(dir, file) || !isInside(dir, newFile))
            {
                return false;
            }
            file.renameTo(newFile);
            return true;
        } catch (Exception e) {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                Log.log(ILoggingConstants.EXCEPTION, e);
            return false;
        }
    }

    public boolean RemoveContentFile(String appPath, String fileName)
    {
        try {
            // appPath is appended to the media root with no separator, so it has to carry its own
            // leading one.
            String filePath = Paths.getMediaContentPath() + appPath + File.separator + fileName;
            File file = new File(filePath);
            File appDir = new File(Paths.getMediaContentPath() + appPath);
            if (!isInside(new File(Paths.getMediaContentPath()), appDir) || !isInside(appDir, file))
            {
                return false;
            }
            // The writable flag is set first so that a file marked read-only can still be deleted.
            file.setWritable(true);
            file.delete();
            return true;
        } catch (Exception e) {
            if (Log.isLogging(ILoggingConstants.EXCEPTION))
                Log.log(ILoggingConstants.EXCEPTION, e);
            return false;
        }
    }

    /**
     * Moves an uploaded file from <upload>/<uploadId>/<fileName> into <media>/<appPath>/, creating
     * that folder if needed. Four containment checks keep both ends inside their roots. Returns
     * false on a failed check, a failed rename, or any exception.
     */
    public boolean AddContentFile(String appPath, String uploadId, String fileName)
    {
        String sourcePath      = Paths.getUploadPath() + File.separator + uploadId + File.separator + fileName;
        String destinationPath = Paths.getMediaContentPath() + File.separator + appPath;
        try {
            File destinationPathFile = new File(destinationPath);
            File destinationFile = new File(destinationPathFile, fileName);
            File uploadDir = new File(Paths.getUploadPath() + File.separator + uploadId);
            if( !isInside(new File(Paths.getMediaContentPath()), destinationPathFile)
                || !isInside(destinationPathFile, destinationFile)
                || !isInside(new File(Paths.getUploadPath()), uploadDir)
                || !isInside(uploadDir, new File(sourcePath)) )
            {
              return false;
            }
            if( !destinationPathFile.exists() )
            {
              destinationPathFile.mkdirs();
            }
            File source = new File(sourcePath);
            if( !source.renameTo(destinationFile) )
            {
              return false;
            }
            // After a successful rename the source no longer exists. Deleting the parent removes
            // the upload folder only if it is now empty, because File.delete fails on a non-empty
            // directory.
            source.delete();
            source.getParentFile().delete();
            return true;
        } catch (Exception e) {
            if( Log.isLogging(ILoggingConstants.EXCEPTION) )
              Log.log(ILoggingConstants.EXCEPTION, e);
            return false;
        }
    }

    /**
     * Fills the positional template: %1 is the app path as given, used as the context path; %2 is
     * its lowercased form, used for bean ids; %3 is the handler class; %4 is the parent bean
     * prefix. For example, "MyApp" with "global" gives the ids myapp.context, myapp.scope and
     * myapp.handler, the parent ref global.scope, and the contextPath /MyApp.
     */
    private String getAppXML(String appPath, String handler, String parentPath)
    {
        String pattern = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                         "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://www.springframework.org/dtd/spring-beans.dtd\">" +
                         "<beans>" +
                           "<bean id=\"%2$s.context\" class=\"org.red5.server.Context\" autowire=\"byType\" />" +
                           "<bean id=\"%2$s.scope\" class=\"org.red5.server.WebScope\" init-method=\"register\">" +
                             "<property name=\"server\" ref=\"red5.server\" />" +
                             "<property name=\"parent\" ref=\"%4$s.scope\" />" +
                             "<property name=\"context\" ref=\"%2$s.context\" />" +
                             "<property name=\"handler\" ref=\"%2$s.handler\" />" +
                             "<property name=\"contextPath\" value=\"/%1$s\" />" +
                             "<property name=\"virtualHosts\" value=\"*,localhost, localhost:1935, localhost:8080, 127.0.0.1:8080\" />" +
                           "</bean>" +
                           "<bean id=\"%2$s.handler\" class=\"%3$s\" singleton=\"true\" />" +
                         "</beans>";
        return String.format(pattern, appPath, appPath.toLowerCase(), handler, parentPath);
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. The appended
     * separator keeps /media2 from counting as inside /media, and the base itself counts as
     * inside. Throws IOException if canonicalization fails.
     */
    private static boolean isInside(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Depth-first search that returns the first scope, parent before children, whose path plus "/"
     * plus name or "/" plus name equals scopePath, or null. For example, "live" under "/default"
     * matches both "/default/live" and "/live", so the short form can hit a same-named scope
     * elsewhere first.
     */
    private IScope findScope(IScope scope, String scopePath)
    {
        if ((scope.getPath() + "/" + scope.getName()).equals(scopePath) || ("/" + scope.getName()).equals(scopePath))
        {
            return scope;
        }
        else
        {
            Iterator<IBasicScope> iterator = scope.iterator();
            while (iterator.hasNext())
            {
                IBasicScope current = iterator.next();
                if (current instanceof IScope)
                {
                    IScope result = findScope((IScope)current, scopePath);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }
        return null;
    }
}
