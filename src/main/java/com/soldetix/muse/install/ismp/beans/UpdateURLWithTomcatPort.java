/*
 * Reads the port of one HTTP/1.1 connector from the Tomcat server.xml under the install location
 * and rewrites a URL stored in another XML file so that its port matches. install resolves the
 * install location, parses server.xml and takes the first matching connector port. It then parses
 * the file named by xmlFilePath and selects the first node matched by the xmlURLNode XPath. It
 * writes the file back only when the port differs. Both bean properties must be set before install
 * runs, and replace simply reruns install.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class UpdateURLWithTomcatPort extends ProductAction {
	/**
	 * Appended to the install location with no separator in between, so it must start with a
	 * slash.
	 */
	private final String TOMCAT_SERVER_PATH = "/tomcat/conf/server.xml";
	private String xmlFilePath = null;
	private String xmlURLNode = null;
	private String muse_home = null;

	public void install(ProductActionSupport support) {
		try {
			// A failure here is ignored, leaving muse_home at its previous value, which is null on
			// the first run.
			muse_home = resolveString("$P(absoluteInstallLocation)");
		} catch (Throwable e1) {
		}

		try {
			DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
			File tomcatServerFile = new File(muse_home + TOMCAT_SERVER_PATH);
			if (tomcatServerFile.exists()) {
				InputStream inputStream = new FileInputStream(tomcatServerFile);
				Document tomcatDoc = builder.parse(inputStream);
				int tomcatPort = -1;
				// The connector must be HTTP/1.1, carry socketBuffer, tcpNoDelay and
				// useBodyEncodingForURI attributes and have no path attribute; only the first
				// match's port is read.
				NodeIterator nl = XPathAPI.selectNodeIterator(tomcatDoc, "/Server/Service/Connector[@protocol='HTTP/1.1' and count(@socketBuffer)>0 and count(@tcpNoDelay)>0 and count(@useBodyEncodingForURI)>0 and count(@path)=0]/@port");
				Node node;
				if ((node = nl.nextNode()) != null) {
					try {
						// A non-numeric port leaves tomcatPort at -1, which skips the whole
						// rewrite below.
						tomcatPort = Integer.parseInt(node.getNodeValue());
					} catch (NumberFormatException e) {
						//ok
					}
				}
				inputStream.close();
				// Joined without a separator, like TOMCAT_SERVER_PATH, so xmlFilePath needs its
				// own leading separator.
				File xmlFile = new File(muse_home + xmlFilePath);
				if (tomcatPort != -1 && xmlFile.exists()) {
					InputStream fileInputStream = new FileInputStream(xmlFile);
					Document doc = builder.parse(fileInputStream);
					fileInputStream.close();
					nl = XPathAPI.selectNodeIterator(doc, xmlURLNode);
					if ((node = nl.nextNode()) != null) {
						// The matched node's first child must be a text node holding the whole
						// URL.
						String uriStr = node.getFirstChild().getNodeValue();
						URI uri = new URI(uriStr);
						if (tomcatPort != uri.getPort()) {
							StringBuilder strBuild = new StringBuilder();
							strBuild.append(uri.getScheme());
							strBuild.append("://");
							strBuild.append(uri.getHost());
							strBuild.append(":");
							strBuild.append(tomcatPort);
							strBuild.append(uri.getPath());
							node.getFirstChild().setNodeValue(strBuild.toString());
							// The file is written only when the port changed, so a matching port
							// leaves it untouched.
							OutputStream out = new FileOutputStream(xmlFile);
							XMLUtils.writeXML(doc, out);
							out.close();
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure is printed and swallowed, so the installer never sees an error from
			// this action.
			e.printStackTrace();
		}
	}

	public void replace(ProductAction oldAction, ProductActionSupport support) {
		install(support);
	}

	public void build(ProductBuilderSupport support) {
		super.build(support);
		try {
			support.putRequiredService("fileService");
			// Registers XMLUtils as a required class for this action, next to the file service
			// requested above.
			Util.addRequiredClass(this, support, XMLUtils.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getXmlFilePath() {
		return xmlFilePath;
	}

	public void setXmlFilePath(String xmlFilePath) {
		this.xmlFilePath = xmlFilePath;
	}

	public String getXmlURLNode() {
		return xmlURLNode;
	}

	public void setXmlURLNode(String xmlURLNode) {
		this.xmlURLNode = xmlURLNode;
	}
}
