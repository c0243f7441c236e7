/*
 * Wizard panel bean that edits the allowed-host list of one rule in an XML hosts document, and a
 * proxy port stored in a second XML file. getUserRuleEntries reads the ALLOW and DENY children of
 * the rule that matches userRuleID and merges in values given through setIPEntry. It also records
 * each value as a type/value pair in userRuleEntriesPosition, in order. queryExit writes the port
 * and then rewrites the rule through writeUserRuleEntries, which orders its output with
 * remadePositionalVector. execute runs queryExit itself when no queryExit has completed since the
 * last queryEnter. At build time the reading methods return field values instead of reading files.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.NumberDocument;
import com.soldetix.muse.install.ismp.NumberTextValue;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Each element of userRuleEntriesPosition is a two-element vector holding a type, "ALLOW" or
 * "DENY", and a value. A proxyPort of -1 means no port is known yet. commited is cleared by
 * queryEnter, set at the end of queryExit and checked by execute.
 */
public class HostEditorPanel extends WizardPanel {
    
    /**
     * The title for the panel
     */
    private String title = "";
    
    /**
     * The user rule identifier, an element from the xml document.
     */
    private String userRuleID = "";
    
    /**
     * Path to the xml document.
     */
    private String pathToXMLDoc = null;
    
    /**
     * Path to MuseProxy.xml.
     */
    private String pathToMuseProxyXml = null;
    
    /**
     * True when the user rule entries were set from options file
     */
    private boolean isUsingOptions = false;
    
    /**
     * Tells if HostEditor panel will display Muse Proxy port field or not
     */
    private boolean displayProxyPort = true;
    
    /**
     * Muse Proxy port number
     */
    int proxyPort = -1;
    
    /**
     * A vector with user rule entries.
     */
    Vector userRuleEntries = new Vector();

    /**
     * A vector with user deny rule entries.
     */
    Vector userDenyRuleEntries = new Vector();
    
    /**
     * A vector whose elements are vectors with the positon of the user rule entries in the hosts.xml file.
     */
    Vector userRuleEntriesPosition = new Vector();
    
    /**
     * True only if entry is commited 
     */
    boolean commited = false;
    
    /**
     * Returns the panel title.
     */
    public java.lang.String getTitle() {
        return title;
    }
    
    /**
     * Sets the panel title.
     */
    public void setTitle(java.lang.String newTitle) {
        title = newTitle;
    }
    
    /**
     * Returns the user rule identifier.
     */
    public java.lang.String getUserRuleID() {
        return userRuleID;
    }
    
    /**
     * Set the user rule identifier.
     */
    public void setUserRuleID(java.lang.String newUserRuleID) {
        userRuleID = newUserRuleID;
    }
    
    /**
     * Scans the root's children from last to first and looks in each for a direct child whose
     * element value equals userRuleID. The first hit in this backward scan wins, so when several
     * rules match, the last one in the document is returned. Returns null when none match, and
     * callers then read or edit nothing.
     */
    private Node getEditedNode(Document hostsXML) {
        NodeList userRules = hostsXML.getDocumentElement().getChildNodes();
        Node editedNode = null;
        for (int i = userRules.getLength() - 1 ; i >= 0 ; i--) {
            NodeList childs = userRules.item(i).getChildNodes();
            for (int j = 0; j < childs.getLength(); j++) {
                Node n = childs.item(j);
                String val = XMLUtils.getXMLElementValue(n);
                if (val != null && val.equals(userRuleID)) {
                    editedNode = userRules.item(i);
                    break;
                }
            }
            if(editedNode != null) {  break; }
        }
        return editedNode;
    }
    
    /**
     * Returns the allowed entries read from the xml document, merged with those set from the options file.
     */
    public Vector getUserRuleEntries() {
        Vector userRuleEntriesFromOptions = new Vector();
        // At build time no file is read and the field is returned as it was set.
        if (Util.isBuildTime()){
            return userRuleEntries;
        }
        // Values given through setIPEntry are moved aside, so the file's entries come first and
        // the option values are appended after them.
        if (isUsingOptions){
            userRuleEntriesFromOptions = userRuleEntries;
            userRuleEntries = new Vector();
        }
        
        try {
            
            // A failure to resolve the path is ignored and the unresolved path is parsed. If that
            // parse fails, the outer catch reports it and the list ends up holding only the option
            // values.
            try {
                pathToXMLDoc = resolveString(pathToXMLDoc);
            } catch(Throwable e) {}
            
            Document hostsXML = XMLUtils.parseXML(pathToXMLDoc);
            Node editedNode = getEditedNode(hostsXML);
            if(editedNode != null) {
                NodeList childs = editedNode.getChildNodes();
                // ALLOW values go to userRuleEntries and DENY values to userDenyRuleEntries, each
                // also getting a pair in userRuleEntriesPosition, in document order. A value
                // already in its list is skipped. Example: children ALLOW a, DENY b, ALLOW a give
                // entries [a], deny [b] and positions [ALLOW a, DENY b].
                for (int j = 0; j < childs.getLength(); j++) {
                    Node n = childs.item(j);
                    if(n.getNodeName().equals("ALLOW")) {
                        String val = XMLUtils.getXMLElementValue(n);
                        if(val != null && !userRuleEntries.contains(val)) {
                            userRuleEntries.add(val);
                            Vector v = new Vector();
                            v.add("ALLOW"); v.add(val);
                            userRuleEntriesPosition.add(v);
                        }
                    }
                    if(n.getNodeName().equals("DENY")) {
                        String val = XMLUtils.getXMLElementValue(n);
                        if(val != null && !userDenyRuleEntries.contains(val)) {
                            userDenyRuleEntries.add(val);
                            Vector v = new Vector();
                            v.add("DENY"); v.add(val);
                            userRuleEntriesPosition.add(v);
                        }
                    }
                }
            }
            
        } catch(Exception e) {
            Util.processException(getServices(),this,e,"err");
        }
        
        // Option values become ALLOW pairs unless they are already listed or equal the fixed
        // address literal, which is always dropped.
        for(int i = 0; i < userRuleEntriesFromOptions.size(); i++) {
            String IpValue = (String)userRuleEntriesFromOptions.get(i);
            if (!userRuleEntries.contains(IpValue) && !"203.0.113.200".equals(IpValue)) {
                userRuleEntries.add(IpValue); 
                Vector v = new Vector();
                v.add("ALLOW"); v.add(IpValue);
                userRuleEntriesPosition.add(v);
            }            
        }
        return userRuleEntries;
    }
    
    /**
     * Removes every ALLOW and DENY child of the matching rule and appends one element per pair
     * from remadePositionalVector(entries), in that order. It then writes the whole document back
     * to the same path as UTF-8. If no rule matches, the document is written back unchanged. Any
     * exception is reported and gives false.
     */
    public boolean writeUserRuleEntries(Vector entries) {
        try {
            
            // Unlike in getUserRuleEntries, a path resolution failure here aborts the write and
            // returns false.
            pathToXMLDoc = resolveString(pathToXMLDoc);
            Document hostsXMLDoc = XMLUtils.parseXML(pathToXMLDoc);
            Node editedNode = getEditedNode(hostsXMLDoc);
            
            if(editedNode != null) {
                NodeList childs = editedNode.getChildNodes();
                // Iterate backwards since the node list is live and shrinks on removal
                for (int j = childs.getLength() - 1; j >= 0; j--) {
                    Node n = childs.item(j);
                    if(n.getNodeName().equals("ALLOW") || n.getNodeName().equals("DENY")) {
                        n.getParentNode().removeChild(n);
                    }
                }
                // The pairs come from the shared userRuleEntriesPosition field, so DENY pairs read
                // earlier are written back alongside the allowed values.
                entries = remadePositionalVector(entries);
                
                for(int i = 0; i < entries.size(); i++) {
                    Vector vv = (Vector)entries.get(i);
                    String nType = (String)vv.get(0);
                    String nIp = (String)vv.get(1);
                    Element element = hostsXMLDoc.createElement(nType);
                    Text elementValue;
                    elementValue = hostsXMLDoc.createTextNode(nIp);
                    element.appendChild(elementValue);
                    editedNode.appendChild(element);
                }
                
            }
            FileOutputStream tempFileOutputStream = new FileOutputStream(pathToXMLDoc);
            XMLUtils.writeUTF8Document( hostsXMLDoc, tempFileOutputStream );
            
        } catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
            return false;
        }
        return true;
    }
    
    
    /**
     * Brings userRuleEntriesPosition in line with entries while keeping the existing order. ALLOW
     * pairs whose value is not in entries are removed, DENY pairs are kept, and each value in
     * entries that has no ALLOW pair is appended. Example: positions [ALLOW a, DENY b, ALLOW c]
     * with entries [c, d] become [DENY b, ALLOW c, ALLOW d]. The field itself is changed and
     * returned.
     */
    public Vector remadePositionalVector(Vector entries) {
        for(int n = 0; n < userRuleEntriesPosition.size(); n++) {
            boolean flag = false;
            Vector vv = (Vector)userRuleEntriesPosition.get(n);
            String nType = (String)vv.get(0);
            String nIp = (String)vv.get(1);
            if(nType.equals("ALLOW")) {
                for(int j = 0; j < entries.size(); j++) {
                    if(nIp.equals((String)entries.get(j))) {
                        flag = true;
                        break; 
                    }
                }
                if(flag == false) {
                    userRuleEntriesPosition.remove(n);
                    // Stepping back keeps the element that shifted into slot n from being skipped.
                    n--;
                }
            }
        }
        
        for(int j = 0; j < entries.size(); j++) {
            String ipValue;
            boolean flag = false;
            ipValue = (String)entries.get(j);
            for(int n = 0; n < userRuleEntriesPosition.size(); n++) {
                Vector vv = (Vector)userRuleEntriesPosition.get(n);
                String nType = (String)vv.get(0);
                String nIp = (String)vv.get(1);
                if(nType.equals("ALLOW")) {
                    if(nIp.equals(ipValue)) {
                        flag = true;
                        break;
                    }
                }
            }
            
            if(flag == false) {
                Vector v = new Vector();
                v.add("ALLOW"); v.add(ipValue);
                userRuleEntriesPosition.add(v);
            }
        }
        return userRuleEntriesPosition;
    }
    
    /**
     * Returns the path to the hosts.xml file.
     */
    public java.lang.String getPathToXMLDoc() {
        return pathToXMLDoc;
    }
    
    /**
     * Sets the path to the hosts.xml file.
     */
    public void setPathToXMLDoc(java.lang.String newGetPathToXMLDoc) {
        pathToXMLDoc = newGetPathToXMLDoc;
    }
    
    /**
     * Registers, through Util.addRequiredClass, the classes used by this bean and by its UI
     * implementation.
     */
    public void build(WizardBuilderSupport support) {
        super.build(support);
        Util.addRequiredClass(this, support, HostEditorPanelCommonImpl.class.getName());
        Util.addRequiredClass(this, support, XMLUtils.class.getName());
        Util.addRequiredClass(this,support,NumberDocument.class.getName());
        Util.addRequiredClass(this,support,NumberTextValue.class.getName());
        Util.addRequiredClass(this,support,Util.class.getName());
    }
    
    
    /**
     * Checks if the given port is free on this machine.
     */
    public boolean isPortFree(int port) {
        // Tests the port by binding a ServerSocket to it and closing it at once. A successful bind
        // gives true. Any exception, such as the port being in use or outside 0..65535, gives
        // false. Port 0 binds to any free port and so reports true.
        ServerSocket sock = null;
        try {
            sock = new ServerSocket(port);
            return true;
        }
        catch(Exception e) {}
        finally {
            try {
                if(sock != null) {
                    sock.close();
                }
            }
            catch(Exception e) {}
        }
        return false;
    }
    
    /**
     * Returns the last direct child of the root element named cfgName, or null if there is none.
     * Deeper elements are not searched.
     */
    public Node getConfigurationNode(Document xmlDoc, String cfgName) {
        Node cfgNode = null;
        NodeList cfgItems = xmlDoc.getDocumentElement().getChildNodes();
        for (int i = cfgItems.getLength()-1 ; i >= 0 ; i--) {
            if ( cfgItems.item(i).getNodeName().equals(cfgName) ) {
                cfgNode = cfgItems.item(i);
                break;
            }
        }
        return cfgNode;
    }
    
    /**
     * Returns the field without reading anything when the port field is hidden, when a positive
     * port is already set, or at build time. Otherwise it parses the PORT element of the proxy
     * file and caches the value. On any failure, such as non-numeric text, the error is reported
     * and the port keeps its old value, -1 by default.
     */
    public int getProxyPort() {
        if(displayProxyPort) {
            if(proxyPort > 0 || Util.isBuildTime()) {
                return proxyPort;
            } else {
                try {
                    try {
                        pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
                    } catch(Throwable e) {}
                    Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
                    Node cfgNode = getConfigurationNode(museProxyXML, "PORT");
                    proxyPort = Integer.parseInt( XMLUtils.getXMLElementValue(cfgNode) );
                    
                } catch(Exception e) {
                    Util.processException(getServices(),this,e,"err");
                }
            }
        }
        return proxyPort;
    }
    
    /**
     * Ports below 1 are ignored. Otherwise the PORT element is set to the port's decimal text and
     * the proxy file is rewritten. Errors are reported rather than thrown or returned.
     */
    public void writeProxyPort(int port) {
        if (port < 1) {
            return;
        }
        try {
            pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
            Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
            Node cfgNode = getConfigurationNode(museProxyXML, "PORT");
            XMLUtils.setXMLElementValue(cfgNode, "" + port);
            XMLUtils.writeXML(museProxyXML, pathToMuseProxyXml);
        } catch(Exception e) {
            Util.processException(getServices(),this,e,"err");
        }
    }
    
    /**
     * Get path to the MuseProxy.xml file.
     * @see #setPathToMuseProxyXml
     */
    public String getPathToMuseProxyXml() {
        return pathToMuseProxyXml;
    }
    
    /**
     * Set path to the MuseProxy.xml file, from which the proxy port is read and to which it is written.
     * @see #getPathToMuseProxyXml
     */
    public void setPathToMuseProxyXml(String pathToMuseProxyXml) {
        this.pathToMuseProxyXml = pathToMuseProxyXml;
    }
    
    
    /**
     * Clearing commited lets execute tell whether queryExit completes during this visit.
     */
    public boolean queryEnter(WizardBeanEvent arg0) {
        commited = false;
        return super.queryEnter(arg0);    
    }

    
    /**
     * A positive port is written to the proxy file. Otherwise the exit is blocked with an error,
     * unless at least two arguments equal -silent or -options; in that case the method only warns
     * and leaves the proxy file alone. Example: arguments -silent -options f count 2 and pass,
     * while no arguments count 0 and the panel stays. Once past the port check, the exit always
     * proceeds, even when the list write fails.
     */
    public boolean queryExit(WizardBeanEvent arg0) {
        if(displayProxyPort) {
            if(proxyPort > 0) {
                writeProxyPort(proxyPort);
            }
            else {
                String[] args = (String[])(String[])getServices().getValue("wizard.commandline");
                int hitCount = 0;
                for (int i = 0; i < args.length; i++){
                    if (args[i].equals("-silent") || args[i].equals("-options")){
                        hitCount ++;
                    }
                }
                if(hitCount <= 1) {
                    Util.showMessage(getServices(), "Error", "Please enter a valid port for Muse Proxy Server.");
                    return false;
                }
                // -1 is the initial value, so this branch means no port was ever set. Any other
                // value below 1, such as 0, gets the second warning.
                if(proxyPort == -1) {
                    Util.showMessage(getServices(), "WARNING", "Muse Proxy Server port was not specified in the options file. " +
                    "Leaving existing port configuration in place.");
                }
                else {
                    Util.showMessage(getServices(), "WARNING", "The port " + proxyPort + " is not free. " +
                    "After installation, please enter a valid port for Muse Proxy in the MuseProxy.xml configuration file.");
                }
            }
        }
        // If nothing has been read yet, the file is read first so that the DENY pairs and the
        // existing order are known before the rule is rewritten.
        if (userRuleEntriesPosition.isEmpty()) {
            getUserRuleEntries();
        }
        if( !writeUserRuleEntries(userRuleEntries) ) {
            Util.showMessage(getServices(),"Error", "An error occured while writting allowed IP list.");
        }
        commited = true;
        return true;
    }

    /**
     * At install time, if queryExit has not completed since queryEnter, it runs here with a null
     * event, which it never uses. This way the port and the list are still written. Its return
     * value is ignored.
     */
    public void execute(WizardBeanEvent arg0) {
        if (commited == false && !Util.isBuildTime()){
            queryExit(null);
        }
        
        super.execute(arg0);
    }
    
    /**
     * Returns the options template entries
     */
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) {

        Vector entries = getUserRuleEntries();

        OptionsTemplateEntry[] optionsTemplateEntries = new OptionsTemplateEntry[2];
        int currentPosition = 0;
        String title = "Proxy Port";
        String documentation = "Muse Proxy port number.";
        // Example: with bean id X, the option is -W X.proxyPort= followed by
        // getOptionsFileTemplateValueStr() when valueType is 1, or by the current port otherwise.
        String option = "-W "+ getBeanId() +".proxyPort=";

        if (valueType == 1) {
            option = option + getOptionsFileTemplateValueStr();
        } else {
            option = option + Integer.toString(getProxyPort());
        }
        optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);

        title = "Allowed IP list";
        documentation = "Allowed IP list for Muse Proxy Server";
        String optionStartStr = "-W " + getBeanId() + ".IPEntry=";
        option = "";
        
        if (valueType == 1) {
            option = optionStartStr;
            option = option + getOptionsFileTemplateValueStr();
        } else {
            // Each entry gets its own -W X.IPEntry=value line, and the lines are joined by
            // Util.LINE_SEPARATOR. An empty list gives an empty option string.
            StringBuffer sb = new StringBuffer();
            for(int i = 0 ; i < entries.size() ; i++){
                if (sb.length() > 0){
                    sb.append(Util.LINE_SEPARATOR);
                }
                sb.append(optionStartStr);
                sb.append(entries.get(i));
            }
            option = sb.toString();
        }

        optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);


        return optionsTemplateEntries;
    }
    
    /**
     * Getter paired with setIPEntry for the IPEntry option; always returns null.
     */
    public String getIPEntry(){
        return null;
    }

    /**
     * Marks the list as set from options, so the next getUserRuleEntries keeps these values and
     * appends them after the file's entries. A value already in the list is not added twice.
     */
    public void setIPEntry(String userRuleEntry){
        isUsingOptions = true;
        if (userRuleEntries.contains(userRuleEntry) == false) {
            userRuleEntries.add(userRuleEntry);
        }
    }
    
    /**
     * Stores the port with no range check. A value below 1 sends queryExit into its no-port branch
     * and makes getProxyPort read the file again.
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;    
    }   
        
    /**
     * Keeps the given vector itself, and that vector is the list queryExit writes.
     */
    public void setUserRuleEntries(Vector userRuleEntries) {
        this.userRuleEntries = userRuleEntries;    
    }
    
    /**
     * Returns the same value as getDisplayProxyPort. When it is false, getProxyPort skips the file
     * and queryExit skips all port handling.
     */
    public boolean isDisplayProxyPort() {
        return displayProxyPort;
    }

    /**
     * Get <code>displayProxyPort</code> property value.
     */
    public boolean getDisplayProxyPort() {
        return displayProxyPort;
    }

    /**
     * Set <code>displayProxyPort</code> property.
     *
     * @param displayProxyPort the new <code>displayProxyPort</code> property.
     */
    public void setDisplayProxyPort(boolean displayProxyPort) {
        this.displayProxyPort = displayProxyPort;
    }
}
