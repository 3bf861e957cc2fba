/*
 * Ant task that applies the serializer, codec and RTMP handler class changes to a standalone Red5
 * installation whose config files sit directly in the directory given by the message attribute.
 */
package welmeto.deployment;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Node;

/**
The task implements changes for Red5 according our changes - red5-core.xml, red5-common.xml.

@see ConfigModifier */

public class Red5ConfigModifier extends ConfigModifier {
    public void execute() throws BuildException {
        // The common config runs before the core config; a failure in the first throws a
        // BuildException, and the second is not attempted.
        changeRed5CommonConfig();
        changeRed5CoreConfig();
        System.out.println("Success.");
    }

    public void setMessage(String msg) {
        // Ant calls this for a message attribute on the task element. The value is the Red5
        // directory, so /opt/red5 gives /opt/red5/red5-core.xml on Unix.
        this.msg = msg;
    }

    public String getRed5CoreConfigPath(){
        return msg + File.separator + "red5-core.xml";
    }

    public String getRed5CommonConfigPath(){
        return msg + File.separator + "red5-common.xml";
    }
    public String getWebConfigPath(){
        return  msg + File.separator + "webapp" + File.separator + "WEB-INF" + File.separator + "web.xml";
    }

    public String getRed5ConfigPath(){
        return  msg + File.separator + "deployment" + File.separator + "red5" + File.separator + "WEB-INF" + File.separator + "web.xml";
    }

    public boolean skipNode(Node node){
        // Only the display name and the welcome file list are excluded from a web.xml merge.
        return node.getNodeName().equals("display-name") ||
                                    node.getNodeName().equals("welcome-file-list");
    }
}
