/*
 * Wizard panel bean that edits the allowed-address list of one rule in a hosts XML file and the
 * HTTP and HTTPS port values in a proxy XML file. getUserRuleEntries loads the rule's ALLOW and
 * DENY values, records their file order in userRuleEntriesPosition, merges entries given through
 * setIPEntry and appends local addresses that no entry already matches. queryExit writes both
 * ports, rewrites the ALLOW children of every rule that has an ID, and stays on the panel unless
 * getIPIntersection finds a user-added entry; execute repeats it for silent runs. build stores the
 * rule's default ALLOW values in hostsAllowXmlEntries for that comparison.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.util.ICERegExpUtil;
import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.IPFilter;
import com.soldetix.ice.util.net.MalformedIPAddressException;
import com.soldetix.muse.install.ismp.NumberDocument;
import com.soldetix.muse.install.ismp.NumberTextValue;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.IPUtils;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ProxyHostEditorPanel extends WizardPanel {

  private String title = "";
  private String userRuleID = "";
  private String pathToXMLDoc = null;
  private String pathToMuseProxyXml = null;
  private String[] userEntriesToExcludeFromDisplay = null;
  private boolean isUsingOptions = false;
  private boolean displayProxyPort =true;
  /**
   * Default hosts file read at build time; build expands $A(MUSE_HOME) through resolveString.
   */
  private String hostsFileAtBuild = "$A(MUSE_HOME)/proxy/hosts.xml.default";
  private String [] hostsAllowXmlEntries = null;
  /** Contains the init value for these variables following resolving operation */
  int proxyPort = -1;
  int sslProxyPort = -1;

  Vector userRuleEntries = new Vector(); // a vector of Strings
  Vector userDenyRuleEntries = new Vector(); //vector of strings..
  Vector userRuleEntriesPosition = new Vector(); //vector of vectors; each vector have the text "ALLOW" or "DENY" on first position
  //and String on the second place...
  boolean commited = false;


  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getUserRuleID(){
	  return userRuleID;
  }

  public void setUserRuleID(String userRuleID){
	  this.userRuleID = userRuleID;
  }
  
  /**
   * Scans the root's children from last to first and returns the first one that has any child
   * whose value equals the userRuleID field, so with duplicate IDs the last rule in the file wins;
   * returns null when none matches.
   */
  private Node getEditedNode(Document hostsXML,String ruleID)
  {
    // check if the editted bean really exists....
    NodeList userRules = hostsXML.getDocumentElement().getChildNodes();

	Node editedNode = null ;
	for(int i=userRules.getLength()-1;i>=0;i--)
	{
		NodeList childs = userRules.item(i).getChildNodes();
		for(int j=0;j<childs.getLength();j++)
		{
			Node n = childs.item(j);
			String val = XMLUtils.getXMLElementValue(n);
			if (val!=null && val.equals(userRuleID))
			{
				editedNode = userRules.item(i);
				break;
			}
		}

		if (editedNode != null)
	    	return editedNode;
	}

	return editedNode;
  }

  /**
   * At build time the vector is returned as is. Otherwise the rule's ALLOW and DENY values are
   * read in file order, each kept once per kind, and then options entries and unmatched local
   * addresses are appended to userRuleEntries only. Any failure is reported and the partly filled
   * vector is returned.
   */
  public Vector getUserRuleEntries(String ruleID)
  {
    Vector userRuleEntriesFromOptions = new Vector();
	if(Util.isBuildTime()) {
		return userRuleEntries;
	}
    // Entries that came from the options file are set aside and the list is rebuilt from the file;
    // the saved copy is merged back afterwards.
    if(isUsingOptions) {
      userRuleEntriesFromOptions = userRuleEntries;
      userRuleEntries = new Vector();
      userDenyRuleEntries = new Vector();
      userRuleEntriesPosition = new Vector();
    }

    try
    {
      try {
        // A failed resolution is ignored and the path is used as it stands.
        pathToXMLDoc = resolveString(pathToXMLDoc);
      } catch(Throwable th) {

      }

      Document hostsXML = XMLUtils.parseXML( pathToXMLDoc );
	  Node editedNode = getEditedNode(hostsXML,ruleID);
	  if(editedNode != null) {
		  NodeList childs = editedNode.getChildNodes();
		  for(int j=0;j<childs.getLength();j++) {
			  Node n = childs.item(j);
			  if( n.getNodeName().equals("ALLOW"))
			  {
				  String val = XMLUtils.getXMLElementValue(n);
				  if(val != null && !userRuleEntries.contains(val))	{
					   userRuleEntries.add(val);
					   Vector v = new Vector();
					   v.add("ALLOW");
					   v.add(val);
					   userRuleEntriesPosition.add(v);
				   }
			  }
			  if( n.getNodeName().equals("DENY"))
			  {
				  String val = XMLUtils.getXMLElementValue(n);
				  if(val !=null && !userDenyRuleEntries.contains(val)) {
					  userDenyRuleEntries.add(val);
					  Vector v = new Vector();
					  v.add("DENY");
					  v.add(val);
					  userRuleEntriesPosition.add(v);
				  }
			  }
		   }
	 }

	  // Options entries go only into userRuleEntries; remadePositionalVector gives them ALLOW
	  // pairs at write time.
	  for(int k=0; k<userRuleEntriesFromOptions.size(); k++) {
		  if(!userRuleEntries.contains(userRuleEntriesFromOptions.get(k))) {
			  userRuleEntries.add(userRuleEntriesFromOptions.get(k));
		  }
	  }

	  // Elements are either String addresses or ArrayLists of them; each address is added only if
	  // no current entry pattern matches it, so an address already covered by an entry is not
	  // listed again.
	  Vector localIps = Util.getLocalIPAddressesWithScopeProcessing(false);
	  for(Iterator ipsIt = localIps.iterator(); ipsIt.hasNext();) {
	    Object ipObj = ipsIt.next();
	    if((ipObj instanceof String) && (!isAlreadyMatched(ipObj))) {
	    	userRuleEntries.add(ipObj);
	    } else if((ipObj instanceof ArrayList)) {
	      ArrayList ipsArray = (ArrayList)ipObj;
          int len = ipsArray.size();
          for(int i =0; i < len; i ++) {
             if(!isAlreadyMatched(ipsArray.get(i))) {
                userRuleEntries.add(ipsArray.get(i));
	         }
	      }
	    }
	  }
    }
    catch(Exception e)
    {
      Util.processException(getServices(), this, e, "err");
    }

    return userRuleEntries;
  }

   /**
    * Returns true at the first entry for which IPUtils.matchAddress accepts the address; an error
    * while matching counts as no match, and an empty list gives false.
    */
   public boolean isAlreadyMatched(Object localAdress) {
    boolean bindAddressMatchFound = false;
    for(int i =0; i < userRuleEntries.size(); i++) {
      Object bindAddressPattern = userRuleEntries.get(i);
      boolean currentBindAddressMatchFound = false;
      try {
        currentBindAddressMatchFound = IPUtils.matchAddress(localAdress.toString(), bindAddressPattern.toString(), true);
      } catch(Exception e) {}

      if(currentBindAddressMatchFound) {
        bindAddressMatchFound = true;
        break;
      }
    }
    return bindAddressMatchFound;
  }


/*
 * Returns the entered IPs that are not among the default allowed entries,
 * plus the local address if it is one of them.
 */

  public Vector getIPIntersection(String ruleID) {

    Vector ipsUsers = new Vector();
    Vector allIPs = new Vector();
    Vector initialIPs = new Vector();

    for(int i=0; i<hostsAllowXmlEntries.length; i++){
       initialIPs.add(hostsAllowXmlEntries[i]);
    }

    try
    {
      try {
        pathToXMLDoc = resolveString(pathToXMLDoc);
      } catch(Throwable th) {

      }

      XMLUtils.parseXML( pathToXMLDoc );
      allIPs = userRuleEntries;
    }
    catch(Exception e)
    {
      Util.processException(getServices(), this, e, "err");
    }

    String localIPAddress = "";
    try {
       // If the lookup fails the address stays empty, so only entries outside the defaults are
       // counted.
       localIPAddress = InetAddress.getLocalHost().getHostAddress();
    } catch(Exception e) {
      Util.processException(getServices(), this, e, "err");       
    }
    for(int k=0; k<allIPs.size(); k++){
       if(!initialIPs.contains(allIPs.get(k))){
          ipsUsers.add(allIPs.get(k));
          continue;
       }
       if(initialIPs.contains(allIPs.get(k)) && localIPAddress.equals(allIPs.get(k))){
          ipsUsers.add(allIPs.get(k));
          continue;
       }
    }
    return ipsUsers;

  }


  /** This method will write the new ALLOW entries for all the rules from hosts.xml,
   * based on the userRuleEntries vector.
   */
  public boolean writeUserRuleEntriesForAllNodes()
  {
	try
	  {
	    try {
	        pathToXMLDoc = resolveString(pathToXMLDoc);
        } catch(Throwable th) {

       }
	  Document hostsXMLDoc = XMLUtils.parseXML( pathToXMLDoc );
	  // getElementsByTagName finds ID elements at any depth; each one that has a value gets its
	  // parent rewritten with the same userRuleEntries list and the shared position vector.
	  NodeList userRuleNodeList = hostsXMLDoc.getElementsByTagName("ID");

	  for(int i=0; i<userRuleNodeList.getLength(); i++) {
			Node editedNode = null;
			Node n = userRuleNodeList.item(i);
			String val = XMLUtils.getXMLElementValue(n);
			if (val!=null){
					editedNode = n.getParentNode();
					writeUserRuleEntries(hostsXMLDoc,editedNode,userRuleEntries);
			}

	  }

      // The file is overwritten only after every rule has been rewritten in memory; any exception
      // skips the write and returns false, which queryExit reports.
      FileOutputStream tempFileOutputStream = new FileOutputStream(pathToXMLDoc);
      XMLUtils.writeUTF8Document(hostsXMLDoc, tempFileOutputStream);
      tempFileOutputStream.flush();
      tempFileOutputStream.close();

      return true;
	}
	catch(Exception e)
	{
            Util.processException(getServices(), this, e, "err");
	}
  return false;
 }

  /**
   * Removes every ALLOW child of the rule and reinserts ALLOW elements from the position vector,
   * leaving DENY children where they were. Example: children ALLOW a, DENY x, ALLOW b, DENY y give
   * the pairs a, x, b, y; a is inserted before x, the x pair moves next to 1, b goes before y, the
   * y pair moves next to 2, and any new ALLOW is appended after y. A null node is returned
   * unchanged.
   */
  public Node writeUserRuleEntries(Document hostsXMLDoc, Node editedNode,Vector entries)
  {
	try {

			if(editedNode != null) {

				NodeList childs = editedNode.getChildNodes();
				Vector denies = new Vector();
				// Index into denies of the DENY node that ALLOW elements are inserted before; a
				// value equal to denies.size() means append.
				int next = -1;
				for(int j=0;j<childs.getLength();j++) {
						Node n = childs.item(j);
						if( n.getNodeName().equals("ALLOW"))
						{
								if(next < 0) next = denies.size(); // new ALLOW entries start where the first old one stood
								n.getParentNode().removeChild(n); // to remove all ALLOW childs from this editedNode element!!
								j--; // the live node list has shifted
						}
						if( n.getNodeName().equals("DENY")) denies.add(n);
					}
				// With no ALLOW child, new ALLOW elements are appended at the end of the rule.
				if(next < 0) next = denies.size();

				// Existing DENY entries are left in place; ALLOW entries follow the panel's list and go
				// before the next DENY of this rule, past each DENY the list names, as in the file.
				entries = remadePositionalVector(entries);
				for(int i=0; i<entries.size(); i++) {
					Vector vv = (Vector)entries.get(i);
					String nType =(String)vv.get(0);
					String nIp   =(String)vv.get(1);
					if(!nType.equals("ALLOW")) {
						// A DENY pair moves the insertion point just past its matching DENY node;
						// a DENY value no longer in the rule leaves it unchanged.
						for(int d=next; d<denies.size(); d++) {
							if(nIp.equals(XMLUtils.getXMLElementValue((Node)denies.get(d)))) { next = d + 1; break; }
						}
						continue;
					}
					Element element = hostsXMLDoc.createElement(nType);
					Text elementValue = hostsXMLDoc.createTextNode(nIp);
					element.appendChild(elementValue);
					editedNode.insertBefore(element, next < denies.size() ? (Node)denies.get(next) : null);
				}
			}

	}
	catch(Exception e)
	{
            Util.processException(getServices(), this, e, "err");
	}

	return editedNode;
  }

  /**
   * Brings the positional vector in line with the entries coming from the panel:
   * ALLOW entries no longer present are removed and new ones are appended.
   */
  public Vector remadePositionalVector(Vector entries){
    // first i`ll delete from position vector the deleted entries
       for(int n=0; n<userRuleEntriesPosition.size(); n++){
		  boolean flag = false;
          Vector vv = (Vector)userRuleEntriesPosition.get(n);
          String nType =(String)vv.get(0);
          String nIp   =(String)vv.get(1);
          // Only ALLOW pairs are pruned, and DENY pairs stay for positioning. Example: pairs ALLOW
          // a, DENY x, ALLOW b with entries [b, c] become DENY x, ALLOW b, ALLOW c.
          if(nType.equals("ALLOW")){
             for(int j=0; j<entries.size(); j++){
                if(nIp.equals((String)entries.get(j))) {flag = true; break;}
             }
               if(!flag) {
                  userRuleEntriesPosition.remove(n);
                  n=n-1; // adjust the counter as the array is remaking already that place!
                  // and now its not really deleted... so i have to look again at this same place!
               }
          }
      }
    // second, i`ll add at position vector the new entries!
         for(int j=0; j<entries.size(); j++){
            boolean flag = false;
            String ipValue = (String)entries.get(j);
            for(int n=0; n<userRuleEntriesPosition.size(); n++){
              Vector vv = (Vector)userRuleEntriesPosition.get(n);
              String nType =(String)vv.get(0);
              String nIp   =(String)vv.get(1);
             if(nType.equals("ALLOW") && nIp.equals(ipValue)){
				   flag = true;
				   break;
			  }
           }
           if(!flag){      // a new Ip was added to this vector... i have to add it to last vector
              Vector v = new Vector();
              v.add("ALLOW");
              v.add(ipValue);
              userRuleEntriesPosition.add(v);
           }
  } // end of loop j
  // The shared field is changed in place and returned, so each rule written by
  // writeUserRuleEntriesForAllNodes sees the same pairs.
  return userRuleEntriesPosition;
  }


  public String getPathToXMLDoc() {
    return pathToXMLDoc;
  }

  public void setPathToXMLDoc(String pathToXMLDoc) {
    this.pathToXMLDoc = pathToXMLDoc;
  }

  /**
   * Registers helper classes through Util.addRequiredClass, then reads the default hosts file and
   * keeps the ALLOW values of the rule that matches userRuleID as hostsAllowXmlEntries.
   */
  public void build(WizardBuilderSupport builder) {
    super.build(builder);
    // common class
    Util.addRequiredClass(this, builder, ProxyHostEditorPanelCommonImpl.class.getName());
    Util.addRequiredClass(this, builder, XMLUtils.class.getName());
    Util.addRequiredClass(this, builder, IPUtils.class.getName());
    Util.addRequiredClass(this, builder, NumberDocument.class.getName());
    Util.addRequiredClass(this, builder, NumberTextValue.class.getName());
    Util.addRequiredClass(this, builder, Util.class.getName());

    Util.addRequiredClass(this, builder, IPAddress.class.getName());
    Util.addRequiredClass(this, builder, IPFilter.class.getName());
    Util.addRequiredClass(this, builder, ICERegExpUtil.class.getName());
    Util.addRequiredClass(this, builder, MalformedIPAddressException.class.getName());

    try {
      hostsFileAtBuild = resolveString(hostsFileAtBuild);
      new File(hostsFileAtBuild);
      Document doc = XMLUtils.parseXML(hostsFileAtBuild);
	  Vector v = new Vector();
	  Node editedNode = getEditedNode(doc,userRuleID);
	  if(editedNode != null) {
		  NodeList childs = editedNode.getChildNodes();
		  for(int j=0;j<childs.getLength();j++) {
			  Node n = childs.item(j);
			  if( n.getNodeName().equals("ALLOW"))
			  {
				  String val = XMLUtils.getXMLElementValue(n);
				  if (val!=null) {
					  v.add(val);
				  }
			  }
		   }
	  }                    

      // The array is replaced only after the whole file has been read, so a parse failure logs the
      // error and leaves the earlier value in place.
      hostsAllowXmlEntries = new String[v.size()];
      for(int i=0; i<v.size(); i++){
        hostsAllowXmlEntries[i] = (String)v.get(i);
      }
    } catch(Exception ex) {
      Util.processException(getServices(), this, ex, "wrn");
      builder.logEvent(this, "err", ex);
    }
  }


  /**
   * Returns the last direct child of the root with the given name, or null when there is none.
   */
  public Node getConfigurationNode(Document xmlDoc, String cfgName){
      Node cfgNode = null;
      NodeList cfgItems = xmlDoc.getDocumentElement().getChildNodes();
      for(int i=cfgItems.getLength() - 1; i >= 0; i-- ){
               if(cfgItems.item(i).getNodeName().equals(cfgName)){
                       cfgNode = cfgItems.item(i);
                       break;
               }
      }
      return cfgNode;
  }

   /**
    * Reads PORT from the proxy file once: a value above 0 is cached and returned afterwards, build
    * time returns the field unread, and with displayProxyPort off the field is returned as set. A
    * read or parse error is reported and the field keeps its value, -1 by default.
    */
   public int getProxyPort() {
      if(displayProxyPort) {
		if(proxyPort > 0 || Util.isBuildTime())
			return proxyPort;

        try {
          try {
            pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
          } catch(Throwable th) {

          }

          Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
          Node cfgNode = getConfigurationNode(museProxyXML, "PORT");
          proxyPort =  Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));
        } catch(Exception e) {
          Util.processException(getServices(), this, e, "err");
        }
      }
      return proxyPort;
   }

   /**
    * Works like getProxyPort, but for the SSL_PORT element and sslProxyPort.
    */
   public int getSSLProxyPort() {
     if(displayProxyPort) {
		if(sslProxyPort > 0 || Util.isBuildTime())
			return sslProxyPort;
        try {
          try {
            pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
          } catch(Throwable th) {

          }

          Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
          Node cfgNode = getConfigurationNode(museProxyXML, "SSL_PORT");
          sslProxyPort = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));
        } catch(Exception e) {
          Util.processException(getServices(), this, e, "err");
        }
      }
      return sslProxyPort;
   }

   public void writeProxyPort(int port, String fieldName) {
     // Ports below 1 are not written; here a failed resolveString is reported, unlike in the
     // getters.
     if(port < 1)
     return;

      try {
        pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
        Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
        Node cfgNode = getConfigurationNode(museProxyXML, fieldName);
        XMLUtils.setXMLElementValue(cfgNode, "" + port);
        XMLUtils.writeXML(museProxyXML, pathToMuseProxyXml);
      } catch(Exception e) {
        Util.processException(getServices(), this, e, "err");
      }
   }

  public String getPathToMuseProxyXml() {
    return pathToMuseProxyXml;
  }

  public void setPathToMuseProxyXml(String pathToMuseProxyXml) {
    this.pathToMuseProxyXml = pathToMuseProxyXml;
  }

  public boolean queryEnter(WizardBeanEvent arg0) {
    // reset the commit flag before the panel is displayed
    commited = false;
    return super.queryEnter(arg0);
  }

  /**
   * Writes a positive port; otherwise it only shows a message. Silent mode is assumed when -silent
   * and -options occur at least twice in total on the command line. There, -1 is reported as a
   * port missing from the options file and any other value as a busy port; interactively an error
   * asks for a valid port. No branch blocks the exit.
   */
  public void writePort(int port, String portFieldName, String portType) {
    if(port > 0) {
          writeProxyPort(port, portFieldName);
        } else {
          String[] args = (String[])getServices().getValue("wizard.commandline");
          int hitCount = 0;
          for(int i =0; i < args.length; i++) {
            if(args[i].equals("-silent") || (args[i].equals("-options") )) //see if we are in silent mode
              hitCount ++;
          }
          if(hitCount > 1) {
            if(port == -1) {
              Util.showMessage(getServices(),"WARNING","Muse Proxy " + portType +
                  "port was not specified in the options file. Leaving existing port configuration in place." );
            } else {
              Util.showMessage(getServices(),"WARNING","The " + portType + " port " + port +" is not free. After installation, please enter a valid " + portType + " port for Muse Proxy in the MuseProxy.xml configuration file.");
            }
          } else { // if it is not in silent mode ....
            Util.showMessage(getServices(),"Error","Please enter a valid " + portType + " port for Muse Proxy.");
          }
        }
  }

  /**
   * Ports are written and the hosts file is rewritten before the check, so they are saved even
   * when the panel refuses to exit for lack of a user-added address. arg0 is not read, so execute
   * can pass null.
   */
  public boolean queryExit(WizardBeanEvent arg0)
  {
  	writePort(proxyPort, "PORT", "HTTP");
  	writePort(sslProxyPort, "SSL_PORT", "HTTPS");

    
	if(!writeUserRuleEntriesForAllNodes()){
        Util.showMessage(getServices(),"Error","An error occured while writting allowed IP list.");
    }

    Vector v = new Vector();
    v = getIPIntersection(userRuleID); //i`ll use v to know the ips which were added by user!
    if(v.size()<1) {
       Util.showMessage(getServices(),"WARNING","Note that you did not add any IP. This means you will not be later able to login to Muse Proxy. Please add the subset of IPs you want Muse Proxy to be accessed from.");
       return false;
    }
    // Marks success so that execute does not run this again.
    commited = true;
    return true;
  }

  public void execute(WizardBeanEvent arg0) {
    // users without screen are installing using -silent/-option and they will not have the opportunity to click on next so we should execute the queryExit
	if(!commited && !Util.isBuildTime()) {
      queryExit(null);
    }
    super.execute(arg0);
  }

  /**
   * Refreshes entries from the file first, then builds two entries: the HTTP port and the allowed
   * list. valueType 1 writes the template placeholder; any other value writes current values, with
   * one -W <beanId>.IPEntry= line per entry joined by Util.LINE_SEPARATOR, so entries [a, b] give
   * two lines ending in =a and =b.
   */
  public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) {
	  Vector entries =  getUserRuleEntries(userRuleID);
	  OptionsTemplateEntry [] optionsTemplateEntries = new OptionsTemplateEntry[2];
	  int currentPosition = 0;
	  String title;
	  String documentation;
	  String option;

	  title = "Proxy Port";
	  documentation = "Muse Proxy port number.";
	  option = "-W " + getBeanId() + ".proxyPort=";
	  if(valueType == 1) {
		  option += getOptionsFileTemplateValueStr();
	  } else {
	      option += getProxyPort();
	  }
	  optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title,documentation,option);


	  title = "Allowed IP list";
	  documentation = "Allowed IP list for Muse Proxy";
	  String optionStartStr = "-W " + getBeanId() + ".IPEntry=";
	  option = "";
	  if(valueType == 1) {
		 option = optionStartStr;
		 option += getOptionsFileTemplateValueStr();
	  } else {
	     StringBuffer sb = new StringBuffer();
	     for(int i = 0; i < entries.size(); i++) {
	       if(sb.length() > 0) {
	         sb.append(Util.LINE_SEPARATOR);
	       }
	       sb.append(optionStartStr);
	       sb.append(entries.get(i));
	     }
	     option = sb.toString();
	  }
	  optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title,documentation,option);

	  return optionsTemplateEntries;
  }

  public String getIPEntry() {
     return null;
  }

  public void setIPEntry(String userRuleEntry) {
    // Flags options use so that the next getUserRuleEntries keeps these values while rereading the
    // file; duplicate values are dropped.
    isUsingOptions = true;
    if( !userRuleEntries.contains(userRuleEntry) ) {
      userRuleEntries.add(userRuleEntry);
    }
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setSSLProxyPort(int sslProxyPort) {
    this.sslProxyPort = sslProxyPort;
  }

  public void setUserRuleEntries(Vector userRuleEntries) {
    // Replaces the shared vector itself, so later reads and writes use the caller's object.
    this.userRuleEntries = userRuleEntries;
  }
  
  public boolean isDisplayProxyPort() {
      return displayProxyPort;
  }

  public boolean getDisplayProxyPort() {
      return displayProxyPort;
  }

  public void setDisplayProxyPort(boolean displayProxyPort) {
      this.displayProxyPort = displayProxyPort;
  }
  
  public static void main(String[] args) throws Exception{
      HostEditorPanel hep=new HostEditorPanel(); 
      hep.isPortFreeMultipleIPs(9797);               
      
  }

    public String[] getHostsAllowXmlEntries() {
        return this.hostsAllowXmlEntries;
    }

    public void setHostsAllowXmlEntries(String[] hostsAllowXmlEntries) {
        this.hostsAllowXmlEntries = hostsAllowXmlEntries;
    }

    public String getHostsFileAtBuild() {
        return this.hostsFileAtBuild;
    }

    public void setHostsFileAtBuild(String hostsFileAtBuild) {
        this.hostsFileAtBuild = hostsFileAtBuild;
    }

}
