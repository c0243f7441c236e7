package com.soldetix.muse.install.utils;

import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.IPFilter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IPUtils {
  /**
   * Return true if patternIP matches IP; patternIP may be a mask (e.g. 132.200.*.*)
   * or may be a subnet (e.g. 132.200.0.0/18).
   * @param IP
   * @param patternIP
   * @param loadHostName if true, the host name of IP is also matched against the pattern
   * @return
   */
  public static boolean matchAddress(String IP, String patternIP, boolean loadHostName) {
    if (IP == null || patternIP == null) {
      return false;
    }    
    
    boolean returnValue = false;
    
    InetAddress inetAddress = null;
    try {
      inetAddress = InetAddress.getByName(IP);
      
      String ipAddressString = new IPAddress(inetAddress).toString();
      
      int index = 0;

      index = patternIP.indexOf('/');
      if (index == -1) {
        
        String hostName = null;
        //if loadHost is true we need to find hostName for resolvedHost
        if (loadHostName) {
          hostName = inetAddress.getHostName();
        }

        // A literal address or host name in the pattern is resolved to a dotted address first; a
        // failed lookup leaves the pattern unchanged so it is still matched as text.
        if (patternIP.indexOf('*') == -1) { //if we have a match pattern we cannot determine the IP from the host name
          try {
            // due to a limitation in InetAdress class, the pattern IP is truncated if we have * in the string
            // so for patterns we need to avoid converting to IP
            InetAddress inetAddressTemplate = InetAddress.getByName(patternIP);
            patternIP = inetAddressTemplate.getHostAddress();
          } catch (UnknownHostException unhost) {
          }
        }

        if (hostName != null) {
          returnValue = IPFilter.matchByName(hostName, patternIP);
        }
        // The host-name match is tried first and the dotted address only if it fails, so either
        // form of the pattern can match.
        if (returnValue == false) {
          returnValue = IPFilter.matchByName(ipAddressString, patternIP);
        }
      } else {
        String networkAddr = patternIP.substring(0, index);
        String bitsMaskString = patternIP.substring(index + 1);

        
        if (networkAddr.indexOf('*') == -1) { //if we have a match pattern we cannot determine the IP from the host name
          try {
            // due to a limitation in InetAdress class, the pattern IP is truncated if we have * in the string
            // so for patterns we need to avoid converting to IP
            InetAddress inetNetworkAddr = InetAddress.getByName(networkAddr);
            networkAddr = inetNetworkAddr.getHostAddress();
          } catch (Exception unhost) {
          }
        }
                        
        IPAddress maskIP = null;
        if (bitsMaskString.indexOf(".") == -1) { // we have subnet in the for /NN (e.g. /18)
          int bitsMask = 0;
          try {
            bitsMask = Integer.parseInt(bitsMaskString);
            maskIP = new IPAddress(bitsMask);
          } catch (Exception e) {
          }
        } else {
          try {
            maskIP = new IPAddress(bitsMaskString);
          } catch (Exception e) {
          }
        }
        try {
          // An unparsable mask leaves maskIP null, and the resulting exception is swallowed, so
          // the result stays false.
          returnValue = IPFilter.matchByNetwork(ipAddressString, new IPAddress(networkAddr).toString(), maskIP.toString());
        } catch (Exception e) {
        }
      }
    } catch (Exception ex) {
    }
    // Any lookup or parse failure yields false rather than an exception.
    return returnValue;
  }
  
  /**
   * Tests if the port is in use by ANY IP NW Interface!
   * @param port The port number to test.
   * @return true if not taken, else false.
   */
  public static boolean isPortFree(int port){
    ServerSocket sock = null;
    try{
      // Binding on the wildcard address fails if any interface already holds the port; the socket
      // is closed right away so the probe does not keep it.
      sock = new ServerSocket(port);
      return true;
    }catch (Exception e){
      return false;
    }finally {
      try {
        if (sock != null)
          sock.close();
      }catch(Exception e){}
    }

  }

  /**
   * Tests if the port is in use by the specified IP NW Interface!
   * @param port The port number to test.
   * @param IP The IP address where the port number needs to be tested (free port )
   * @return true if not taken, else false.
   */
  public static boolean isPortFree(int port, InetAddress IP) {
    ServerSocket sock = null;
    try {
      // A backlog of 0 lets ServerSocket pick its default; only the given interface is tested.
      sock = new ServerSocket(port, 0, IP);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      try {
        if (sock != null) {
          sock.close();
        }
      } catch (Exception e) {}
    }
  }
  


  /**
   * Read the BINDADDRESS configuration entry from the muse.proxy.xml configuration file.
   * It will only read the config entry and won't check it's validity at all
   * @param pathToMuseProxyXml The path to the file where the BINDADDRESS configuration entry needs to be checked
   * @return the string contained in the BINDADDRESS configuration entry
   */
  public static String getProxyBINDADDRESSFromCfgFile(String pathToMuseProxyXml){

    // The empty string is returned when the file cannot be read or the entry is absent.
    String bindaddress = "";
    try{
      Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);

      Node cfgNode = getConfigurationNode(museProxyXML, "BINDADDRESS");
      bindaddress = XMLUtils.getXMLElementValue(cfgNode);

    }catch(Exception e){
    }

    return bindaddress;
  }


  /**
   * Return the XML Node that that correspond to the configuration item given as parameter
   * @param cfgName String
   * @return Node
   */
  public static Node getConfigurationNode(Document xmlDoc, String cfgName) {
    Node cfgNode = null;
    NodeList cfgItems = xmlDoc.getDocumentElement().getChildNodes();
    // Only direct children of the document element are searched; scanning backwards returns the
    // last entry with that name, or null when none exists.
    for (int i = cfgItems.getLength() - 1; i >= 0; i--) {
      if (cfgItems.item(i).getNodeName().equals(cfgName)) {
        cfgNode = cfgItems.item(i);
        break;
      }
    }
    return cfgNode;
  }
  
  /**
   * Checks if a port is free on all Web Server's IPs that are found in the corresponding
   * configuration file.
   * @param port
   * @return
   */
  public static boolean isPortFreeMultipleIPs(int port, String pathToMuseProxyXml){
    
    try {
      String allBindAddressString = getProxyBINDADDRESSFromCfgFile(pathToMuseProxyXml);
      Vector<String> allBindAddressPatterns = new Vector<String>();
      if(allBindAddressString != null && allBindAddressString.length() != 0){
        if(allBindAddressString.indexOf(";")!=-1){
          StringTokenizer strTok = new StringTokenizer(allBindAddressString,";");
          while(strTok.hasMoreTokens()){
            allBindAddressPatterns.add(strTok.nextToken());
          }
        }else{
          allBindAddressPatterns.add(allBindAddressString);
        }
      }
    
      InetAddress inetHostAddress = null;
      // The pattern list is never null here; it is empty when the config value is null or empty,
      // and then the port is tested on all interfaces.
      if((allBindAddressPatterns != null) && (allBindAddressPatterns.size() != 0)){
        // Only this host's own addresses, resolved through its host name, are tested; loopback,
        // link-local and IPv6 addresses are skipped.
        InetAddress[] allLocalMachineAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        for(InetAddress localMachineAddress:allLocalMachineAddresses){
          if(!localMachineAddress.isLinkLocalAddress() && !localMachineAddress.isLoopbackAddress() && (localMachineAddress instanceof Inet4Address)){
            boolean bindAddressMatchFound = false;
            String localMachineIPAddress = localMachineAddress.getHostAddress();
            for(String bindAddressPattern:allBindAddressPatterns){
              boolean currentBindAddressMatchFound = false;
              try{
                // The host name of each local address is also matched, so a BINDADDRESS given as a
                // name pattern can select an interface.
                currentBindAddressMatchFound = matchAddress(localMachineIPAddress, bindAddressPattern, true);
              }catch(Exception e){
              }
              if(currentBindAddressMatchFound){
                inetHostAddress = localMachineAddress;
                bindAddressMatchFound = true;
                break;
              }
            }

            if(bindAddressMatchFound){
              // One busy matching interface is enough to report the port as taken.
              if(!isPortFree(port, inetHostAddress)){
                return false;
              }  
            }
          }
        }
      }else{
        return isPortFree(port);
      }
      return true;
    } catch(Exception e) {
      e.printStackTrace();
      // Any exception from config reading or address lookup reports the port as free, so a failure
      // here never blocks the install.
      return true;//if something goes wrong simply return that port is free!
    }
  }
  
  
}
