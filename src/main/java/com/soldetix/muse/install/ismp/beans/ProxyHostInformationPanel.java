/*
 * Installer wizard panel that reports the proxy's HTTP and HTTPS ports and which allowed-IP rules
 * the user changed. When the installer is built, build() reads the default hosts file and stores
 * the ALLOW values of the rule picked by userRuleID in hostsAllowXmlEntries. At install time
 * getAllowAllEntries reads the same rule from the live hosts file at pathToXMLDoc, and
 * getIPIntersection and getIPRemoved compare the two lists. The port, SSL port and bind address
 * come from the proxy XML at pathToMuseProxyXml, and a port is tested by binding a ServerSocket to
 * it.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProxyHostInformationPanel extends WizardPanel{

  private String title        = "";
  /**
   * The value looked for among the children of each top-level hosts element to pick the rule to
   * read; see getEditedNode.
   */
  private String userRuleID   = "";

  /**
   * A path template that is resolved in place on each use, so once resolution succeeds the field
   * holds the concrete path.
   */
  private String pathToXMLDoc = null;
  private String pathToMuseProxyXml = null;
  private String[] userEntriesToExcludeFromDisplay = null;
  private ClassLoader customClassLoader = null;
  /**
   * Resolved only in build(); the ALLOW entries of this file become the baseline in
   * hostsAllowXmlEntries.
   */
  private String hostsFileAtBuild = "$A(MUSE_HOME)/proxy/hosts.xml.default";

  /**
   * ALLOW values captured at build time, duplicates kept. getIPIntersection and getIPRemoved need
   * this to be set, by build() or by the setter, before they are called.
   */
  private String[] hostsAllowXmlEntries = null;

  public static final String  PORT_LABEL  = "The HTTP port number on which Muse Proxy will listen is:";
  public static final String  SSL_PORT_LABEL  = "The HTTPS port number on which Muse Proxy will listen is:";
  public static final String  REMOVE_IPs_LABEL  = "The following IP rules were removed:";
  public static final String  ADD_IPs_LABEL  = "The following IP rules were set:";
  /**
   * HTML form of the warning for graphical panels; WARNINGIPsCONSOLEMODE carries the same text as
   * plain one-line prose for the console.
   */
  public static final String  WARNINGIPs  = "<html>Note that the IP(s) added are a subset of the IPs of the computer where <br>Muse Proxy is installed. This means you can only access Muse Proxy <br>"+
                                            " Administrator Console and Muse Proxy Welcome page from this computer.<br>Add the set of IP(s) of all the computers from where you want to connect to <br>" +
                                            "Muse Proxy.</html>";

  public static final String  WARNINGIPsCONSOLEMODE  = "Note that the IP(s) added are a subset of the IPs of the computer where Muse Proxy is installed. This means you can only access Muse Proxy " +
                                                       "Administrator Console and Muse Proxy Welcome page from this computer. Add the set of IP(s) of all the computers from where you want to connect to Muse Proxy.";
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }


  public String getUserRuleID() {
    return userRuleID;
  }


  public void setUserRuleID(String userRuleID) {
    this.userRuleID = userRuleID;
  }


  /**
   * Walks the root's child elements from last to first. It returns the first one found, which is
   * the last in document order, that has any child whose element value equals the userRuleID
   * field. Returns null when nothing matches or the root has no children.
   */
  private Node getEditedNode(Document hostsXML, String ruleID ){
    NodeList userRules = hostsXML.getDocumentElement().getChildNodes();
    Node editedNode = null;
    for(int i = userRules.getLength()-1; i >= 0 ; i--){
        NodeList childs = userRules.item(i).getChildNodes();
        for(int j = 0 ; j < childs.getLength() ; j ++){
          Node n = childs.item(j);
          String val = XMLUtils.getXMLElementValue(n);
            if(val != null && val.equals(userRuleID)){
                editedNode = userRules.item(i);
              break;
            }
        }
        if(editedNode != null)
          return editedNode;
    }
    return editedNode;
  }


  /**
   * Collects the distinct ALLOW values of the selected rule in document order and skips null
   * values. Returns an empty Vector when the rule is absent or parsing fails; the failure is
   * reported through Util.processException.
   */
  public Vector getAllowAllEntries(){
    Vector allAllowIPs = new Vector();
    try{

      // A resolution failure is ignored, so the unresolved path is parsed as is; on success the
      // field keeps the resolved path for later calls.
      try{
        pathToXMLDoc= resolveString(pathToXMLDoc);
      }catch(Throwable thr){
      }

      Document hostsXML = XMLUtils.parseXML(pathToXMLDoc);
      Node editedNode = getEditedNode(hostsXML, userRuleID);
      if(editedNode != null){
          NodeList childs = editedNode.getChildNodes();
          for(int j = 0 ; j < childs.getLength() ; j ++){

            Node n = childs.item(j);
            if(n.getNodeName().equals("ALLOW")){
              String val = XMLUtils.getXMLElementValue(n);
              if(val != null && (!allAllowIPs.contains(val))){
                allAllowIPs.add(val);
              }
            }
          }
      }
    }catch(Exception e){
      Util.processException(getServices(), this, e, "err");
    }

    return allAllowIPs;

  }

  /**
   * Tests a port by opening and then closing a ServerSocket on all local addresses. Any exception,
   * including a port outside 0..65535, counts as busy. Port 0 binds to some free port, so it
   * reports free.
   */
  public boolean isPortFree(int port){
        ServerSocket sock = null;
        try{
          sock = new ServerSocket(port);
          return true;
        }catch(Exception ex){
          return false;
        }finally{
          try{
            if(sock!=null)
              sock.close();
          }catch(Exception ex){
          }
        }
  }


  /**
   * Same probe, but bound to the single given address; a backlog of 0 lets ServerSocket choose its
   * default.
   */
  public boolean isPortFree(int port, InetAddress IP){
        ServerSocket sock = null;
        try{
          sock = new ServerSocket(port, 0 , IP);
          return true;
        }catch(Exception ex){
          return false;
        }finally{
          try{
            if(sock!=null)
              sock.close();
          }catch(Exception ex){
          }
        }
  }



  /**
   * Reads the BINDADDRESS element of the proxy XML and returns "" if reading throws.
   */
  public String getProxyBINDADDRESS(){
      String bindaddress = "";
      try{

        try{
          pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
        }catch(Throwable thr){
        }

        Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
        Node cfgNode = getConfigurationNode(museProxyXML, "BINDADDRESS");
         bindaddress =  XMLUtils.getXMLElementValue(cfgNode);

      }catch(Exception e){
        Util.processException(getServices(), this, e, "err");
      }
     return bindaddress;
}

/**
 * Returns false only when an IPv4 address of this machine matches one of the
 * semicolon-separated BINDADDRESS patterns and the port is taken on that address. With no patterns
 * the port is checked on all interfaces; errors yield true.
 */
public boolean isPortFreeMultipleIPs(int port){
  try{
    String allBindAddressString = getProxyBINDADDRESS();
    Vector<String> allBindAddressPatterns = new Vector<String>();

    if(allBindAddressString != null && allBindAddressString.length() != 0){
      // "a;b" gives patterns a and b; a value with no ";" is used whole.
      if(allBindAddressString.indexOf(";")!=-1){
        StringTokenizer strTok = new StringTokenizer(allBindAddressString, ";");
        while(strTok.hasMoreTokens()){
          allBindAddressPatterns.add(strTok.nextToken());
        }
      }else{
        allBindAddressPatterns.add(allBindAddressString);
      }
    }

    InetAddress inetHostAddress = null;
    if((allBindAddressPatterns!=null) && (allBindAddressPatterns.size() != 0)){
      // Every address the local host name resolves to, so each interface of a multi-homed machine
      // is considered.
      InetAddress[] allLocalMachineAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());


      for(InetAddress localMachineAddress : allLocalMachineAddresses){
         // Only IPv4 addresses are checked; loopback and link-local addresses are skipped.
         if((!localMachineAddress.isLinkLocalAddress()) && (!localMachineAddress.isLoopbackAddress())){
             if(localMachineAddress instanceof Inet4Address){

              //we found the local machine (external) ip address
              boolean bindAddressMatchFound = false;
              String localMachineIPAddress = localMachineAddress.getHostAddress();
              //we check if current bind address pattern matches the local ip address
              for(String bindAddressPattern : allBindAddressPatterns){
                boolean currentBindAddressMatchFound = false;
                try{
                  // A pattern that makes matchAddress throw is treated as not matching.
                  currentBindAddressMatchFound = com.soldetix.muse.install.utils.IPUtils.matchAddress(localMachineIPAddress, bindAddressPattern, true);
                }catch(Exception iex){}
                if(currentBindAddressMatchFound){
                  bindAddressMatchFound = true;
                  inetHostAddress = localMachineAddress;
                  break;
                }
              }
              //now we check if we found a match for current bind address pattern
              if(bindAddressMatchFound){
                // One busy matching address is enough to report the port as taken.
                if(!isPortFree(port, inetHostAddress)) return false;
              }
          }
        }
      }
    }else{
      return isPortFree(port);
    }
    return true;
  }catch(Exception ex){
    ex.printStackTrace();
    Util.processException(getServices(), this, ex, "err");
  }
  return true;
}


   public Vector getIPIntersection(){
     Vector ipsUsers = new Vector();
     Vector allIPs = new Vector();
     Vector initialIPs = new Vector();

     for(int i = 0 ; i < hostsAllowXmlEntries.length ; i++){
       initialIPs.add(hostsAllowXmlEntries[i]);
     }

    try{


      try{
        pathToXMLDoc= resolveString(pathToXMLDoc);
      }catch(Throwable thr){
      }

      XMLUtils.parseXML(pathToXMLDoc);
      allIPs = getAllowAllEntries();
      for(int k = 0 ; k < allIPs.size(); k++){
        if(!initialIPs.contains(allIPs.get(k)) && (!ipsUsers.contains(allIPs.get(k)))){
          ipsUsers.add(allIPs.get(k));



        }
      }

    }catch(Exception e){
      Util.processException(getServices(), this, e, "err");
    }
    return ipsUsers;



  }

  public Vector getIPRemoved(){
     Vector ipsUsers = new Vector();
     Vector allIPs = new Vector();
     Vector initialIPs = new Vector();

     for(int i = 0 ; i < hostsAllowXmlEntries.length ; i++){
       initialIPs.add(hostsAllowXmlEntries[i]);
     }

    try{


      try{
        pathToXMLDoc= resolveString(pathToXMLDoc);
      }catch(Throwable thr){
      }

      XMLUtils.parseXML(pathToXMLDoc);
      allIPs = getAllowAllEntries();
      for(int k = 0 ; k < initialIPs.size(); k++){
        if(!allIPs.contains(initialIPs.get(k)) && (!ipsUsers.contains(initialIPs.get(k)))){
          ipsUsers.add(initialIPs.get(k));
        }
      }

    }catch(Exception e){
      Util.processException(getServices(), this, e, "err");
    }
    return ipsUsers;



  }


  public String getPathToXMLDoc() {
    return pathToXMLDoc;
  }


  public void setPathToXMLDoc(String pathToXMLDoc) {
    this.pathToXMLDoc = pathToXMLDoc;
  }


  /**
   * Runs when the installer is built. It registers the helper classes the panel needs at install
   * time, then snapshots the ALLOW values of the userRuleID rule from hostsFileAtBuild into
   * hostsAllowXmlEntries, the baseline later compared with the installed hosts file.
   */
  public void build(WizardBuilderSupport support){
    super.build(support);
    Util.addRequiredClass(this, support, com.soldetix.muse.install.utils.XMLUtils.class.getName());
    Util.addRequiredClass(this, support, com.soldetix.muse.install.ismp.NumberDocument.class.getName());
    Util.addRequiredClass(this, support, com.soldetix.muse.install.ismp.NumberTextValue.class.getName());
    Util.addRequiredClass(this, support, com.soldetix.muse.install.ismp.Util.class.getName());
	Util.addRequiredClass(this, support, com.soldetix.ice.util.net.IPAddress.class.getName());
	Util.addRequiredClass(this, support, com.soldetix.ice.util.net.IPFilter.class.getName());
	Util.addRequiredClass(this, support, com.soldetix.ice.util.ICERegExpUtil.class.getName());
    Util.addRequiredClass(this, support, com.soldetix.ice.util.net.MalformedIPAddressException.class.getName());
    Util.addRequiredClass(this, support, com.soldetix.muse.install.utils.IPUtils.class.getName());

      try{

        hostsFileAtBuild = resolveString(hostsFileAtBuild);
        new File(hostsFileAtBuild);
        Document doc = XMLUtils.parseXML(hostsFileAtBuild);
        Vector v = new Vector();
        Node editedNode = getEditedNode(doc, userRuleID);
        if(editedNode!=null){
          NodeList lst = editedNode.getChildNodes();

          for(int j =0 ;  j< lst.getLength() ; j++) {
            Node n = lst.item(j);
            if(n.getNodeName().equals("ALLOW")){
                String val = XMLUtils.getXMLElementValue(n);
                if(val != null) v.add(val);
            }
          }
        }

        // Replaced only when reading succeeds. On failure the previous value, possibly null, is
        // kept and the error is logged to the build log.
        hostsAllowXmlEntries = new String[v.size()];
        for(int i = 0; i < v.size() ; i++ ) hostsAllowXmlEntries[i] = (String)v.get(i);
      }catch(Exception ex){
        Util.processException(getServices(), this, ex, "wrn");
        support.logEvent(this, "err", ex);
      }
    }

  /**
   * Takes the user-added rules from getIPIntersection and compares each one with the machine's
   * public IPv4 addresses, meaning not loopback, link-local or site-local. A rule containing *, /
   * or :: ends the check with true. Otherwise it returns true at the first rule that matches no
   * address, and false when every rule matched or was skipped. Errors return true.
   */
  public boolean areAllUserAddedIPsAmongLocalIPs(){
    try{

      Vector<String> allUserIPRules = new Vector<String>();
      allUserIPRules = getIPIntersection();

      InetAddress inetHostAddress = null;

      InetAddress[] allLocalMachineAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      boolean matchNotFound = false;

      for(String userIPRule : allUserIPRules){
          boolean currentMatchFound = false;
          if(userIPRule.startsWith("127.")) continue; //if the rule is for 127.x.x.x : skip it
          //is * or CIDR?
          if((userIPRule.indexOf("*") != -1)||(userIPRule.indexOf("/") != -1)||(userIPRule.indexOf("::") != -1) ){
            return true;
          }else{
            for(InetAddress localMachineAddress : allLocalMachineAddresses){
               if((!localMachineAddress.isLinkLocalAddress()) && (!localMachineAddress.isLoopbackAddress()) && (!localMachineAddress.isSiteLocalAddress())){
                   if(localMachineAddress instanceof Inet4Address){
                    String localMachineIPAddress = localMachineAddress.getHostAddress();
                    try{
                        currentMatchFound  = com.soldetix.muse.install.utils.IPUtils.matchAddress(localMachineIPAddress, userIPRule, false);
                    }catch(Exception iex){}
                    if(currentMatchFound){
                      break;
                    }
                }
              }
            }
          }

          if(!currentMatchFound){
            matchNotFound = true;
            break;
          }

      }
      return matchNotFound;
    }catch(Exception ex){
      ex.printStackTrace();
      Util.processException(getServices(), this, ex, "err");
    }
    return true;
}
 /**
  * Scans the root's children backwards and returns the last one whose node name equals cfgName, or
  * null if there is none.
  */
 public Node getConfigurationNode(Document xmlDoc, String cfgName){
      Node cfgNode = null;
      NodeList cfgItems = xmlDoc.getDocumentElement().getChildNodes();
      for(int i = cfgItems.getLength()-1 ; i >=0; i--){
          if(cfgItems.item(i).getNodeName().equals(cfgName)){
            cfgNode = cfgItems.item(i);
            break;
         }
      }
     return cfgNode;
 }

  /**
   * Shared by getProxyPort and getSSLProxyPort, so a failed read returns whatever the previous
   * call stored, or -1 if nothing was stored.
   */
  int proxyPort = -1;
  public int getProxyPort(){

      try{

        try{
          pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
        }catch(Throwable thr){
        }

        Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
        Node cfgNode = getConfigurationNode(museProxyXML, "PORT");
        // A missing or non-numeric value throws, which leaves proxyPort unchanged.
        proxyPort = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));

      }catch(Exception e){
        Util.processException(getServices(), this, e, "err");
      }
     return proxyPort;
  }

  /**
   * Works like getProxyPort but reads SSL_PORT, and it overwrites the same shared proxyPort field.
   */
  public int getSSLProxyPort(){

      try{

        try{
          pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
        }catch(Throwable thr){
        }

        Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
        Node cfgNode = getConfigurationNode(museProxyXML, "SSL_PORT");
        proxyPort = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));

      }catch(Exception e){
        Util.processException(getServices(), this, e, "err");
      }
     return proxyPort;
  }

public String getPathToMuseProxyXml() {
    return pathToMuseProxyXml;
  }


  public void setPathToMuseProxyXml(String pathToMuseProxyXml) {
    this.pathToMuseProxyXml = pathToMuseProxyXml;
  }
    /**
     * Set on exit and cleared on each entry; execute uses it to commit a panel whose exit was
     * never queried.
     */
    boolean commited = false;

    public boolean queryEnter(WizardBeanEvent arg0) {
      commited = false;
      // Sends the filltheLists property name to the panel implementation before the default entry
      // handling runs.
      propertyChanged("filltheLists");
      return super.queryEnter(arg0);
    }

    public boolean queryExit(WizardBeanEvent arg0) {

        commited = true;
        return true;

    }


    public void execute(WizardBeanEvent arg0) {
      if(!commited){
        // Outside build time, an uncommitted panel is marked committed before the default execute
        // runs.
        if(!Util.isBuildTime()) queryExit(null);
      }
      super.execute(arg0);
    }

    public void setProxyPort(int proxyPort) {
      this.proxyPort = proxyPort;
    }
//TEST
    public static void main(String[] args) throws Exception{
      HostEditorPanel hep = new HostEditorPanel();

      hep.isPortFreeMultipleIPs(9797);
    }


    public String[] getHostsAllowXmlEntries() {
      return hostsAllowXmlEntries;
    }


    public void setHostsAllowXmlEntries(String[] hostsAllowXmlEntries) {
      this.hostsAllowXmlEntries = hostsAllowXmlEntries;
    }

     public String getHostsFileAtBuild() {
      return hostsFileAtBuild;
    }


    public void setHostsFileAtBuild(String hostsFileAtBuild) {
      this.hostsFileAtBuild = hostsFileAtBuild;
    }
}
