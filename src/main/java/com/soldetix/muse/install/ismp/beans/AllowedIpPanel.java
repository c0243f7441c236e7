/*
 * Wizard panel that collects IP addresses allowed to administer the installation and writes them
 * as ALLOW entries into two hosts.xml files. queryEnter adds the detected local address to the
 * list and resolves the file paths. queryExit and execute both call customQueryExit, which adds
 * each allowed IP under the matching USER_RULE of every console user in the aas file, and of the
 * administrator and default users in the proxy file. When a user has no rule, a template captured
 * by build from a default hosts file is inserted first. The Swing and console implementations edit
 * ipAllowedList through its getter and setter.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.CustomXmlEntry;
import com.soldetix.muse.install.configurations.documents.CustomXmlParser;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AllowedIpPanel extends WizardPanel
{
	private String hostName = "";
	private String title = "Allowed IP list for Muse Administration";
	private String description = "Please specify the IP address where to administer Muse from."
										+"Administration includes the usage of the installed Muse Administration Consoles, "
										+ "Muse Control Center, Muse Proxy provided they are installed."
										+"\n\n"
										+"The local installation IP address (127.0.0.1) is allowed by default and refers to the"
										+ " machine on which the installation is being performed."     
										+ "Assure that a browser is available on it or change the IP address to a suitable machine.";

	/**
	 * Addresses to grant. detectHost fills it, the UI implementations replace it through
	 * setIpAllowedList, and customQueryExit writes it out.
	 */
	ArrayList<String> ipAllowedList = new ArrayList<String>();
	ArrayList<String> hostsList = new ArrayList<String>();
	
	/**
	 * Console user IDs. A user's position here is also its slot in hostsXmlEntries, both in build
	 * and in getIndexforID.
	 */
	ArrayList<String> idConsoleUsers = new ArrayList<String>(
			Arrays.asList("guru", "administrator", "standard", "setup", "designer", "ovidadmin", "oviddesigner", "center", "mcaa", "mccs"));
	
	/**
	 * Holds a $P(...) placeholder that queryEnter resolves in place, so these paths only point at
	 * real files after the panel has been entered.
	 */
	private String aasHost = "$P(absoluteInstallLocation)/aas/hosts.xml";
	private String proxyHost = "$P(absoluteInstallLocation)/proxy/hosts.xml";
	/**
	 * The users list is written out by hand and hostsXmlEntries has USER_COUNTER slots; adding a
	 * user past index 10 makes build() throw ArrayIndexOutOfBoundsException.
	 */
	private static final int USER_COUNTER = 11;

	@Override
	public boolean queryEnter(WizardBeanEvent event) {
		// Detection runs only while hostName is empty, so re-entering the panel after a successful
		// detection does not add the local address a second time.
		if(hostName==null || hostName.length()==0)
			detectHost();
		
		aasHost = resolveString(aasHost);
		proxyHost = resolveString(proxyHost);

		propertyChanged("host_name");				
		propertyChanged("custom_entered");    
		return true;
	}

  protected void detectHost() {
  	try {
			// On failure hostName stays empty and nothing is added, so the next queryEnter tries
			// detection again.
			hostName = InetAddress.getLocalHost().getHostAddress();
			ipAllowedList.add(hostName);
		} catch (Exception ex) {
			Util.processException(getServices(), this, ex, "err");
		}
  }
  
	@Override
	public boolean queryExit(WizardBeanEvent event) {
		// Next is disabled during the file rewrite and re-enabled afterwards; exit is always
		// allowed because customQueryExit returns true.
		propertyChanged("disable_next_button");
    boolean value = customQueryExit(event);
    propertyChanged("enable_next_button");
		return value;
	}
	

	/**
	 * A missing file is skipped without a message. Each (user, IP) pair parses and rewrites the
	 * whole file, so 10 users and 2 IPs rewrite the aas file 20 times. The first exception stops
	 * all remaining pairs, is logged and reported, and the method still returns true.
	 */
	public boolean customQueryExit(WizardBeanEvent event) {
		String resolvedHostsFile = "";
		try
    {
			File aasFile = new File(aasHost);
			if (aasFile.exists()){
						
				for (int j=0; j<idConsoleUsers.size();j++){
					String consoleUser = idConsoleUsers.get(j);
					for (int i=0; i<ipAllowedList.size(); i++) {
						String ipAllowed = ipAllowedList.get(i);
						addHostNameForUser(aasHost, consoleUser, ipAllowed); 
					}
				}
			}
			
			File proxyFile = new File(proxyHost);
			if(proxyFile.exists()){
				for (int i=0; i<ipAllowedList.size(); i++) {
					String ipAllowed = ipAllowedList.get(i);
				
					// The proxy file only gets the administrator and default rules. default is not
					// in idConsoleUsers, so when its rule is absent getIndexforID yields -1 and
					// addHostNameForUser returns without writing.
					addHostNameForUser(proxyHost, "administrator", ipAllowed);
					addHostNameForUser(proxyHost, "default", ipAllowed);
				}
				
			}
    }
    catch(Exception ex)
    {
      Util.logWizardEvent(this, "Error while tring to update the file "+"\""+resolvedHostsFile+"\""+" to add the new allowed IP for a specific user."+"\n"+ex.getMessage());
      Util.processException(getServices(), this, ex, "err");
    }
    return true;
	}

  @Override
  public void execute(WizardBeanEvent event)
  {
  		super.execute(event);
    // Files are only updated when the installer runs, not while the project is being built.
    if(Util.isBuildTime() == true)
      return;

    customQueryExit(null);
  }
	
	/**
	 * Adds one ALLOW text element under the rule unless an ALLOW whose first child's value equals
	 * the address already exists, so repeated runs don't duplicate entries. getElementsByTagName
	 * searches all descendants, not only direct children.
	 */
	private void addHostNameForUserW(Document document, Node ruleElement, String hostNameW)
  {
    boolean ipFound=false;
    Element allowElement=null;
    
  	NodeList nl = ((Element)ruleElement).getElementsByTagName("ALLOW");
    for (int j = 0; j < nl.getLength(); j++)
    {
    	allowElement = (Element) nl.item(j);
      if(allowElement.hasChildNodes() && (allowElement.getFirstChild().getNodeValue()).equals(hostNameW))
      {
      	ipFound = true;
      	break;
      }
    }

    //if we didn't find the host name with the defined user, we add a new child element entry
    if(!ipFound)
    {
    	Element newElement = document.createElement("ALLOW");
    	Node childNode = document.createTextNode(hostNameW);
    	newElement.appendChild(childNode);
    	ruleElement.appendChild(newElement);
    }
  }
  
  /**
   * Parses the hosts file and finds the first USER_RULE whose first ID descendant's text equals
   * user. It adds the address there and writes the whole document back as UTF-8 to the same path.
   */
  protected void addHostNameForUser(String hostsXmlPath, String user, String hostNameW) throws Exception
  {
    //prepare the document for update
    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    docBuilderFactory.setIgnoringElementContentWhitespace(true);
    docBuilderFactory.setValidating(false);
    docBuilderFactory.setNamespaceAware(true);

    //do not resolve external entities
    try
    {
      // These features turn off external entity resolution. A parser that doesn't support them
      // throws, which is ignored so parsing still proceeds.
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch(ParserConfigurationException ex)
    {
    }

    DocumentBuilder builder = null;
    try
    {
      builder = docBuilderFactory.newDocumentBuilder();
    }
    catch(ParserConfigurationException ex)
    {
    }

    Document docXML = builder.parse(new InputSource(new FileInputStream(new File(hostsXmlPath))));

    Node ruleElement = null;

    boolean userFound = false;

    NodeList nl = docXML.getDocumentElement().getElementsByTagName("USER_RULE");
    for (int i = 0; i < nl.getLength(); i++)
    {
      // After a match the loop keeps iterating but does nothing, so only the first matching rule
      // is changed.
      if(!userFound)
      {
        ruleElement = nl.item(i);

        NodeList idElements = ((Element)ruleElement).getElementsByTagName("ID");
        Element idElement = null;
        if(idElements.getLength()>0)
        	idElement = (Element)idElements.item(0);

        //if we find a user rule we check if the user is the one we want
        if(idElement!=null && idElement.hasChildNodes() && (idElement.getFirstChild().getNodeValue()).equals(user))
        {
          userFound = true;
          //if we found the user rule, then we add the host name inside the rule
          addHostNameForUserW(docXML, ruleElement, hostNameW);
        }
      }
    }

    //if we have not found the user rule, then we add it manually
    if(!userFound)
    {
    	// Fallback for a user with no rule: the template text captured at build time for that
    	// user's index becomes a new USER_RULE element. A null or empty template, meaning build
    	// found no rule, adds nothing, but the file is still rewritten below.
    	int index = getIndexforID(user);
    	if (index == -1) return;
	    	String entry = hostsXmlEntries[getIndexforID(user)];
	    	
	    	if (entry != null && entry.length() > 0) {
		    	String[] sUserRulesList = new String[1];
		    	sUserRulesList[0] = entry;
		    	
    	
		    	//add user rule
		    	ruleElement = addDefaultUser(docXML, sUserRulesList, "USER_RULE", user);
		      if(ruleElement==null)
		      {
		        throw new Exception("The user "+"\""+user+"\""+" was not found.");
		      }
		
		      //if we found the user rule, then we add the host name inside the rule
		      addHostNameForUserW(docXML, ruleElement, hostNameW);
	    	}
    
    }

    Element root = docXML.getDocumentElement();
    try
    {
      // Merges adjacent text nodes. A DOM implementation lacking normalize raises
      // NoSuchMethodError, which is ignored.
      root.normalize();
    }
    catch(NoSuchMethodError ex) {}

    XMLUtils.writeUTF8Document(docXML, new FileOutputStream(hostsXmlPath));
  }

	
	public ArrayList getIpAllowedList() {
		return ipAllowedList;
	}

	public void setIpAllowedList(ArrayList ipAllowedList) {
		this.ipAllowedList = ipAllowedList;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	
	public String getAasHost() {
		return aasHost;
	}

	public void setAasHost(String aasHost) {
		this.aasHost = aasHost;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	
	/**
	 * One template string per idConsoleUsers index. build captures them and they reach install
	 * time through the hidden bean property of the same name.
	 */
	private String[] hostsXmlEntries = new String[USER_COUNTER];
  /**
   * Uses a $A(...) placeholder that build resolves, overwriting this field with the concrete path.
   */
  private String hostsFileAtBuild = "$A(MUSE_HOME)/aas/hosts.xml.default";
  @Override
  public void build(WizardBuilderSupport support)
  {
    super.build(support);
    File hostsFile = null;
    try
    {
    	hostsXmlEntries = new String[USER_COUNTER];
    	hostsFileAtBuild = resolveString(hostsFileAtBuild);
    
    	hostsFile = new File(hostsFileAtBuild);
    	
    	// For each user the default hosts file is parsed again for USER_RULE entries whose ID
    	// equals that user. The first one is stored as the template, or an empty string when there
    	// is none.
    	for (int k = 0; k< idConsoleUsers.size(); k++) {
        CustomXmlParser parser = new CustomXmlParser(hostsFile.toString(), "USER_RULE", "ID");
        parser.load(idConsoleUsers.get(k));
        if (parser.toArray().length>0) hostsXmlEntries[k] = parser.toArray()[0];else hostsXmlEntries[k] ="";
     }
    }
    catch(Exception ex)
    {
      // A failure leaves later slots null, and addHostNameForUser treats null like empty and adds
      // no rule.
      Util.processException(this.getServices(), this, ex, "wrn");
      support.logEvent(this, "err", ex);
    }
  }

  /**
   * Scans the entries from last to first, so when several match the ID the last one wins; the
   * match is inserted into docXML and returned. Returns null when nothing matches or a
   * DOMException occurs.
   */
  public Node addDefaultUser(Document docXML, String[] defaultEntries, String elementName, String idName)
  {
    try
    {
      for(int i=defaultEntries.length-1;i>=0;i--)
      {
        CustomXmlEntry entry = CustomXmlEntry.parseEntry(defaultEntries[i], elementName, "ID");
        if(entry!=null && entry.match(idName))
          return entry.addEntry(docXML);
      }
    }
    catch(DOMException ex)
    {
      Util.processException(getServices(), this, ex, "wrn");
    }

    return null;
  }

	
  /**
   * Same duplicate check as addHostNameForUserW, but it adds the panel's own hostName field
   * instead of a given address.
   */
  private void addHostNameForUser(Document docXML, Node ruleElement)
  {
    boolean hostNameFound = false;
    Element allowElement = null;
    NodeList allowElements = ((Element)ruleElement).getElementsByTagName("ALLOW");
    for (int j = 0; j < allowElements.getLength(); j++)
    {
      allowElement = (Element)allowElements.item(j);
      if(allowElement.hasChildNodes() && (allowElement.getFirstChild().getNodeValue()).equals(hostName))
      {
        hostNameFound = true;
        break;
      }
    }

    //if we didn't find the host name with the defined user, we add a new child element entry
    if(!hostNameFound)
    {
      Element newChildElement = docXML.createElement("ALLOW");
      Node newTextChildElement = docXML.createTextNode(hostName);
      newChildElement.appendChild(newTextChildElement);
      ruleElement.appendChild(newChildElement);
    }
  }

  /**@param elementName ID of the console user, e.g. guru*/
	private int getIndexforID(String elementName) {
		// Linear search that returns -1 for a name not in idConsoleUsers, such as default.
		for (int i = 0; i< idConsoleUsers.size(); i++) {
			if (idConsoleUsers.get(i).equals(elementName)) {
				return i;
			}
		}
		return -1;
	}

	
	
	public String[] getHostsXmlEntries()
  {
  	return hostsXmlEntries;
  }
	
  public void setHostsXmlEntries(String[] entries)
  {
  	hostsXmlEntries = entries;
  }
	
	
	

}
