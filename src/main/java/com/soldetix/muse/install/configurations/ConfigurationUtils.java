/*
 * Rewrites protocol, host and port settings for product configurators: URLs held as XML element
 * text, quoted URLs in JAAS-style config files, and port values in XML or properties files.
 * isHostLocal keeps a lazily built cache of this machine's names and addresses in a public static
 * field. changeLocalPort uses that cache so that only ports paired with local hosts change. The
 * file-level methods (changePortXML, changePortProperties) load the file, delegate to their
 * in-memory variants, then save it. Failures other than ConfigurationException are wrapped in one
 * that names the configured feature.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.PropertiesUtils;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class ConfigurationUtils {

	public static URL changeUrlFromXMLElement(Document xmlDocument, String name, String proto, String host, int port) throws IOException
	{
		NodeList nodeList = xmlDocument.getElementsByTagName(name);
		// Walks the matches from last to first, so the last element in document order that has
		// child nodes is the one changed. Only its first child's value is parsed, and a value that
		// is not a valid URL throws MalformedURLException.
		for(int i = nodeList.getLength() -1; i >= 0; i--)
		{
			Node node = nodeList.item(i);
			NodeList childs = node.getChildNodes();
			if (childs != null && childs.getLength() > 0)
			{
				URL newUrl = changeUrl(new URL( childs.item(0).getNodeValue() ), proto, host, port);
				childs.item(0).setNodeValue(newUrl.toString());
				return newUrl;
			}
		}
		return null;
	}

	public static String changeMalformedUrl(String urlString, String urlStart, String proto, String host, int port){

		int tempIdx = -1;
		int tempIdxFrom = -1;
		int tempPortIdx = -1;

		// Port step: the text between the first ':' at or after urlStart and the next '/' (or the
		// end) becomes the port. With urlStart "@", "user@host:1234/x" and port 99 gives
		// "user@host:99/x". Nothing changes for a port of 0 or below, or when urlStart or the
		// colon is missing.
		if (port > 0){
			if ((tempIdx = urlString.indexOf(urlStart)) != -1){
				if ((tempPortIdx = urlString.indexOf(':', tempIdx)) != -1){
					tempIdx = urlString.indexOf('/', tempPortIdx);
					if (tempIdx == -1)
						tempIdx = urlString.length();
					urlString = urlString.substring(0, tempPortIdx+1) + port + urlString.substring(tempIdx);
				}
			}
		}

		if (proto != null)
		{
			if ((tempIdx = urlString.indexOf("://")) > 0)
			{
				// walk back over the letters of the protocol name preceding "://"
				int start = tempIdx;
				while (start > 0){
					char ch = urlString.charAt(start - 1);
					if (!(((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')))){
						break;
					}
					start--;
				}
				if (start < tempIdx)
					urlString = urlString.substring(0, start) + proto + urlString.substring(tempIdx);
			}
		}

		if (host != null)
		{
			// Keeps the text up to and including only the first character of urlStart, then
			// replaces everything up to the next ':' (or '/', or the end) with host. For example,
			// "user@host:99/x" with host "h2" becomes "user@h2:99/x".
			if ((tempIdxFrom = urlString.indexOf(urlStart)) != -1){
				tempIdx = urlString.indexOf(":", tempIdxFrom+1);
				if (tempIdx == -1)
					tempIdx = urlString.indexOf("/", tempIdxFrom+1);
				if (tempIdx == -1)
					tempIdx = urlString.length();
				urlString = urlString.substring(0, tempIdxFrom+1) + host + urlString.substring(tempIdx);
			}
		}

		return urlString;
	}

	/**
	 * Same element search as changeUrlFromXMLElement, but changeMalformedUrl edits the text as a
	 * plain string, so values that java.net.URL rejects can still be changed. Returns null when no
	 * matching element has children.
	 */
	public static String changeMalformedUrlFromXMLElement(Document xmlDocument, String name, String proto, String host, int port, String urlStart) {
		NodeList nodeList = xmlDocument.getElementsByTagName(name);
		for(int i = nodeList.getLength() -1; i >= 0; i--)
		{
			Node node = nodeList.item(i);
			NodeList childs = node.getChildNodes();
			if (childs != null && childs.getLength() > 0)
			{
				String newUrl = changeMalformedUrl(childs.item(0).getNodeValue(), urlStart, proto, host, port);
				childs.item(0).setNodeValue(newUrl);
				return newUrl;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the URL from protocol, host, port, path and query only, so user info and any
	 * fragment are not carried over. A null proto or host, or a negative port, keeps the source's
	 * value, while a port of 0 is used as given.
	 */
	public static URL changeUrl(URL urlSrc, String proto, String host, int port) throws MalformedURLException
	{
		String newUrl = null;
		String newProtocol = proto;
		if (newProtocol == null)
		{
			newProtocol = urlSrc.getProtocol();
		}

		String newHost = host;
		if (newHost == null)
		{
			newHost = urlSrc.getHost();
		}

		int newPort = port;
		if (newPort < 0)
		{
			newPort = urlSrc.getPort() ;
		}

		newUrl = newProtocol + "://" + newHost + ":" + newPort;
		if (urlSrc.getPath() != null)
		{
			newUrl += urlSrc.getPath();
		}
		if (urlSrc.getQuery() != null)
		{
			newUrl += "?" + urlSrc.getQuery();
		}
		return new URL(newUrl);
	}


	/**
	 * Mutates and returns the same XMLDBURL, and unlike the URL overload it sets the port only
	 * when the port is above 0.
	 */
	public static XMLDBURL changeUrl(XMLDBURL u, String proto, String host, int port)
	{
		if (proto != null)
		{
			u.setProtocol(proto);
		}
		if (port > 0)
		{
			u.setPort("" + port);
		}
		if (host != null)
		{
			u.setHost(host);
		}
		return u;
	}

	public static String getParamValueFromJaasConfig(String filename, String attrName) throws IOException					
	{
		String ret = null;
		ArrayList vals = getParamValuesFromJaasConfig(filename, attrName, false);
		if (vals.size() > 0){
			ret = (String) vals.get(0);
		}
		return ret;
	}

	public static ArrayList getParamValuesFromJaasConfig(String filename, String attrName) throws IOException					
	{
		return getParamValuesFromJaasConfig(filename, attrName, true);
	}

	private static ArrayList getParamValuesFromJaasConfig(String filename, String attrName, boolean all) throws IOException					
	{
		ArrayList paramValues = new ArrayList();
		String line = null;

		File srcFile = new File(filename);
		BufferedReader in = new BufferedReader(new FileReader(srcFile));

		int idxFrom = -1;
		int idxTo = -1;

		attrName += "=";

		while ((line = in.readLine()) != null) {
			if ((idxFrom = line.indexOf(attrName)) == -1 || (idxFrom = line.indexOf("\"", idxFrom)) == -1)
				continue;
			idxTo = line.indexOf("\"", idxFrom + 1);
			if (idxTo == -1)
				continue;
			String value = line.substring(idxFrom + 1, idxTo);
			paramValues.add(value);
			if (!all)
				break;
		}
		in.close();
		return paramValues;
	}

	/**
	 * Copies the file to filename.tmp, replacing the quoted URL on only the first line that has
	 * attrName= and a closing quote, then swaps the copy in; every copied line ends with "\n".
	 * Returns the new URL, or null if nothing matched, the swap failed or an IOException occurred.
	 * An invalid URL raises MalformedURLException, which is an IOException, so it also ends in
	 * null.
	 */
	public static URL changeUrlInJaasConfig(String filename, String attrName, String proto, String host, int port)
	{
		try {
			String line = null;

			File origFile = new File(filename);
			File tmpFile = new File(filename + ".tmp");
			BufferedReader in = new BufferedReader(new FileReader(origFile));
			BufferedWriter out = new BufferedWriter(new FileWriter(tmpFile));

			int idxFrom = -1;
			int idxTo = -1;
			boolean urlReplaced = false;

			attrName += "=";
			URL newUrl = null;

			while ((line = in.readLine()) != null) {
				if (!urlReplaced && (idxFrom = line.indexOf(attrName)) != -1 && (idxFrom = line.indexOf("\"", idxFrom)) != -1){
					idxTo = line.indexOf("\"", idxFrom + 1);
					if (idxTo != -1){
						String urlStr = line.substring(idxFrom + 1, idxTo);
						newUrl = changeUrl(new URL(urlStr), proto, host, port);
						urlReplaced = (newUrl != null);
					}
				}
				if (urlReplaced && idxTo != -1)
				{
					// Keeps the text through the opening quote and from the closing quote on, so
					// only the URL between the quotes changes.
					out.write(line, 0, idxFrom + 1);
					out.write(newUrl.toString());
					out.write(line, idxTo, line.length() - idxTo);
					// Resetting idxTo makes later lines, which skip the search once urlReplaced is
					// true, be copied unchanged.
					idxTo = -1;
				}
				else
				{
					out.write(line);
				}
				out.write("\n");
			}
			out.flush();
			out.close();
			in.close();
			if (urlReplaced)
			{
				// The original is moved aside first, the new file is renamed into its place, and
				// only then is the backup deleted. If the second rename fails, the original is put
				// back under its name and null is returned.
				File tmp2File = new File(tmpFile.getAbsolutePath() + "2");
				boolean ok = false;
				ok = origFile.renameTo(tmp2File);
				if (ok)
				{
					ok = tmpFile.renameTo(origFile);
					if (ok)
					{
						ok = tmp2File.delete();
						return newUrl;
					}
					tmp2File.renameTo(origFile);
					return null;
				}
				else
				{
					// This renames a path back to the same name, so the file is unchanged and the
					// temporary file is left behind; null tells the caller nothing was changed.
					origFile.renameTo(new File(filename));
					return null;
				}
			}
			else
			{
				// With no match, the copy is dropped and the original file is untouched.
				tmpFile.delete();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Cache for isHostLocal, built once on first use and never refreshed. Because the field is
	 * public, assigning null to it forces a rebuild on the next call.
	 */
	public static ArrayList localComputerAddresses = null;


	public static boolean isHostLocal(String host)
	{

		if (localComputerAddresses == null)
		{
			try{
				// The list is assigned before enumeration starts, so if a SocketException stops
				// it, the partial list stays cached and is not retried.
				localComputerAddresses = new ArrayList();
				localComputerAddresses.add("localhost");
				localComputerAddresses.add("127.0.0.1");

				NetworkInterface iface = null;
				for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();)
				{
					iface = (NetworkInterface) ifaces.nextElement();
					InetAddress ia = null;
					for (Enumeration ips = iface.getInetAddresses(); ips.hasMoreElements();)
					{
						ia = (InetAddress) ips.nextElement();
						// getCanonicalHostName may do a reverse name lookup, so the first call can
						// be slow.
						localComputerAddresses.add(ia.getCanonicalHostName().toLowerCase());
						localComputerAddresses.add(ia.getHostAddress());
					}
				}
			}
			catch(SocketException e)
			{
				e.printStackTrace();
			}

		}

		if (host != null)
		{

			// Matching is exact after lowercasing. A list separated by ',' or ';' counts as local
			// if any token matches, and tokens are not trimmed. A null host is never local.
			host = host.toLowerCase();

			if (host.indexOf(',') != -1 || host.indexOf(';') != -1)
			{
				StringTokenizer strTok = new StringTokenizer(host, ",;");
				while (strTok.hasMoreTokens())
				{
					Iterator it = localComputerAddresses.iterator();
					host = strTok.nextToken();
					while (it.hasNext())
					{
						if (host.equals((String)it.next()))
						{
							return true;
						}
					}
				}


			}

			// After the token loop, host holds the last token, so this loop checks it again;
			// without separators it tests the whole string.
			Iterator it = localComputerAddresses.iterator();
			while (it.hasNext())
			{
				if (host.equals((String)it.next()))
				{
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * The document is written back even when changeLocalPortXML returned null because the host
	 * element had no text.
	 */
	public static String changePortXML(String xmlDocPath, String xPathToParent, String portName, String hostName, int port, int MUSE_PRODUCT_TO_CONFIGURE) throws ConfigurationException
	{
		try {
			DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
			InputSource inputSrc = new InputSource(new FileInputStream(new File(xmlDocPath)));
			Document cfgDoc = builder.parse(inputSrc);
			String portStr = changeLocalPortXML(cfgDoc, xPathToParent, portName, hostName, port, MUSE_PRODUCT_TO_CONFIGURE);
			XMLUtils.writeXML(cfgDoc, xmlDocPath);
			return portStr;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)    			// don't want to wrap configuration exceptions...
				throw (ConfigurationException)e;

			throw new ConfigurationException("Cannot change configuration: " + ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName(), e);
		}
	}

	/**
	 * Unlike changePortXML, this discards the resulting port string.
	 */
	public static void changePortProperties(String propertiesDocPath, String portName, String hostName, int port, int MUSE_PRODUCT_TO_CONFIGURE) throws ConfigurationException
	{
		try {
			Properties cfgDoc = PropertiesUtils.loadProperties(propertiesDocPath);
			changeLocalPortProperties(cfgDoc, portName, hostName, port, MUSE_PRODUCT_TO_CONFIGURE);
			PropertiesUtils.saveProperties(cfgDoc, propertiesDocPath);
		} catch (Exception e) {
			if (e instanceof ConfigurationException)    			// don't want to wrap configuration exceptions...
				throw (ConfigurationException)e;

			throw new ConfigurationException("Cannot change configuration: " + ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName(), e);
		}
	}

	public static String changeLocalPortProperties(Properties cfgDoc, String portName, String hostName, int port, int MUSE_PRODUCT_TO_CONFIGURE) throws ConfigurationException
	{
		try {
			// A missing host or port property reaches changeLocalPort as null and is read there as
			// an empty string. The result is stored under portName even if that property did not
			// exist.
			String hostStr = cfgDoc.getProperty(hostName);
			String portStr = cfgDoc.getProperty(portName);
			portStr = changeLocalPort(portStr, hostStr, port);
			cfgDoc.setProperty(portName, portStr);		
			return portStr;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)    			// don't want to wrap configuration exceptions...
				throw (ConfigurationException)e;

			throw new ConfigurationException("Cannot change configuration: " + ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName(), e);
		}
	}

	public static String changeLocalPortXML(Document cfgDoc, String xPathToParent, String portName, String hostName, int port, int MUSE_PRODUCT_TO_CONFIGURE) throws ConfigurationException
	{
		try {
			// Only the first node matching xPathToParent/hostName is used. Its text comes from the
			// node itself if it is a text node, otherwise from its first child.
			NodeIterator nl = XPathAPI.selectNodeIterator (cfgDoc, xPathToParent + "/" + hostName);
			Node hostNode = null;
			if ((hostNode = nl.nextNode()) == null)
				throw new ConfigurationException("Cannot change configuration: " + ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName(),
						new Exception("Node " + xPathToParent + "/" + hostName + " was not found in document"));

			String hostStr = null;
			if (!XMLUtils.isTextNode(hostNode)){
				hostNode = hostNode.getFirstChild();
			}
			if (hostNode != null)
				hostStr = hostNode.getNodeValue();

			// A host element with no text leaves the document unchanged and yields null.
			if (hostStr == null)
				return null;

			nl = XPathAPI.selectNodeIterator (cfgDoc, xPathToParent + "/" + portName);
			Node portNode = null;
			String portStr = "";
			if ((portNode = nl.nextNode()) != null)
			{
				if (!XMLUtils.isTextNode(portNode)){
					portNode = portNode.getFirstChild();
				}
				if (portNode != null)
					portStr = portNode.getNodeValue();
			}

			portStr = changeLocalPort(portStr, hostStr, port);
			// The port element must exist and have a child; otherwise portNode is null here and
			// the failure surfaces through the catch as a ConfigurationException.
			portNode.setNodeValue(portStr);
			return portStr;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)    			// don't want to wrap configuration exceptions...
				throw (ConfigurationException)e;

			throw new ConfigurationException("Cannot change configuration: " + ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName(), e);
		}
	}

	// Replaces the port of every local host; host and port lists are separated by ',' or ';'
	public static String changeLocalPort(String portStr, String hostStr, int port)
	{
		if (hostStr == null) {
			hostStr = "";
		}
		if (portStr == null) {
			portStr = "";
		}
		if (hostStr.indexOf(',') != -1 || hostStr.indexOf(';') != -1)
		{
			StringTokenizer strTok = new StringTokenizer(hostStr, ";,");
			ArrayList hosts = new ArrayList();
			while (strTok.hasMoreTokens()){
				hosts.add(strTok.nextElement());
			}

			strTok = new StringTokenizer(portStr, ";,");
			ArrayList ports = new ArrayList();
			while (strTok.hasMoreTokens()){
				ports.add(strTok.nextElement());
			}

			if (ports.isEmpty())
			{
				ports.add("" + port);
			}
			// Ports are padded with copies of the first port to match the host count, and surplus
			// ports are dropped because the loop runs over hosts. For example, hosts
			// "localhost,remote" and ports "8080" with port 9090 give [8080, 8080], then
			// "9090;8080" when remote is not this machine.
			int sizeDif = hosts.size() - ports.size();
			for (int i = 0; i < sizeDif; i++){
				ports.add(ports.get(0));
			}

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hosts.size(); i++){
				if (isHostLocal((String)hosts.get(i)))
				{
					ports.set(i, port+"");
				}
				// The result is always joined with ';', whatever separator the input used.
				if (i != 0){
					sb.append(";");
				}
				sb.append((String)ports.get(i));
			}
			portStr = sb.toString();
		}
		else
		{
			// A single local host yields just the new port; otherwise the port string comes back
			// unchanged, even if it holds several values.
			if (isHostLocal(hostStr))
			{
				return "" + port;
			}
		}
		return portStr;
	}


}
