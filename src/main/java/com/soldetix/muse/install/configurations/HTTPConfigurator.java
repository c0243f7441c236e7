/*
 * Reads and rewrites the Muse HTTP server settings kept in contexts.xml and MuseHTTPServer.xml
 * under muse_home. These cover the plain and secure TcpConnector ports, the server name, the
 * keystore path and password, and bridge connector ports. The constructor first strips stray debug
 * lines from contexts.xml, then initialize() caches httpPort, httpsPort, serverName and the
 * keystore fields from both files. Port setters rewrite the file, update the cache and then report
 * the change to ConfigurationManager under MUSE_PRODUCT_TO_CONFIGURE. HTTPS is disabled by
 * commenting out the secure connector once objections are resolved, and re-enabled by uncommenting
 * it and calling initialize() again.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HTTPConfigurator extends ProductConfigurator {
  /**
   * Product id this configurator uses when firing change events, when asking ConfigurationManager
   * for objections and when it names itself in a ChangeObjection.
   */
  public static int MUSE_PRODUCT_TO_CONFIGURE=8; // The Muse products to be configured 

  public final static String MUSE_PRODUCT_INSTALL_DIR = "/http"; // The Muse products installation folder - '/' refers to $MUSE_HOME


  // .. Change events  
  public final static String HTTP_PORT_CHANGE = "HTTP Port change";
  /**
   * Property names passed with MUSE_PRODUCT_TO_CONFIGURE; HTTPS_DISABLE is the name dependents are
   * asked about before disableHTTPS changes anything.
   */
  public final static String HTTPS_PORT_CHANGE = "HTTPS Port change";
  public final static String HTTPS_DISABLE = "HTTPS Disable";
  /**
   * Both paths are appended directly to muse_home, so every file access here is muse_home plus
   * this suffix.
   */
  public final static String CONTEXTS_XML_PATH = "/http/conf/contexts.xml";
  public final static String MUSE_HTTP_SERVER_PATH = "/http/MuseHTTPServer.xml";

  /**
   * Change events from other products are ignored by this configurator.
   */
  public void configurationChanged(int producId, String propertyName) throws ConfigurationException {
  }

  /**
   * Filled by initialize() from the secure connector's keystore and keypass parameters; all three
   * stay null when that connector has no keystore parameter.
   */
  private String       keystorePath = null;
  private String       keystorePass = null;
  protected KeyStoreWraper keystore = null;
    
  /**
   * -1 means no matching connector was found or its port was not an integer; getHTTPSState()
   * treats any value up to 0 as HTTPS off.
   */
  private int httpPort=-1;
  private int httpsPort=-1;
  private String serverName="";


  public int getHTTPPort(){ return httpPort;}

  public static String getProtocolName(boolean isHTTPS){
    if(isHTTPS==true) return "https";
    else return "http" ;
  }

  /**
   * Returns true whenever it returns normally; on any failure the exception propagates, the cached
   * port is left as it was and no event is fired.
   */
  public boolean setHTTPPort(int newPort) throws ConfigurationException {
   
    try{
      DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
  
      InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home+CONTEXTS_XML_PATH)));
      Document contexts = builder.parse(inputSrc);
      
      // The plain HTTP connector is the TcpConnector that has an HttpConnectionHandler handler
      // parameter and no socketFactory parameter; only its port value is replaced.
      XMLUtils.changeXMLElemValue(contexts,""+newPort,"/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='handler' and @value='com.soldetix.muse.http.handlers.HttpConnectionHandler']) > 0 and count(./Parameter[@name='socketFactory']) = 0]/Parameter[@name='port']/attribute::value");
      XMLUtils.writeXML(contexts, muse_home+CONTEXTS_XML_PATH);
    }catch(Exception e){
      if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
      throw new ConfigurationException("Cannot change HTTP Port",e); 
    }
 
    // The cache is updated only after the file was written, so it never holds a port the file
    // lacks.
    httpPort=newPort;
  
   //throw "Http port" event
   ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE,HTTP_PORT_CHANGE);
    return true;
  }

  /**
   * Drops every line containing the xmlmapper:debug element or its comment, then rewrites
   * contexts.xml with the kept lines joined by Util.LINE_SEPARATOR. Any error is swallowed, so
   * construction continues with the file as it was.
   */
  public void repairContextXml(){
    try{
      BufferedReader contexts = new BufferedReader(new FileReader (new File(muse_home+CONTEXTS_XML_PATH)));

      StringBuffer contextsBuffer=new StringBuffer();
      String line;
      int lineNo=0;
      boolean foundMistake=false;      
      while ( (line=contexts.readLine()) != null ) {
        ++lineNo;
        if(line.indexOf("<xmlmapper:debug") != -1 || line.indexOf("<!-- Debug low-level events in XmlMapper startup -->") != -1) {
          foundMistake=true;
        }else{
          contextsBuffer.append(line).append(Util.LINE_SEPARATOR);
        }        
        if(foundMistake == false && lineNo > 20) break;//do not read more than first 20 lines  
      }
      if(foundMistake==true) {
         // The reader is closed before the FileWriter opens the same file, which truncates it.
         contexts.close();
         BufferedWriter contextsRepaired = new BufferedWriter (new FileWriter (new File(muse_home+CONTEXTS_XML_PATH)));  
         contextsRepaired.write(contextsBuffer.toString());
         contextsRepaired.close();
      }  
     
    }catch(Exception e){
    }  
  } 




  /**
   * Parses both files and fills the cached fields; a field whose connector or element is missing
   * keeps its previous value, for example httpsPort stays -1 on a fresh instance.
   */
  void initialize() throws FileNotFoundException,IOException,SAXException,ConfigurationException{
    Document contextsDoc = XMLUtils.parseXML(muse_home+CONTEXTS_XML_PATH);
  
    Document museHttpServerXML = XMLUtils.parseXML(muse_home+MUSE_HTTP_SERVER_PATH);
   
    try{ 
      NodeIterator nl = XPathAPI.selectNodeIterator(contextsDoc,"/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='handler' and @value='com.soldetix.muse.http.handlers.HttpConnectionHandler']) > 0 and count(./Parameter[@name='socketFactory']) = 0]/Parameter[@name='port']/attribute::value");
      Node n;
      // The loop breaks after the first node, so only the first plain connector found supplies
      // httpPort, and a non-numeric value leaves httpPort unchanged.
      while((n=nl.nextNode()) != null){
        try{
          HTTPConfigurator.this.httpPort=Integer.parseInt(n.getNodeValue());
        }
        catch(NumberFormatException e){
        }
      break; 		
      }

    // The secure connector is the same kind of TcpConnector but with at least one socketFactory
    // parameter.
    nl = XPathAPI.selectNodeIterator(contextsDoc, "/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='handler' and @value='com.soldetix.muse.http.handlers.HttpConnectionHandler']) > 0 and count(./Parameter[@name='socketFactory']) >= 1]/Parameter[@name='port']/attribute::value");
    if((n=nl.nextNode()) != null){
      try{
        HTTPConfigurator.this.httpsPort=Integer.parseInt(n.getNodeValue());
      }
      catch(NumberFormatException e){
      }
    }

    // The server name is the text content of SERVER_NAME in MuseHTTPServer.xml.
    nl = XPathAPI.selectNodeIterator(museHttpServerXML,"/MUSE-HTTP-CONFIG/SERVER_NAME/text()");
    if((n=nl.nextNode()) != null){
      try{
        HTTPConfigurator.this.serverName=n.getNodeValue();
      }
      catch(NumberFormatException e){
      }
    }

    keystorePath = XMLUtils.getXMLXPathElementValue(contextsDoc, "/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='handler' and @value='com.soldetix.muse.http.handlers.HttpConnectionHandler']) > 0 and count(./Parameter[@name='socketFactory']) >= 1]/Parameter[@name='keystore']/attribute::value");
    if(keystorePath!=null){
      // Each backslash in muse_home is doubled first because replaceAll treats a backslash in the
      // replacement as an escape; with muse_home C:\muse, "${MUSE_HOME}/conf/ks" becomes
      // "C:\muse/conf/ks".
      keystorePath = keystorePath.replaceAll("\\$\\{MUSE_HOME\\}",muse_home.replaceAll("\\\\","\\\\\\\\"));
      keystorePass = XMLUtils.getXMLXPathElementValue(contextsDoc, "/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='handler' and @value='com.soldetix.muse.http.handlers.HttpConnectionHandler']) > 0 and count(./Parameter[@name='socketFactory']) >= 1]/Parameter[@name='keypass']/attribute::value");
      // The wrapper is created only once, so a later initialize() keeps the existing keystore
      // object.
      if(keystore==null) keystore=new KeyStoreWraper(keystorePath);
    }

    }catch(Exception e){
	if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
        throw new ConfigurationException("Cannot initialize.",e);
    }
 }

 /**
  * repairContextXml() runs before initialize() so the parse sees contexts.xml without the stripped
  * lines; anything other than a ConfigurationException is wrapped.
  */
 public HTTPConfigurator(String muse_home) throws ConfigurationException {
        super(muse_home);
        repairContextXml();
        try{
 		initialize();
        }catch(Exception e){
 		if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
       	        throw new ConfigurationException("Cannot instantiate.",e);
        }
 }

  public String getServerName(){ return serverName;}

  /**
   * Replaces the SERVER_NAME element in MuseHTTPServer.xml with the new name; the cached field is
   * assigned before the file is parsed.
   */
  public void setServerName(String serverName) throws ConfigurationException{
    this.serverName=serverName;
    try{
      Document doc = XMLUtils.parseXML(muse_home+MUSE_HTTP_SERVER_PATH);
      XMLUtils.replaceXMLElement(doc,"SERVER_NAME",serverName);
      XMLUtils.writeXML(doc, muse_home+MUSE_HTTP_SERVER_PATH);
    }catch(Exception e){
      if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
      throw new ConfigurationException("Cannot change HTTP Server name",e);
    }
  }

  public int getHttpsPort(){ return httpsPort;}

  /**
   * Writes the new port into the secure connector (the one with a socketFactory parameter), caches
   * it and then fires HTTPS_PORT_CHANGE; a failure skips both the cache update and the event.
   */
  public void setHttpsPort(int httpsPort) throws ConfigurationException {

    try{
      DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();

      InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home+CONTEXTS_XML_PATH)));
      Document contextsDoc = builder.parse(inputSrc);

      XMLUtils.changeXMLElemValue(contextsDoc,""+httpsPort,"/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='handler' and @value='com.soldetix.muse.http.handlers.HttpConnectionHandler']) > 0 and count(./Parameter[@name='socketFactory']) >= 1]/Parameter[@name='port']/attribute::value");
      XMLUtils.writeXML(contextsDoc, muse_home+CONTEXTS_XML_PATH);
    this.httpsPort=httpsPort;
    }catch(Exception e){
      if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
      throw new ConfigurationException("Cannot change HTTPS Port",e);
    }
  
   //throw "Https port" event
   ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE,HTTPS_PORT_CHANGE);
  }

    
  /**
   * Selects the TcpConnector whose path parameter equals servletPath, matched as a single-quoted
   * XPath literal, and sets its port; no event is fired.
   */
  public void setBridgePort(int bridgePort, String servletPath) throws ConfigurationException{

    try{
        Document contextsDoc = XMLUtils.parseXML(muse_home+CONTEXTS_XML_PATH);

        XMLUtils.changeXMLElemValue(contextsDoc,""+bridgePort,"/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and ./Parameter[@name='path']/attribute::value = '"+servletPath+"']/Parameter[@name='port']/attribute::value");

        XMLUtils.writeXML(contextsDoc, muse_home+CONTEXTS_XML_PATH);
        // The bridge connector is picked by its path parameter; it is neither the HTTP nor the
        // HTTPS connector, so no cached port changes.
    }catch(Exception e){
      if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
      throw new ConfigurationException("Cannot change Bridge Port",e);
    } 
  }


  /**
   * With justCheck true, the current objections are returned and nothing changes. Otherwise xmldb
   * is switched to the non-secure protocol, each objection is handed to its configurator, and
   * objections are queried again. Any that remain abort with a ConfigurationException before
   * contexts.xml is touched.
   */
  public ChangeObjection[] disableHTTPS(boolean justCheck) throws ConfigurationException{
    //get dependents property change objections 'HTTPS Disable'
    ConfigurationManager mng = ConfigurationManager.getConfigurationManager();
    ChangeObjection[] objections = mng.getChangeObjections(MUSE_PRODUCT_TO_CONFIGURE,HTTPS_DISABLE);
    if(justCheck==true){
      return objections;
    }

    //turn off the secure protocol for xmldb
    XmldbConfigurator xmldbConfigurator=(XmldbConfigurator)mng.getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
    if(xmldbConfigurator!=null){
      xmldbConfigurator.setProtocol(false,MUSE_PRODUCT_TO_CONFIGURE);
    }
    
    //resolve all objections
    for(int i=0;i<objections.length;i++){
      // The objection's product id selects the configurator asked to resolve it.
      ProductConfigurator configurator=mng.getProductConfigurator(objections[i].getMuseProductToConfigure());
      configurator.resolveChangeObjection(objections[i]);
    }
    objections = mng.getChangeObjections(MUSE_PRODUCT_TO_CONFIGURE,HTTPS_DISABLE);
    
    try{
      if(objections.length != 0){
          // Thrown inside the try, so the catch rethrows it unchanged rather than wrapping it.
          throw new ConfigurationException("Cannot perform requested operation. Please resolve change objection(s) first.",null);
      }

    DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();

    InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home+CONTEXTS_XML_PATH)));
    Document xmlDoc = builder.parse(inputSrc);

    // The secure connector element is turned into an XML comment rather than removed, which is
    // what setHTTPSState later looks for.
    XMLUtils.commentXMLElem(xmlDoc, "/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='handler' and @value='com.soldetix.muse.http.handlers.HttpConnectionHandler']) > 0 and count(./Parameter[@name='socketFactory']) >= 1]");
    XMLUtils.writeXML(xmlDoc, muse_home+CONTEXTS_XML_PATH);
    // Setting -1 makes getHTTPSState() return false; the returned array is empty at this point.
    httpsPort=-1;
    return objections;
  
  }catch(Exception e){
      if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
      throw new ConfigurationException("Cannot change HTTPS Port",e);
    }
  }

  /**
   * True only when initialize() or setHttpsPort stored a positive secure port.
   */
  public boolean getHTTPSState(){
    return httpsPort>0;
  }

  public void setHTTPSState() throws ConfigurationException{

    try{
      DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
  
      InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home+CONTEXTS_XML_PATH)));
      Document xmlDoc = builder.parse(inputSrc);
      
      // Restores the connector commented out by disableHTTPS, found as a ContextManager comment
      // containing "socketFactory"; initialize() then reloads httpsPort and the keystore fields
      // from the file. No change event is fired.
      XMLUtils.uncommentXMLElem(xmlDoc, "/Contexts/ContextManager/comment()[contains(.,'socketFactory')]");
      XMLUtils.writeXML(xmlDoc, muse_home+CONTEXTS_XML_PATH);
      initialize();
    }catch(Exception e){
      if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
      throw new ConfigurationException("Cannot enable HTTPS.",e); 
    }
 
  }

  /**
   * Objects only for the four bridge products when the property is "Port Changed". That product's
   * configurator must be a BridgeConfigurator, whose current and new ports are checked against
   * contexts.xml. Every other case yields an empty array, never null.
   */
  public ChangeObjection[] getChangeObjections(int modification, String propertyName) throws ConfigurationException {
	ArrayList cos=new ArrayList();
       	if( (modification == BrodartConfigurator.MUSE_PRODUCT_TO_CONFIGURE ||
	  modification == EncompassConfigurator.MUSE_PRODUCT_TO_CONFIGURE ||
	  modification == GrokkerConfigurator.MUSE_PRODUCT_TO_CONFIGURE ||
	  modification == Web2Configurator.MUSE_PRODUCT_TO_CONFIGURE) &&
 	  propertyName.equals("Port Changed")
	) {
                BridgeConfigurator bridgeCfg = (BridgeConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(modification);
 		ChangeObjection[] co=getChangePortObjections(modification, propertyName, bridgeCfg.getPort(), bridgeCfg.getNewPort() );
		// A null result from getChangePortObjections means no clash was found.
		if(co != null) 
			for(int i=0; i < co.length; i++) 	
				cos.add(co[i]);
	}
	return (ChangeObjection[])cos.toArray(new ChangeObjection[cos.size()]);

       }

  /**
   * This configurator resolves no objections; it always returns false.
   */
  public boolean resolveChangeObjection(ChangeObjection co){
    return false;
  }

  /**
   * Parses contexts.xml and delegates to the overload below; parse failures become a
   * ConfigurationException naming the file.
   */
  public ChangeObjection[] getChangePortObjections(int producId, String propertyName, int portFrom, int portTo) throws ConfigurationException{
	Document contextsDoc=null;
   	try{
		contextsDoc = XMLUtils.parseXML(muse_home+CONTEXTS_XML_PATH);
	}catch(Exception e){
       	        if( e instanceof ConfigurationException )
			throw (ConfigurationException)e;
       	        throw new ConfigurationException("Cannot parse "+ muse_home+CONTEXTS_XML_PATH,e);
	}
	return getChangePortObjections(producId, propertyName, contextsDoc, portFrom, portTo);
  }


  /**
   * Scans every Parameter named port anywhere in the document and returns at the first value equal
   * to portTo, unless portTo equals portFrom. For example, moving from 8080 to 8443 while a
   * connector already uses 8443 yields one "Port in use" objection. Keeping 8080 as 8080 never
   * objects. Returns null when nothing clashes.
   */
  public ChangeObjection[] getChangePortObjections(int producId, String propertyName, Document contextsDoc, int portFrom, int portTo) throws ConfigurationException{

    try{
      NodeIterator nl = XPathAPI.selectNodeIterator(contextsDoc,"//Parameter[@name='port']/attribute::value");
      Node n;
      String from=""+portFrom;
      String to=""+portTo;
      while((n=nl.nextNode()) != null){
          // When the selected node is not a text node, its first child supplies the value; a node
          // with no child is skipped.
          if(XMLUtils.isTextNode(n) == false ) n=n.getFirstChild();
          if(n != null){
              String val=n.getNodeValue();
              if(to.equals(val)){
                  if(from.equals(val)){
                      //do nothing
                  }else{
                    return new ChangeObjection[] {new ChangeObjection(producId,propertyName,MUSE_PRODUCT_TO_CONFIGURE,"Port in use",null)};
                  }
              }
    
          }
      }
   }catch(Exception e){
   	if( e instanceof ConfigurationException ) throw (ConfigurationException)e;
       	throw new ConfigurationException("Cannot parse "+ muse_home+CONTEXTS_XML_PATH,e);
   }
   return null;
 
  }

  public String getKeystorePass(){
    return keystorePass;
  }

  /**
   * Needs the keystore created by initialize(); without a keystore parameter, keystore is null and
   * the resulting exception is wrapped. The wrapper's password is set before contexts.xml is
   * rewritten, and the cached password is updated last.
   */
  public void setKeystorePass(String keystorePass) throws ConfigurationException{
    try{
       Document contextsDoc = XMLUtils.parseXML(muse_home+CONTEXTS_XML_PATH);
       keystore.setPass(keystorePass.toCharArray());
       XMLUtils.changeXMLElemValue(contextsDoc,keystorePass,"/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='handler' and @value='com.soldetix.muse.http.handlers.HttpConnectionHandler']) > 0 and count(./Parameter[@name='socketFactory']) >= 1]/Parameter[@name='keypass']/attribute::value");
       XMLUtils.writeXML(contextsDoc, muse_home+CONTEXTS_XML_PATH);
       this.keystorePass=keystorePass;
    }catch(Exception e){
       if( e instanceof ConfigurationException) throw (ConfigurationException)e;
       throw new ConfigurationException("Cannot change Keystore password",e);
    }
  
  }

  /**
   * Writes the cached httpPort, which may be -1, into the value of the HTTP_PORT property under
   * /project in the given file.
   */
  public void setPropertyHttpPort(String filename) throws ConfigurationException{
    try{
       Document contextsDoc = XMLUtils.parseXML(filename);
       XMLUtils.changeXMLElemValue(contextsDoc,String.valueOf(httpPort),"/project/property[@name='HTTP_PORT']/attribute::value");
       XMLUtils.writeXML(contextsDoc, filename);
    }catch(Exception e){
       if( e instanceof ConfigurationException) throw (ConfigurationException)e;
       throw new ConfigurationException("Cannot change HTTP_PORT from "+filename,e);
    }
  }

  /**
   * Null when contexts.xml had no keystore parameter on the secure connector.
   */
  public KeyStoreWraper getKeystore(){
    return keystore;
  }
}
