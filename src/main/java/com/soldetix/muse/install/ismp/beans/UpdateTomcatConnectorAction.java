/*
 * Install action that, when the TOMCAT_FIRST_INSTALL variable is "true", carries the HTTP server's
 * settings for one product into Tomcat's server.xml. It reads MAX_THREADS from MuseHTTPServer.xml
 * and the port of the first contexts.xml Connector whose path starts with "/" plus productPath. It
 * then sets maxThreads and port on the matching Tomcat Connector and rewrites maxThreads inside
 * commented-out Connector elements. server.xml is written back only if something changed. replace
 * runs the same steps, and every exception inside install is swallowed.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateTomcatConnectorAction extends ProductAction
{

	/**
	 * Reassigned only when resolution succeeds; otherwise it keeps its old value, null on first
	 * use.
	 */
	String muse_home = null;

  private final String TOMCAT_SERVER_PATH = "/tomcat/conf/server.xml";
  private final String MUSE_HTTP_SERVER_PATH = "/http/MuseHTTPServer.xml";
  private final String MUSE_HTTP_CONTEXT_PATH = "/http/conf/contexts.xml";

  /**
   * Used as the prefix "/" plus productPath to match connectors in both contexts.xml and
   * server.xml.
   */
  private String productPath = null;

	public void install(ProductActionSupport support) throws ProductException {

		try {
			// Resolution errors are ignored here.
			muse_home = resolveString("$P(absoluteInstallLocation)");
		} catch (Throwable t)
		{}
    try {
      // Does nothing unless the first-upgrade flag is set.
      if (isFirstTomcatUpgrade()) {

        File httpServerFile = new File(muse_home+MUSE_HTTP_SERVER_PATH);
        File httpContextFile = new File(muse_home+MUSE_HTTP_CONTEXT_PATH);

        DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();

        // If server.xml is missing or can't be parsed, the outer catch skips the whole update.
        InputStream inputStream = new FileInputStream(new File(muse_home+TOMCAT_SERVER_PATH));
        Document tomcatDoc = builder.parse(inputStream);

        String maxThreads = null;
        if (httpServerFile.exists()) {
          inputStream = new FileInputStream(httpServerFile);
          Document httpServerDoc = builder.parse(inputStream);

          // Stays null when MuseHTTPServer.xml is absent, which later skips the maxThreads
          // updates.
          maxThreads = XMLUtils.getXMLElementValue(httpServerDoc, "MAX_THREADS");
        }

        String port = null;
        if (httpContextFile.exists()) {

          inputStream = new FileInputStream(httpContextFile);
          Document httpContextDoc = builder.parse(inputStream);

          NodeList connectorsNodeList = httpContextDoc.getDocumentElement().getElementsByTagName("Connector");
          for (int i=0; i<connectorsNodeList.getLength(); i++) {

            Node connectorNode = connectorsNodeList.item(i);
            NodeList parameterNodeList = ((Element)connectorNode).getElementsByTagName("Parameter");

            String path = null;
            String tmpPort = null;
            // If a Parameter name repeats within a Connector, the last value wins.
            for (int j=0; j<parameterNodeList.getLength(); j++) {
              Node parameterNode = parameterNodeList.item(j);

              String name = ((Element)parameterNode).getAttribute("name");
              if (name.equals("port"))
                tmpPort = ((Element)parameterNode).getAttribute("value");
              else if (name.equals("path"))
                path = ((Element)parameterNode).getAttribute("value");
            }

            // This is a prefix match: with productPath "muse", both "/muse" and "/museadmin"
            // match, and the first such Connector in document order supplies the port.
            if (path != null && path.startsWith("/"+productPath)) {
              port = tmpPort;
              break;
            }
          }

          inputStream.close();
        }

        boolean updateDoc = false;
        if (maxThreads != null) {
          // Takes the first Tomcat Connector whose path attribute has the same prefix; if none
          // matches, nextNode returns null, the next line throws, and the outer catch ends install
          // without writing.
          Node connectorNode = XPathAPI.selectNodeIterator(tomcatDoc, "/Server/Service/Connector[starts-with(@path, '/"+productPath+"')]").nextNode();
          NamedNodeMap connectorAttributes = connectorNode.getAttributes();

          Node maxThreadsNode = connectorAttributes.getNamedItem("maxThreads");
          // The attribute is changed only if it already exists; it is never added.
          if (maxThreadsNode != null) {
            maxThreadsNode.setNodeValue(maxThreads);
            updateDoc = true;
          }

		  // update the comments attributes
		  Node serviceNode = XPathAPI.selectNodeIterator(tomcatDoc, "/Server/Service").nextNode();
		  NodeList serviceChildList = serviceNode.getChildNodes();
		  for (int i=0; i<serviceChildList.getLength(); i++) {
			Node serviceChildNode = serviceChildList.item(i);
			if (serviceChildNode.getNodeType() == Node.COMMENT_NODE) {
				String value = serviceChildNode.getNodeValue();
				if (value.indexOf("<Connector ") > -1 && value.indexOf("maxThreads=\"") > -1)
				{
					// Example: for a comment containing maxThreads="150" and a new value of 200,
					// the text up to the opening quote is kept, 200 is inserted, and the rest
					// resumes at the closing quote, giving maxThreads="200". Only the first
					// occurrence in each comment changes.
					int maxThreadsValueIndex = value.indexOf("maxThreads=\"") + "maxThreads=\"".length();
					value = value.substring(0, maxThreadsValueIndex) + maxThreads + value.substring(value.indexOf("\"", maxThreadsValueIndex));
					serviceChildNode.setNodeValue(value);
					updateDoc = true;
				}
			}
		  }
        }

        if (port != null) {
          Node connectorNode = XPathAPI.selectNodeIterator(tomcatDoc, "/Server/Service/Connector[starts-with(@path, '/"+productPath+"')]").nextNode();
          NamedNodeMap connectorAttributes = connectorNode.getAttributes();

          Node portNode = connectorAttributes.getNamedItem("port");
          if (portNode != null) {
            portNode.setNodeValue(port);
            updateDoc = true;
          }
        }

        // Unchanged documents are not rewritten.
        if (updateDoc) {
          OutputStream out = new FileOutputStream( new File(muse_home+TOMCAT_SERVER_PATH));
          XMLUtils.writeXML(tomcatDoc, out);
          out.close();
        }

      }
    }
    catch(Exception e)
    {}
  }

	public void replace(ProductAction oldAction, ProductActionSupport support ) throws ProductException {
		super.replace(oldAction, support);
    // Runs after the superclass replace, so an upgrade repeats the install steps.
    install(support);
  }

  private boolean isFirstTomcatUpgrade() {

    String tomcatFirstUpgrade = null;
    try {
			tomcatFirstUpgrade = getServices().getISDatabase().getVariableValue("TOMCAT_FIRST_INSTALL");
		}
		catch (Exception e) {}

    // The comparison also covers a null or unreadable variable, which counts as false.
    return "true".equals(tomcatFirstUpgrade);
  }

  public String getProductPath() {
    return productPath;
  }

  public void setProductPath(String productPath) {
    this.productPath = productPath;
  }

}
