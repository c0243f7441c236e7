/*
 * Reads and rewrites one product's settings kept in a main configuration file, which is either XML
 * or a properties file, plus an optional XML client file holding PORT and HOST. The constructor
 * picks the file format from the extension, loads the current values through initialize, and
 * registers with the ConfigurationManager for this product's own change codes and for changes
 * announced by the ICE and Proxy configurators. Most setters follow one pattern: store the
 * requested value in a new* field, ask the manager for change objections, and return them if only
 * objections were wanted. Otherwise they refuse if there are objections, or write the file and
 * then update the current field. getChangeObjections reads those new* fields, so they must be set
 * before the manager is asked. configurationChanged copies another configurator's new port or
 * secure setting into the main file.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.soldetix.muse.install.utils.PropertiesUtils;
import com.soldetix.muse.install.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds on ProductConfigurator, whose muse_home prefix and muse_product_to_configure id are used
 * by every file path and by every manager call here.
 */
public class BridgeConfigurator extends ProductConfigurator{
    /**
    * path to Configuration file
    *
    */
    protected String CONFIGURATION_FILE_PATH;
    /**
    * path to Client Configuration file
    *
    */
    protected String CLIENT_CONFIGURATION_FILE_PATH;
    /**
    * path to servlet that must be configured when client's port is changed
    *
    */
    protected String servletPath;
    /**
    * Xpath to configuration item that represents the Configuration root element
    *
    */
    protected String xpathToCfgRoot;

    /**
    * name for element representing proxy port
    *
    */
    protected String mnmPortElName;

    /**
    * name for element representing proxy host
    *
    */
    protected String mnmHostElName;

    /**
    * xml file constant
     */
    private static int xmlDocType=1;

    /**
     * properties file constant
     */
    private static int propertiesDocType=2;

    /*****************************************************************************/
    /***** change objection codes for changing properties values **********/
    /*****************************************************************************/
    public static final String PORT_CHANGED = "Port Changed";
    /**
     * These codes and USE_SECURE_CONNECTION_CHANGE are registered for this product in the
     * constructor, and they are the propertyName values getChangeObjections tests. PORT_CHANGED is
     * raised by setPort but is not in that registered list.
     */
    public static final String ICE_PORT_CHANGING = "ICE Port Changing";
    public static final String ICE_HOST_CHANGING = "ICE Host Changing";
    public static final String PROXY_PORT_CHANGING = "Proxy Port Changing";
    public static final String PROXY_HOST_CHANGING = "Proxy Host Changing";
    public static final String USE_SECURE_CONNECTION_CHANGE = "Use Secure Connection Change";



    /**
     * Port and host come from the client file and stay -1 and null when there is no client file.
     * newPort holds the value most recently requested through setPort.
     */
    protected int port=-1;
    protected int newPort=-1;
    protected String host =null;


    /**
     * iceHost and icePort are kept as raw strings because they may hold several entries separated
     * by ';' or ',', which getChangeObjections splits for ICE_PORT_CHANGING.
     */
    protected String iceHost = null;
    protected String newICEHost = null;
    protected String icePort = "";
    protected String newICEPort = "";

    /**
     * The new* values are what setProxyHost and setProxyPort store before asking for objections.
     * proxyPort stays -1 until initialize reads it.
     */
    protected String proxyHost = null;
    protected String newProxyHost = null;
    protected int newProxyPort = -1;
    protected int proxyPort = -1;
    protected String proxyMode = "";

    /**
     * newUseSecureConnection is set by setUseSecureConnection before its objection check, and that
     * check compares it against the local ICE server.
     */
    protected boolean useSecureConnection = false;
    protected boolean newUseSecureConnection = false;

  /**
   * The keystore wrapper is created on first use by getKeystore from keystorePath, which
   * initialize resolves.
   */
  private KeyStoreWraper keystore = null;
  private String keystorePath = null;
  private String keystorePass = null;

  /**
   * Stays -1 when the file name ends in neither .xml nor .properties. In that case initialize and
   * every writer skip both branches, so nothing is read or written.
   */
  private int cfgDocType=-1;

  public BridgeConfigurator(String muse_home, String CONFIGURATION_FILE_PATH
    , String CLIENT_CONFIGURATION_FILE_PATH, String xpathToCfgRoot, String mnmPortElName
    , String mnmHostElName,String servletPath) throws ConfigurationException{
    super(muse_home);
    this.CONFIGURATION_FILE_PATH=CONFIGURATION_FILE_PATH;
    this.CLIENT_CONFIGURATION_FILE_PATH=CLIENT_CONFIGURATION_FILE_PATH;
    this.servletPath=servletPath;
    this.xpathToCfgRoot=xpathToCfgRoot;
    this.mnmPortElName=mnmPortElName;
    this.mnmHostElName=mnmHostElName;
    // The extension is compared in lower case, so "Bridge.XML" also selects the XML format.
    String cfgFileLower= CONFIGURATION_FILE_PATH.toLowerCase();
    if(cfgFileLower.endsWith(".xml")){
      cfgDocType=xmlDocType;
    }else if(cfgFileLower.endsWith(".properties")){
      cfgDocType=propertiesDocType;
    }
    // cfgDocType must already be set here, because initialize chooses its parser by it.
    initialize();

    ConfigurationManager manager =  ConfigurationManager.getConfigurationManager();
    // The ICE and Proxy codes are plain strings that must match exactly what those configurators
    // announce, since configurationChanged tests the same literals.
    manager.registerConfigurationChangeListener(this,ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[] {"ICE Port change" , "ICE USE_SECURE_CONNECTION_CHANGED Changed"});
    manager.registerConfigurationChangeListener(this,ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[] {"Proxy Port change"});
    // Registers this product's own codes so the manager consults this object when the setters
    // below ask for objections.
    manager.registerConfigurationChangeListener(this, muse_product_to_configure
        , new String[] {ICE_PORT_CHANGING , ICE_HOST_CHANGING , PROXY_PORT_CHANGING , PROXY_HOST_CHANGING , USE_SECURE_CONNECTION_CHANGE});

  }


  /**
  * initialize the class members
  *
  * @exception ConfigurationException
  */
  protected void initialize() throws ConfigurationException{
    // Any parse, number or null failure is wrapped at the end into one ConfigurationException
    // naming the product feature.
    try{
      if(cfgDocType==xmlDocType){
        // The client file is read only when a client path was supplied.
        if(getImplementsClient()){
          Document brodartClientXML=XMLUtils.parseXML(muse_home+CLIENT_CONFIGURATION_FILE_PATH);
          NodeList cfgNodes=  brodartClientXML.getDocumentElement().getChildNodes();
          // Walks the children backwards, so if PORT appears twice the first one in document order
          // is assigned last and wins. Text and whitespace nodes have names that match nothing.
          for(int i=cfgNodes.getLength()-1; i>=0; i--){
            String param=cfgNodes.item(i).getNodeName();
            if(param!=null){
              // The value is taken from the element's first child node. A non-numeric PORT throws
              // NumberFormatException, which is wrapped below.
              if(param.equals("PORT"))
                port=Integer.parseInt(cfgNodes.item(i).getChildNodes().item(0).getNodeValue());
              if(param.equals("HOST"))
                host=cfgNodes.item(i).getChildNodes().item(0).getNodeValue();
            }
          }
        }
        Document brodartXML=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
        NodeList cfgNodes=  brodartXML.getDocumentElement().getChildNodes();
        for(int i=cfgNodes.getLength()-1; i>=0; i--){
          Node cfgNode=cfgNodes.item(i);
          String param=cfgNode.getNodeName();
          // The value is computed for every child, including whitespace nodes, before the name is
          // tested.
          String val=XMLUtils.getXMLElementValue(cfgNode);
          if(param!=null){
            // The ICE port is kept as text, since it may list several ports.
            if(param.equals("PORT"))
              icePort=val;
            else if(param.equals("HOST"))
              iceHost=val;
            else if(param!=null && param.equals("KEYSTORE")){
              keystorePath=XMLUtils.getXMLElementValue(cfgNode);
              // Replaces the ${MUSE_HOME} placeholder with muse_home. Backslashes are doubled
              // first because replaceAll treats them as escapes in the replacement. For example,
              // C:\muse\ becomes the replacement C:\\muse\\, which inserts C:\muse\.
              keystorePath=keystorePath.replaceAll("\\$\\{MUSE_HOME\\}", muse_home.replaceAll("\\\\", "\\\\\\\\"));
              // Reads the password attribute of KEYSTORE. keystorePass keeps its previous value
              // when this yields null.
              String pass=XMLUtils.getXMLElementValue(cfgNode.getAttributes().getNamedItem("password"));
              if(pass!=null)
                keystorePass=pass;
            }else if(param.equals(mnmHostElName)){
              proxyHost=val;
            }else if(param.equals(mnmPortElName)){
              proxyPort=Integer.parseInt(val);
            }else if(param.equals("NAVIGATION_MANAGER_MODE")){
              proxyMode=val;
            }

            // This is a separate test outside the else-if chain. It accepts true, yes, 1 or ok in
            // any case as true. For example, "Yes" gives true and "on" gives false.
            if(param.equals("USE_SECURE_CONNECTION")){
                String valLower=val.toLowerCase();
                if(valLower.equals("true") || valLower.equals("yes") || valLower.equals("1") || valLower.equals("ok"))
                    useSecureConnection=true;
                else
                    useSecureConnection=false;
            }

          }
        }
      }else if(cfgDocType==propertiesDocType){
        // The properties format uses its own fixed key names, which differ from the XML element
        // names.
        Properties cfgDoc=PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
          iceHost=cfgDoc.getProperty("ICEHosts");
          icePort=cfgDoc.getProperty("ICEPorts");
          keystorePath=cfgDoc.getProperty("keyStorePath");
          keystorePath=keystorePath.replaceAll("\\$\\{MUSE_HOME\\}", muse_home.replaceAll("\\\\", "\\\\\\\\"));
          keystorePass=cfgDoc.getProperty("keyStorePassword");
          proxyHost=cfgDoc.getProperty("navigationManagerHost");
          proxyPort=Integer.parseInt(cfgDoc.getProperty("navigationManagerPort"));
          proxyMode=cfgDoc.getProperty("navigationManagerMode");
          String val=cfgDoc.getProperty("useSecureConnection").toLowerCase();
          useSecureConnection= val.equals("true") || val.equals("yes") || val.equals("1") || val.equals("ok");
      }
    }catch(Exception e){
      // The wrapped message names the product through its serial-number feature.
      throw new ConfigurationException("Cannot initialize "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+" main configuration item values",e);
    }
  }

    /**
     * Produces objections only when the generator is this product; for other generators it returns
     * an empty array. Each code is tested independently, and each test reads the matching new*
     * field set by the caller.
     */
    public ChangeObjection[] getChangeObjections(int generator, String propertyName)
        throws ConfigurationException{

        ArrayList cos = new ArrayList();
        try{

          if(generator == muse_product_to_configure){

              // Objects only when the requested proxy host is local and no proxy configurator is
              // registered with the manager.
              if(propertyName.equals(PROXY_HOST_CHANGING)){
                  boolean hostLocal=ConfigurationUtils.isHostLocal(newProxyHost);
                  ProxyConfigurator proxyConfigurator = (ProxyConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                  if(hostLocal){
                      if(proxyConfigurator == null){
                          ChangeObjection co = new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "Proxy Server is not installed" , null );
                          cos.add( co );
                      }
                  }

              }

              // Same rule as for the proxy host, applied to the requested ICE host and the ICE
              // configurator.
              if(propertyName.equals(ICE_HOST_CHANGING)){
                  boolean hostLocal=ConfigurationUtils.isHostLocal(newICEHost);
                  ICEConfigurator iceConfigurator = (ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                  if(hostLocal){
                      if(iceConfigurator == null){
                          ChangeObjection co = new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "ICE Server is not installed" , null );
                          cos.add( co );
                      }
                  }

              }

              // Tests the current proxyHost, not a new one. For a local host it objects if no
              // proxy is installed or if its port differs from newProxyPort. For example, a local
              // proxy on 8080 with newProxyPort 8081 yields "Local Muse Proxy Server Port is
              // 8080".
              if(propertyName.equals(PROXY_PORT_CHANGING)) {
                  boolean hostLocal=ConfigurationUtils.isHostLocal(proxyHost);
                  ProxyConfigurator proxyConfigurator = (ProxyConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                  if(hostLocal){
                      if(proxyConfigurator == null){
                          ChangeObjection co = new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "Muse Proxy Server is not installed" , null );
                          cos.add( co );
                      }
                      else if(proxyConfigurator.getPort() != newProxyPort) {
                          ChangeObjection co = new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "Local Muse Proxy Server Port is " + proxyConfigurator.getPort() , null );
                          cos.add( co );
                      }
                  }
              }

              // Pairs each current ICE host with a requested port by position.
              if(propertyName.equals(ICE_PORT_CHANGING)){
                  StringTokenizer strTok = new StringTokenizer(iceHost, ";,");
                  ArrayList hosts = new ArrayList();
                  while(strTok.hasMoreTokens()){
                      hosts.add(strTok.nextElement());
                  }

                  strTok = new StringTokenizer(newICEPort, ";,");
                  ArrayList ports = new ArrayList();
                  while(strTok.hasMoreTokens()){
                      ports.add(strTok.nextElement());
                  }

                  // With no requested ports, the client port field is used as the only entry.
                  if(ports.isEmpty())
                      ports.add("" + port);

                  // Pads the port list with its first entry up to the host count. For hosts a;b;c
                  // and ports 9000 this gives 9000,9000,9000. Surplus ports make sizeDif negative,
                  // so nothing is added, and they are ignored because the loop walks the hosts.
                  int sizeDif = hosts.size() - ports.size();
                  for(int i = 0 ; i < sizeDif ; i ++)
                      ports.add(ports.get(0));

                  ICEConfigurator iceConfigurator = (ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                  // Hosts are checked last to first, so objections are collected in that order.
                  for(int i = hosts.size() - 1; i >= 0; i --){
                      boolean hostLocal = ConfigurationUtils.isHostLocal((String)hosts.get(i));
                      if(hostLocal){
                          if(iceConfigurator == null){
                              ChangeObjection co = new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "ICE Server is not installed" , null );
                              cos.add( co );
                          }
                      }
                      try{
                          // This local port shadows the field. It is parsed for remote hosts too,
                          // so an invalid entry objects even when the host is not local.
                          int port = Integer.parseInt((String)ports.get(i));
                          if(hostLocal && iceConfigurator != null){
                              if(iceConfigurator.getPort() != port){
                                  ChangeObjection co = new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "Local ICE Server Port is " + iceConfigurator.getPort() , null );
                                  cos.add( co );
                              }
                          }
                      }catch(NumberFormatException e1){
                          // A non-numeric port becomes an objection instead of aborting the whole
                          // check.
                          cos.add( new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "Invalid port value:" + ports.get(i) , null) );
                      }

                  }
              }

              // Uses the current iceHost string as a whole and compares the local ICE server's
              // secure setting with newUseSecureConnection.
              if(propertyName.equals(USE_SECURE_CONNECTION_CHANGE)){
                  boolean hostLocal = ConfigurationUtils.isHostLocal(iceHost);
                  ICEConfigurator iceConfigurator = (ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                  if(hostLocal){
                      if(iceConfigurator == null){
                          ChangeObjection co = new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "ICE Server is not installed" , null );
                          cos.add( co );
                      }

                      else if(hostLocal && iceConfigurator.getUseSecureConnection() != newUseSecureConnection){
                          ChangeObjection co = new ChangeObjection(muse_product_to_configure, propertyName, muse_product_to_configure, "Local ICE Server uses Secure Connection setting is " + iceConfigurator.getUseSecureConnection() , null );
                          cos.add( co );
                      }
                  }
              }
          }
        } catch(Exception e) {
            // ConfigurationExceptions pass through unchanged; anything else is wrapped with the
            // product name.
            if (e instanceof com.soldetix.muse.install.configurations.ConfigurationException)
                throw (com.soldetix.muse.install.configurations.ConfigurationException)e;
            else
                throw new com.soldetix.muse.install.configurations.ConfigurationException("Cannot get change objections for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }

        // Returns a typed array, which is empty when nothing objected.
        return (ChangeObjection[])cos.toArray(new ChangeObjection[ cos.size() ]);
    }

    public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException {
        com.soldetix.muse.install.configurations.ConfigurationException ce = null;
        throw ce;
    }

    /**
    * change the port
    *
    * @param newPort  - new port value
    * @param justGetObjections - access the method just to look for any change objections
    * @exception ConfigurationException
    */
    public ChangeObjection[] setPort(int newPort, boolean justGetObjections) throws ConfigurationException{
        try{
            // newPort must be stored before the manager is asked, so that listeners can read it
            // through getNewPort.
            this.newPort = newPort;
            boolean hostLocal=ConfigurationUtils.isHostLocal(host);

            ChangeObjection cos[] = null;
            cos = ConfigurationManager.getConfigurationManager().getChangeObjections(getMuseProductToConfigure(), PORT_CHANGED);
            // In objection-only mode it returns before any file is touched.
            if(justGetObjections)
                return cos;

            Document cfgDoc=XMLUtils.parseXML(muse_home+CLIENT_CONFIGURATION_FILE_PATH);

            // Objections only block the change when the client host is local. For a remote host
            // the port is written regardless.
            if(!hostLocal || (hostLocal && (cos == null || cos.length == 0) ) ){
                // PORT is addressed under xpathToCfgRoot in the client file.
                XMLUtils.changeXMLElemValue(cfgDoc, ""+newPort, xpathToCfgRoot+"/PORT");
                XMLUtils.writeXML(cfgDoc, muse_home+CLIENT_CONFIGURATION_FILE_PATH);
            }else{
                throw new ConfigurationException("Cannot change port for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+". Port already in use.",null);
            }
            // For a local host, the HTTP and Tomcat configurators are told the new port together
            // with servletPath. Each one is skipped when it is not registered.
            if(hostLocal){
                HTTPConfigurator httpConfigurator = (HTTPConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                TomcatConfigurator tomcatConfigurator = (TomcatConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                if(httpConfigurator != null) {
                    httpConfigurator.setBridgePort(newPort, servletPath);
                }
                if(tomcatConfigurator != null){
                    tomcatConfigurator.setBridgePort(newPort, servletPath);
                }
            }
            // The field changes only after the file is written and the other configurators are
            // updated.
            port=newPort;

            // The change is announced after port is updated, so listeners calling getPort see the
            // new value.
            ConfigurationManager.getConfigurationManager().configurationChanged(getMuseProductToConfigure(), PORT_CHANGED);

            return null;
        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change port for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }

    public void configurationChanged(int generator, String propertyChanged) throws com.soldetix.muse.install.configurations.ConfigurationException{

        try{
            if(generator == ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
                ProxyConfigurator proxyCfg = (ProxyConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                if(propertyChanged.equals("Proxy Port change")){
                    if(cfgDocType==xmlDocType) {
                        Document cfgDoc = XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                        // changePort edits the loaded document in place and returns the new port.
                        // Only a positive result replaces proxyPort, and the document is written
                        // in either case.
                        int newProxyPort = proxyCfg.changePort(cfgDoc, xpathToCfgRoot, mnmPortElName, mnmHostElName);
                        if( newProxyPort > 0)
                            proxyPort = newProxyPort;
                        XMLUtils.writeXML(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
                      } else if (cfgDocType==propertiesDocType){
                        Properties cfgDoc = PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
                        // The properties variant takes the element names as keys and follows the
                        // same positive-only rule.
                        int newProxyPort = proxyCfg.changePort(cfgDoc, mnmPortElName, mnmHostElName);
                        if( newProxyPort > 0)
                            proxyPort = newProxyPort;
                        PropertiesUtils.saveProperties(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
                      }
                }
            }else if (generator == ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
                ICEConfigurator iceCfg = (ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                if(propertyChanged.equals("ICE Port change")){
                      if(cfgDocType==xmlDocType) {
                        // ConfigurationUtils rewrites the file and returns the resulting port
                        // string, which becomes icePort.
                        icePort = ConfigurationUtils.changePortXML(muse_home+CONFIGURATION_FILE_PATH, xpathToCfgRoot, "PORT", "HOST", iceCfg.getPort(), getMuseProductToConfigure());
                      }else if (cfgDocType==propertiesDocType){
                        ConfigurationUtils.changePortProperties(muse_home+CONFIGURATION_FILE_PATH, "ICEPorts", "ICEHosts", iceCfg.getPort(), getMuseProductToConfigure());
                      }
                }
                if(propertyChanged.equals("ICE USE_SECURE_CONNECTION_CHANGED Changed")){
                    // Writes "yes" or "no", values that initialize reads back as true and false.
                    String secureVal = "no";
                    if(iceCfg.getUseSecureConnection())
                        secureVal = "yes";

                    if(cfgDocType == xmlDocType) {
                        Document contextsDoc=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                        XMLUtils.changeXMLElemValue(contextsDoc, secureVal, xpathToCfgRoot+"/USE_SECURE_CONNECTION");
                        XMLUtils.writeXML(contextsDoc, muse_home+CONFIGURATION_FILE_PATH);
                    } else if (cfgDocType==propertiesDocType){
                        PropertiesUtils.setPropertyAndSave(muse_home+CONFIGURATION_FILE_PATH, "useSecureConnection", secureVal);
                    }
                }
            }

        }catch(Exception e){
            // Wraps any non-ConfigurationException with the product name.
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change configuration: "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName(), e);
        }
    }

    /**
    * change the client host
    *
    * @param newHost  - new client host value
    * @exception ConfigurationException
    */
    public void setHost(String newHost) throws ConfigurationException{
        // Writes HOST in the client file without any objection check. The field changes only if
        // the write succeeds.
        try{

            Document cfgDoc=XMLUtils.parseXML(muse_home+CLIENT_CONFIGURATION_FILE_PATH);
            XMLUtils.changeXMLElemValue(cfgDoc, newHost, xpathToCfgRoot+"/HOST");
            XMLUtils.writeXML(cfgDoc, muse_home+CLIENT_CONFIGURATION_FILE_PATH);
            host=newHost;
        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change client port for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }


    /**
    * get the host
    *
    * @return host
    */
    public String getHost(){
        return host;
    }

    /**
    * get the port
    *
    * @return port
    */
    public int getPort(){
        return port;
    }

     /**
    * get the newPort
    *
    * @return newPort
    */
    public int getNewPort(){
        // Returns the last requested port even when that request was refused.
        return newPort;
    }

    /**
     * get the keystore file
     * @return
     */
    public KeyStoreWraper getKeystore() {
        // Created once from keystorePath. Later calls return the same wrapper.
        if(keystore==null){
            keystore=new KeyStoreWraper(keystorePath);
        }
        return keystore;
    }

    /**
     * get the iceHost
     * @return
     */
    public String getIceHost() {
        return iceHost;
    }

    /**
     * set the iceHost
     * @param iceHost
     */
    public ChangeObjection[] setIceHost(String iceHost, boolean justGetObjections) throws ConfigurationException{
        try{
            // Must be set before asking, because the ICE_HOST_CHANGING check reads newICEHost.
            newICEHost = iceHost;
            ConfigurationManager mng = ConfigurationManager.getConfigurationManager();
            ChangeObjection objections[] = mng.getChangeObjections(muse_product_to_configure, ICE_HOST_CHANGING);
            if(justGetObjections)
                return objections;
            if(objections.length > 0)
                throw new ConfigurationException("Cannot change ICE Host for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName() + ". Please resolve the change objections first." , null);

            ICEConfigurator iceConfigurator = (ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
            if(cfgDocType==xmlDocType) {
                Document cfgDoc=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                XMLUtils.changeXMLElemValue(cfgDoc, iceHost, xpathToCfgRoot+"/HOST");
                // When the new host is local, the port entries are rewritten to the local ICE
                // server's port, and the returned string becomes icePort.
                if(ConfigurationUtils.isHostLocal(iceHost))
                    icePort = ConfigurationUtils.changeLocalPortXML(cfgDoc, xpathToCfgRoot, "PORT", "HOST", iceConfigurator.getPort(), muse_product_to_configure);
                XMLUtils.writeXML(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }else if (cfgDocType==propertiesDocType){
                Properties cfgDoc=PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
                cfgDoc.setProperty("ICEHosts", iceHost);
                if(ConfigurationUtils.isHostLocal(iceHost))
                    icePort = ConfigurationUtils.changeLocalPortProperties(cfgDoc, "ICEPorts", "ICEHosts", iceConfigurator.getPort(), muse_product_to_configure);
                PropertiesUtils.saveProperties(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }

            // When the new host is local and the local ICE server does not use a secure
            // connection, this product's flag is set to false through the full setter. That setter
            // re-runs its objection check against the old iceHost, because the field is updated
            // only afterwards.
            if(ConfigurationUtils.isHostLocal(iceHost)&& !iceConfigurator.getUseSecureConnection()){
                setUseSecureConnection(iceConfigurator.getUseSecureConnection(), false);
            }
            this.iceHost=iceHost;
            return null;
        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change ICE Host for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }

    /**
     * get the icePort
     * @return
     */
    public String getIcePort() {
        return icePort;
    }

    /**
     * set the icePort
     * @param icePort
     */
    public ChangeObjection[] setIcePort(String icePort, boolean justGetObjections) throws ConfigurationException{
        try{
            // Stored first, because the ICE_PORT_CHANGING check splits newICEPort.
            newICEPort = icePort;
            ConfigurationManager mng = ConfigurationManager.getConfigurationManager();
            ChangeObjection objections[] = mng.getChangeObjections(muse_product_to_configure, ICE_PORT_CHANGING);
            if(justGetObjections)
                return objections;
            if(objections.length > 0)
                throw new ConfigurationException("Cannot change ICE port for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName() + ". Please resolve the change objections first." , null);
            if(cfgDocType==xmlDocType) {
                Document cfgDoc=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                // Written as given, so a list such as 9000;9001 is stored verbatim.
                XMLUtils.changeXMLElemValue(cfgDoc, icePort+"", xpathToCfgRoot+"/PORT");
                XMLUtils.writeXML(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }else if (cfgDocType==propertiesDocType){
                Properties cfgDoc=PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
                cfgDoc.setProperty("ICEPorts", icePort+"");
                PropertiesUtils.saveProperties(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }

            this.icePort=icePort;
            return null;
        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change ICE port for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }

    /**
     * get the keystorePass
     * @return
     */
    public String getKeystorePass() {
        return keystorePass;
    }
    /**
     * change the keystorePass
     * @param newPass
     * @throws ConfigurationException
     */
    public void setKeystorePass(String newPass) throws ConfigurationException{
        try{
            // The keystore wrapper's password is changed before the file is written. keystorePass
            // is updated only after both steps succeed.
            keystore.setPass(newPass.toCharArray());
            if(cfgDocType==xmlDocType) {
                Document cfgDoc=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                // The XPath targets the password attribute of KEYSTORE, the same place initialize
                // reads from.
                XMLUtils.changeXMLElemValue(cfgDoc, newPass, xpathToCfgRoot+"/KEYSTORE/attribute::password");
                XMLUtils.writeXML(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }else if (cfgDocType==propertiesDocType){
                Properties cfgDoc=PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
                cfgDoc.setProperty("keyStorePassword", newPass);
                PropertiesUtils.saveProperties(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }

            keystorePass=newPass;

        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Keystore password", e);
        }
    }

    /**
     * get the useSecureConnection
     * @return
     */
    public boolean getUseSecureConnection() {
        return useSecureConnection;
    }

    /**
     * set the useSecureConnection
     * @param useSecureConnection
     * @throws ConfigurationException
     */
    public ChangeObjection[] setUseSecureConnection(boolean useSecureConnection, boolean justGetObjections) throws ConfigurationException{
        try{
            ConfigurationManager mng = ConfigurationManager.getConfigurationManager();

            // Stored before asking, because the USE_SECURE_CONNECTION_CHANGE check compares
            // newUseSecureConnection with the local ICE server.
            newUseSecureConnection = useSecureConnection;
            ChangeObjection objections[] = mng.getChangeObjections(muse_product_to_configure, USE_SECURE_CONNECTION_CHANGE);
            if(justGetObjections)
                return objections;
            // Unlike the other setters, it tolerates a null objection array.
            if(objections != null && objections.length > 0)
                throw new ConfigurationException("Please resolve change objections first" , null);
            String secureVal = "no";
            if(useSecureConnection)
                secureVal = "yes";

            if(cfgDocType==xmlDocType) {
                Document contextsDoc=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                XMLUtils.changeXMLElemValue(contextsDoc, secureVal, xpathToCfgRoot+"/USE_SECURE_CONNECTION");
                XMLUtils.writeXML(contextsDoc, muse_home+CONFIGURATION_FILE_PATH);
            } else if (cfgDocType==propertiesDocType){
                Properties cfgDoc=PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
                cfgDoc.setProperty("useSecureConnection", secureVal);
                PropertiesUtils.saveProperties(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }
            this.useSecureConnection = useSecureConnection;
        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Proxy Port", e);
        }
        // Announced outside the try, after the file and field are updated. This happens on every
        // non-objection-only call, even when the value did not change.
        ConfigurationManager.getConfigurationManager().configurationChanged( muse_product_to_configure, USE_SECURE_CONNECTION_CHANGE);
        return null;
    }

    /**
     * get the proxyHost
     * @return
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * set the proxyHost
     * @param proxyHost
     */
    public ChangeObjection[] setProxyHost(String proxyHost, boolean justGetObjections) throws ConfigurationException{
        try{
            // Stored before asking, because the PROXY_HOST_CHANGING check reads newProxyHost.
            newProxyHost = proxyHost;
            ConfigurationManager mng = ConfigurationManager.getConfigurationManager();
            ChangeObjection objections[] = mng.getChangeObjections(muse_product_to_configure, PROXY_HOST_CHANGING);

            if(justGetObjections)
                return objections;
            if(objections.length > 0)
                throw new ConfigurationException("Cannot change Proxy Host for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName() + ". Please resolve the change objections first." , null);
            if(cfgDocType==xmlDocType) {
                Document cfgDoc=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                XMLUtils.changeXMLElemValue(cfgDoc, proxyHost, xpathToCfgRoot+"/"+mnmHostElName);

                if(ConfigurationUtils.isHostLocal(proxyHost)){
                    ProxyConfigurator proxyConfigurator = (ProxyConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                    // For a local host, the proxy port is rewritten to the local proxy's port, and
                    // the returned string is parsed into proxyPort.
                    proxyPort = Integer.parseInt(ConfigurationUtils.changeLocalPortXML(cfgDoc, xpathToCfgRoot, mnmPortElName, mnmHostElName, proxyConfigurator.getPort(), muse_product_to_configure));
                }
                XMLUtils.writeXML(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }else if (cfgDocType==propertiesDocType){
                Properties cfgDoc=PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
                // In the properties format, mnmHostElName itself is used as the key.
                cfgDoc.setProperty(mnmHostElName, proxyHost);
                if(ConfigurationUtils.isHostLocal(proxyHost)){
                    ProxyConfigurator proxyConfigurator = (ProxyConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator( ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
                    proxyPort = Integer.parseInt(ConfigurationUtils.changeLocalPortProperties(cfgDoc, mnmPortElName, mnmHostElName, proxyConfigurator.getPort(), muse_product_to_configure));
                }
                PropertiesUtils.saveProperties(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }

            this.proxyHost=proxyHost;
            return null;
        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Proxy Host for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }

    /**
     * get the proxyMode
     * @return
     */
    public String getProxyMode() {
        return proxyMode;
    }

    /**
     * set the proxyMode property value
     * @param proxyMode
     * @throws ConfigurationException
     */
    public void setProxyMode(String proxyMode) throws ConfigurationException{
        // No objection check. The XML element and property key match the ones initialize reads.
        try{
            if(cfgDocType==xmlDocType) {
                Document cfgDoc=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                XMLUtils.changeXMLElemValue(cfgDoc, proxyMode, xpathToCfgRoot+"/NAVIGATION_MANAGER_MODE");
                XMLUtils.writeXML(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }else if (cfgDocType==propertiesDocType){
                Properties cfgDoc=PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
                cfgDoc.setProperty("navigationManagerMode", proxyMode);
                PropertiesUtils.saveProperties(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }
            this.proxyMode=proxyMode;
        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Proxy Host for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }

    /**
     * get the proxyPort
     * @return
     */
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     *set the proxyPort
     * @param proxyPort
     */
    public ChangeObjection[] setProxyPort(int proxyPort, boolean justGetObjections) throws ConfigurationException{
        try{
            // Stored before asking, because the PROXY_PORT_CHANGING check compares the local
            // proxy's port with newProxyPort.
            newProxyPort = proxyPort;
            ConfigurationManager mng = ConfigurationManager.getConfigurationManager();
            ChangeObjection objections[] = mng.getChangeObjections(muse_product_to_configure, PROXY_PORT_CHANGING);
            if(justGetObjections)
                return objections;
            if(objections.length > 0)
                throw new ConfigurationException("Cannot change Proxy port for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName() + ". Please resolve the change objections first." , null);

            if(cfgDocType==xmlDocType) {
                Document cfgDoc=XMLUtils.parseXML(muse_home+CONFIGURATION_FILE_PATH);
                XMLUtils.changeXMLElemValue(cfgDoc, proxyPort+"", xpathToCfgRoot+"/"+mnmPortElName);
                XMLUtils.writeXML(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }else if (cfgDocType==propertiesDocType){
                Properties cfgDoc=PropertiesUtils.loadProperties(muse_home+CONFIGURATION_FILE_PATH);
                cfgDoc.setProperty(mnmPortElName, proxyPort+"");
                PropertiesUtils.saveProperties(cfgDoc, muse_home+CONFIGURATION_FILE_PATH);
            }

            this.proxyPort=proxyPort;
            return null;
        }catch(Exception e){
            if( e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Proxy port for "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }

      /**
   * Does this module implements a client ?
   * @return
   */
  public boolean getImplementsClient(){
    // A client exists exactly when a client file path was supplied. initialize relies on this to
    // decide whether to read PORT and HOST.
    if(CLIENT_CONFIGURATION_FILE_PATH==null){
      return false;
    }else return true;
  }


  /**
   *is implements MNM?
   *
   * @return
   */
  public boolean isImplementsMNM(){
    // True only when a proxy host element name was supplied to the constructor.
    if (mnmHostElName==null){
      return false;
    }
    else return true;
  }

}
