/*
 * Ant task for the Red5 WAR layout under the deployment directory. It edits red5-common.xml and
 * red5-core.xml in WEB-INF/classes, then merges welmeto-settings.xml into Red5's web.xml. The
 * steps run in that order, and any failure stops the remaining ones.
 */
package welmeto.deployment;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
Setup changes in config for WAR build deployment style

@see ConfigModifier
*/
public class Red5WarConfigModifier extends ConfigModifier {

    public void execute() throws BuildException {
        changeRed5CommonConfig();
        changeRed5CoreConfig();
        changeWebConfig();
        System.out.println("Success.");
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }
 
    public String getRed5CoreConfigPath(){
        // Example: message /build gives /build/deployment/red5/WEB-INF/classes/red5-core.xml on
        // Unix.
        return msg + File.separator + "deployment" + File.separator + "red5" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "red5-core.xml";
    }

    public String getRed5CommonConfigPath(){
        return msg + File.separator + "deployment" + File.separator + "red5" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "red5-common.xml";
    }

    /**
     * In this layout welmeto-settings.xml is the source whose elements are merged into the Red5
     * web.xml below.
     */
    public String getRed5ConfigPath(){
        return  msg + File.separator + "deployment" + File.separator + "welmeto-settings.xml";
    }
    
    public String getWebConfigPath(){
        return  msg + File.separator + "deployment" + File.separator + "red5" + File.separator + "WEB-INF" + File.separator + "web.xml";
    }

    public boolean skipNode(Node node){
        // A ContextLoaderListener in the settings file is never copied, so the merge adds no
        // listener of that class, matching its removal from the target in changeWebConfig. A
        // listener element without a listener-class text child causes a NullPointerException here.
        if(node.getNodeName().equals("listener") &&
                ((Element)node).getElementsByTagName("listener-class").item(0).getFirstChild().getNodeValue().equals("org.springframework.web.context.ContextLoaderListener")){
            return true;
        }
        return node.getNodeName().equals("display-name") ||
                                    node.getNodeName().equals("welcome-file-list");

    }
}
