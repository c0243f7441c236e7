package com.soldetix.muse.install.configurations;

import java.net.MalformedURLException;

/**
 * An XMLDB location such as xmldb:exist://localhost:8080/exist/xmlrpc/db or
 * xmldb:exist:https://host:8443/exist/xmlrpc/db, which java.net.URL does not accept. The driver
 * and the path are kept; protocol, host and port can be changed and the location rebuilt with
 * toString(). When no protocol is written after the driver, the location is reached over http.
 */
public class XMLDBURL
{
	private static final String PREFIX = "xmldb:";

	private String driver;
	private String protocol;
	private String userInfo;
	private String host;
	private String port;
	private String path;

	public XMLDBURL(String url) throws MalformedURLException
	{
		if (url == null || !url.startsWith(PREFIX))
			throw new MalformedURLException("Not an XMLDB URL: " + url);
		int sep = url.indexOf("://");
		if (sep == -1)
			throw new MalformedURLException("No host in XMLDB URL: " + url);

		String head = url.substring(PREFIX.length(), sep);
		int colon = head.lastIndexOf(':');
		if (colon == -1) {
			driver = head;
		} else {
			driver = head.substring(0, colon);
			protocol = head.substring(colon + 1);
		}

		String rest = url.substring(sep + 3);
		int slash = rest.indexOf('/');
		String authority = (slash == -1) ? rest : rest.substring(0, slash);
		// Without a slash the path is empty, so toString appends nothing after host and port.
		path = (slash == -1) ? "" : rest.substring(slash);

		int at = authority.lastIndexOf('@');
		if (at != -1) {
			userInfo = authority.substring(0, at);
			authority = authority.substring(at + 1);
		}
		// "h:8080" gives host "h" and port "8080". A trailing colon leaves an empty port, which
		// parseInt rejects as malformed.
		int portSep = authority.lastIndexOf(':');
		if (portSep != -1) {
			host = authority.substring(0, portSep);
			port = authority.substring(portSep + 1);
			try {
				Integer.parseInt(port);
			} catch (NumberFormatException e) {
				throw new MalformedURLException("Bad port in XMLDB URL: " + url);
			}
		} else {
			host = authority;
		}
	}

	public String getProtocol()
	{
		return (protocol != null) ? protocol : "http";
	}

	/**
	 * A location without a protocol stays so when set to http, the protocol it already uses.
	 */
	public void setProtocol(String protocol)
	{
		if (this.protocol == null && "http".equalsIgnoreCase(protocol))
			return;
		this.protocol = protocol;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(PREFIX);
		sb.append(driver);
		if (protocol != null)
			sb.append(':').append(protocol);
		sb.append("://");
		if (userInfo != null)
			sb.append(userInfo).append('@');
		sb.append(host);
		// A null or empty port is left out, so setPort("") drops the port from the rebuilt
		// location.
		if (port != null && port.length() > 0)
			sb.append(':').append(port);
		sb.append(path);
		return sb.toString();
	}
}
