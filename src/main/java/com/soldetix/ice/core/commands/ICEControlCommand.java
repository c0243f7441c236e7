package com.soldetix.ice.core.commands;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A control command as sent by a client (ICECheck, ICEShutdown) to the control port of the ICE
 * server. toXml() gives the ICE-INPUT text to send:
 * <pre>
 * &lt;ICE-INPUT&gt;
 *   &lt;SHUTDOWN&gt;"-PuserID=control.administrator" "-PuserPwd=" "-Ptime=0"&lt;/SHUTDOWN&gt;
 *   &lt;REFERENCE_ID&gt;1234&lt;/REFERENCE_ID&gt;
 * &lt;/ICE-INPUT&gt;
 * </pre>
 * The first element under the root names the input type (the command) and holds the arguments
 * that ICEControlCommandsManager reads back as the message data: every parameter,
 * authentication parameters first, as a quoted "-Pname=value" token.
 */
public class ICEControlCommand {

    private final ICEControlCommandType type;

    private final String referenceID;

    /**
     * LinkedHashMap keeps insertion order, so parameters are written in the order added. Adding a
     * name again replaces its value but keeps its first position.
     */
    private final Map<String, String> authenticationParameters = new LinkedHashMap<String, String>();

    private final Map<String, String> commandParameters = new LinkedHashMap<String, String>();

    private ICEControlCommand(ICEControlCommandType type, String referenceID) {
        this.type = type;
        this.referenceID = referenceID;
    }

    /**
     * Creates a command of the given type.
     *
     * @param type the command
     * @param referenceID the reference echoed in the server's reply
     */
    public static ICEControlCommand newInstance(ICEControlCommandType type, String referenceID) {
        if (type == null) {
            throw new IllegalArgumentException("No control command type given.");
        }
        return new ICEControlCommand(type, referenceID);
    }

    /**
     * Adds a parameter used to log on to the control port (e.g. userID, userPwd).
     */
    public void addAuthenticationParameter(String name, String value) {
        // A null value is stored as empty, so the argument is still sent as "-Pname=".
        authenticationParameters.put(name, value == null ? "" : value);
    }

    /**
     * Adds a parameter of the command itself (e.g. time for SHUTDOWN).
     */
    public void addCommandParameter(String name, String value) {
        commandParameters.put(name, value == null ? "" : value);
    }

    /**
     * Returns the ICE-INPUT message that carries this command.
     */
    public String toXml() {
        StringBuffer data = new StringBuffer();
        // Authentication parameters always come before command parameters, whatever order they
        // were added in.
        appendParameters(data, authenticationParameters);
        appendParameters(data, commandParameters);

        Document document = ICEXmlUtil.createXmlDocument();
        Element root = document.createElement("ICE-INPUT");
        document.appendChild(root);
        // The element name is the enum constant name, e.g. SHUTDOWN, which the server looks up by
        // name.
        root.appendChild(textElement(document, type.name(), data.toString()));
        // Without a reference ID the REFERENCE_ID element is left out entirely.
        if (referenceID != null) {
            root.appendChild(textElement(document, "REFERENCE_ID", referenceID));
        }

        return ICEXmlUtil.documentToString(document, false);
    }

    private static Element textElement(Document document, String name, String value) {
        Element element = document.createElement(name);
        element.appendChild(document.createTextNode(value));
        return element;
    }

    /**
     * Writes each parameter as "-Pname=value" inside double quotes, so that the server's
     * StreamTokenizer keeps it as one argument; quotes and backslashes are escaped.
     */
    private static void appendParameters(StringBuffer data, Map<String, String> parameters) {
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // One space separates arguments, and there is none before the first.
            if (data.length() > 0) {
                data.append(' ');
            }
            String argument = "-P" + parameter.getKey() + "=" + parameter.getValue();
            data.append('"');
            // Backslashes are doubled first; escaping quotes first would then double the backslash
            // just added before each quote. With name k and value a"b, the result is "-Pk=a\"b".
            data.append(argument.replace("\\", "\\\\").replace("\"", "\\\""));
            data.append('"');
        }
    }
}
