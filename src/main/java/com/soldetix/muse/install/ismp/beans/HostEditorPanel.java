package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.util.ICERegExpUtil;
import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.IPFilter;
import com.soldetix.ice.util.net.MalformedIPAddressException;
import com.soldetix.muse.install.ismp.NumberDocument;
import com.soldetix.muse.install.ismp.NumberTextValue;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Wizard panel that edits the ALLOW/DENY rules under the hosts XML node tied to userRuleID, and
 * the PORT value in the Muse Proxy XML. Both are written in queryExit, or in execute when
 * queryExit never ran for this pass.
 */
public class HostEditorPanel extends WizardPanel
{
 /**
  * A title to be displayed in the header of the bean panel.
  */
 private String title = "";

 /**
  * The ID used to search the proper node in XML tree
  *
  * @see userRuleEntries
  */
 private String userRuleID = "";

 /**
  * The path to the XML doc. which contains the allowed IPs
  */
 private String pathToXMLDoc = null;

 /**
  * The path to the XML Muse Proxy configuration files
  */
 private String pathToMuseProxyXml = null;

 /**
  * Flag to check if it is using options or not.
  * If the options mechanism is used, then user entries are read from
  * options file and appended to existing IP entries
  */
 private boolean isUsingOptions = false;

 /**
  * If false, the proxy port and bind address are neither read nor written
  * and the port is not checked when exiting the panel.
  */
 private boolean displayProxyPort = true;

 /**
  * Represent the muse proxy port value.
  * As a port number this value should be a numeric positive integer.
  */
 int proxyPort = -1;

 /**
  * This is a vector with the userRuleEntries (IPs,CIDR,Hostnames,etc.)
  * This vector is used to hold values for IPs, when using options
  */
 Vector userRuleEntries = new Vector();
 Vector userDenyRuleEntries = new Vector();
 /**
  * Each element is a two-item vector {"ALLOW"|"DENY", value}, kept in document order so the rules
  * can be rewritten in the same sequence.
  */
 Vector userRuleEntriesPosition = new Vector();

 /**
  * Set true at the end of queryExit and reset by queryEnter. execute checks it so the write runs
  * once even when the panel is never exited.
  */
 boolean commited = false;

 /**
  * Get the title for this panel
  *
  * @return the title
  */
 public String getTitle()
 {
  return title;
 }

 /**
  * Set title for this panel
  *
  * @param title the title to set
  */
 public void setTitle(String title)
 {
  this.title = title;
 }

 /**
  * Get id
  *
  * @return a string containing the id fom XML Doc.
  */
 public String getUserRuleID()
 {
  return userRuleID;
 }

 /**
  * Set id value
  *
  * @param userRuleID The ID value
  */
 public void setUserRuleID(String userRuleID)
 {
  this.userRuleID = userRuleID;
 }

 /**
  Get the master node corresponding with current userRuleID
  * @param hostsXML - an XML document containing the IPs
  * @return Node - the corresponding node for current userRuleID
  */
 private Node getEditedNode(Document hostsXML)
 {
  NodeList userRules = hostsXML.getDocumentElement().getChildNodes();

  Node editedNode = null;

  //iterate over all the nodes and find the matching node for current userRuleID
  for (int i = userRules.getLength()-1; i >= 0; i--)
  {
   NodeList childs = userRules.item(i).getChildNodes();
   for (int j=0; j < childs.getLength(); j++)
   {
    Node n = childs.item(j);
    String val = XMLUtils.getXMLElementValue(n);
    if (val != null && val.equals(userRuleID))
    {
     editedNode = userRules.item(i);
     break;
    }
   }
   if (editedNode != null)
    break;
  }
  return editedNode;
 }

 /**
  * Parse the configuration file and
  * get a vector with the user rule entries
  *
  * @return Vector - the vector with user rule entries
  */
 public Vector getUserRuleEntries()
 {
  Vector userRuleEntriesFromOptions= new Vector();

  // At build time the current field is returned without touching any file.
  if(Util.isBuildTime())
   return userRuleEntries;

  //if we're using options, copy the userRuleEntries in a different vector
  //and use this vector to add new entries
  if (isUsingOptions)
  {
   // Options values are set aside so entries from the file come first and options entries are
   // appended after them.
   userRuleEntriesFromOptions = userRuleEntries;
   userRuleEntries = new Vector();
  }

  try
  {
   try
   {
    // If resolution fails, the unresolved path is used as given.
    pathToXMLDoc = resolveString(pathToXMLDoc);
   }
   catch(Throwable t)
   {
    //if pathToXMLDoc cannot be resolved, then just lets pass
   }
   Document hostsXML = XMLUtils.parseXML(pathToXMLDoc);

   Node editedNode = getEditedNode(hostsXML);

   //if there is no such node, we will return the empty userRuleEntries vector
   if (editedNode != null)
   {
    //add all ALLOW and DENY tags to the rule vectors
    NodeList childs = editedNode.getChildNodes();
    for (int j=0; j<childs.getLength(); j++)
    {
     Node n = childs.item(j);
     //first case: if this is a ALLOW rule.
     if(n.getNodeName().equals("ALLOW"))
     {
      //retrieve the value from tag ex: <ALLOW>129.</ALLOW> will be 129.
      String val = XMLUtils.getXMLElementValue(n);
      //if we found a value and it is not already in the vector add it
      //we will check so we won't duplicate entries.
      if (val != null && !userRuleEntries.contains(val))
      {
       userRuleEntries.add(val);
       Vector v = new Vector();
       v.add("ALLOW");
       v.add(val);
       userRuleEntriesPosition.add(v);
      }
     }

     //second case: this is a DENY rule.
     if(n.getNodeName().equals("DENY"))
     {
      //retrieve the value from tag ex: <DENY>129.</DENY> will be 129.
      String val = XMLUtils.getXMLElementValue(n);
      //if we found a value and it is not already in the vector add it
      //we will check so we won't duplicate entries.
      if (val != null && !userDenyRuleEntries.contains(val))
      {
       userDenyRuleEntries.add(val);
       //also add in the vector with positional rules
       Vector v = new Vector();
       v.add("DENY");
       v.add(val);
       userRuleEntriesPosition.add(v);
      }
     }
    }
   }
  } catch (Exception e)
  {
   Util.processException(getServices(), this, e, "err");
  }

  //if there were entries from options, add them also
  for (int i = 0; i < userRuleEntriesFromOptions.size(); i++)
  {
   String IpValue = (String) userRuleEntriesFromOptions.get(i);
   // Options entries already read from the file are not repeated, and this one fixed address is
   // never added from options.
   if (!userRuleEntries.contains(IpValue) && !("203.0.113.200".equals(IpValue)) )     //this address is never taken from options
   {
    userRuleEntries.add(IpValue);
    Vector v = new Vector();
    v.add("ALLOW");
    v.add(IpValue);
    userRuleEntriesPosition.add(v);
   }
  }

  return userRuleEntries;
 }

 /**
  * Parse the configuration file and
  * write a vector with the user rule entries
  *
  * @return boolean - true if write opperation was successful
  *                   false - otherwise
  */
 public boolean writeUserRuleEntries(Vector entries)
 {
  try
  {
   pathToXMLDoc = resolveString(pathToXMLDoc);

   //parse the xml document
   Document hostsXMLDoc = XMLUtils.parseXML(pathToXMLDoc);

   Node editedNode = getEditedNode(hostsXMLDoc);
   //if there is no such node, the document is written back unchanged
   if (editedNode != null)
   {
    //remove all ALLOW and DENY tags
    NodeList childs = editedNode.getChildNodes();
    // The NodeList from getChildNodes is live, so removal runs from the end. Walking forward would
    // skip the sibling that shifts into the removed slot.
    for (int j = childs.getLength() - 1; j >= 0; j--)
    {
     Node n = childs.item(j);
     if(n.getNodeName().equals("ALLOW") || n.getNodeName().equals("DENY"))
     {
      n.getParentNode().removeChild(n);
     }
    }

    // Output order is the surviving positional entries in their original file order, then newly
    // allowed values at the end. DENY rules come through as they were read, so the ALLOW/DENY
    // interleaving is kept.
    entries = remadePositionalVector(entries);

    for (int i =0; i < entries.size(); i++)
    {
     Vector vv = (Vector)entries.get(i);
     String nType = (String)vv.get(0);
     String nIp = (String)vv.get(1);

     //Create the element.  It needs to belong to the document that it will be inserted into
     Element element = hostsXMLDoc.createElement(nType);
     //Create the data value
     Text elementValue = hostsXMLDoc.createTextNode(nIp);
     //Add the data value to the element
     element.appendChild(elementValue);
     //Add the element to the parent node
     editedNode.appendChild(element);
    }
   }
   //writing the result into the file
   FileOutputStream tempFileOutputStream = new FileOutputStream(pathToXMLDoc);
   XMLUtils.writeUTF8Document(hostsXMLDoc, tempFileOutputStream);
   return true;
  } catch (Exception e)
  {
   Util.processException(getServices(), this, e, "err");
   return false;
  }
 }

 /**
  * Updates userRuleEntriesPosition in place and returns that same vector. Example: positions
  * [ALLOW a, DENY b, ALLOW c] with entries [c, d] become [DENY b, ALLOW c, ALLOW d].
  */
 public Vector remadePositionalVector(Vector entries)
 {
  //remake the positional vector for ALLOW tagged elements.
  //drop elements that are no longer ALLOWED (the IP is removed from the allow-screen)
  for (int n = 0; n < userRuleEntriesPosition.size(); n++)
  {
   boolean flag = false;
   Vector vv = (Vector) userRuleEntriesPosition.get(n);
   String nType = (String) vv.get(0);
   String nIp = (String) vv.get(1);
   if (nType.equals("ALLOW"))
   {
    for (int j = 0; j < entries.size(); j++)
    {
     if (nIp.equals((String) entries.get(j)))
     {
      flag = true;
      break;
     }
    }
    if (!flag)
    {
     userRuleEntriesPosition.remove(n);
     // Steps back after removal so the element that moved into index n is still examined.
     n--;
    }
   }
  }
  //add elements that are not allowed before - but are new now
  for (int j = 0; j < entries.size(); j++)
  {
   boolean flag = false;
   String ipValue = (String) entries.get(j);
   for (int n = 0; n < userRuleEntriesPosition.size(); n++)
   {
    Vector vv = (Vector) userRuleEntriesPosition.get(n);
    String nType = (String) vv.get(0);
    String nIp = (String) vv.get(1);
    if (nType.equals("ALLOW") && nIp.equals(ipValue))
    {
     flag = true;
     break;
    }
   }
   if (!flag)
   {
    Vector v = new Vector();
    v.add("ALLOW");
    v.add(ipValue);
    userRuleEntriesPosition.add(v);
   }
  }
  return userRuleEntriesPosition;
 }

 /**
  * Get the path to the configuration file.
  *
  * @return path to the xml file containing the allowed IPs
  **/
 public String getPathToXMLDoc()
 {
  return pathToXMLDoc;
 }

 /**
  * Set the path to the xml file containing the allowed IPs.
  *
  * @param pathToXMLDoc the pathToXMLDoc to set
  */
 public void setPathToXMLDoc(String pathToXMLDoc)
 {
  this.pathToXMLDoc = pathToXMLDoc;
 }

 /**
  * Registers the classes used by this panel at runtime.
  *
  * @param support the interface for adding runtime resources
  */
 public void build( WizardBuilderSupport support )
 {
  super.build(support);
  Util.addRequiredClass(this, support, HostEditorPanelCommonImpl.class.getName());
  Util.addRequiredClass(this, support, XMLUtils.class.getName());
  Util.addRequiredClass(this, support, NumberDocument.class.getName());
  Util.addRequiredClass(this, support, NumberTextValue.class.getName());
  Util.addRequiredClass(this, support, Util.class.getName());
  Util.addRequiredClass(this, support, IPAddress.class.getName());
  Util.addRequiredClass(this, support, IPFilter.class.getName());
  Util.addRequiredClass(this, support, ICERegExpUtil.class.getName());
  Util.addRequiredClass(this, support, MalformedIPAddressException.class.getName());

 }

 /**
  * the function is used to test if the port specified in the
  * config.xml file is all-ready taken or not
  * @param port int - is the value of the port that we want to test
  * @return boolean - true - the port is free, it can be used
  *                 - false - the port is used (in LISTEN mode) by
  *                           another application
  */
 public boolean isPortFree(int port)
 {
  ServerSocket sock = null;
  try
  {
   // Binds on all local addresses. Any failure, such as an out-of-range port or a denied bind, is
   // reported as not free.
   sock = new ServerSocket(port);
   return true;
  } catch(Exception e)
  {
   //test fails since the port is all-ready taken!!!
   return false;
  }
  finally
  {
   try
   {
    //close the opened socket
    if (sock != null) sock.close();
   } catch(Exception e1)
   {
   }
  }
 }

 /**
  * the function is used to test if the port specified in the
  * config.xml file is already in use on the given address
  * @param port int - is the value of the port that we want to test
  * @param IP the local address to bind to
  * @return boolean - true - the port is free, it can be used
  *                 - false - the port is used (in LISTEN mode) by
  *                 				 another application
  */
 public boolean isPortFree(int port, InetAddress IP)
 {
  ServerSocket sock = null;
  try
  {
   // A backlog of 0 lets ServerSocket use its default queue length.
   sock = new ServerSocket(port, 0, IP);
   return true;
  } catch(Exception e)
  {
   //test fails since the port is all-ready taken!!!
   return false;
  }
  finally
  {
   try
   {
    //closing the socket
    if (sock != null) sock.close();
   } catch(Exception e1)
   {
   }
  }
 }

 /**
  * This is a utility method which tests if an address (ip or hostname) matches a pattern
  * @param address the address which will be matched
  * @param addressPattern a pattern mask (like 134.56.*.* or just a simple IP)
  * @param computeHost if it is true, it will try to compute address's host name and try
  * to match the addressPattern against the hostname and not the IP address
  * @return if field specified matches the pattern returns true, false otherwise
  */
 public boolean matchAddress(String address, String addressPattern, boolean computeHost)
 {
  if (address == null || addressPattern == null)
   return false;

  boolean result = false;
  InetAddress inetAddress = null;
  try
  {
   inetAddress = InetAddress.getByName(address);
   String ipAddressString = new IPAddress(inetAddress).toString();
   int index = 0;
   index = addressPattern.indexOf('/');
   if (index == -1)
   {
    String hostName = null;
    if (computeHost == true)
    {
     // Reverse lookup, so the hostname can be matched as well as the IP.
     hostName = inetAddress.getHostName();
    }

    if (addressPattern.indexOf('*') == -1)
    {
     try
     {
      // A pattern without "*" is resolved so a hostname pattern compares as an IP. If it cannot be
      // resolved, it stays as text.
      InetAddress inetAddressTemplate = InetAddress.getByName(addressPattern);
      //if addressPattern is a hostname then we try to compute its IP address and save the value in addressPattern variable
      addressPattern = inetAddressTemplate.getHostAddress();
     } catch (UnknownHostException e)
     {
      //if addressPattern cannot be save as an IPAddress, then skip this step and
      // insure that it is recognised as a hostName
     }
    }

    //first we try to match address host to addressPattern
    if (hostName != null)
    {
     result = IPFilter.matchByName(hostName, addressPattern);
    }

    //if we didn't matched any address or host, we try to match if the address (ipAddressString) is an IP address
    if (result == false)
    {
     result = IPFilter.matchByName(ipAddressString, addressPattern);
    }
   } else
   {
    //MATCH BY NETWORK ADDRESS
    String networkAddr = addressPattern.substring(0, index);
    String bitsMaskString = addressPattern.substring(index + 1);
    if (networkAddr.indexOf('*') == -1)
    {
     try
     {
      InetAddress inetNetworkAddr = InetAddress.getByName(networkAddr);
      networkAddr = inetNetworkAddr.getHostAddress();
     } catch (Exception e)
     {
      //if networkAddr cannot be interpreted other than a hostname, then skip this step and let networkAddr variable as a hostName
     }
    }

    IPAddress maskIP = null;
    // No dot means a bit count, for example "24". A dot means a dotted mask.
    if (bitsMaskString.indexOf(".") == -1) //mask string is expressed as a number of bits
    {
     int bitsMask = 0;
     try
     {
      bitsMask = Integer.parseInt(bitsMaskString);
      maskIP = new IPAddress(bitsMask);
     } catch(Exception e)
     {
      Util.processException( getServices(), this, e, "err" );
     }
    } else
    { //MATCH BY NETWORK IP EXPRESSED AS AN IP STRING;
     try
     {
      maskIP = new IPAddress(bitsMaskString);
     } catch(Exception e)
     {
      Util.processException( getServices(), this, e, "err" );
     }
    }
    try
    {
     // If the mask failed to parse, maskIP is null. The resulting exception is caught here and the
     // result stays false.
     result = IPFilter.matchByNetwork(ipAddressString, new IPAddress(networkAddr).toString(), maskIP.toString());
    } catch(Exception e)
    {
     Util.processException( getServices(), this, e, "err" );
    }
   }
  } catch (Exception e)
  {
   Util.processException( getServices(), this, e, "err" );
  }
  //finally we return the result of matching
  return result;
 }



 /**
  * This is a safer version of isPortFree.
  * There could be more than 1 BINDADDRESS defined separated by ";" in MuseProxy.xml.
  * @param port int - is the value of the port that we want to test
  * @return boolean - true - the port is free, it can be used
  *                 - false - the port is used (in LISTEN mode) by
  *                           another application
  */
 public boolean isPortFreeMultipleIPs(int port)
 {
  try
  {
   //getting all the addresses mentioned for BINDADDRESS in the Muse Proxy configuration file
   String allBindAddressString = getProxyBINDADDRESS();
   Vector<String> allBindAddressPatterns = new Vector<String>();
   if (allBindAddressString != null && allBindAddressString.length() != 0)
   {
    // StringTokenizer drops empty tokens, so "a;;b" yields two patterns. An empty value takes the
    // no-address branch.
    if (allBindAddressString.indexOf(";") != -1)
    {
     //we have multiple bind addresses configured
     StringTokenizer strTok = new StringTokenizer(allBindAddressString, ";");
     while (strTok.hasMoreTokens())
     {
      allBindAddressPatterns.add(strTok.nextToken());
     }
    } else
    {
     //we have a single bind address configured.
     allBindAddressPatterns.add(allBindAddressString);
    }
   }

   InetAddress inetHostAddress = null;
   if (allBindAddressPatterns == null || allBindAddressPatterns.size() == 0) //if there are no bind addresses specified in the config file, then check only the existing addresses
   {
    return isPortFree(port);
   } else
   { //addresses are specified in the config file. We try to match the address of the machine against the bind addresses and accept or not the value of the port
    InetAddress[] allLocalMachineAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
    for(InetAddress localMachineAddress:allLocalMachineAddresses) //fore every local machine address, try to find a similar value in the configured Bind addresses
    {
     // Only IPv4 addresses that are not link-local or loopback are checked. If none qualify, the
     // method returns true without testing the port.
     if (localMachineAddress.isLinkLocalAddress() || localMachineAddress.isLoopbackAddress())
      continue;

       if (!(localMachineAddress instanceof Inet4Address))
        continue;


     boolean bindAddressMatchFound = false;
     //we've found an apropriate IPremoteAddress, that is not a link local nor loopback
     String localMachineIPAddress = localMachineAddress.getHostAddress();
     for(String bindAddressPattern:allBindAddressPatterns)
     {
      boolean currentBindAddressMatchFound = false;
      // local machineIPaddress is a matching pattern for current bind address pattern
      try
      {
       currentBindAddressMatchFound = (matchAddress(localMachineIPAddress, bindAddressPattern, true));
      } catch(Exception e)
      {
       //something went wrong. The pattern is probably wrong;
      }

      if (currentBindAddressMatchFound)
      {
       inetHostAddress = localMachineAddress;
       bindAddressMatchFound = true;
       break;
      }
     }

     //we couldn't find a mathing bind address pattern for this local address.
     if (!bindAddressMatchFound)
     {
     } else
     {
      /********************************
       * VERIFY THE port availability
       * **************************** */
      if (!isPortFree(port, inetHostAddress))
      {
       return false;
      }
     }
    }
   }
   //return true if we were through all the local hostnames and no matching was found
   return true;
  } catch (Exception e)
  {
   //In case somthing went wrong, return true
   e.printStackTrace();
   Util.processException(getServices(), this, e, "err");
   // Any error is treated as the port being free.
   return true;
  }
 }


 /**
  * Find and return the node thath contains the value of the cfgName
  * @param xmlDoc Document - the document where we will search the node
  * @param cfgName String - the name of the master node
  * @return Node - the node that contain the value
  */
 public Node getConfigurationNode(Document xmlDoc, String cfgName)
 {
  Node cfgNode=null;

  NodeList cfgItems = xmlDoc.getDocumentElement().getChildNodes();

  //iterate over all the nodes and find the matching node for current cfgName
  for (int i = cfgItems.getLength()-1; i >= 0; i--)
  {
   // As in getEditedNode, the last top-level child with this name is returned. Null means there is
   // none.
   if(cfgItems.item(i).getNodeName().equals(cfgName))
   {
    cfgNode = cfgItems.item(i);
    break;
   }
  }
  return cfgNode;
 }

 /**
  * Gets the proxy server port from MUSE Proxy configuration file
  * @return int - the port number for the proxy server
  */
 public int getProxyPort()
 {
  if (displayProxyPort)
  {
   // Once a positive port is known it is not read again. At build time the field is returned
   // without reading the file.
   if (proxyPort > 0 || Util.isBuildTime())
   {
    return proxyPort;
   }

   try
   {
    try
    {
     pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
    } catch(Throwable t)
    {
     //if pathToMuseProxyXml cannot be resolved, then just lets pass
    }
    Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);

    Node cfgNode = getConfigurationNode(museProxyXML, "PORT");
    // A missing PORT node or a non-numeric value leaves proxyPort unchanged and reports the error.
    proxyPort = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));
   } catch (Exception e)
   {
    Util.processException(getServices(), this, e, "err");
   }
  }
  return proxyPort;
 }

 /**
  * Gets the BINDADDRESS value from the MUSE Proxy configuration file.
  * @return String - the tag content for BINDADDRESS, or an empty string if it is not read.
  */
 public String getProxyBINDADDRESS()
 {
  String bindaddress = "";
  if (displayProxyPort)
  {
   try
   {
    try
    {
     pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
    } catch(Throwable t)
    {
     //if pathToMuseProxyXml cannot be resolved, then just lets pass
    }
    Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);

    Node cfgNode = getConfigurationNode(museProxyXML, "BINDADDRESS");
    // Stays "" if reading fails or displayProxyPort is false.
    bindaddress = XMLUtils.getXMLElementValue(cfgNode);
   } catch (Exception e)
   {
    Util.processException(getServices(), this, e, "err");
   }
  }
  return bindaddress;
 }

 /**
  * Write the new proxy server port number in configuration file
  * @param port int - the new value for the port to be used
  */
 public void writeProxyPort(int port)
 {
  // Values below 1 are ignored and nothing is written.
  if (port < 1)
  {
   return;
  }

  try
  {
   pathToMuseProxyXml = resolveString(pathToMuseProxyXml);

   Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);

   Node cfgNode = getConfigurationNode(museProxyXML, "PORT");

   XMLUtils.setXMLElementValue(cfgNode, port+""); //it is a trick to convert "int port" into "String portStr"

   //save the config back into the configuration file
   XMLUtils.writeXML(museProxyXML, pathToMuseProxyXml);
  } catch (Exception e)
  {
   Util.processException(getServices(), this, e, "err");
  }
 }

 /**
  * Get the path to the MuseProxy.xml file
  *
  * @return String containing the path to the xml file
  */
 public String getPathToMuseProxyXml()
 {
  return pathToMuseProxyXml;
 }

 /**
  * Set the path to the xml file containing the muse proxy config.
  *
  * @param pathToMuseProxyXml the pathToMuseProxyXml to set
  */
 public void setPathToMuseProxyXml(String pathToMuseProxyXml)
 {
  this.pathToMuseProxyXml = pathToMuseProxyXml;
 }

 /**
  * Is called before the wizard enters in this panel
  *
  * @param event parameter from the wizard
  * @return boolean true if the wizrad can enter in this panel
  */
 public boolean queryEnter(WizardBeanEvent event)
 {
  commited = false;
  return super.queryEnter(event);
 }

 /**
  * Is called before the wizard exits this panel
  *
  * @param event parameter from the wizard
  * @return boolean true if the wizrad can exit this panel
  */
 public boolean queryExit(WizardBeanEvent event)
 {

  if (displayProxyPort)
  {
   if (proxyPort > 0)
   {
    writeProxyPort(proxyPort);
   } else
   {
    //proxyPort should be greater than 0
    //otherwise, if running silent, check options file to see if other correct value for the port was written in
    String[] args = (String[]) getServices().getValue("wizard.commandline");
    int hitCount = 0;
    // Counts occurrences of -silent and -options. At least two hits are needed before a
    // non-positive port is accepted.
    for (int i = 0; i < args.length; i++)
    {
     if (args[i].equals("-silent") || args[i].equals("-options"))
      hitCount++;
    }

    //if were are not running from command line at all, or the script doesn't set the port in the options file,
    //  ask for a valid port
    if (hitCount <= 1)
    {
     Util.showMessage(getServices(), "Error", "Please enter a valid port for Muse Proxy.");
     return false;
    } else if (proxyPort == -1)
    { // if we were running from command line with -options or -silent keywords, but the port wasn't specified,
     // do not write out nothing, just warn that the existing one will be used
     Util.showMessage(getServices(), "WARNING", "Muse Proxy port was not specified in the options file. Leaving existing port configuration in place.");
    } else
    {
     // if we were running from command line with -options or -silent keywords, but the port is not valid,
     //let the user know about it and continue without writing the port
     Util.showMessage(getServices(), "WARNING", "The port " + proxyPort + " is not free. After installation, please enter a valid port for Muse Proxy in the MuseProxy.xml configuration file.");
    }
   }
  }

  // Rules are written even when the port was not written. A write failure only shows a message,
  // and exit is still allowed.
  if (userRuleEntriesPosition.isEmpty())
  {
   getUserRuleEntries();
  }
  if (!writeUserRuleEntries(userRuleEntries))
  {
   Util.showMessage(getServices(), "Error", "An error occured while writting allowed IP list.");
  }
  commited = true;
  return true;
 }

 /**
  * This method is called when the wizard runs.
  */
 public void execute(WizardBeanEvent event)
 {
  if (!commited && !Util.isBuildTime())
  {
   // Passes a null event. queryExit does not use its event, so this is enough to write the values
   // when the panel was never exited.
   queryExit(null);
  }
  super.execute(event);
 }

 /**
  * This function is called when we need to create an options file
  * or when we need to pass value from Options file.
  * <p>&nbsp;
  * @param valueType 1 to write the template placeholders, otherwise the current values are written.
  * @return array containing a entryDescription.
  */

 public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType)
 {
  Vector entries = getUserRuleEntries();
  // Exactly two entries: the proxy port, then the allowed IP list.
  OptionsTemplateEntry[] optionsTemplateEntries = new OptionsTemplateEntry[2];
  int currentPosition = 0;

  // entry for proxy port
  String title = "Proxy Port";
  String documentation = "Muse Proxy port number.";
  String option = "-W " + getBeanId() + ".proxyPort=";
  if (valueType == 1)
  {
   // valueType 1 produces template placeholders. Any other value uses the current port, which may
   // read the config file.
   option = option + getOptionsFileTemplateValueStr();
  } else
  {
   option = option + getProxyPort();
  }
  optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);

  // entry for IP list.
  title = "Allowed IP list";
  documentation = "Allowed IP list for Muse Proxy";
  String optionStartStr = "-W " + getBeanId() + ".IPEntry=";
  option = "";

  if (valueType == 1)
  {
   option = optionStartStr;
   option = option + getOptionsFileTemplateValueStr();
  } else
  {
   StringBuffer sb = new StringBuffer();
   for (int i=0; i < entries.size(); i++)
   {
    // One "-W <bean>.IPEntry=" line per entry, joined by line separators. An empty list gives an
    // empty option string.
    if (sb.length() > 0) sb.append(Util.LINE_SEPARATOR);
    sb.append(optionStartStr);
    sb.append(entries.get(i));
   }
   option = sb.toString();
  }
  optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);
  return optionsTemplateEntries;
 }

 /**
  * Entries are only set, never read back through this property.
  *
  * @return always null
  */
 public String getIPEntry()
 {
  return null;
 }

 /**
  * Set a user rule entry
  *
  * @param userRuleEntry a string to be added in user rule entries
  */
 public void setIPEntry(String userRuleEntry)
 {
  // Any call switches to options mode, so getUserRuleEntries appends these values after the
  // entries from the file.
  isUsingOptions = true;

  // Duplicate values are ignored.
  if (!userRuleEntries.contains(userRuleEntry))
  {
   userRuleEntries.add(userRuleEntry);
  }
 }

 /**
  * Set the proxy port
  *
  * @param proxyPort int the proxy port
  */
 public void setProxyPort(int proxyPort)
 {
  this.proxyPort = proxyPort;
 }

 /**
  * Set the user rule entries vector
  *
  * @param userRuleEntries added in user rule entries
  */
 public void setUserRuleEntries(Vector userRuleEntries)
 {
  // Stores the given reference. Later changes to that vector show up here.
  this.userRuleEntries = userRuleEntries;
 }

 /**
  * Get the displayProxyPort flag value
  * @return boolean - true, if we should display the proxy panel
  *                   false, otherwize
  */
 public boolean isDisplayProxyPort()
 {
  return displayProxyPort;
 }


 public boolean getDisplayProxyPort()
 {
  return displayProxyPort;
 }

 /**
  * Set displayProxyPort flag
  * @param displayProxyPort boolean
  */
 public void setDisplayProxyPort(boolean displayProxyPort)
 {
  this.displayProxyPort = displayProxyPort;
 }

 public static void main(String[] args)
  throws Exception
 {
  HostEditorPanel hep = new HostEditorPanel();
  // The result is discarded.
  hep.isPortFreeMultipleIPs(9797);
 }


}
