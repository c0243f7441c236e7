/*
 * Install action that, when TOMCAT_FIRST_INSTALL is "true", moves the built-in HTTP server's
 * settings into Tomcat. It collects ports from each contexts.xml Connector, keyed by path or by
 * SSL/default role, along with MAX_THREADS. It applies ports and maxThreads to the matching
 * server.xml Connectors, uncomments the SSL connector when the HTTP side has one, and updates
 * maxThreads in commented Connectors. It then copies the HTTP_ConnectTimeout value into the
 * TOMCAT_ConnectTimeout line of Tomcat's batch and shell configure scripts. Failures print a stack
 * trace and end the run; any file already written stays changed.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateTomcatWithHttpConfigParam extends ProductAction
{

  private final String MUSE_HTTP_CONTEXT_PATH = "/http/conf/contexts.xml";
  private final String MUSE_HTTP_SERVER_PATH = "/http/MuseHTTPServer.xml";
  private final String MUSE_HTTP_CONFIGURE_BAT_PATH = "/http/configure.bat";
  private final String MUSE_HTTP_CONFIGURE_PATH = "/http/configure";
  private final String TOMCAT_SERVER_PATH = "/tomcat/conf/server.xml";
  private final String TOMCAT_CONFIGURE_BAT_PATH = "/tomcat/bin/configure.bat";
  private final String TOMCAT_CONFIGURE_PATH = "/tomcat/bin/configure";

  private String muse_home = null;

  /**
   * Maps a connector path, "SSLConnector" or "defaultConnector" to a port. It is never cleared, so
   * a later install call overwrites entries key by key and keeps the rest.
   */
  private Map<String, String> httpConfigPorts = new HashMap<String, String>();

  public void install(ProductActionSupport support) {
    try {
      // On failure the home stays as before, null on first use.
      muse_home = resolveString("$P(absoluteInstallLocation)");
    } catch (Throwable t)
    {}
    try {
      if (isFirstTomcatUpgrade()) {

        DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();

        File httpContextFile = new File(muse_home+MUSE_HTTP_CONTEXT_PATH);
        File httpServerFile = new File(muse_home+MUSE_HTTP_SERVER_PATH);

        String maxThreads = null;
        if (httpServerFile.exists()) {
          InputStream inputStream = new FileInputStream(httpServerFile);
          Document httpServerDoc = builder.parse(inputStream);

          // Null when MuseHTTPServer.xml is absent, which turns off all maxThreads changes below.
          maxThreads = XMLUtils.getXMLElementValue(httpServerDoc, "MAX_THREADS");
        }

        if (httpContextFile.exists()) {
          // get "Connectors" params from http config file
          InputStream inputStream = new FileInputStream(httpContextFile);
          Document httpContextDoc = builder.parse(inputStream);

          NodeList connectorsNodeList = httpContextDoc.getDocumentElement().getElementsByTagName("Connector");
          for (int i=0; i<connectorsNodeList.getLength(); i++) {

            Node connectorNode = connectorsNodeList.item(i);
            NodeList parameterNodeList = ((Element)connectorNode).getElementsByTagName("Parameter");

            String port = null, path = null, handler = null, keystore = null;
            for (int j=0; j<parameterNodeList.getLength(); j++) {
              Node parameterNode = parameterNodeList.item(j);

              String name = ((Element)parameterNode).getAttribute("name");
              if (name.equals("port"))
                port = ((Element)parameterNode).getAttribute("value");
              else if (name.equals("path"))
                path = ((Element)parameterNode).getAttribute("value");
              else if (name.equals("handler"))
                handler = ((Element)parameterNode).getAttribute("value");
              else if (name.equals("keystore"))
                keystore = ((Element)parameterNode).getAttribute("value");

            }

            // Connectors without a port are skipped. A non-empty path becomes the key. Otherwise
            // only connectors using the HttpConnectionHandler are kept, as SSL when their keystore
            // is the HTTP keystore and as default otherwise. Example: no path, that handler, that
            // keystore and port 8443 give "SSLConnector" mapped to "8443".
            if (port != null) {
              if (path != null && path.length() > 0)
                httpConfigPorts.put(path, port);
              else if ("com.soldetix.muse.http.handlers.HttpConnectionHandler".equals(handler)) {
                if ("${MUSE_HOME}/http/conf/keystore".equals(keystore))
                  httpConfigPorts.put("SSLConnector", port);
                else
                  httpConfigPorts.put("defaultConnector", port);
              }

            }
          }

          inputStream.close();
        }

        // update tomcat/conf/server.xml
        InputStream inputStream = new FileInputStream(new File(muse_home+TOMCAT_SERVER_PATH));
        Document tomcatDoc = builder.parse(inputStream);

        boolean updateDoc = false;

        // set the maxThreads, ports
        if (httpConfigPorts.size() > 0) {
          NodeList tomcatConnectorsNodeList = tomcatDoc.getDocumentElement().getElementsByTagName("Connector");

          if (httpConfigPorts.containsKey("SSLConnector")) {
            // uncomment element
            XMLUtils.uncommentXMLElem(tomcatDoc, "/Server/Service/comment()[contains(.,'${MUSE_HOME}/tomcat/conf/keystore')]");
          }

          for (int i=0; i<tomcatConnectorsNodeList.getLength(); i++) {
            Node connectorNode = tomcatConnectorsNodeList.item(i);
            NamedNodeMap connectorAttributes = connectorNode.getAttributes();

            Node pathNode = connectorAttributes.getNamedItem("path");
            Node portNode = connectorAttributes.getNamedItem("port");
            Node protocolNode = connectorAttributes.getNamedItem("protocol");
            Node maxThreadsNode = connectorAttributes.getNamedItem("maxThreads");

            String path = null;
            String httpConfigPort = null;

            // Connectors with a path attribute are matched on the exact path string.
            if (pathNode != null) { // jservs
              path = pathNode.getNodeValue();
              httpConfigPort = httpConfigPorts.get(path);
            } else { // protocols
              // Connectors without a path are matched by role: an HTTP protocol with the Tomcat
              // keystoreFile is the SSL connector, and one that has tcpNoDelay, socketBuffer and
              // useBodyEncodingForURI is the default one.
              if (protocolNode != null && protocolNode.getNodeValue().startsWith("HTTP")) {
                Node tcpNoDelay = connectorAttributes.getNamedItem("tcpNoDelay");
                Node socketBuffer = connectorAttributes.getNamedItem("socketBuffer");
                Node useBodyEncodingForURI = connectorAttributes.getNamedItem("useBodyEncodingForURI");

                Node keystoreFile = connectorAttributes.getNamedItem("keystoreFile");

                if (keystoreFile != null && "${MUSE_HOME}/tomcat/conf/keystore".equals(keystoreFile.getNodeValue())) // SSL Connector
                  httpConfigPort = httpConfigPorts.get("SSLConnector");
                else if (tcpNoDelay != null && socketBuffer != null && useBodyEncodingForURI != null) // default Connector
                    httpConfigPort = httpConfigPorts.get("defaultConnector");
              }
            }

            if (httpConfigPort != null) {
              // The document is marked dirty only when the port actually differs.
              if (!portNode.getNodeValue().equals(httpConfigPort)) {
                updateDoc = true;
                portNode.setNodeValue(httpConfigPort);
              }
            }

            // maxThreads is applied to every Connector that already carries the attribute, whether
            // or not its port matched.
            if (maxThreadsNode != null && maxThreads != null) {
              if (!maxThreadsNode.getNodeValue().equals(maxThreads)) {
                maxThreadsNode.setNodeValue(maxThreads);
                updateDoc = true;
              }
            }
          }
        }

        inputStream.close();

        // update the comments attributes
        if (maxThreads != null) {
          Node serviceNode = XPathAPI.selectNodeIterator(tomcatDoc, "/Server/Service").nextNode();
          NodeList serviceChildList = serviceNode.getChildNodes();
          for (int i=0; i<serviceChildList.getLength(); i++) {
            Node serviceChildNode = serviceChildList.item(i);
            if (serviceChildNode.getNodeType() == Node.COMMENT_NODE) {
                    String value = serviceChildNode.getNodeValue();
                    if (value.indexOf("<Connector ") > -1 && value.indexOf("maxThreads=\"") > -1)
                    {
                      int maxThreadsValueIndex = value.indexOf("maxThreads=\"") + "maxThreads=\"".length();
                      value = value.substring(0, maxThreadsValueIndex) + maxThreads + value.substring(value.indexOf("\"", maxThreadsValueIndex));
                      serviceChildNode.setNodeValue(value);
                      updateDoc = true;
                    }
            }
          }
        }

        // server.xml is rewritten only when a port, maxThreads or comment actually changed.
        if (updateDoc) {
          OutputStream out = new FileOutputStream( new File(muse_home+TOMCAT_SERVER_PATH));
          XMLUtils.writeXML(tomcatDoc, out);
          out.close();
        }

        // update tomcat/bin/configure.bat
        // get "HTTP_ConnectTimeout" param from http/configure.bat
        File httpConfigureBatFile = new File(muse_home+MUSE_HTTP_CONFIGURE_BAT_PATH);
        File tomcatConfigureBatFile = new File(muse_home+TOMCAT_CONFIGURE_BAT_PATH);
        File httpConfigureFile = new File(muse_home+MUSE_HTTP_CONFIGURE_PATH);
        File tomcatConfigureFile = new File(muse_home+TOMCAT_CONFIGURE_PATH);

        // Both scripts must exist; otherwise the batch timeout is left alone.
        if (httpConfigureBatFile.exists() && tomcatConfigureBatFile.exists()) {

          String connectTimeout = null;

          BufferedReader httpReader = new BufferedReader(new FileReader(httpConfigureBatFile));
          String line = null;
          while ((line = httpReader.readLine()) != null) {
            // Skips lines starting with "rem" (case-sensitive) and takes everything after the
            // first '='; for example "set HTTP_ConnectTimeout=60000" gives "60000". Only the first
            // matching line counts.
            if (!line.startsWith("rem")) {
              if (line.indexOf("HTTP_ConnectTimeout") > -1) {
                connectTimeout = line.substring(line.indexOf("=")+1);
                break;
              }
            }
          }

          if (connectTimeout != null) {
            StringBuilder strBuilder = new StringBuilder();

            BufferedReader tomcatReader = new BufferedReader(new FileReader(tomcatConfigureBatFile));
            line = null;
            while ((line = tomcatReader.readLine()) != null) {
              // Keeps the text through the first '=' and appends the copied value, so "set
              // TOMCAT_ConnectTimeout=20000" becomes "set TOMCAT_ConnectTimeout=60000". A matching
              // line without '=' is replaced by the value alone.
              if (line.indexOf("TOMCAT_ConnectTimeout") > -1) {
                line = line.substring(0, line.indexOf("=")+1)+connectTimeout;
              }

              // Lines are joined with "\n", with no trailing newline, so the file's original line
              // endings are not kept.
              if (strBuilder.length() != 0)
                strBuilder.append("\n");
              strBuilder.append(line);
            }

            // write to file
            Writer writer = new FileWriter(tomcatConfigureBatFile);
            writer.write(strBuilder.toString());
            writer.close();
          }
        }

        // update tomcat/bin/configure
        // get "HTTP_ConnectTimeout" param from http/configure
        if (httpConfigureFile.exists() && tomcatConfigureFile.exists()) {

          String connectTimeout = null;

          BufferedReader httpReader = new BufferedReader(new FileReader(httpConfigureFile));
          String line = null;
          while ((line = httpReader.readLine()) != null) {
            // Same steps as for the batch scripts, except that shell comments start with "#".
            if (!line.startsWith("#")) {
              if (line.indexOf("HTTP_ConnectTimeout") > -1) {
                connectTimeout = line.substring(line.indexOf("=")+1);
                break;
              }
            }
          }

          if (connectTimeout != null) {
            StringBuilder strBuilder = new StringBuilder();

            BufferedReader tomcatReader = new BufferedReader(new FileReader(tomcatConfigureFile));
            line = null;
            while ((line = tomcatReader.readLine()) != null) {
              if (line.indexOf("TOMCAT_ConnectTimeout") > -1) {
                line = line.substring(0, line.indexOf("=")+1)+connectTimeout;
              }

              if (strBuilder.length() != 0)
                strBuilder.append("\n");
              strBuilder.append(line);
            }

            // write to file
            Writer writer = new FileWriter(tomcatConfigureFile);
            writer.write(strBuilder.toString());
            writer.close();
          }
        }

      }
    } catch (Exception e) {
      // Prints the error and returns; files written earlier in this run are not rolled back.
      e.printStackTrace();
    }
  }

  private boolean isFirstTomcatUpgrade() {

    String tomcatFirstUpgrade = null;
    try {
      tomcatFirstUpgrade = getServices().getISDatabase().getVariableValue("TOMCAT_FIRST_INSTALL");
    }
    catch (Exception e) {}

    return "true".equals(tomcatFirstUpgrade);
  }

	public void replace(ProductAction oldAction, ProductActionSupport support ) {

    // Unlike install in the connector action, this skips super.replace and reruns the install
    // steps directly.
    install(support);
  }

  public void build( ProductBuilderSupport support ) {
    super.build( support );
    try
    {
      // Declares the fileService as required and asks Util to add XMLUtils to the build, since
      // install depends on it.
      support.putRequiredService("fileService");
      
      Util.addRequiredClass(this, support, XMLUtils.class.getName());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


}
