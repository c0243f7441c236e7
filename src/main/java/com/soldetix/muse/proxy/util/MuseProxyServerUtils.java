package com.soldetix.muse.proxy.util;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.IPFilter;
import com.soldetix.ice.util.net.MalformedIPAddressException;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLManager;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;

import freemarker.template.utility.HtmlEscape;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.w3c.dom.Document;

/**
 * The class <code>MuseProxyServerUtils</code> is used to centralize all static
 * utilities methods. All these methods are supposed to be used in other <i>Muse
 * Proxy</i>  classes, methods defined in <code>java.lang.Class</code> or
 * utilities borrowed from external projects.
 *
 *
 */

public class MuseProxyServerUtils {

	/**
	 * The <code>CR = '\r'</code> field is the ASCII value of the carriage return character.
	 *
	 */
	public static final char CR = 13;

	/**
	 * The <code>LF = '\n'</code> field is the ASCII value of the line feed character.
	 *
	 */
	public static final char LF = 10;

	/**
	 * The <code>JOURNAL_PATH = "META-INF/journal.txt"</code> field is used to
	 * keep the path of the entry which will be found in the jar file.
	 *
	 */
	public static final String JOURNAL_PATH = "META-INF/journal.txt";

	/**
	 * The <code>MANIFEST_PATH = "META-INF/manifest.xml"</code> field is used to
	 * keep the path of the entry which will be found in the jar file.
	 *
	 */
	public static final String MANIFEST_PATH = "META-INF/manifest.xml";
	
	private static final String MNM_JAR_PATH = "${MUSE_HOME}/proxy/lib/mnm.jar";
	
	/**
	 * The {@code MNM_JAR_LOCATION} field is the full path to the jar containing few classes
	 * that the MNM needs shared between proxy and MNM 
	 */
	public static final String MNM_JAR_LOCATION = ICEConfiguration.resolveVariables(MNM_JAR_PATH);

	public final static String NAVIGATION_UTILS_CLASS = "com.soldetix.muse.proxy.util.navigation.MuseNavigationUtils";
	
	public final static String HTTP_PROTOCOL = "http://";

	public final static String HTTPS_PROTOCOL = "https://";

	public final static String FTP_PROTOCOL = "ftp://";

	/**
	 * The <code>DEFAULT_ENCODING = "ISO-8859-1"</code>field is used as the encoding used by the
	 * <code>java.net.URLEncoder</code> and <code>java.net.URLDecoder</code> classes.
	 *
	 */
	public static String DEFAULT_ENCODING = "ISO-8859-1";

	/**
	 * The <code>readAllContent</code> method reads all the characters from the
	 * stream out to an array of bytes.
	 *
	 * @param inputStream where the characters are.
	 * @return the content to be read
	 * @throws java.io.IOException if there is a problem with data transfer.
	 */
	public static ByteArrayOutputStream readAllContent(final InputStream inputStream) throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int crtChar;
        while (true) {
			crtChar = inputStream.read();
			if (crtChar == -1) {
				break;
			}
			baos.write(crtChar);
		}
		return baos;
	}

	/**
	 * The <code>readContent</code> method reads limit characters from the
	 * stream out to an array of bytes.
	 *
	 * @param inputStream where the characters are.
	 * @param limit the maximum number of the characters to be read
	 * @return the content read
	 * @throws java.io.IOException if there is a problem with data transfer.
	 */
	public static ByteArrayOutputStream readContent(final InputStream inputStream, int limit) throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int crtChar;
        for (int i = 0; i < limit; i++) {
			crtChar = inputStream.read();
			if (crtChar == -1) {
				break;
			}
			baos.write(crtChar);
		}
		return baos;
	}

    /**
     * The <code> readLine </code> method reads a line from the
     * stream out to an array of bytes.
     *
     * @param inputStream where the characters are.
     * @return the CR/NL character sequence cropped
     * @throws java.io.IOException if there is a problem with data transfer.
     */
    public static ByteArrayOutputStream readLine(final InputStream inputStream)
            throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int crtChar;
        int iCR = 13, endLine = 10;
        while (true) {
            crtChar = inputStream.read();
            if (crtChar == -1) {
                return baos;
            } else if (crtChar == endLine) {
                return baos;
            } else if (crtChar == iCR) {
                // skip the carriage return
            } else {
                baos.write(crtChar);
            }
        }
    }

    /**
     * The <code>readChunkedContent</code> method reads from a <b>chunked</b> stream
     * out into the header the new parameters appeared at the end of the body
     * attached to the header.
     * 
     * @param inputStream input stream from which it reads bytes
     * @param header out stream where it appends new parameters from chunked-body end
     * @return a String body of the chunked input stream
     * @throws IOException 
     */
    public static ByteArrayOutputStream readChunkedContent(InputStream inputStream,
                                                           ByteArrayOutputStream header)
                                                           throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        String newLine;
        String newHeader;
        int i = 0, chunkLength = 0, crtChar = 0;

        while (true) {
            line = readLine(inputStream);
            // for multiple chunks (could be one chunk only in one package)
            if (line.size() == 0) {
                return baos;
            }
            newLine = line.toString();
            try {
                chunkLength = Integer.parseInt(newLine.trim(), 16);
            } catch (NumberFormatException nfe) {
                chunkLength = 0;
            }
            if (chunkLength == 0) {// end of the chunked stream, read the new parameters appended to HEADER
                String addHeader = "";
                while (true) {
                    line = readLine(inputStream);
                    if (line.size() == 0) {
                        if (addHeader.length() > 0) {
                            // inject the new line(s) inside HEADER
                            newHeader = header.toString();
                            newHeader = newHeader.substring(0, newHeader.length() - 2) + addHeader + newHeader.substring(newHeader.length() - 2);
                            header.reset();
                            for (i = 0; i < newHeader.length(); i++) {
                                header.write(newHeader.charAt(i));
                            }
                        }
                        return baos;
                    }
                    addHeader += line.toString() + CR + LF;
                }
            }
            // read the chunk data
            for (i = 0; i < chunkLength; i++) {
                crtChar = inputStream.read();
                if (crtChar == -1) {
                    break;
                }
                baos.write(crtChar);
            }

            line = readLine(inputStream);
        }
    }


    /**
     * The <code>getRequestHost</code> method returns the <i>host</i> attribute
     * of the request.
     *
     * @param request
     * @return the host
     */
    public static String getRequestHost(Request request) {
        if (request == null) {
            return null;
        }
        String result;
        String methodNameFromNavigationUtils = "getRequestHost";
        try {
            // Delegation comes first: when the navigation utilities class supplies this method,
            // its result is returned and the local fallback below never runs.
            Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils,
                new Class[] { Request.class });
            if (method != null) {
                result = (String) method.invoke(null, new Object[] { request });
                return result;
            } 
        } catch (ClassNotFoundException e) {
            MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
                + methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
        } catch (SecurityException e) {
            MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
                + methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
        } catch (NoSuchMethodException e) {
            MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
                + methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
        } catch (Exception e) {
            // do nothing here
        }
        // Local fallback: the raw Host header, trimmed. Null when the header is absent; an empty
        // header is returned unchanged.
        String requestHost = request.getHeaderField("Host");
        if (requestHost != null && requestHost.length() > 0) {
            requestHost = requestHost.trim();
        }
        return requestHost;
	}

	/**
	 * The <code>unrewriteURLFromType1</code> method tries to disassemnble the
	 * url into parameters / values pairs using the <code>java.util.StringTokenizer</code>
	 * class.
	 *
	 * @param url the url encoded as a string
	 * @param extractedMarkers an empty map provided as parameter in wich the method
	 *  will add the <code>parameter name</code> - <code>value</code> pairs found
	 *  in the header of the request associated to this url
	 * @param additionalParameters optional used for proxy chains to check for custom muse markers
	 * @return the content read
	 */
	public static String unrewriteURLFromType1(String url, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters) {
		// When no overrides are supplied, the default prepend/append marker lists are used. The
		// map built here is local and does not reach the caller.
		if (additionalParameters == null) {
			additionalParameters = new HashMap<String , Object>();
			additionalParameters.put("CONSTANTS_PREPEND_PARAMETERS", Constants.PREPEND_PARAMETERS);
			additionalParameters.put("CONSTANTS_APPEND_PARAMETERS", Constants.APPEND_PARAMETERS);
		}

		// The caller's map is always cleared first, so markers from an earlier call never leak
		// into this one.
		extractedMarkers.clear();
		int startIndex = url.indexOf("?");
		// A URL without a query has no type-1 markers and is returned unchanged.
		if (startIndex == -1) {
			return url;
		}
		startIndex += "?".length();

		String nativeHost = "";
		String nativePath = "";
		StringBuffer encodedFormURL = new StringBuffer();
		Vector<String[]> markersVector = new Vector<String[]>();

		// anchor
		String anchor = "";

		String parameters = url.substring(startIndex);
		StringTokenizer tokenizer = new StringTokenizer(parameters, "&");
		String currentToken = null;
		int index = -1;
		boolean hasMoreTokens = tokenizer.hasMoreTokens();
		while (hasMoreTokens) {
			currentToken = tokenizer.nextToken();
			// hasMoreTokens is read ahead so the anchor check below runs only on the last query
			// token.
			hasMoreTokens = tokenizer.hasMoreTokens();
			index = currentToken.indexOf("=");
			// A token with no '=' is kept as a key with a null value so it can be re-emitted
			// verbatim later; it never becomes a marker.
			if (index == -1) {
				markersVector.add(new String[] { currentToken, null });
				continue;
			}
			String currentKey = currentToken.substring(0, index);
			String currentValue = currentToken.substring(index + "=".length());

			// check the anchor
			if (!hasMoreTokens) {
				// A '#' in the last value counts as an anchor only if no '/' or "%2F" follows it,
				// so a '#' inside an encoded path stays part of the value.
				index = currentValue.indexOf("#");
				if (index != -1) {
					int indexLeftSlash = currentValue.indexOf("/", index);
					int indexLeftSlashEscaped = currentValue.indexOf("%2F", index);
					if (indexLeftSlash == -1 && indexLeftSlashEscaped == -1) {
						anchor = currentValue.substring(index + "#".length());
						currentValue = currentValue.substring(0, index);
					}
				}
			}

			markersVector.add(new String[] { currentKey, currentValue });
		}

		// extract muse markers from relative or subsite url

		// search from left
		int firstNativeParameterPosition = 0;
		// Both bounds start out covering every token; the scans below narrow them to the run of
		// native parameters between the leading and trailing marker runs.
		int lastNativeParameterPosition = markersVector.size() - 1;
		// Left scan: leading tokens whose key is a prepend marker are collected, and the first
		// non-marker token fixes the start of the native parameters.
		for (int i = 0; i < markersVector.size(); i++) {
			String[] currentPair = markersVector.elementAt(i);
			String currentKey = currentPair[0];
			String currentValue = currentPair[1];

			boolean foundMarker = false;
			String[] prependParametersArray = null;
			if (additionalParameters != null && additionalParameters.get("CONSTANTS_PREPEND_PARAMETERS") != null) {
				prependParametersArray = (String[]) additionalParameters.get("CONSTANTS_PREPEND_PARAMETERS");
			} else {
				prependParametersArray = Constants.PREPEND_PARAMETERS;
			}

			for (int j = 0; !foundMarker && j < prependParametersArray.length; j++) {
				// Constants.getProperty must return non-null for every configured marker name, or
				// this comparison throws.
				if ((Constants.getProperty(prependParametersArray[j])).equals(currentKey)) {
					foundMarker = true;
				}
			}

			if (!foundMarker) {
				// If every token is a prepend marker, the loop never breaks and
				// firstNativeParameterPosition stays 0.
				firstNativeParameterPosition = i;
				break;
			}

			// Markers with an empty key or no value are recognised for position purposes but not
			// stored.
			if (currentKey == null || currentKey.length() == 0 || currentValue == null) {
				continue;
			}
			// Decoding failures are ignored so that a malformed escape keeps the raw text instead
			// of aborting the unrewrite.
			try {
				currentKey = URLDecoder.decode(currentKey, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			try {
				currentValue = URLDecoder.decode(currentValue, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			extractedMarkers.put(currentKey, currentValue);
		}

		// search from right
		for (int i = markersVector.size() - 1; i >= 0; i--) {
			String[] currentPair = markersVector.elementAt(i);
			String currentKey = currentPair[0];
			String currentValue = currentPair[1];

			boolean foundMarker = false;
			String[] appendParametersArray = null;
			if (additionalParameters != null && additionalParameters.get("CONSTANTS_APPEND_PARAMETERS") != null) {
				appendParametersArray = (String[])additionalParameters.get("CONSTANTS_APPEND_PARAMETERS");
			} else {
				appendParametersArray = Constants.APPEND_PARAMETERS;
			}

			for (int j = 0; !foundMarker && j < appendParametersArray.length; j++) {
				if ((Constants.getProperty(appendParametersArray[j])).equals(currentKey)) {
					foundMarker = true;
				}
			}

			if (!foundMarker) {
				lastNativeParameterPosition = i;
				break;
			}

			if (currentKey == null || currentKey.length() == 0 || currentValue == null) {
				continue;
			}
			try {
				currentKey = URLDecoder.decode(currentKey, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			try {
				currentValue = URLDecoder.decode(currentValue, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			extractedMarkers.put(currentKey, currentValue);
		}

		// No markers means this was not a type-1 URL, so the input is returned untouched.
		if (extractedMarkers.size() == 0) {
			return url;
		}

		// store the host and port
		nativeHost = extractedMarkers.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
		if (nativeHost == null) {
			nativeHost = "";
		}
		// store the path
		nativePath = extractedMarkers.get(Constants.getProperty("MUSE_PATH_KEYWORD"));
		if (nativePath == null) {
			nativePath = "";
		}

		// the path may not exists in some cases
		if ((nativeHost.length() == 0) && (nativePath.length() == 0)) {
			// the path exists and is the rest after host
			String urlWithoutQuery = url.substring(0, startIndex - "?".length());
			index = -1;
			String currentSupportedProtocol;
			String[] supportedProtocols = new String[] { HTTP_PROTOCOL, HTTPS_PROTOCOL };
			for (int i = 0; i < supportedProtocols.length; i++) {
				currentSupportedProtocol = supportedProtocols[i];
				if (startsWith(urlWithoutQuery, currentSupportedProtocol, 0, true)) {
					index = currentSupportedProtocol.length();
					break;
				}
			}
			if (index != -1) {
				index = urlWithoutQuery.indexOf("/", index);
				// An authority with no path yields an empty native path, which is replaced by "/"
				// below.
				if (index == -1) {
					index = urlWithoutQuery.length();
				}
			} else {
				index = 0;
			}
			nativePath = urlWithoutQuery.substring(index);
		}

		// reconstruct the url

		if (nativeHost.length() > 0) {
			// the initial site type
			String targetSiteProtocol = extractedMarkers.get(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"));
			// When the protocol marker is missing or empty, the scheme defaults to "http".
			if (targetSiteProtocol == null || targetSiteProtocol.length() == 0) {
				targetSiteProtocol = "http";
			}
			encodedFormURL.append(targetSiteProtocol + "://");
			encodedFormURL.append(nativeHost);
		}

		// add the path
		if (nativePath.length() == 0) {
			nativePath = "/";
		}
		encodedFormURL.append(nativePath);

		boolean code = true;
		// Native parameters are re-emitted in their original order and without decoding. The first
		// one gets '?' and the rest get '&'; tokens with an empty key are dropped.
		for (int i = firstNativeParameterPosition; i <= lastNativeParameterPosition; i++) {
			String[] currentPair = markersVector.elementAt(i);
			String currentKey = currentPair[0];
			String currentValue = currentPair[1];
			if (currentKey.length() > 0) {
				if (code) {
					encodedFormURL.append("?");
					code = false;
				} else {
					encodedFormURL.append("&");
				}
				encodedFormURL.append(currentKey);
				if (currentValue != null) {
					encodedFormURL.append("=" + currentValue);
				}
			}
		}

		// if anchor exists then add it
		if (anchor.length() > 0) {
			encodedFormURL.append("#");
			encodedFormURL.append(anchor);
		}

		return encodedFormURL.toString();
	}

	/**
	 * The <code>unrewriteURLFromType3</code> method tries to disassemble the
	 * url into parameters / values pairs using the <code>java.util.StringTokenizer</code>
	 * class.
	 *
	 * @param url the url encoded as a string
	 * @param extractedMarkers an empty map provided as parameter in wich the method
	 *  will add the <code>parameter name</code> - <code>value</code> pairs found
	 *  in the header of the request associated to this url
	 * @param additionalParameters optional used for proxy chains to check for custom muse markers
	 * @return the content read
     *
     * The method first delegates to
     * com.soldetix.muse.proxy.util.navigation.MuseNavigationUtils.unrewriteURLFromType3 when that class is available.
	 */
	public static String unrewriteURLFromType3(String url, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters, String proxyFQDN) {
		String result;
		String methodNameFromNavigationUtils = "unrewriteURLFromType3";
		try {
			// The parameter types (String, Map, Map, String) must match the navigation utilities
			// signature exactly for delegation to happen.
			Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils,
				new Class[] { String.class, Map.class, Map.class, String.class });
			if (method != null) {
				result = (String) method.invoke(null, new Object[] { url, extractedMarkers, additionalParameters, proxyFQDN});
				return result;
			} 
		} catch (ClassNotFoundException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (SecurityException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (NoSuchMethodException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (Exception e) {
			// do nothing here
		}
		URL fullURL = null;
		try {
			// Local fallback: an unparseable URL is returned unchanged.
			fullURL = new URL(url);
		} catch (MalformedURLException mfue) {
			return url;
		}
		String host = fullURL.getHost();
		int port = fullURL.getPort();
		// An explicit port is kept in the host, so "a.b:8080" is what gets searched for and
		// stripped below.
		if (port != -1) {
			host += ":" + port;
		}
		// The relative part is everything after the first occurrence of host[:port] in the raw
		// string, so the scheme and authority are cut off.
		int hostInd = url.indexOf(host);
		if (hostInd == -1) {
			return url;
		}
		String relative = url.substring(hostInd + host.length());
		return unrewriteURLFromType3(fullURL.getProtocol(), host, relative, extractedMarkers, additionalParameters, proxyFQDN);
	}
	
	/**
	 * The <code>unrewriteURLFromType3</code> method tries to disassemble the
	 * url into parameters / values pairs using the <code>java.util.StringTokenizer</code>
	 * class.
	 *
	 * @param proto the protocol of the rewritten URL
	 * @param host the host name of the rewritten URL
	 * @param relative the relative part of the URL
	 * @param extractedMarkers an empty map provided as parameter in wich the method
	 *  will add the <code>parameter name</code> - <code>value</code> pairs found
	 *  in the header of the request associated to this url
	 * @param additionalParameters optional used for proxy chains to check for custom muse markers
	 * @return the content read
	 */
	public static String unrewriteURLFromType3(String proto, String host, String relative, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters, String proxyFQDN) {
        // Test if we have replaced host, we do not want to accept another replacement.
	    Object rwpm = extractedMarkers.get("rwpm");
	    
		// The caller's "rwpm" entry is read before clearing; when present, it suppresses
		// host-mapping lookup in this call.
		extractedMarkers.clear();
	
		// The markers are the labels in front of the last ".<proxyFQDN>" in the host. A host that
		// does not end in the proxy domain skips straight to plain URL resolution below.
		int phIndex = host.lastIndexOf("." + proxyFQDN);
		String origHost = "";
		String origProto = "";
		String sessionID = "";
		String result = "";
		String markers;
	
		if (phIndex != -1) {
		    int dot;
			markers = host.substring(0, phIndex);
			if ("https".equals(proto)) {
				// For https the marker labels use '-' for '.' and '--' for '-', since
				// changePeriods encodes them that way; they are decoded back before parsing.
				markers = revertPeriods(markers);
			}
	
			// test if the ".y." type exists. If it exists then it extracts the the host and protocol
			if (markers.length() > 0) {
				int ynIndex = -1;
				// The content type defaults to the first Type3CT letter, but it is stored in the
				// markers only when one of the letters is actually found.
				String ct = "" + Type3CT[0];
				String sesAppSrc;
				for (int i = 0; i < Type3CT.length; i++) {
					// The content-type letter must sit between dots and not at position 0; for
					// example "abc.m.s.host.org" matches 'm' at index 3.
					ynIndex = markers.indexOf("." + Type3CT[i] + ".");
					if (ynIndex > 0) {
						ct = "" + Type3CT[i];
						extractedMarkers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"), ct);
						break;
					}
				}
				if ((ynIndex > 0)) {
					// ".y." is used only for its length, 3, which equals that of any single-letter
					// ".X." separator, so the text after the separator is skipped correctly.
					String origHostProto = markers.substring(ynIndex + (".y.").length());
					// Both long and short forms are accepted: "http."/"h." mean http and
					// "https."/"s." mean https. Any other prefix leaves origHost empty, and the
					// method falls back to plain resolution.
					if (origHostProto.startsWith("http.")) {
						origProto = "http";
						origHost = origHostProto.substring("http.".length());
					} else if (origHostProto.startsWith("h.")) {
						origProto = "http";
						origHost = origHostProto.substring("h.".length());
					} else if (origHostProto.startsWith("https.")) {
						origProto = "https";
						origHost = origHostProto.substring("https.".length());
					} else if (origHostProto.startsWith("s.")) {
						origProto = "https";
						origHost = origHostProto.substring("s.".length());
					}
					if (origHost.length() > 0) {
	
						// get the sessionID.appName
						sesAppSrc = markers.substring(0, ynIndex);
	
						if (sesAppSrc.length() > 0) {
	
							dot = sesAppSrc.indexOf(".");
							if (dot == -1) {
								sessionID = sesAppSrc;
							} else {
								sessionID = sesAppSrc.substring(0, dot);
								String proxyID = sesAppSrc.substring(dot + 1);
								extractedMarkers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
							}
	
							// Without a session ID nothing is resolved here, and the plain
							// resolution below is used instead.
							if (sessionID.length() > 0) {
	
								extractedMarkers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), sessionID);
	
								extractedMarkers.put(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"),origProto);
	
								// test if a port suffix follows the host name
								int portIndex = origHost.lastIndexOf(".p");
								String origPort = "";
								if (portIndex != -1) {
									origPort = origHost.substring(portIndex + (".p").length());
									try {
										Integer.valueOf(origPort);
										origPort = ":" + origPort;
										origHost = origHost.substring(0, portIndex);
									} catch (NumberFormatException e) {
										origPort = "";
									}
								}
								// Test if we have host mappings
								if (rwpm == null) {
								    if (origHost.startsWith("rwpm")) {
							            WebModuleApplication.MinConfig cfg = getMinConfigBySessionID(sessionID, null);
							            if (cfg != null) {
							                if (cfg.hostMappings != null) {
							                    if (cfg.hostMappings.inverseBidiMap().containsKey(origHost)) {
							                        origHost = cfg.hostMappings.inverseBidiMap().get(origHost);
							                    }
							                }
							            }
								    }
								}
								extractedMarkers.put(Constants.getProperty("MUSE_HOST_KEYWORD"),origHost + origPort);
	
								try {
									// A relative part starting with "//" is concatenated rather
									// than resolved, because URL resolution would treat the text
									// after "//" as a new authority.
									if (relative.trim().startsWith("//")) {
										// resource has no leading slash - we cannot just merge parts because hostname would be added to 'host'
										result = origProto + "://" + origHost + relative;
									}
									else {
										// Normal case: the request path is resolved against the
										// original scheme, host and port, so ".." segments and
										// query strings are handled by java.net.URL.
										URL u = new URL(new URL(origProto + "://" + origHost + origPort), relative);
										result = u.toString();
									}
								} catch (MalformedURLException e) {
									// When URL construction fails, plain concatenation is used so
									// that a URL is still returned.
									MuseProxy.log(ICELog.WARNING, "MuseProxyServerUtils", "Using a string concatenation approach as JDK URL issues MalformedURLException in unrewriteURLFromType3,  \": " + MuseProxyServerUtils.getStackTrace(e));
									  result = origProto + "://" + origHost + relative;
								}
	
								return result;
							}
						}
					}
				}
	
			}
		}
		// Not a type-3 host, or markers incomplete: the relative part is resolved against the
		// incoming scheme and host as-is.
		try {
			if (relative.trim().startsWith("//")) {
				// resource has no leading slash - we cannot just merge parts because hostname would be added to 'host'
				result = proto + "://" + host + relative;
			}
			else {
				URL u = new URL(new URL(proto + "://" + host), relative);
				result = u.toString();
			}
		} catch (MalformedURLException e) {
			MuseProxy.log(ICELog.WARNING, "MuseProxyServerUtils", "Using a string concatenation approach as JDK URL issues MalformedURLException in unrewriteURLFromType3,  \": " + MuseProxyServerUtils.getStackTrace(e));
			result = proto + "://" + host + relative;
		}
		return result;
	}

	/**
	 * The <code>unrewriteURLFromType3</code> method tries to disassemble the
	 * url into parameters / values pairs using the <code>java.util.StringTokenizer</code>
	 * class.
	 * 
	 * @param request the request containing the URL to unrewrite
	 * @param extractedMarkers an empty map provided as parameter in wich the method
	 *  will add the <code>parameter name</code> - <code>value</code> pairs found
	 *  in the header of the request associated to this url
	 * @param additionalParameters optional used for proxy chains to check for custom muse markers
	 * @return the content read
	 */
	public static String unrewriteURLFromType3(Request request, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters, String proxyFQDN) {
		// The scheme comes from the client connection or forwarding headers, and the host from the
		// Host header, which keeps any port.
		String proto = getProtocolForRequest(request);
		String host = request.getHeaderField("Host");
		String relative = request.getURL();
		return unrewriteURLFromType3(proto, host, relative, extractedMarkers, additionalParameters, proxyFQDN);
	}


	/**
	 * Content-type letters for type-3 host markers, in search order; the first one found in the
	 * host wins.
	 */
	public static final char[] Type3CT = { 'y', 'm', 'j', 'x', 's', 'c', 'b', 'n' };

	/**
	 * Replaces the first "://alias" in targetURL with the real host mapped to that alias; any
	 * ":port" on the given host is ignored for the lookup. With no config, no mappings or no
	 * mapping for the alias, targetURL is returned unchanged.
	 */
	public static String postMapHost(WebModuleApplication.MinConfig cfg, String host, String targetURL) {
        if (cfg != null)
            if (cfg.hostMappings != null) {
              // Note that this is a BidiHashMap,   so that we can do a reverse search.
                String museHost;
                int col = host.indexOf(':');
                if (col != -1) {
                    museHost = host.substring(0, col);
                } else {
                    museHost = host;
                }
                host = cfg.hostMappings.inverseBidiMap().get(museHost);
                if (host != null) {
                    // \Q...\E quotes the alias, so dots and other regex characters in host names
                    // are matched literally.
                    targetURL = targetURL.replaceFirst("\\Q://" + museHost + "\\E", "://" + host);
                }
            }
        return targetURL;
	}          
	
	/**
	 * Same replacement as postMapHost, but uses a plain alias-to-host map supplied by the caller
	 * instead of the inverse of a config mapping.
	 */
	public static String postMapHostGlobal(Map<String, String> replaceHost, String host, String targetURL) {
        if (replaceHost == null) {
            return targetURL;
        }
        String museHost;
        int col = host.indexOf(':');
        if (col != -1) {
        	 museHost = host.substring(0, col);
        } else {
        	 museHost = host;
        }
        host = replaceHost.get(museHost);
        if (host != null) {
            targetURL = targetURL.replaceFirst("\\Q://" + museHost + "\\E", "://" + host);
        }
        return targetURL;
	}         

	public static String unrewriteURLFromType2(String url, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters) {
		if (additionalParameters == null) {
			additionalParameters = new HashMap<String , Object>();
			additionalParameters.put("CONSTANTS_KEYWORDS", Constants.KEYWORDS);
		}

		// The caller's map is always cleared first.
		extractedMarkers.clear();
		String nativePath = "";
        String nativeHost = "";

		int endIndex = url.indexOf("?");
		if (endIndex == -1) {
			endIndex = url.length(); 
		}
		// ignore the last '/' if it exists
		if ((endIndex > 0) && (url.charAt(endIndex - 1) == '/')) {
			endIndex--;
		}
		String urlWithoutParameters = url.substring(0, endIndex);

		String currentSupportedProtocol;
		String[] supportedProtocols = new String[] { HTTP_PROTOCOL, HTTPS_PROTOCOL };
		int startIndex = -1;
		for (int i = 0; i < supportedProtocols.length; i++) {
			currentSupportedProtocol = supportedProtocols[i];
			if (startsWith(url, currentSupportedProtocol, 0, true)) {
				startIndex = currentSupportedProtocol.length();
				break;
			}
		}

		// When no scheme is found, startIndex is -1 and indexOf searches from 0, so the first '/'
		// of a relative URL is used.
		startIndex = urlWithoutParameters.indexOf("/", startIndex);
		// A URL with no path has no type-2 markers and is returned unchanged.
		if (startIndex == -1) {
			return url;
		}
		startIndex += "/".length();

		StringBuffer encodedFormURL = new StringBuffer();

		String keywords = urlWithoutParameters.substring(startIndex);
		// split drops only a trailing empty token, so "//" inside the path still produces empty
		// segments; these are skipped once marker processing ends.
		List<String> tokenizer = split(keywords, "/");

		String currentToken = null;
		String currentKey = "";
		String currentValue = "";
		int currentParameterIndex = -1;
		int index = -1;
		StringBuffer nativePathBuffer = new StringBuffer();
		boolean finishedProcessingMarkers = false;

        
		for (Iterator<String> iterator = tokenizer.iterator(); iterator.hasNext();) {
			currentParameterIndex++;
			currentToken = iterator.next();
			// After the first non-marker "key=value" segment, everything else belongs to the
			// native path, including segments that look like markers.
			if (finishedProcessingMarkers) {
				// concatenate the URL path
				if (currentToken.length() > 0) {
					nativePathBuffer.append("/");
					nativePathBuffer.append(currentToken);
				}
				continue;
			}

			index = currentToken.indexOf("=");
			if (index == -1) {
				// The bare path keyword segment separates markers from the path and is dropped;
				// any other bare segment is kept in the path.
				if (!currentToken.equals(Constants.getProperty("MUSE_PATH_KEYWORD"))) {
					nativePathBuffer.append("/");
					nativePathBuffer.append(currentToken);
				}
				continue;
			}
			currentKey = currentToken.substring(0, index);
			currentValue = currentToken.substring(index
					+ "=".length());

            boolean foundMarker = false;
			String[] constantsKeywordsArray = null;
			if (additionalParameters != null && additionalParameters.get("CONSTANTS_KEYWORDS") != null) {
				constantsKeywordsArray = (String[])additionalParameters.get("CONSTANTS_KEYWORDS");
			} else {
				constantsKeywordsArray = Constants.KEYWORDS;
			}
			for (int i = 0; !foundMarker && i < constantsKeywordsArray.length; i++) {
				if ((Constants.getProperty(constantsKeywordsArray[i])).equals(currentKey)) {
                    foundMarker = true;
				}
			}
			// An unknown key ends marker parsing, and its segment is kept as the first path
			// segment.
			if (!foundMarker) {
				// if the marker is missing then concatenate to native URL path
                nativePathBuffer.append("/");
				nativePathBuffer.append(currentToken);
				finishedProcessingMarkers = true;
				continue;
			}
            try {
				currentKey = URLDecoder.decode(currentKey, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			try {
				currentValue = URLDecoder.decode(currentValue, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			extractedMarkers.put(currentKey, currentValue);
			
			// store the host in the internal variable nativeHost
			if (currentKey.equals(Constants.getProperty("MUSE_HOST_KEYWORD"))) {
				nativeHost = currentValue;
			}

		}
		// No markers means this was not a type-2 URL, so the input is returned untouched.
		if (extractedMarkers.size() == 0) {
			return url;
		}
		nativePath = nativePathBuffer.toString();
		if (nativeHost.length() > 0) {
			// the initial site type
			String targetSiteProtocol = extractedMarkers.get(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"));
			if (targetSiteProtocol == null || targetSiteProtocol.length() == 0) {
				targetSiteProtocol = "http";
			}
			encodedFormURL.append(targetSiteProtocol + "://");
			encodedFormURL.append(nativeHost);
		}
		// add the path
		encodedFormURL.append(nativePath);

	    // The original query, starting at '?', is appended unchanged. Because endIndex may have
	    // moved back over a trailing '/', that '/' is appended here as well.
	    encodedFormURL.append(url.substring(endIndex));

		return encodedFormURL.toString();
	}

	/**
	 * The <code>replace</code> method returns a new string resulting from replacing
	 * all occurrences of the specified <i>string</i> in this string with another <i>string</i>.
	 * This method was implemented in order to be compatible with j2me
	 *
	 * @param source the source string
	 * @param what the string to replace
	 * @param with the replacement
	 * @return the new resulting string
	 */
	public static String replace(String source, String what, String with) {
		// A null source or search string returns the source unchanged. An empty search string must
		// not be passed, because indexOf("") would never advance and the loop would not end.
		if (source == null || what == null) {
			return source;
		}
		StringBuffer resultBuffer = new StringBuffer();
		int matchIndex;
		int afterMatchIndex;
		int i = 0;
		// Matching resumes after each match, so overlapping occurrences are not replaced:
		// replacing "aa" in "aaa" with "b" gives "ba".
		for (int j = source.indexOf(what); j != -1; j = source.indexOf(what, i)) {
			matchIndex = j;
			resultBuffer.append(source.substring(i, matchIndex) + with);
			afterMatchIndex = matchIndex + what.length();
			i = afterMatchIndex;
		}
		resultBuffer.append(source.substring(i));
		return resultBuffer.toString();
	}

	/**
	 * The <code>md5sum</code> method returns the MD5 encoding of the string.
	 *
	 * @param string the string to be encoded in hexa
	 * @return the encoded string
	 */
	public static String md5sum(String string) {
		java.security.MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}

		byte[] b = digest.digest(string != null ? string.getBytes() : "".getBytes());

		StringBuffer returnValue = new StringBuffer("");
		for (int i = 0; i < 16; i += 2) {
			// combine each pair of digest bytes into one value
			returnValue.append(Integer.toHexString(b[i] * 16 + b[i + 1]));
		}
		return returnValue.toString().toUpperCase();
	}
	
	/**
	 * The <code>shortMD5sum</code> method returns the MD5 encoding of the string.
	 *
	 * @param string the string to be encoded in hexa
	 * the result has only one byte length instead of two as
     * it was original created
	 * @return the encoded string
	 */
	public static String shortMD5sum(String string) {
		java.security.MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}

		byte[] b = digest.digest(string != null ? string.getBytes() : "".getBytes());

		StringBuffer returnValue = new StringBuffer("");
		for (int i = 0; i < 16; i += 2) {
			byte buff = (byte) (b[i] + b[i + 1]);
			// transform from a range from -128...127 to 0...255
			// the result is two hex digits at most (ff)
			int buffPositive = buff + 128;
			returnValue.append(Integer.toHexString(buffPositive));
		}
		return returnValue.toString().toUpperCase();
	}

    /**
     * The <code>getMNMVersion</code> method returns the version of the JAR
     * containing the MNM module.
     *
	 * This method returns an empty string instead of throwing an exception if 
	 * the version could not be found inside the JAR.
	 * 
	 * @param classLoader the {@code ClassLoader} which will load the jar resource 
	 * that holds the version
     * @return the version of the implemented MNM interface or an empty string
     * 			if the version could not be found
     * @throws IOException if an error prevents the loading of the JAR resource
     */
    public static String getMNMVersion(ClassLoader classLoader) throws IOException {
        // Delegates using the fixed mnm.jar location, which is resolved once when the class loads.
        return getJarVersion(classLoader, MNM_JAR_LOCATION);
    }

    /**
     * The <code>getJarVersion</code> method returns the version of the jar
     * located on the specified path
     *
     * @param classLoader the {@code ClassLoader} which will load the jar resource 
     * 		that holds the version
     * @param jarPath the resource path to the jar from where the version has
     *   to be extracted or an empty string if the path is not valid
     * @return the version of the implemented MNM interface or an empty string
     * 			if the version could not be found
     * @throws IOException if an error prevents the loading of the JAR resource
     */
    public static String getJarVersion(ClassLoader classLoader, String jarPath) throws IOException {

    	// The version is read from the journal resource visible to the given loader; jarPath is
    	// used only in the log message.
    	InputStream stream = getResourceAsStream(classLoader, JOURNAL_PATH);
        if (stream == null) {
            MuseProxy.log(ICELog.ERROR,
					"MuseProxyServerUtils",
					"Unable to find \"" + JOURNAL_PATH + "\" resource in \"" + jarPath + "\".");
            return "";
        }

    	String version = "";
        BufferedReader bufferedReader = null;
        String line = "";
        bufferedReader = new BufferedReader(new InputStreamReader(stream));
        int pos = -1;
        while ((line = bufferedReader.readLine()) != null) {
            // Only the first line containing the revision keyword is used. The last
            // space-separated word is dropped and the word before it becomes the version, so
            // "$Revision: 123 $" yields "123".
            if (line.indexOf("$Revision:") != -1) {
                pos = line.lastIndexOf(' ');
                if (pos != -1) {
                    line = line.substring(0, pos);
                }
                pos = line.lastIndexOf(' ');
                if (pos != -1) {
                    version = line.substring(pos + 1);
                }
                break;
            }
        }
        // If reading throws, neither the stream nor the reader is closed, and the exception
        // reaches the caller.
        stream.close();
        bufferedReader.close();
        
        return version;
    }

	/**
	 * The <code>getResourceAsStream</code> method returns the input stream
	 * associated with the specified resource.
	 *
	 * @param classLoader the loader used to load the resource
	 * @param resource the resource name
	 *
	 * @return the input stream associated with the resource
	 */
	public static InputStream getResourceAsStream(ClassLoader classLoader, String resource) {
		// Try the leading-slash form first, then fall back to the bare name, so callers can pass
		// either style of resource path.
		InputStream is = classLoader.getResourceAsStream("/" + resource);
		if (is == null) {
		    is = classLoader.getResourceAsStream(resource);
		}
		return is;
	}

	/**
	 * The <code>getMuseProxyID</code> method returns the Client ID that's
	 * contained in the markers of the muse request
	 *
	 * @param request the request in relation to which this method finds the
	 *  associated Client ID
	 *
	 * @return the ID representing the Client ID
	 */
	public static String getMuseProxyID(Request request) {
		// Lookup order: the navigation session's "ID" property is used first, and the URL markers
		// only when that yields nothing. The result is never null.
		String museProxyID = "";
		if (request != null) {
			ClientSession clientSession = request.getSession();
			if (clientSession != null) {
				String navigationSessionID = request.getNavigationSessionID();
				if (navigationSessionID != null && navigationSessionID.length() > 0) {
					NavigationSession navigationSession = clientSession.getNavigationSession(navigationSessionID);
					if (navigationSession != null) {
						museProxyID = (String) navigationSession.getProperty("ID", true);
						if (museProxyID == null) {
							museProxyID = "";
						}
					}
				}
			}
			if (museProxyID.length() == 0) {
				String url = request.getURL();
				if (url != null) {
					HashMap<String, String> markers = new HashMap<String, String>();
					// Only type-2 markers are examined here.
					unrewriteURLFromType2(request.getURL(), markers, null);
					museProxyID = markers.get(Constants.getProperty("ID_KEYWORD"));
					if (museProxyID == null) {
						museProxyID = "";
					}
				}
			}
		}
		return museProxyID;
	}

	/**
	 * The <code>getMuseProxyID</code> method returns the Client ID that's
	 * contained in the query field (markers) of the muse URL associated with the
	 * specified reply.
	 *
	 * @param reply the reply which the method uses to obtain the client ID
	 * @return the Client ID, or a blank <code>String</code> if no
	 *         ID can be found
	 */
	public static String getMuseProxyID(Reply reply) {
		String museProxyID = "";
		if (reply != null) {
			ClientSession clientSession = reply.getSession();
			if (clientSession != null) {
				String navigationSessionID = reply.getNavigationSessionID();
				if (navigationSessionID != null && navigationSessionID.length() > 0) {
					NavigationSession navigationSession = clientSession.getNavigationSession(navigationSessionID);
					if (navigationSession != null) {
						museProxyID = (String) navigationSession.getProperty("ID", true);
						if (museProxyID == null) {
							museProxyID = "";
						}
					}
				}
			}
		}
		return museProxyID;
	}

	/**
	 * The <code>getNavigationSessionID</code> method returns the navigation session ID that's
	 * contained in the markers of the muse request
	 *
	 * @param request the request in relation to which this method finds the
	 *  associated navigation session ID
	 *
	 * @return the ID representing the navigation session ID
	 */
	public static String getNavigationSessionID(Request request) {
		// The navigation session ID is taken from the request when it has a client session;
		// otherwise type-2 URL markers are tried, then type-3. The result is never null when the
		// request is not null.
		String navigationSessionID = "";
		if (request != null) {
			ClientSession clientSession = request.getSession();
			if (clientSession != null) {
				navigationSessionID = request.getNavigationSessionID();
				if (navigationSessionID == null) {
					navigationSessionID = "";
				}
			}
			if (navigationSessionID.length() == 0) {
				String url = request.getURL();
				if (url != null) {
					HashMap<String, String> markers = new HashMap<String, String>();
					unrewriteURLFromType2(request.getURL(), markers, null);
					navigationSessionID = markers.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
					// Type-3 parsing is attempted only when the request carries the navigation
					// manager address, which serves as the proxy domain.
					if (navigationSessionID == null && (request.getAttribute("NavigationManagerAddress")) != null) {
					    // Attempt unrewriting using type 3;
                        markers.clear();
                        // Pre-setting "rwpm" stops type-3 parsing from consulting host mappings
                        // during this lookup.
                        markers.put("rwpm", "");
                        unrewriteURLFromType3(request, markers, null, (String) request.getAttribute("NavigationManagerAddress"));
                        navigationSessionID = markers.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
					}
					if (navigationSessionID == null) {
					    navigationSessionID = "";
					}
				}
			}
		}
		return navigationSessionID;
	}
	
	/**
	 * The <code>getNavigationSessionID</code> method returns the navigation session ID.
	 *
	 * @param reply the reply which the method uses to obtain the navigation session ID
	 * @return the navigation session ID, or a blank <code>String</code> if no
	 *         ID can be found
	 */
	public static String getNavigationSessionID(Reply reply) {
		// Unlike the request variant, this can return null when the reply has a session whose
		// navigation session ID is null.
		String navigationSessionID = "";
		if (reply != null) {
			ClientSession clientSession = reply.getSession();
			if (clientSession != null) {
				navigationSessionID = reply.getNavigationSessionID();
			}
		}
		return navigationSessionID;
	}

	/**
	 * The <code>rewriteMNMUrl</code> method composes a muse proxy URL based
	 * on the proxy proxyDomain and the "markers" attached
	 *
	 * @param requestURL the last URL resolved by the client
	 * @param markers a map having as keys the muse fields names and
	 * 				  as values the values of those fields (at this point the key must be one
	 * 				  from the MUSE_* in Constants)
	 * @param proxyDomain the domain of the muse proxy
	 * @param proxyProto the protocol of the muse proxy
	 * @param ifHttp 
	 * @param ifHttps 
	 * 
	 * @return the rewritten muse URL
	 */
	public static String rewriteMNMUrl(String requestURL, HashMap markers,
		String proxyDomain, String proxyProto, String ifHttp, String ifHttps) {
		String methodNameFromNavigationUtils = "rewriteMNMUrl";
		try {
			Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils,
				new Class[] { String.class,  HashMap.class, String.class, String.class,
				String.class, String.class });
			if (method != null) {
				return (String) method.invoke(null, new Object[] { requestURL, markers, proxyDomain, proxyProto, ifHttp, ifHttps });
			} 
		} catch (ClassNotFoundException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (SecurityException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (NoSuchMethodException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (Exception e) {
			// do nothing here
		}
		
		// Local fallback, used only when delegation did not return: a null URL gives null, and a
		// missing proxy domain leaves the URL unchanged.
		if (requestURL == null) {
			return null;
		}

		if (proxyDomain == null) {
			return requestURL;
		}

		StringBuffer result = new StringBuffer();

    // Clean up requestURL path by fixing back slashes into slashes.
    // We do this as requestURL is used in later code to detect if http or https is specified
    // In any case, backslashes should not appear in URL.
    int pos = requestURL.indexOf("?");
    if (pos != -1) {
        // Backslashes are converted only before the query, so query values that contain '\' are
        // left as they are.
        String requestURLPart = requestURL.substring(0, pos).replace('\\', '/');
        requestURL = requestURLPart + requestURL.substring(pos);
    } else {
        requestURL = requestURL.replace('\\', '/');
    }

		String host;
		String museProtocol = "http";

		String currentSupportedProtocol;
		String[] supportedProtocols = new String[] { HTTP_PROTOCOL, HTTPS_PROTOCOL };
		host = null;
		for (int i = 0; i < supportedProtocols.length; i++) {
			currentSupportedProtocol = supportedProtocols[i];
			// The scheme and host are removed from requestURL here; what remains is the path plus
			// query, and the host becomes a marker.
			if (startsWith(requestURL, currentSupportedProtocol, 0, true)) {
				final int startPath = MuseProxyUtils.startOfPath(requestURL);
				host = requestURL.substring(currentSupportedProtocol.length(), startPath);
				requestURL = requestURL.substring(startPath);
				if (currentSupportedProtocol.equals(HTTPS_PROTOCOL)) {
					museProtocol = "https";
				}
				break;
			}
		}

		// This mutates the caller's markers map: the protocol and host entries are written into
		// it.
		if (Constants.isProtocolKeywordSupported()) {
			markers.put(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"), museProtocol);
		}

		// With ifHttp or ifHttps set to "source", the proxy URL keeps the scheme of the target.
		proxyProto = adjustProtocol(proxyProto, museProtocol, ifHttp, ifHttps);
		result.append(proxyProto);
		result.append("://");

		if (host != null && host.length() > 0) {
			// the host has to be lowercase
			host = host.toLowerCase();
			markers.put(Constants.getProperty("MUSE_HOST_KEYWORD"), host);
		}
		// Standard external ports (80 for http, 443 for https) are removed, and any other
		// configured external port replaces the given one.
		proxyDomain = adjustPort(proxyDomain, proxyProto);
		result.append(proxyDomain);

		String key;
		String value;

		// Markers are written in Constants.KEYWORDS order, and empty values are skipped. Each key
		// and value is URL-encoded with DEFAULT_ENCODING.
		for (int i = 0; i < Constants.KEYWORDS.length; i++) {
			key = Constants.getProperty(Constants.KEYWORDS[i]);
			value = (String) markers.get(key);
			if (value == null || value.length() <= 0) {
				continue;
			}
			result.append(Constants.KEYWORD_PREFIX_START[0]);
			try {
				key = URLEncoder.encode(key, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			result.append(key);
			result.append("=");
			try {
				value = URLEncoder.encode(value, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			result.append(value);
		}

		// The path is always emitted after the path keyword with exactly one prefix separator in
		// front of it.
		if (!requestURL.startsWith(Constants.KEYWORD_PREFIX_START[0])) {
			requestURL = Constants.KEYWORD_PREFIX_START[0] + requestURL;
		}
		result.append(Constants.KEYWORD_PREFIX_START[0]);
		result.append(Constants.getProperty("MUSE_PATH_KEYWORD"));
		result.append(requestURL);

		return result.toString();
	}

	/**
	 * The <code>rewriteMNMUrl3</code> method composes a muse proxy URL based
	 * on the proxy proxyDomain and the "markers" attached
	 * 
	 * @param requestURL the last URL resolved by the client
	 * @param markers a map having as keys the muse fields names and
	 * 				  as values the values of those fields (at this point the key must be one
	 * 				  from the MUSE_* in Constants)
	 * @param proxyDomain the domain of the muse proxy
	 * @param proxyProto the protocol of the muse proxy
	 * @param ifHttp 
	 * @param ifHttps 
	 *  
	 * @return the rewritten muse URL
	 */
	public static String rewriteMNMUrl3(String requestURL, HashMap markers,
		String proxyDomain, String proxyProto, String ifHttp, String ifHttps, Object minCfg) {
		String result;
		String methodNameFromNavigationUtils = "rewriteMNMUrl3";
		try {
			Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils,
				new Class[] { String.class, HashMap.class, String.class, String.class,
				String.class, String.class, Object.class });
			// This variant has no local fallback: it returns null whenever delegation is
			// unavailable or fails.
			if (method != null) {
				result = (String) method.invoke(null, new Object[] { requestURL, markers, proxyDomain, proxyProto, ifHttp, ifHttps, minCfg});
			} else {
			    return null;
			}
		} catch (ClassNotFoundException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
			return null;
		} catch (SecurityException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
			return null;
		} catch (NoSuchMethodException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
				+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
			return null;
		} catch (Exception e) {
			return null;
		}
		return result;
	}
	
	/**
	 * The <code>getStackTrace</code> method returns the stack trace for the given
	 * throwable object.
	 *
	 * @param th the throwable
	 * @return the stack trace for the throwable
	 */
	public static String getStackTrace(Throwable th) {
		StringWriter out = new StringWriter();
		PrintWriter printWriter = new PrintWriter(out);
		// printStackTrace includes the cause chain, so nested exceptions appear in the returned
		// text.
		th.printStackTrace(printWriter);
		printWriter.flush();
		printWriter.close();
		return out.toString();
	}

	/**
	 * The <code>formatDateToISO8601</code> method returns a <code>String</code> containing the
	 * same date value expressed as specified in the ISO 8601 date standard.
	 * The <i>timezone</i> component is not included.
	 *
	 * @param date the date to be formatted
	 * @return a <code>String</code> representing the formatted date
	 */
	public static String formatDateToISO8601(Date date) {
		// The pattern has no zone, so the result is in the JVM default time zone, for example
		// "2020-01-31T13:05:00.123".
		String format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
		// A new SimpleDateFormat is created per call because instances of that class are not
		// thread-safe.
		DateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	/**
	 * The <code>encodeURL</code> method escapes the unsafe characters in the specified
	 * <code>String</code> in a way that it becomes a <i>valid</i> URL.
	 *
	 * @param location the path of the resource referred to
	 * @param encoding the name of the character encoding to be used (optional)
	 * @return the escaped URL
	 */
	public static String encodeURL(String location, String encoding) {
		String result = "";
		// Characters in this set, control characters and space (<= 32), and anything from DEL
		// (127) upward are percent-encoded. All other characters pass through.
		String unsafeString = "\"<>\\^[]`$,{|}";

		for (int i = 0; i < location.length(); i++) {
			char c = location.charAt(i);
			if (unsafeString.indexOf(c) != -1 || c <= 32 || c >= 127) {
				try {
					// Each character is encoded on its own. A character outside the BMP is
					// therefore split into two surrogate halves.
					result = result + URLEncoder.encode("" + c, encoding);
				} catch (java.io.UnsupportedEncodingException uee) {
				    // With an unknown encoding, the character is kept unencoded rather than
				    // failing the whole URL.
				    result = result + c;
				}
			} else {
				result = result + c;
			}
		}
		return result;
	}

	/**
	 * The <code>copyFile</code> method copies the file <code>inputFile</code>
	 * into <code>outputFile</code>.
	 *
	 * @param inputFile the destination file
	 * @param outputFile the file where the temporary copy is created
	 * @return true if the file is successfully copied or false if not
	 */
	public static boolean copyFile(File inputFile, File outputFile) {
		Reader br = null;
		Writer bw = null;

		try {
			br = new BufferedReader(new FileReader(inputFile));
			bw = new BufferedWriter(new FileWriter(outputFile));
			char[] buff = new char[8192];
			int count;
			while ((count = br.read(buff)) != -1) {
				bw.write(buff, 0, count);
			}
			bw.flush();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (bw != null) {
					bw.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * The <code>writeToFile</code> method saves the content to the given file
	 * and returns the status of the operation.
	 *
	 * @param file the destination file
	 * @param content the content which is going to be written to file
	 * @return true if the operation is performed successfully; otherwise false
	 */
	public static boolean writeToFile(File file, String content) {
		Writer bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(content);
			bw.flush();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * The <code>twoStageSaveToDisk</code> method is used to save the given content
	 * to the configuration file in a safe manner
	 *
	 * @param file the destination file
	 * @param tmpDirectory the location used to store the temporary file(s)
	 * @param content the content which is going to be written to file
	 * @return true if the operation is performed successfully; otherwise false
	 */
	public static boolean twoStageSaveToDisk(File file, File tmpDirectory, String content) {
		// The timestamp suffix gives each backup a distinct name, so repeated saves do not
		// overwrite one another.
		File backupFile = new File(tmpDirectory, file.getName() + "." + System.currentTimeMillis());
		boolean backupSaved = false;
        if (copyFile(file, backupFile)) {
            backupSaved = true;
        } else {
            MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Cannot create the backup file " + backupFile.getName() + ".");
        }

        // The new content is written even if the backup could not be made. Restoring is attempted
        // only when a backup exists.
        boolean saved = writeToFile(file, content);
				if (saved) {
					// The backup is removed only after a successful write; after a failed write it
					// remains in tmpDirectory.
					if (!backupFile.delete()) {
						MuseProxy.log(ICELog.DEBUG, "MuseProxyServerUtils", "Could not delete " + backupFile.getName() + ".");
					}
				} else {
					MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Could not save to configuration file " + file.getName() + ".");
					if (backupSaved) {
						if (!copyFile(backupFile, file)) {
							MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Cannot restore the backup file " + backupFile.getName() + ".");
						}
					}
				}
		return saved;
    }

	/**
	 * The <code>startsWith</code> method tests if the sequence of characters
	 * starts with the specified prefix consulting the specified ignore case flag.
	 *
	 * @param where the sequence of characters to test
	 * @param what the prefix expected of the sequence of characters
	 * @param startIndex where the comparison starts
	 * @param ignoreCase if <code>true</code> then ignore case when comparing characters
	 * @return <code>true</code> if the sequence of characters begins with the given prefix, or
	 * <code>false</code> otherwise
	 */
	public static boolean startsWith(CharSequence where, CharSequence what, int startIndex, boolean ignoreCase) {
		boolean result = true;

		int whereLength = where.length();
		int whatLength = what.length();

		// A prefix that would run past the end of the text fails immediately, so no index can go
		// out of range. An empty prefix matches whenever startIndex <= length.
		if (whereLength < startIndex + whatLength) {
			result = false;
		} else {
			int indexWhere = startIndex;
			int indexWhat = 0;
			char characterWhere;
			char characterWhat;

			for (int end = startIndex + whatLength; result && indexWhere < end;) {
				characterWhere = where.charAt(indexWhere);
				characterWhat = what.charAt(indexWhat);
				if (characterWhere != characterWhat) {
					// Lowercasing is done only when the exact characters differ, which keeps the
					// common case cheap.
					if (ignoreCase) {
						characterWhere = Character.toLowerCase(characterWhere);
						characterWhat = Character.toLowerCase(characterWhat);
						if (characterWhere != characterWhat) {
							result = false;
						}
					} else {
						result = false;
					}
				}
				indexWhere++;
				indexWhat++;
			}
		}
		return result;
	}

	/**
	 * The <code>endsWith</code> method tests if the sequence of characters
	 * ends to the specified suffix consulting the specified ignore case flag.
	 *
	 * @param where the sequence of characters to test
	 * @param what the suffix expected of the sequence of characters
	 * @param ignoreCase if <code>true</code> then ignore case when comparing characters
	 * @return <code>true</code> if the sequence of characters ends to the given prefix, or
	 * <code>false</code> otherwise
	 */
	public static boolean endsWith(CharSequence where, CharSequence what, boolean ignoreCase) {
		boolean result = true;

		int whereLength = where.length();
		int whatLength = what.length();

		// A suffix longer than the text never matches. An empty suffix always matches.
		if (whereLength < whatLength) {
			result = false;
		} else {
			int indexWhere = whereLength - whatLength;
			int indexWhat = 0;
			char characterWhere;
			char characterWhat;

			while (result && indexWhere < whereLength) {
				characterWhere = where.charAt(indexWhere);
				characterWhat = what.charAt(indexWhat);
				if (characterWhere != characterWhat) {
					if (ignoreCase) {
						characterWhere = Character.toLowerCase(characterWhere);
						characterWhat = Character.toLowerCase(characterWhat);
						if (characterWhere != characterWhat) {
							result = false;
						}
					} else {
						result = false;
					}
				}
				indexWhere++;
				indexWhat++;
			}
		}
		return result;
	}

	/**
	 * The <code>equals</code> method tests if the given strings are equals
	 * consulting the specified ignore case flag.
	 *
	 * @param where the sequence of characters to test
	 * @param what used for the comparison
	 * @param ignoreCase if <code>true</code> then ignore case when comparing characters
	 * @return <code>true</code> if the strings are equal with the specified ignore case flag, or
	 * <code>false</code> otherwise
	 */
	public static boolean equals(String where, String what, boolean ignoreCase) {
		// Neither argument may be null, because both lengths are read without a check.
		boolean result = true;

		int whereLength = where.length();
		int whatLength = what.length();

		if (whereLength != whatLength) {
			result = false;
		} else {
			char characterWhere;
			char characterWhat;

			for (int i = 0; result && i < whereLength; i++) {
				characterWhere = where.charAt(i);
				characterWhat = what.charAt(i);
				if (characterWhere != characterWhat) {
					if (ignoreCase) {
						characterWhere = Character.toLowerCase(characterWhere);
						characterWhat = Character.toLowerCase(characterWhat);
						if (characterWhere != characterWhat) {
							result = false;
						}
					} else {
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The <code>getJarManifest</code> method opens a <i>Manifest</i> file and
	 * returns its DOM representation
	 *
	 * @param jarFile the jar-file to be queried
	 * @return the DOM object of the jar-manifest file or null
	 */
	public static Document getJarManifest(File jarFile) {
		Document document = null;
		try {
			JarFile jarFileObject = new JarFile(jarFile);
			JarEntry jarEntry = jarFileObject.getJarEntry(MuseProxyServerUtils.MANIFEST_PATH);
			if (jarEntry != null) {
				InputStream inputStream = jarFileObject.getInputStream(jarEntry);
				// Parsing uses ICEXmlUtil with its second argument false. Any failure is logged,
				// and null is returned.
				document = ICEXmlUtil.createXmlDocument(inputStream, false);
				inputStream.close();
			}
			jarFileObject.close();
		} catch (Exception e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", MuseProxyServerUtils.getStackTrace(e));
		}
		return document;
	}

	/**
	 * The <code>split</code> method splits the given string into a list of strings.
	 * Empty tokens between delimiters are kept; a trailing empty token is dropped.
	 *
	 * @param string the <code>String</code> which has to be splited
	 * @param delimiter the delimiter
	 * @return the list with the splited string
	 */
	public static List<String> split(String string, String delimiter) {
		List<String> result = new ArrayList<String>();

		// Null or empty input gives an empty list. A null or empty delimiter gives a one-element
		// list holding the whole string.
		if (string == null || string.length() == 0) {
			return result;
		}

		int delimiterLength;
		if (delimiter == null || (delimiterLength = delimiter.length()) == 0) {
			result.add(string);
			return result;
		}

		int j;
		int i;
		String token;

		i = 0;
		for (j = string.indexOf(delimiter); j != -1; j = string.indexOf(delimiter, i)) {
			result.add(string.substring(i, j));
			i = j + delimiterLength;
		}
		// Only a trailing empty token is dropped: "a,,b," gives ["a", "", "b"], and ",a" gives
		// ["", "a"].
		token = string.substring(i);
		if (token.length() > 0) {
		    result.add(token);
		}
		return result;
	}

	/**
	 * The <code>indexOf</code> method returns the index within the given
	 * sequence of characters of the first occurrence of the specified sequence
	 * of characters, with the additional flag <i>ignoreCase</i>
	 *
	 * @param where the sequence of characters to test
	 * @param what the sequnece of characters to be looked for
	 * @param startIndex the index from where the search starts
	 * @param ignoreCase a flag
	 * @return the index within the given sequence of characters of the first
	 * occurrence of the search string, or -1 if the search string is not found
	 */
	public static int indexOf(final CharSequence where, final CharSequence what,
			int startIndex, final boolean ignoreCase) {

		int whatLength = what.length();
		int whereLength = where.length();

		// A negative start is clamped to 0. Searching for an empty sequence at the very end
		// returns the text length.
		if (startIndex < 0) {
			startIndex = 0;
		}
		if (whereLength == startIndex) {
			if (whatLength == 0) {
				return whereLength;
			}
			return -1;
		}
		// Needles that cannot fit in the remaining text return -1 before any scanning.
		if (whereLength < startIndex + whatLength) {
			return -1;
		}

		int foundIndex = -1;
		int indexWhat = 0;
		int indexWhere = startIndex;
		int k = indexWhere;
		char characterWhat;
		char characterWhere;
		boolean searching = true;
		int step = 0;
		while (searching) {
			searching = false;
			if (indexWhat >= whatLength || indexWhere >= whereLength) {
				break;
			}

			characterWhat = what.charAt(indexWhat);
			characterWhere = where.charAt(indexWhere);

			if (ignoreCase) {
				characterWhat = Character.toLowerCase(characterWhat);
				characterWhere = Character.toLowerCase(characterWhere);
			}

			while (characterWhat != characterWhere && indexWhere < whereLength - 1) {
				indexWhere++;
				characterWhere = where.charAt(indexWhere);
				if (ignoreCase) {
					characterWhere = Character.toLowerCase(characterWhere);
				}
			}

			if (characterWhat == characterWhere) {
				k = indexWhere;
				while (indexWhat < whatLength - 1 && indexWhere < whereLength - 1
						&&  characterWhat == characterWhere) {
					indexWhat++;
					indexWhere++;

					characterWhat = what.charAt(indexWhat);
					characterWhere = where.charAt(indexWhere);

					if (ignoreCase) {
						characterWhat = Character.toLowerCase(characterWhat);
						characterWhere = Character.toLowerCase(characterWhere);
					}
				}

                if (indexWhat != whatLength - 1 || characterWhat != characterWhere) {
					searching = true;
					indexWhat = 0;
					indexWhere = k + 1;
				} else {
					foundIndex = k;
				}
			}
		}

		return foundIndex;
	}

	/**
	 * Removes the characters less than or equal to the space character from the
	 * start and the end of the given text.
	 *
	 * @param text the <code>Text</code> to be trimmed
	 */
	public static void trim(StringBuilder text) {
		// Everything <= ' ' counts as whitespace, as in String.trim(). The builder is modified in
		// place.
		while (text.length() > 0 && text.charAt(0) <= ' ') {
			text.deleteCharAt(0);
		}
		while (text.length() > 0 && text.charAt(text.length() - 1) <= ' ') {
			text.deleteCharAt(text.length() - 1);
		}
	}

	/**
	 * The <code>matchRewritingPatterns</code> method tests the current url
	 * against the given rewriting patterns
	 *
	 * @param request the request to which the method is applied
	 * @param url the url which has to be matched
	 * @param rewritingPatterns list of patterns to  match. It may contains
	 *  several single rewriting patterns separated with comma
	 * @return true if the url match the rewritingPatterns; false otherwise
	 */
	public static boolean matchRewritingPatterns(Request request, String url, String rewritingPatterns) {
		String methodNameFromNavigationUtils = "matchRewritingPatterns";
		try {
			Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils,
					new Class[] { Request.class, String.class, String.class });
			if (method != null) {
				return (Boolean) method.invoke(null, new Object[] { request, url, rewritingPatterns });
			}
		} catch (ClassNotFoundException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (SecurityException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (NoSuchMethodException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (Exception e) {
			// do nothing here
		}

		// Patterns are applied left to right. "all" and "none" reset the state, and later patterns
		// can override it; the URL is rewritten only if the final state is include.
		int NOT_MATCHED = 0;
		int MATCHED_INCLUDE = 1;
		int MATCHED_EXCLUDE = -1;
		int matched = NOT_MATCHED;

		if (url == null || url.length() == 0) {
			return false;
		}

		// leaves files directly
		if (!isURLProtocolRewritable(url)) {
			return false;
		}
		
		String trimmedURL = url.trim();

		String currentSupportedProtocol;
		String[] supportedProtocols = new String[] { HTTP_PROTOCOL, HTTPS_PROTOCOL };
		boolean equalWithSupportedProtocol = false;
		for (int i = 0; i < supportedProtocols.length; i++) {
			currentSupportedProtocol = supportedProtocols[i];
			if (trimmedURL.equalsIgnoreCase(currentSupportedProtocol)) {
				equalWithSupportedProtocol = true;
				break;
			}
		}
		if (equalWithSupportedProtocol) {
			return false;
		}

		String urlHost = "";
		String urlFile = "";
		String urlPort = "";

		int startHost = indexOf(url, "://", 0, false);
		if (startHost == -1) {
			return false;
		}
		startHost += "://".length();

		int endHost = indexOf(url, "/", startHost, false);
		int questionMarkIndex = indexOf(url, "?", startHost, false);
		if (questionMarkIndex != -1)
			if (endHost == -1) {
				endHost = questionMarkIndex;
			} else {
				if (questionMarkIndex < endHost) {
					endHost = questionMarkIndex;
				}
			}

		if (endHost == -1) {
			endHost = url.length();
			// A URL without a path is matched as having path "/".
			urlFile = "/";
		} else {
			urlFile = url.substring(endHost);
		}
		urlHost = url.substring(startHost, endHost);

		// compute host and port
		int portStart = indexOf(urlHost, ":", 0, false);
		// The port is separated from the host. A trailing ':' with no digits leaves the port
		// empty.
		if (portStart != -1) {
			if (portStart < urlHost.length() - 1) {
				urlPort = urlHost.substring(portStart + 1, urlHost .length());
			}
			urlHost = urlHost.substring(0, portStart);
		}
		// the host must be lowercase
		urlHost = urlHost.toLowerCase();

		// take also the last member of list
		Vector<StringBuilder> patternsList = new Vector<StringBuilder>();
		StringBuilder token = new StringBuilder();
		char c;
		// The pattern list is split on ',' with each item trimmed and empty items skipped. Each
		// item may contain several ';'-separated URL patterns.
		for (int i = 0; i < rewritingPatterns.length(); i++) {
			c = rewritingPatterns.charAt(i);
			if (c == ',') {
				trim(token);
				if (token.length() > 0) {
					patternsList.add(token);
					token = new StringBuilder();
				}
			} else {
				token.append(c);
			}
		}
		if (token.length() > 0) {
			trim(token);
			if (token.length() > 0) {
				patternsList.add(token);
			}
		}

		for (int i = 0; i < patternsList.size(); i++) {

			token = patternsList.get(i);
			String tokenString = token.toString();
			String patterns;

			if (tokenString.equals("all")) {
				matched = MATCHED_INCLUDE;
				continue;
			}

			if (tokenString.equals("none")) {
				matched = MATCHED_EXCLUDE;
				continue;
			}

			// A terminating ';' is added so that the last URL pattern in the item is handled by
			// the same loop as the others.
			patterns = tokenString + ";";
			
			boolean isExcludePattern = false;

			if (startsWith(patterns, "exclude:", 0, false)) {
				isExcludePattern = true;
				// An exclude pattern is skipped when the URL is already excluded, and an include
				// pattern is skipped when it is already included; this avoids needless matching.
				if (matched == MATCHED_EXCLUDE) {
					continue;
				}
				patterns = patterns.substring("exclude:".length());
			} else if (matched == MATCHED_INCLUDE ){
	              continue;
			} else if (startsWith(patterns, "include:", 0, false)) {
			    patterns = patterns.substring("include:".length());
			}

			boolean currentPatternMatched = false;
			StringBuilder urlPattern = new StringBuilder();
			for (int j = 0; j < patterns.length(); j++) {
				c = patterns.charAt(j);
				if (c == ';') {
					trim(urlPattern);
					if (urlPattern.length() > 0) {
						String domainPattern = "";
						String filePattern = "";
						String portPattern = "";
						// Each URL pattern has the form domain[:port][/path]. Only the domain is
						// required; the port and path parts are checked only when given.
						int filePatternStart = urlPattern.indexOf("/");
						if (filePatternStart != -1) {
							domainPattern = urlPattern.substring(0, filePatternStart);
							filePattern = urlPattern.substring(filePatternStart, urlPattern.length());
						} else {
							domainPattern = urlPattern.toString();
						}
	
						int portPatternStart = domainPattern.indexOf(":");
						if (portPatternStart != -1) {
							if (portPatternStart < domainPattern.length() - 1) {
								portPattern = domainPattern.substring(portPatternStart+ 1, domainPattern.length());
							}
							domainPattern = domainPattern.substring(0, portPatternStart);
						}
						if (matchSinglePattern(urlHost, domainPattern)) {
							currentPatternMatched = true;
	
							if (currentPatternMatched && portPattern.length() > 0) {
								if (!matchSinglePattern(urlPort, portPattern)) {
									// A pattern port of 80 also matches a URL that gives no port.
									if (portPattern.equals("80") && urlPort.length() == 0) {
										// the default port matches a URL without a port
									} else {
										currentPatternMatched = false;
									}
								}
							}
	
							if (currentPatternMatched && filePattern.length() > 0) {	
								if (!matchSinglePattern(urlFile, filePattern)) {
									currentPatternMatched = false;
								}
							}
						}
						if (currentPatternMatched) {
							break;
						}
					}
					urlPattern.setLength(0);
				} else {
					urlPattern.append(c);
				}
			}
			if (currentPatternMatched) {
				if (isExcludePattern) {
					matched = MATCHED_EXCLUDE;
					continue;
				} else {
					matched = MATCHED_INCLUDE;
				}
			}
		}
		
		return matched > 0;
	}


	/**
	 * The <code>matchSinglePattern</code> method matches the name against a
	 * single pattern that may contain the '?' and '*' wildcards
	 *
	 * @param name the string to be matched
	 * @param pattern the search pattern string
	 * @return true - if the name and pattern matches; false otherwith
	 */
	public static boolean matchSinglePattern(String name, String pattern) {

		if (name == null || pattern == null) {
			return false;
		}

		// Literal runs of the pattern are checked first with cheap prefix, infix and suffix tests
		// so that obvious mismatches fail without using a regular expression.
		int startPositionInName = 0;
		int first = 0;
		int last = 0;
		// Comparison ignores case: both strings are upper-cased before matching.
		String uppercaseName = name.toUpperCase();
		String uppercasePattern = pattern.toUpperCase();
		StringBuilder currentToken = new StringBuilder();
		boolean foundWildcardCharacters = false;
		boolean previousCharacterBackslash = false;

		char c;
		int patternLength = pattern.length();
		// Processing of all tokens before RegExp processor
		for (last = 0; last < patternLength; last++) {
			c = uppercasePattern.charAt(last);
			// handle escaping of '?' '*' and '\'
			if (previousCharacterBackslash) {
				// Only '?', '*' and '\' may follow a backslash. Any other escape makes the pattern
				// invalid, and the result is false.
				if (c == '?' || c == '*' || c == '\\') {
					currentToken.append(c);
					previousCharacterBackslash = false;
				} else {
					return false;
				}
			} else if (c == '\\') {
				previousCharacterBackslash = true;
			} else if (c == '?' || c == '*') {
				foundWildcardCharacters = true;
				// handle the current token
				if (first < last) {
					// The literal text before the first wildcard must be a prefix of the name;
					// later literals must appear in order after it.
					if (first == 0) {
						if (!startsWith(uppercaseName,
								currentToken.toString(), 0, false)) {
							return false;
						}
						startPositionInName += currentToken.length();
						currentToken = new StringBuilder();
					} else {
						startPositionInName = indexOf(uppercaseName,
								currentToken, startPositionInName, false);
						if (startPositionInName == -1) {
							return false;
						}
						startPositionInName += currentToken.length();
						currentToken = new StringBuilder();
					}
				}
				first = last + 1;
			} else {
				currentToken.append(c);
			}
		}
		// the last character was '\' but is not necessary an escape sequence
		// put it anyway within the token
		if (previousCharacterBackslash) {
			currentToken.append('\\');
			previousCharacterBackslash = false;
		}

		// Pattern text after the last wildcard must be a suffix of the name.
		if (first < patternLength) {
			if (!endsWith(uppercaseName, currentToken.toString(), false)) {
				return false;
			}
		}

		if (!foundWildcardCharacters && patternLength == name.length()) {
			return true;
        }

		// if we have some characters '?' and '*' in the pattern use the RE
		try {
			// Quotes are added to both sides as anchors, so the expression must match the whole
			// name rather than any substring.
			String processedName = "\"" + uppercaseName + "\"";
			String regExpString = translateToRegExp(uppercasePattern);
			if (regExpString == null) {
				return false;
			}
			RE regExp = new RE("\\\"" + regExpString + "\\\"");
			return regExp.match(processedName);
		} catch (RESyntaxException rese) {
            return false;
        }
    }

    /**
     * Converts a wildcard pattern to an org.apache.regexp expression: '*' becomes ".*", '?'
     * becomes '.', and '.' and '+' are escaped. Returns null for an invalid escape, as
     * matchSinglePattern does.
     */
    private static String translateToRegExp(String pattern) {
        StringBuffer regExp = new StringBuffer();
        char c;
		boolean previousCharacterBackslash = false;

        for (int i = 0; i < pattern.length(); i++) {
            c = pattern.charAt(i);

        	if (previousCharacterBackslash) {
    			if (c == '?' || c == '*' || c == '\\') {
    				regExp.append("\\");
    				regExp.append(c);
    				previousCharacterBackslash = false;
    			} else {
    				return null;
    			}
			} else {
	            switch (c) {
	            case '\\':
	                previousCharacterBackslash = true;
	                break;
        		case '+':
	                regExp.append("\\+");
	                break;
	            case '.':
	                regExp.append("\\.");
	                break;
	            case '*':
	            	regExp.append(".*");
	            	break;
				case '?':
	                regExp.append('.');
	                break;
	            default:
	                regExp.append(c);
	            }
			}
        }

        // A trailing lone backslash is matched as a literal backslash.
        if (previousCharacterBackslash) {
        	regExp.append("\\\\");
			previousCharacterBackslash = false;
        }

        return regExp.toString();
    }

	/**
	 * The <code>rewritingPatternContains</code> method tests if for the given contains the specified
	 * single pattern.
	 *
	 * @param patterns the list with all patterns
	 * @param singlePattern a single rewriting pattern or a domain
	 * @return true - if the pattern is included by the rewritingpatterns list
	 *  false - otherwise
	 */
	public static boolean rewritingPatternContains(String patterns, String singlePattern) {
		String methodNameFromNavigationUtils = "rewritingPatternContains";
		try {
			Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils,
					new Class[] { String.class, String.class });
			if (method != null) {
				return (Boolean) method.invoke(null, new Object[] { patterns, singlePattern });
			}
		} catch (ClassNotFoundException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (SecurityException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (NoSuchMethodException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (Exception e) {
			// do nothing here
		}

		// Two patterns are equal only if their type (include or exclude) and their trimmed text
		// both match. An "include:" prefix and no prefix mean the same thing.
		int INCLUDE_PATTERN = 1;
		int EXCLUDE_PATTERN = 2;

		if (patterns == null || singlePattern == null) {
			return false;
        }
		// Extract the pattern type by looking if the pattern starts with "exclude:"
		int singlePatternType = -1;
		String actualSinglePattern = singlePattern.trim();
		// One trailing ';' is ignored on both sides, so "a.org;" and "a.org" compare as equal.
		if (actualSinglePattern.endsWith(";")) {			
		    actualSinglePattern = actualSinglePattern.substring(0, actualSinglePattern.length() - 1);
		}
		// The prefix test uses the untrimmed argument, so leading whitespace before "exclude:"
		// makes the pattern count as an include.
		if (singlePattern.startsWith("exclude:")) {
			singlePatternType = EXCLUDE_PATTERN;
			actualSinglePattern = actualSinglePattern.substring("exclude:".length()).trim();
		} else {
			singlePatternType = INCLUDE_PATTERN;
			if (singlePattern.startsWith("include:")) {
			    actualSinglePattern = actualSinglePattern.substring("include:".length());
			}
			actualSinglePattern = actualSinglePattern.trim();
		}

		boolean patternFound = false;
		List<String> patternsList = split(patterns, ","); // take also the last member of list
		String currentPattern;
		int currentPatternType;
		
		for (int i = 0; i < patternsList.size(); i++) {
		    currentPattern = patternsList.get(i).trim();
		    if (currentPattern.length() == 0) {
		        continue;
            }
		    if (currentPattern.endsWith(";")) {			
		        currentPattern =  currentPattern.substring(0, currentPattern.length() - 1);
		    }
			// Extract the pattern type by looking if the pattern starts with "exclude:"
			currentPatternType = -1;
			if (currentPattern.startsWith("exclude:")) {
				currentPatternType = EXCLUDE_PATTERN;
				currentPattern = currentPattern.substring("exclude:".length()).trim();
			} else {
				currentPatternType = INCLUDE_PATTERN;
				if (currentPattern.startsWith("include:")) {
				    currentPattern = currentPattern.substring("include:".length());
				}
				currentPattern = currentPattern.trim();
			}
	
			if (currentPatternType == singlePatternType && currentPattern.equals(actualSinglePattern)) {
				patternFound = true;
				break;
			}
		}
		return patternFound;
	}

	/**
	 * The <code>getRewritingPatternDefaultValue</code> method returns the default
	 * rewriting pattern being applied on the given request object.
	 *
	 * @param request the request to which the method is applied
	 * @return the default rewriting value
	 */
	public static String getRewritingPatternDefaultValue(Request request) {
		String methodNameFromNavigationUtils = "getRewritingPatternDefaultValue";
		try {
			Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils,
					new Class[] { Request.class});
			if (method != null) {
				return (String) method.invoke(null, new Object[] { request });
			}
		} catch (ClassNotFoundException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (SecurityException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (NoSuchMethodException e) {
			MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Unable to invoke method "
					+ methodNameFromNavigationUtils + " from class " + NAVIGATION_UTILS_CLASS + ": " + e.getMessage());
		} catch (Exception e) {
			// do nothing here
		}

		if (request == null) {
			return null;
		}

		// The current target host comes from the request attribute named by the host keyword. Null
		// is returned when that attribute is absent or empty.
		String currentDomain = (String) request.getAttribute(Constants.getProperty("MUSE_HOST_KEYWORD"));
		if (currentDomain == null || currentDomain.length() == 0) {
			return null;
        }

		// strip the port if it is present
		int colonPos = currentDomain.indexOf(":");
		if (colonPos != -1) {
			currentDomain = currentDomain.substring(0, colonPos);
		}

		String domainPattern = MuseProxyUtils.getDomain(currentDomain);
		// A domain that starts with '.' is turned into a wildcard pattern, for example
		// ".example.org" becomes "*.example.org".
		if (startsWith(domainPattern, ".", 0, false)) {
			domainPattern = "*" + domainPattern;
		}
		return domainPattern;
	}

	public static String rewriteURLToType1(final HashMap<String, String> fields, final String navigationManagerHost,
		final int navigationManagerPort, final String navigationManagerProtocol, boolean createTinyURL) throws Exception {
		// create the filters
		HashMap<String, Object> proxyServices = new HashMap<String, Object>();

		// add the ID
		proxyServices.put("ID", MuseProxy.getOptions().get("ID"));

		// Builds the service description expected by the six-argument overload: the proxy ID, plus
		// for each enabled filter, keyed by class name, an ENABLED flag and the markers it
		// declares.
		List<FilterFactory> enabledFilters = MuseProxy.getFilterManager().getEnabledFilters();

		if (enabledFilters != null) {
			HashMap<String, HashMap<String, Object>> filters = new HashMap<String, HashMap<String, Object>>();
			proxyServices.put("FILTERS", filters);
			for (FilterFactory currentEnabledFilterFactory : enabledFilters) {
				String filterClassName = currentEnabledFilterFactory.getClass().getName();
				HashMap<String, Object> filterProps = new HashMap<String, Object>();
				filters.put(filterClassName, filterProps);
				filterProps.put("ENABLED", "true");
				HashSet<String> museMarkers = new HashSet<String>();
				String[] markers = currentEnabledFilterFactory.getMuseMarkers();
				if (markers != null) {
					for (int j = 0; j < markers.length; j++) {
						museMarkers.add(markers[j]);
					}
				}
				filterProps.put("MUSE_MARKERS", museMarkers);
			}
		}



		return rewriteURLToType1(fields, navigationManagerHost, navigationManagerPort, navigationManagerProtocol, proxyServices, createTinyURL);
	}

	/**
	 * The <code>rewriteURLToType1</code> method returns the muse URL
	 * composed from the specified <code>HTTPRequest</code> information
	 * using a specialized method associated with the MNM. This method is
	 * equivalent with the one defines in the MNM <code>URLFactory</code> class.
	 *
	 * @param fields the map containing informatation regarding the destination
	 *  host and the <code>HTTP</code> request fields
	 * @param navigationManagerHost the MNM host
	 * @param navigationManagerPort the MNM port
	 * @param navigationManagerProtocol the MNM protocol; it can be either <i>http</i>
	 *  or <i>https</i>
	 * @param proxyServices a <code>Map</code> containing Muse Proxy services.
	 *
	 * @return the URL
	 * @throws Exception if some wrong parameters are set
	 */
	public static String rewriteURLToType1(final HashMap<String, String> fields, final String navigationManagerHost,
		final int navigationManagerPort, final String navigationManagerProtocol, final HashMap<String, Object> proxyServices) throws Exception {
			return rewriteURLToType1(fields, navigationManagerHost, navigationManagerPort, navigationManagerProtocol, proxyServices, false);
	}
	public static String rewriteURLToType1(final HashMap<String, String> fields, final String navigationManagerHost,
		final int navigationManagerPort, final String navigationManagerProtocol, final HashMap<String, Object> proxyServices, boolean createTinyURL) throws Exception {

		String url = fields.get("URL");
		ArrayList<RewritingProxyMarkerData> mnmFields = new ArrayList<RewritingProxyMarkerData>();
		RewritingProxyMarkerData mnmFieldProperties = null;
		String museProxyID = "";

		// With a service description, markers are added only for enabled filters. Without one, a
		// fixed default set is used (cookie, referer, authorization, charset, proxy
		// authorization).
		if (proxyServices != null) {
			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseCookie", proxyServices)) {
				// add the Cookie parameter
				mnmFieldProperties = new RewritingProxyMarkerData(
				    RewritingProxyMarkerType.STRING, new String[] { "COOKIE" }, Constants.getProperty("COOKIE_PARAMETER"));
				mnmFields.add(mnmFieldProperties);
			}

			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseReferer", proxyServices)) {
				mnmFieldProperties = new RewritingProxyMarkerData(
                    RewritingProxyMarkerType.STRING, new String[] { "REFERER" }, Constants.getProperty("REFERER_PARAMETER"));
				mnmFields.add(mnmFieldProperties);
			}

			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseAuthorization", proxyServices)) {
				// Authorization markers are added only when the filter declares them, so an
				// enabled filter without these markers contributes nothing.
				HashSet<String> currentFilterMarkers = MuseProxyUtils.getFilterMarkers("com.soldetix.muse.proxy.filter.HeaderMuseAuthorization", proxyServices);
				if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("AUTHORIZATION_PARAMETER"))) {
				    mnmFieldProperties = new RewritingProxyMarkerData(
                        RewritingProxyMarkerType.STRING, new String[] { "HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD" }, Constants.getProperty("AUTHORIZATION_PARAMETER"));
				    mnmFields.add(mnmFieldProperties);
				}
				
                if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER"))) {
                    mnmFieldProperties = new RewritingProxyMarkerData(
                        RewritingProxyMarkerType.STRING, new String[] { "HTTP_AUTHORIZATION_SCHEME" }, Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
            }

			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseCharset", proxyServices)) {
				// add the charset
			    mnmFieldProperties = new RewritingProxyMarkerData(
                    RewritingProxyMarkerType.STRING, new String[] { "ENCODING" }, Constants.getProperty("ENCODING_PARAMETER"));
				mnmFields.add(mnmFieldProperties);
			}

            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.ProxyChain", proxyServices)) {
                // add the Proxy chain parameters

                HashSet<String> currentFilterMarkers = MuseProxyUtils.getFilterMarkers("com.soldetix.muse.proxy.filter.ProxyChain", proxyServices);
                if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER"))) {
                    // add PROXY_AUTHORIZATION_SCHEME
                    mnmFieldProperties = new RewritingProxyMarkerData(
                        RewritingProxyMarkerType.STRING, new String[] {"PROXY_AUTHORIZATION_SCHEME" }, Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }  
                
				if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("PROXY_HOST_PARAMETER"))) {
					// add PROXY_HOST
                    mnmFieldProperties = new RewritingProxyMarkerData(
                        RewritingProxyMarkerType.HOST, new String[] { "PROXY_HOST" }, Constants.getProperty("PROXY_HOST_PARAMETER"));
					mnmFields.add(mnmFieldProperties);
				}

				if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("PROXY_PORT_PARAMETER"))) {
					// add PROXY_PORT
                    mnmFieldProperties = new RewritingProxyMarkerData(
                        RewritingProxyMarkerType.NUMBER, new String[] { "PROXY_PORT" }, Constants.getProperty("PROXY_PORT_PARAMETER"));
					mnmFields.add(mnmFieldProperties);
				}

				if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("PROXY_PAC_PARAMETER"))) {
					// add PROXY_PAC
                    mnmFieldProperties = new RewritingProxyMarkerData(
                        RewritingProxyMarkerType.URL, new String[] { "PROXY_PAC" }, Constants.getProperty("PROXY_PAC_PARAMETER"));
					mnmFields.add(mnmFieldProperties);
				}
			}


			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseProxyAuthorization", proxyServices)) {
				// add the Proxy Authorization parameter
                mnmFieldProperties = new RewritingProxyMarkerData(
                    RewritingProxyMarkerType.STRING, new String[] { "PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD" }, Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
				mnmFields.add(mnmFieldProperties);
			}

			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.MuseUID", proxyServices)) {
				// add MUSE_SESSION_UID
                mnmFieldProperties = new RewritingProxyMarkerData(
                    RewritingProxyMarkerType.STRING, new String[] { "MUSE_SESSION_UID"}, Constants.getProperty("SESSION_UID_PARAMETER"));
				mnmFields.add(mnmFieldProperties);
			}
			
			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken", proxyServices)) {
				// add MUSE_PROXY_AUTHENTICATION_TOKEN
                mnmFieldProperties = new RewritingProxyMarkerData(
                    RewritingProxyMarkerType.STRING, new String[] {"MUSE_PROXY_AUTHENTICATION_TOKEN"}, Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));
				mnmFields.add(mnmFieldProperties);
			}
			
			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.MuseSourceID", proxyServices)) {
				// add MUSE_SOURCE_ID
                mnmFieldProperties = new RewritingProxyMarkerData(
                    RewritingProxyMarkerType.STRING, new String[] { "MUSE_SOURCE_ID" }, Constants.getProperty("SOURCE_ID_PARAMETER"));
				mnmFields.add(mnmFieldProperties);
			}

			if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.MuseProxyID", proxyServices)) {
				// add Muse Proxy ID
				museProxyID = (String) proxyServices.get("ID");
				if (museProxyID == null) {
					museProxyID = "";
				}
			}

            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.NavigationManagerMode", proxyServices)) {
                // add NAVIGATION_MANAGER_MODE
                mnmFieldProperties = new RewritingProxyMarkerData(
                    RewritingProxyMarkerType.STRING, new String[] {"NAVIGATION_MANAGER_MODE" }, Constants.getProperty("NAVIGATION_MANAGER_MODE"));
                mnmFields.add(mnmFieldProperties);
            }

		} else {
			// add the Cookie parameter
            mnmFieldProperties = new RewritingProxyMarkerData(
                RewritingProxyMarkerType.STRING, new String[] { "COOKIE" }, Constants.getProperty("COOKIE_PARAMETER"));
			mnmFields.add(mnmFieldProperties);

            mnmFieldProperties = new RewritingProxyMarkerData(
			    RewritingProxyMarkerType.STRING, new String[] {"REFERER" }, Constants.getProperty("REFERER_PARAMETER"));
			mnmFields.add(mnmFieldProperties);

			// the authorization data
            mnmFieldProperties = new RewritingProxyMarkerData(
                RewritingProxyMarkerType.STRING, new String[] { "HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD" }, Constants.getProperty("AUTHORIZATION_PARAMETER"));
			mnmFields.add(mnmFieldProperties);

			// the charset
            mnmFieldProperties = new RewritingProxyMarkerData(
                RewritingProxyMarkerType.STRING, new String[] { "ENCODING" }, Constants.getProperty("ENCODING_PARAMETER"));
			mnmFields.add(mnmFieldProperties);

			// the proxy authorization data
            mnmFieldProperties = new RewritingProxyMarkerData(
                RewritingProxyMarkerType.STRING, new String[] { "PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD" }, Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
			mnmFields.add(mnmFieldProperties);
		}

        StringBuffer tinyURLsPostString = new StringBuffer();

		// The ID marker goes first and has no input fields; its value is fixed here rather than
		// taken from fields.
		if (museProxyID.length() > 0) {
			// add the ID parameter
			mnmFields.add(0, new RewritingProxyMarkerData(
                RewritingProxyMarkerType.STRING, (String[]) null, Constants.getProperty("ID_KEYWORD"), museProxyID));
		}

		// search in fields
        boolean proxyHostEqualWithMNMHost = false;
		// For each marker, the first input field name selects the value from fields; the "URL"
		// entry is never used as a marker value.
		for (int i = 0; i < mnmFields.size(); i++) {
			RewritingProxyMarkerData fieldProps = mnmFields.get(i);
			String[] mnmFieldName = fieldProps.inputFieldNames;
			// can be null for example ID field
			if (mnmFieldName == null) {
				continue;
			}
			String mnmFieldValue = null;

			Iterator<String> itr = fields.keySet().iterator();
			while (itr.hasNext()) {
				String fieldName = itr.next();
				String fieldValue = fields.get(fieldName);
				if (fieldName.equals("URL")) {
					continue;
				}
				if (!mnmFieldName[0].equals(fieldName)) {
					continue;
				} else {
					mnmFieldValue = fieldValue;
					// User name and password are joined as "user:password" and Base64-encoded, as
					// in the HTTP Basic credential format. If either one is missing, no value is
					// set.
					if (mnmFieldName[0].equals("HTTP_AUTHORIZATION_USER_NAME")) {
						// trasform the plain text authorization information
						// into base-64 encoded information
						String httpAuthorizationUserName = fieldValue;
						String httpAuthorizationUserPassword = fields.get(mnmFieldName[1]);
						if (httpAuthorizationUserName != null && httpAuthorizationUserPassword != null) {
							mnmFieldValue = ICEBase64.encode(new String(httpAuthorizationUserName + ":" + httpAuthorizationUserPassword).getBytes());
						} else {
							mnmFieldValue = null;
						}
					} else if (mnmFieldName[0].equals("PROXY_AUTHORIZATION_USER_NAME")) {
						// trasform the plain text authorization information
						// into base-64 encoded information
						String proxyAuthorizationUserName = fieldValue;
						String proxyAuthorizationUserPassword = fields.get(mnmFieldName[1]);
						if (proxyAuthorizationUserName != null && proxyAuthorizationUserPassword != null) {
							mnmFieldValue = ICEBase64.encode(new String(proxyAuthorizationUserName + ":" + proxyAuthorizationUserPassword).getBytes());
						} else {
							mnmFieldValue = null;
						}
					} else if (mnmFieldName[0].equals("PROXY_HOST")) {
						// the proxy host could contain the port
						if (navigationManagerHost != null && navigationManagerHost.length() > 0 && mnmFieldValue.equals(navigationManagerHost)) {
							// if the proxy host has the same host as the MNM then there is no point
							// to add the MNM_HOST now and in rewriteMNMUrl
							proxyHostEqualWithMNMHost = true;
							mnmFieldValue = null;
                        } else {
                            mnmFieldValue = MuseProxyUtils.getProxyHost(mnmFieldValue);
                        }
                    } else if (mnmFieldName[0].equals("PROXY_PORT")) {
                        // dont add the proxy port if proxy host has the same host as the MNM
                        if (proxyHostEqualWithMNMHost == true) {
                            mnmFieldValue = null;
                        }
                    } else if (mnmFieldName[0].equals("PROXY_AUTHORIZATION_USER_NAME")) {
                        // dont add the proxy authorization if proxy host has the same host as the MNM
                        if (proxyHostEqualWithMNMHost == true) {
                            mnmFieldValue = null;
                        }
                    }
                    
					// An empty or null computed value leaves the marker without a value, and
					// encodeMNMurl will skip it.
					if (mnmFieldValue != null && mnmFieldValue.length() > 0) {
						fieldProps.markerValue = mnmFieldValue;
					}
				}
			}
		}
		if (url != null && url.length() > 0) {
			String postParameters = fields.get("POST_DATA");

            String navigationManagerMode = fields.get("NAVIGATION_MANAGER_MODE");
            if (navigationManagerMode == null) {
                navigationManagerMode = "";
            }

            // we need always to send the URL for post
			String theHost = null;
			// POST requests always pass "all" as the mode, so the URL is always routed to the
			// navigation manager; otherwise the configured mode decides.
			if (postParameters != null) {
			    theHost = MuseProxyUtils.urlForMNM(url, navigationManagerHost, navigationManagerPort, "all");
			} else {
			    theHost = MuseProxyUtils.urlForMNM(url, navigationManagerHost, navigationManagerPort, navigationManagerMode);
			}
			// encode the URL only if needed
			if (theHost != null) {
			    // before rewriting the URL type 1, correct the URL if it is malformed, then encode it
			    url = MuseProxyUtils.correctURL(url);
			    url = encodeMNMurl(url, theHost, navigationManagerProtocol, mnmFields);
				// A tiny URL is created when the caller forces it or when TinyURLManager judges
				// the URL or its POST data suitable.
				if (createTinyURL || TinyURLManager.isTinyURLSuitable(url, postParameters)) {
					tinyURLsPostString = TinyURLManager.createTinyURLPostString(url, postParameters);
				}
			}
		}

		// create the tiny URL
		if (tinyURLsPostString.length() > 0) {
			String navigationManagerAddress = navigationManagerHost + ":" + navigationManagerPort;
			// ensure that when the tiny URL is created for the MNM is non-proxy request
			String nonProxyHost = navigationManagerProtocol + "://" + navigationManagerAddress;
			String tinyURL = null;
			try {
				tinyURL = MuseProxy.getTinyURLManager().createTinyURL(tinyURLsPostString.toString(), nonProxyHost, navigationManagerProtocol);
				url = tinyURL;
			} catch (Exception e) {
				// Failure to create a tiny URL is turned into an Exception that carries the full
				// stack trace.
				throw new Exception("Cannot create Tiny URL: " + getStackTrace(e));
			}
		}
		return url;
	}

	/**
	 * The <code>encodeMNMurl</code> method builds a new <i>URL</i> based on
	 * <code>url</code>, where the path is made compatible with the MNM address <i>scheme</i>
	 * and the host parameter is added in the parameter's list of the new <code>URL</code>.
	 *
	 * @param url the <i>URL</i> to rewrite
	 * @param navigationManagerAddress the address of the MNM
	 * @param navigationManagerProtocol <i>http</i> or <i>https</i>
	 * @param mnmMarkerFields the information associated with each MNM muse marker
	 * @return the new rewritten <code>URL</code>
	 */
	public static String encodeMNMurl(String url, String navigationManagerAddress, String navigationManagerProtocol, List<RewritingProxyMarkerData> mnmMarkerFields) {

		// leaves files directly
		if (!isURLProtocolRewritable(url)) {
			return url;
		}
		// The caller's list is copied because the path marker is appended below and must not be
		// added to the caller's list.
		List<RewritingProxyMarkerData> currentMNMMarkerFields = new ArrayList<RewritingProxyMarkerData>();
		if (mnmMarkerFields != null) {
			currentMNMMarkerFields.addAll(mnmMarkerFields);
		}

		String urlHost = "";
		String museProtocol = "http";
		boolean foundSupportedProtocol = false;

		String currentSupportedProtocol;
		String[] supportedProtocols = new String[] { HTTP_PROTOCOL, HTTPS_PROTOCOL };
		for (int i = 0; i < supportedProtocols.length; i++) {
			currentSupportedProtocol = supportedProtocols[i];
			if (startsWith(url, currentSupportedProtocol, 0, true)) {
				foundSupportedProtocol = true;
				int startPathIndex = MuseProxyUtils.startOfPath(url, 0);
				urlHost = url.substring(currentSupportedProtocol.length(), startPathIndex);
				// the host has to be lowercase
				urlHost = urlHost.toLowerCase();
				url = url.substring(startPathIndex);
				if (currentSupportedProtocol.equals(HTTPS_PROTOCOL)) {
					museProtocol = "https";
				}
				break;
			}
		}
		// protocol-relative URL
		if (!foundSupportedProtocol) {
			// For a protocol-relative URL ("//host/path"), the host is taken as well; the scheme
			// marker stays "http".
			if (url.startsWith("//")) {
				int startPathIndex = MuseProxyUtils.startOfPath(url, 0);
				urlHost = url.substring("//".length(), startPathIndex);
				// the host have to be lowercase
				urlHost = urlHost.toLowerCase();
				url = url.substring(startPathIndex);
			}
		}

		// extract anchor
		String urlAnchor = "";
		int startAnchorIndex = MuseProxyUtils.findAnchor(url, 0);
		if (startAnchorIndex != -1) {
			// A '#' followed later by a '/' is treated as part of the path, not as an anchor; only
			// a trailing fragment is moved to the end of the result.
			int index = url.indexOf("/", startAnchorIndex);
			if (index == -1) {
				// the anchor is considered to a part of URL query
				urlAnchor = url.substring(startAnchorIndex);
				url = url.substring(0, startAnchorIndex);
			}
		}

		// extract the URL path and query
		String urlPath = url;
		String urlParams = "";
		int startParamsIndex = url.indexOf("?");
		if (startParamsIndex != -1) {
			urlPath = url.substring(0, startParamsIndex);
			urlParams = url.substring(startParamsIndex);
		}

		StringBuilder firstParametersBuilder = new StringBuilder();
		firstParametersBuilder.append(Constants.MARKER_PREFIX_START[2]);
		boolean addParametersSeparator = false;

		if (Constants.isProtocolKeywordSupported()) {
			// addParametersSeparator is always false at this point, so no separator is written
			// before the protocol marker.
			if (addParametersSeparator) {
				firstParametersBuilder.append(Constants.MARKER_PREFIX_START[0]);
			}
			addParametersSeparator = true;
			firstParametersBuilder.append(Constants.getProperty("MUSE_PROTOCOL_KEYWORD") + "=" + museProtocol);
		}

		if (addParametersSeparator) {
			firstParametersBuilder.append(Constants.MARKER_PREFIX_START[0]);
		}
		firstParametersBuilder.append(Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + urlHost);

		if (urlParams.length() == 0) {
			urlParams = firstParametersBuilder.toString();
		} else {
			// The original query's leading '?' and one leading '&' are removed before the host and
			// protocol markers are put in front of it.
			urlParams = urlParams.substring("?".length());
			if (urlParams.startsWith("&")) {
				urlParams = urlParams.substring("&".length());
			}
			urlParams = firstParametersBuilder.toString() + "&" + urlParams;
		}
		// A '?' is appended when there is none, so later '&'-joined markers always follow a query
		// start.
		if (urlParams.indexOf("?") == -1) {
			urlParams += "?";
		}

		// the path is not required
		currentMNMMarkerFields.add(new RewritingProxyMarkerData(
		    RewritingProxyMarkerType.STRING, (String[]) null, Constants.getProperty("MUSE_PATH_KEYWORD"),
			MuseProxyUtils.correctRelativePath(urlPath, "/")));

		// build the path from the host
		urlPath = MuseProxyUtils.createPathFromHost(urlHost);

		StringBuilder newUrl = new StringBuilder();
		if (navigationManagerAddress != null && navigationManagerAddress.length() > 0) {
			newUrl.append(navigationManagerProtocol);
			newUrl.append("://");
			newUrl.append(navigationManagerAddress);
		}
		newUrl.append(urlPath);
		newUrl.append(urlParams);
		// A trailing '&' is removed before the markers are appended.
		if (newUrl.charAt(newUrl.length() - 1) == '&') {
			newUrl.setLength(newUrl.length() - 1);
		}

		// add MNM markers
		for (int i = 0; i < currentMNMMarkerFields.size(); i++) {
			RewritingProxyMarkerData mnmFieldProperties = currentMNMMarkerFields.get(i);
			if (mnmFieldProperties == null || mnmFieldProperties.markerValue == null) {
				continue;
			}
			String markerName = mnmFieldProperties.markerName;
			if (markerName == null || markerName.length() == 0) {
				continue;
			}
			String markerValue = mnmFieldProperties.markerValue;
			if (markerValue == null || markerValue.length() == 0) {
				continue;
			}
			try {
				// Marker values are URL-encoded with DEFAULT_ENCODING. If encoding fails, the raw
				// value is used.
				markerValue = URLEncoder.encode(markerValue, MuseProxyServerUtils.DEFAULT_ENCODING);
			} catch (java.lang.Throwable ex) {
			}
			newUrl.append(Constants.MARKER_PREFIX_START[0]);
			newUrl.append(markerName);
			newUrl.append("=");
			newUrl.append(markerValue);
		}

		// encode back the anchor
		newUrl.append(urlAnchor);
		
		return newUrl.toString();
	}

	private static final char[] toHex = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * The <code>toHexString</code> method returns a hexadecimal
     *  string representing the specified byte array.
     *
     * @param  b the <code>byte</code> to be converted
     * @return a string of two hexadecimal characters per byte of the
     *           specified byte array
     */
	public static String toHexString(byte[] b) {
	    int pos = 0;
		char[] c = new char[b.length * 2];

		for (int i = 0; i < b.length; i++) {
			// High nibble first, then low: byte 0xA5 gives "a5". The & 0xF mask stops sign
			// extension of negative bytes from reaching the table index.
			c[pos++] = toHex[(b[i] >> 4) & 0xF];
			c[pos++] = toHex[b[i] & 0xF];
		}

		return new String(c);
	}

	/**
	 * The <code>couldBeIP</code> method returns true if the address may represent
	 * an IP URL.
	 *
	 * @param ipString the string which may represent an IP address
	 * @return  true if the address may represent an IP URL; false otherwise
	 */
	public static boolean couldBeIP(String ipString) {
		// A quick syntax screen, not a parser: it accepts hex digits, dots and colons, optionally
		// wrapped in brackets. A true result does not guarantee a valid address.
		char c;
		boolean hasColon = false;
		boolean hasDot = false;
		boolean hasSB = false;
		boolean hasEB = false;

		if (ipString == null || ipString.length() == 0) {
			return false;
		}
		for (int i = 0; i < ipString.length(); i++) {
			c = ipString.charAt(i);
			if (c == '.') {
				hasDot = true;
			} else if (c == ':') {
				// A ':' after a '.' is rejected, so "1.2:3" fails; as a consequence IPv6 forms
				// with embedded IPv4 are rejected too.
				if (hasDot) {
					return false;
				}
				hasColon = true;
			} else if (c == '[') {
			    // '[' is allowed only as the first character and ']' only as the last, and ']'
			    // requires a preceding '['.
			    if (i > 0) {
					return false;
                }
				hasSB = true;
			} else if (c == ']') {
                if (i < ipString.length() - 1) {
					return false;
                }
				if (!hasSB) {
					return false;
				}
				hasEB = true;
			} else if (c == '%') {
				// we have IPv6 as [2001:db8::1%11] 
				return true;
			} else {
				// Any non-hex character, such as a letter past 'f', marks the string as a host
				// name rather than an IP.
				if (Character.digit(c, 16) == -1) {
					return false;
				}
			}
		}

		if (hasSB && !hasEB) {
			return false;
		}

		return true;
	}
	
	/**
	 * The <code>matchAddress</code> method returns true if the address conforms with the patterns.
	 *
	 * @param address the address to be matched
	 * @param addressPattern
	 * This may be one of the following:
	 * <ul>
	 * <li> Single IPv4 or IPv6 IP - may be expressed as IP, [IP], [IP%index].
	 * <li> Range between two IPs - may be expressed as IP1-IP2, [IP1]-[IP2].
	 * <li> Network address - in the following format: this is the network address/counter of one bits (bits allocated
	 * for network address).
	 * <li> else pattern is treated as a string pattern (domain name)
	 * </ul>
	 * @param computeHost if <code>true</code> the host name of the address is matched as well
	 *
	 * @return whether the pattern contains the address or not.
	 */
	public static boolean matchAddress(String address, String addressPattern, boolean computeHost) throws UnknownHostException, MalformedIPAddressException {
		if ( (address == null) || (addressPattern == null)) {
			return false;
		}

		boolean result = false;

		InetAddress inetAddress = null;
        // The address is resolved first, which may do a DNS lookup. An unresolvable address throws
        // UnknownHostException to the caller.
        inetAddress = InetAddress.getByName(address);

        String ipAddressString = inetAddress.getHostAddress();
        
		int index = 0;

		// test if it is a Network address
		index = addressPattern.indexOf('/');
		// Without '/', the pattern is a range, a single address or a name pattern; with '/', it is
		// network/mask.
		if (index == -1) {
			String hostName = null;
			if (computeHost) {
	            hostName = inetAddress.getHostName();
			} 

			// check if the pattern represents a range
			// format parts [ip1]-[ip2], ip1-ip2
			int rangeSeparatorPosition = addressPattern.indexOf(IP_RANGE_SEPARATOR);
			if (rangeSeparatorPosition != -1) {
				String ipStart = addressPattern.substring(0, rangeSeparatorPosition).trim();
				String ipEnd = addressPattern.substring(rangeSeparatorPosition + 1, addressPattern.length()).trim();
				// check if it is IP
				try {
					if ( (couldBeIP(ipEnd)) && (couldBeIP(ipStart))) {
						InetAddress inetStart = InetAddress.getByName(ipStart);
						InetAddress inetEnd = InetAddress.getByName(ipEnd);
						if (inetStart.toString().startsWith("/") && inetEnd.toString().startsWith("/")) {
					    	return IPFilter.matchByNetworkRange(ipAddressString, inetStart, inetEnd);
						}
					} 
				} catch (Exception e) {
					// manage the pattern as an IP
				}
			}
			// Patterns without '*' are resolved to addresses so that a host name or IP literal
			// compares in canonical form. An unresolvable pattern is matched as text.
			if (addressPattern.indexOf('*') == -1) {
				try {
				    InetAddress inetAddressTemplate = InetAddress.getByName(addressPattern);
				    addressPattern = inetAddressTemplate.getHostAddress();
				} catch (UnknownHostException uhe) {
					// do nothing
				}
			}

			// The host name is tried first when computeHost is set; the IP string is tried only
			// when that fails.
			if (hostName != null) {
				result = IPFilter.matchByName(hostName, addressPattern);
			}
            // still no match, try with ip address
			if (!result) {
				result = IPFilter.matchByName(ipAddressString, addressPattern);
			}

		} else {
			String networkAddr = addressPattern.substring(0, index);
			String bitsMaskString = addressPattern.substring(index + 1);
			if (networkAddr.indexOf('*') == -1) {
				try {
					InetAddress inetNetworkAddr = InetAddress.getByName(networkAddr);
					networkAddr = inetNetworkAddr.getHostAddress();
				} catch (UnknownHostException uhe) {
					// do nothing
				}
			}
			// it has only network bits
			IPAddress maskIP = null;
			if (bitsMaskString.indexOf(".") == -1) {
				int bitsMask = 0;
				try {
					// format: networkAddress/network bits as int
					bitsMask = Integer.parseInt(bitsMaskString);
					maskIP = new IPAddress(bitsMask);
				} catch (NumberFormatException nfe) {
					// A non-numeric prefix length is rethrown as NumberFormatException naming the
					// whole pattern.
					throw new NumberFormatException("Invalid pattern:" + addressPattern);
				} catch (MalformedIPAddressException e) {
					throw new MalformedIPAddressException(e.getMessage() + " : " + getStackTrace(e));
				}
			} else {
				// format:
				//		networkAddress/networkBitsMasksIP
				try {
					maskIP = new IPAddress(bitsMaskString);
				} catch (MalformedIPAddressException e) {
					throw new MalformedIPAddressException("Invalid pattern:" + addressPattern);
				}
			}

			try {
			    result = IPFilter.matchByNetwork(ipAddressString, new IPAddress(networkAddr).toString(), maskIP.toString());
			} catch (MalformedIPAddressException e) {
				throw new MalformedIPAddressException(e.getMessage() + " : " + getStackTrace(e));
			}
		}

		return result;
	}

	/**
	 * The <code>getMethodFromMNMClass</code> method returns a <code>Method</code>
	 * object that reflects the specified public member method of the class
	 * specified by the parameter <code>className</code>.
	 *
	 * @param className the fully qualified name of the class
	 * @param methodName the name of the method
	 * @param methodParameters the list of parameters
	 *
	 * @return the <code>Method</code> object that represents the method, or
	 *  <code>null</code> if the method cannot be found
	 * @throws ClassNotFoundException if a <code>Method</code> object could not be
	 *  obtained
	 * @throws NoSuchMethodException if a matching method is not found.
	 * @throws SecurityException - If a security manager, <i>s</i>, is present
	 * and the caller's class loader is not the same as or an ancestor of the
	 * class loader for the current class and invocation of {@link
	 * SecurityManager#checkMemberAccess(Class,int) s.checkMemberAccess(this,
	 * Member.PUBLIC)} denies access to the method.
	 */
	private static Method getMethodFromMNMClass(String className, String methodName,
		Class[] methodParameters) throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		if (className == null || methodName == null || methodName.length() == 0) {
			return null;
		}
		// Classes are resolved through the filter manager's class loader, so
		// NAVIGATION_UTILS_CLASS is found only when that loader can see it.
		ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();
		Class c = classLoader.loadClass(className);
		// getMethod matches the exact parameter types given, so the Class array must mirror the
		// target signature exactly or NoSuchMethodException is thrown.
		return c.getMethod(methodName, methodParameters);
	}

	/**
	 * Returns the URL file relative to the given URL path, always starting with '/'.
	 */
	public static String getURLFileRelativeToURLPath(String urlFile, String urlPath) {

		// Missing or empty inputs return urlFile unchanged, so the result can be null or lack a
		// leading '/'.
		if (urlFile == null || urlFile.length() == 0 || urlPath == null || urlPath.length() == 0) {
			return urlFile;
		}

		String resultURL;
		// The prefix is compared without regard to case: file "/App/x" with path "/app" gives
		// "/x".
		if (startsWith(urlFile, urlPath, 0, true)) {
			resultURL = urlFile.substring(urlPath.length());
		} else {
			resultURL = urlFile;
		}

		if (!resultURL.startsWith("/")) {
			resultURL = "/" + resultURL;
		}
		return resultURL;
	}

	/**
	 * The <code>saveFileToDisk</code> method saves in <code>fileToSave</code> the
	 * content of <code>document</code>. It ensured that the document is saved as
	 * a whole.
	 *
	 * @param fileToSave the file to be saved
	 * @param document the content to be saved into <code>fileToSave</code>
	 * @return true if the content was successfully saved
	 */
	public static boolean saveFileToDisk(File fileToSave, Document document) {
		// The current file is backed up to the temporary directory under the same name before the
		// document is written.
		boolean saved = false;
		RuntimeException failure = null;

		// get a temporary location for the configuration backup
		File backupFile = new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY"), fileToSave.getName());

		{
			Reader br = null;
			Writer bw = null;

			try {
				br = new BufferedReader(new FileReader(fileToSave));
				bw = new BufferedWriter(new FileWriter(backupFile));
				char[] buff = new char[8192];
				int count;
				while ((count = br.read(buff)) != -1) {
					bw.write(buff, 0, count);
				}
				bw.flush();
			} catch (Exception e) {
                // A failed backup is logged only; the save continues without one.
                MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Cannot create the backup file " + backupFile.getName() + ": " + e.getMessage());
			} finally {
				try {
					if (br != null) {
						br.close();
					}
					if (bw != null) {
						bw.close();
					}
				} catch (IOException ioe) {
                    MuseProxy.log(ICELog.DEBUG, "MuseProxyServerUtils", getStackTrace(ioe));
				}
			}
		}

		// save the changes to the configuration node
		{
			Writer bw = null;
			try {
				bw = new BufferedWriter(new FileWriter(fileToSave));
				bw.write(ICEXmlUtil.documentToString(document, false));
				bw.flush();
				saved = true;
			} catch (Exception e) {
                MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Could not save to file " + fileToSave + ": " + e.getMessage());

				// A failed write is passed on as a RuntimeException once the file has been restored
				// from the backup below.
				failure = new RuntimeException(e.getMessage());
			} finally {
				try {
					if (bw != null) {
						bw.close();
					}
				} catch (IOException ioe) {
					MuseProxy.log(ICELog.DEBUG, "MuseProxyServerUtils", "Could not close " + fileToSave + ": " + ioe.getMessage());
				}
			}
		}

		// On success the backup file is removed.
		if (saved) {
			if (!backupFile.delete()) {
                MuseProxy.log(ICELog.DEBUG, "MuseProxyServerUtils", "Could not delete " + backupFile.getName() + ".");
			}
		} else {
            {
				Reader br = null;
				Writer bw = null;
                try {
                    br = new BufferedReader(new FileReader(backupFile));
                    bw = new BufferedWriter(new FileWriter(fileToSave));
                    char[] buff = new char[8192];
                    int count;
                    while ((count = br.read(buff)) != -1) {
						bw.write(buff, 0, count);
					}
					bw.flush();
				} catch (Exception e) {
                    MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils", "Cannot restore the file " + fileToSave.getName() + ": " + e.getMessage());
				} finally {
					try {
                        if (br != null) {
						    br.close();
							}
					    if (bw != null) {
							bw.close();
						}
					} catch (IOException ioe) {
						MuseProxy.log(ICELog.DEBUG, "MuseProxyServerUtils", getStackTrace(ioe));
					}
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
		return saved;
	}

	/**
	 * The <code>getMessage</code> method returns the detail message string of
	 * this throwable. If does not have a detail message, a null message will
	 * be checked in the cause of the throwable.
	 *
	 * @param throwable
	 * @return the detail message string of this <code>throwable</code>
	 */
	public static String getMessage(Throwable throwable) {
	    // Only one level of cause is consulted, and only when the throwable's own message is null.
	    String message = throwable.getMessage();
		if (message == null) {
		    Throwable cause = throwable.getCause();
			if (cause != null) {
			    String causeString = cause.getMessage();
				if (causeString != null) {
				    message = causeString;
				}
			}
		}
		return message;
	}

	/**
	 * The <code>getLocalizedMessage</code> method creates a localized description
	 * of this throwable. Subclasses may override this method in order to produce
	 * a locale-specific message. For subclasses that do not override this method,
	 * the default implementation returns the same result as
	 * <code>getMessage()</code>. If does not have a detail message, then a null
	 * localized message will be checked in the cause of the throwable. 
	 * 
	 * @param throwable
	 * @return The localized description of this <code>throwable</code> 
	 */
	public static String getLocalizedMessage(Throwable throwable) {
	    String message = throwable.getLocalizedMessage();
		if (message == null) {
		    Throwable cause = throwable.getCause();
			if (cause != null) {
			    String causeString = cause.getLocalizedMessage();
				if (causeString != null) {
				    message = causeString;
				}
			}
		}
		return message;
	}

	/**
	 * The <code>encodeMessageMD5B64</code> method encodes the given message with
	 * the MD5 algorithm and Base-64 packaging
	 * 
	 * @param toEncode String to encode
	 * @return encoded <code>String</code>
	 */
	 public static String encodeMessageMD5B64(String toEncode) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (java.security.NoSuchAlgorithmException nsae) {
			return null;
		}
		// getBytes uses the platform default charset, so non-ASCII input may hash differently on
		// different platforms.
		byte[] encodedStringAsBytes = messageDigest.digest(toEncode.getBytes());
		return ICEBase64.encode(encodedStringAsBytes);
	 }

	/**
	 * The <code>encodeMessageMD5</code> method encodes the given message with
	 * the MD5 algorithm and outputs in hexadecimal
	 *
	 * @param toEncode String to encode
	 * @return encoded <code>String</code>
	 */
	public static String encodeMessageMD5(String toEncode) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (java.security.NoSuchAlgorithmException nsae) {
			return null;
		}
		byte[] encodedStringAsBytes = messageDigest.digest(toEncode.getBytes());
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < encodedStringAsBytes.length; i++) {
			// two hex digits a byte, so the hash is always 32 characters long
			hexString.append(String.format("%02x", 0xFF & encodedStringAsBytes[i]));
		}
		return hexString.toString();
	}

	/**
	 * Gets the socket connection local address in the form host:port. The host of the
	 * request is used first, if available; otherwise the socket local host name and port are used.
	 * 
	 * @param socket from where is taken the local address and port
	 * @param request from where the request host is taken.
	 * 		If the request is <code>null</code> then it is ignored in 
	 * 		favour of socket local host name and port
	 *
	 * @return the socket connection local address in the form host:port.
	 */
	public static String getSocketConnectionLocalAddress(Socket socket, Request request) {
		String host = null;

		// check first for headers:
		if (request != null) {
			// A non-empty Host from the request takes precedence over the socket's own address.
			host = getRequestHost(request);
			if (host != null && host.length() > 0) {
				return host;
			}
		}
		
		String URL = "";
		InetAddress socketLocalAddress = socket.getLocalAddress();

		// IPv4 uses the host name, which may need a reverse lookup. IPv6 uses the literal address
		// in brackets so that the port separator is unambiguous, for example "[::1]:8080".
		if (socketLocalAddress instanceof Inet4Address) {
			URL = socketLocalAddress.getHostName() + ":" + socket.getLocalPort();
		} else {
			if (socketLocalAddress instanceof Inet6Address) {
				URL = "[" + socketLocalAddress.getHostAddress() + "]" + ":" + socket.getLocalPort();
			}
		}

		return URL;
    }

	/**
	 * The <code>encryptString</code> method encrypt the given string depending
	 * on the algorithm parameter - the method behaviour is as follow:
	 * <ul>
	 * <li> If algorithm parameter is an empty string then the <b>original</b>
	 *      string will be returned.
	 * <li> If algorithm parameter value is <b>MD5</b> then an MD5 enccrypted string
	 *      will be returned.
	 * <li> If algorithm parameter value starts with <b>SHA</b> then a SHA encrypted
	 *      string will be returned
	 * <li> For other values of algorithm parameter a similar behaviour with
	 *      the <i>algorithm-parameter-empty-string</i> case will take place.
	 * </ul>
	 *
	 * @param toEncrypt the string to encrypt
	 * @param algorithm the algorithm to use for encryption
	 * @return the encrypted string
	 */
	public static String encryptString(String toEncrypt, String algorithm) throws Exception {
		if ( (toEncrypt == null) || (algorithm == null)) {
			return toEncrypt;
        }
		if (algorithm.length() == 0) {
			return toEncrypt;
		}
		// Only "MD5" or names starting with "SHA" are hashed; any other algorithm returns the
		// input unchanged.
		if (!("MD5".equals(algorithm)) && !(algorithm.startsWith("SHA"))) {
            // just use the string without encryption...
            return toEncrypt;
        }
		try {
			return ICEPasswordUtil.encodeToString(toEncrypt, algorithm, true);
		} catch (Exception e) {
			MuseProxy.getLog().log(ICELog.ERROR, "MuseProxyServerUtils", "An error occurred while trying to encode the string using the \""
				                   + algorithm + "\" algorithm: " + getStackTrace(e));
		    // The error is logged and then rethrown unchanged, so callers still see the original
		    // exception.
		    throw e;
		}
	}

	/**
	 * The <code>getLocalIPAddresses</code> method returns the list of IPv4 and
	 * IPv6 addresses associated with this host.
	 *
	 * @param returnLocalhost if <code>true</code> then the <code>localhost</code> is
	 *  no more ignored
	 * @return the list of IPv4 and IPv6 addresses associated with this host
	 * @throws java.net.SocketException if an I/O error occurs
	 */
	public static Vector<String> getLocalIPAddresses(boolean returnLocalhost) throws java.net.SocketException {
	    Vector<String> localIPAddresses = new Vector<String>();
	    String ip;
	    InetAddress inetAddress = null;
	    NetworkInterface networkInterface = null;
	    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
	    while (networkInterfaces.hasMoreElements()) {
			networkInterface = networkInterfaces.nextElement();
	        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
	        while (inetAddresses.hasMoreElements()) {
				inetAddress = inetAddresses.nextElement();
	            // Loopback addresses are left out unless returnLocalhost is set.
	            if (!returnLocalhost && inetAddress.isLoopbackAddress()) {
	                continue;
	            }
				ip = inetAddress.getHostAddress();
				localIPAddresses.add(ip);
			}
	    }
	    return localIPAddresses;
	}

	/**
	 * The <code>adjustPort</code> method replaces the port of the given host-port
	 * with the configured external port of the protocol; standard ports are omitted.
	 *
	 * @param hostPort host-port name
	 * @param proto this could be http or https
	 * @return the adjusted host-port
	 */
	public static String adjustPort(String hostPort, String proto) {
		if (proto == null || proto.trim().length() == 0) {
			return hostPort;
		}
		String p = "";
		// Configured external ports equal to the scheme default become empty, so "host:8080" with
		// external port 80 gives "host".
		if (proto.equals("http")) {
            p = MuseProxy.getOptions().getRawString("PORT_EXTERNAL");
			if ("80".equals(p)) {
                p = "";
            }
		} else if (proto.equals("https")) {
            p = MuseProxy.getOptions().getRawString("SSL_PORT_EXTERNAL");
	        if ("443".equals(p)) {
		        p = "";
		    }
		}

		// The port search starts after any ']', so the colons inside an IPv6 literal such as
		// "[::1]" are not taken as a port separator.
		int brInd = hostPort.indexOf(']');
		int pos = hostPort.indexOf(':', brInd);
		if (pos == -1) {
			if (!"".equals(p)) {
				hostPort += ":" + p;
			}
		} else {
			// An existing port is replaced by the configured one, or removed when the configured
			// port is the default; with no port in hostPort, the configured port is appended.
			String op = hostPort.substring(pos + 1);
			if (!op.equals(p)) {
				if ("".equals(p)) {
					hostPort = hostPort.substring(0, pos);
				} else {
					hostPort = hostPort.substring(0, pos + 1) + p;
				}
			}
		}
		return hostPort;
	}

	/**
	 * The <code>adjustProtocol</code> method returns the protocol to be used by the proxy.
	 *
	 * @param protoProxy the proxy protocol
	 * @param protoSource the initial URL protocol
	 * @param ifHttp if the property PROTOCOL_EXTERNAL is equal with "source" then
	 *  the same protocol will be used for http source protocol
	 * @param ifHttps if the property SSL_PROTOCOL_EXTERNAL is equal with "source" then
	 *  the same protocol will be used for https source protocol
	 * @return the protocol to be used
	 */
	public static String adjustProtocol(String protoProxy, String protoSource, String ifHttp, String ifHttps) {
		// Any value of ifHttp or ifHttps other than "source" keeps protoProxy.
		if ("http".equals(protoSource)) {
			if ("source".equals(ifHttp)) {
				protoProxy = protoSource;
			}
		} else if ("https".equals(protoSource)) {
			if ("source".equals(ifHttps)) {
				protoProxy = protoSource;
			}
		}
		return protoProxy;
	}
	
	/**
	 * The <code>getProtocolForNavigationManagerAddress()</code> method returns the protocol
	 * for navigation manager url.
	 * In default cases it returns http. It can return https in non-default cases,
	 * for example when the address ends with the SSL port
	 *  
	 * @param navigationManagerAddress the navigation manager address
	 * @return the protocol
	 */
	public static String getProtocolForNavigationManagerAddress(String navigationManagerAddress) {
		String result = "http";
		if (navigationManagerAddress == null) {
			return result;
		}
		if (MuseProxy.getOptions() != null) {
			String sslPortString = MuseProxy.getOptions().getRawString("SSL_PORT");
			if (sslPortString != null && sslPortString.length() > 0) {
				// An address ending in ":<SSL_PORT>" is treated as https. An address with no port
				// is https only when SSL_PORT is "80".
				if (navigationManagerAddress.endsWith(":" + sslPortString)) {
					result = "https";
				} else if ((navigationManagerAddress.indexOf(":") == -1) && (sslPortString.equals("80"))) {
					result = "https";
				}
            }
        }
		return result;
	}

	/**
	 * The <code>getProtocolForRequest()</code> method returns the protocol
	 * for the given request.
	 * The scheme of the client is used first, if set. Otherwise the Forwarded and
	 * X-Forwarded-Proto headers are checked. The default value is <b>http</b>,
	 * or <b>https</b> when the server uses SSL.
	 *  
	 * @param request the client's request
	 * @return the protocol
	 */
	public static String getProtocolForRequest(Request request) {
	    if (request == null || request.getHandler() == null) {
	        return "http";
	    }
        String proto = null;
		
		// A scheme already set on the client connection takes precedence over any header.
		proto = request.getClient().scheme;
		if (proto != null) {
			return proto;
		}
	    
	    if (request.containsHeaderField("Forwarded") || request.containsRemovedHeaderField("Forwarded")
	        || request.containsHeaderField("X-Forwarded-Proto") || request.containsRemovedHeaderField("X-Forwarded-Proto")) {
	        // For each index, the live Forwarded header is preferred and the removed one is used
	        // only when the live one is empty. The first value with a proto parameter decides.
	        int n = request.getHeaderValueCount("Forwarded");
	        int m = request.getRemovedHeaderValueCount("Forwarded");
	        int max = Math.max(n,m);
	        try {
	            for (int i = 0; i < max; i++) {
	                String forwarded = null;
	                if (i < n) {
	                    forwarded = request.getHeaderField("Forwarded", i);
	                } 
	                if ((forwarded == null || forwarded.trim().length() == 0) && i < m) {
	                    forwarded = request.getRemovedHeaderField("Forwarded", i);
	                }
	                if (forwarded == null || forwarded.trim().length() == 0) {
	                    break;
	                }
	                int pos = forwarded.indexOf("proto");
	                if (pos > -1) {
	                    forwarded = forwarded.substring(pos + "proto".length());
	                    // The https test comes first because "=http" is also a prefix of "=https".
	                    if (forwarded.startsWith("=https") || forwarded.startsWith("=\"https")) {
	                        proto = "https";
	                        break;
	                    } else if (forwarded.startsWith("=http") || forwarded.startsWith("=\"http")) {
	                        proto = "http";
	                        break;
	                    }
	                }
	            }
	        } catch (Exception ex) {
	            // ignore
	        }
	        if (proto == null) {
	            proto = request.getHeaderField("X-Forwarded-Proto");
	            if (proto == null) {
	                proto = request.getRemovedHeaderField("X-Forwarded-Proto");
	            }
	            if (proto != null) {
	                // X-Forwarded-Proto is used only when it is exactly "http" or "https"; other
	                // values fall back to the server's SSL setting.
	                if (!proto.equals("http") && !proto.equals("https")) {
	                    proto = null;
	                }
	            }
	        }
	    }
	    if (proto == null) {
	        if (request.getHandler().getServer().isUsingSSL()) {
	            return "https";
	        }
	        return "http";
	    }
	    return proto;
	}

	/**
	 * The <code>isURLProtocolRewritable</code> method returns true if the url can be rewritten.
	 * This is in fact the url check if it starts with http or https.
	 * 
	 * @param fullURL the URL
	 * @return true if the URL starts with http:// or https://
	 */
	public static boolean isURLProtocolRewritable(String fullURL) {
		if (fullURL == null || fullURL.length() == 0) {
			return false;
		}
		if (startsWith(fullURL, HTTP_PROTOCOL, 0, true)) {
			return true;
		}
		if (startsWith(fullURL, HTTPS_PROTOCOL, 0, true)) {
			return true;
		}
		return false;
	}
	

	/**
	 * The <code>escapeHTML</code> method escapes the user sensitive HTML.
	 * 
	 * @param htmlString the String to be escaped which could represent a whole page as well as a HTML component
	 * @return String escaped string if input is acceptable, otherwise the original string.
	 */
	public static String escapeHTML(String htmlString) {
		if (htmlString == null || htmlString.length() == 0) {
			return htmlString;
		}
		
		// use the FreeMarker HtmlEscape writer
		HtmlEscape he = new HtmlEscape();
		StringWriter sw = new StringWriter(); 
		Writer w = he.getWriter(sw, null);
		
		try {
			// The whole input goes through FreeMarker's HtmlEscape writer. If that writer throws,
			// only '<' and '>' are replaced.
			w.write(htmlString.toCharArray());
		} catch (java.io.IOException ex) {
			htmlString = replace(htmlString, "<", "&lt;");
			htmlString = replace(htmlString, ">", "&gt;");
			return htmlString;
		}
		
		return sw.getBuffer().toString();
	}

	/**
	 * The <code>escapeForJavaScriptString</code> method escapes the sensitive JavaScript
	 * characters for input to be used as a JavaScript parameter.
	 * <p/>
	 * Each sequence of carriage return and line feed characters is replaced
	 * with a single space char, except at the end of the string where it is dropped.
	 * The double quotes ('"'), and backslash ('\\') characters will be escaped with a backslash char.
	 *
	 * @param text the <code>String</code> which must be escaped
	 * @return the escaped string if the input is acceptable, or just the original string.
	 */
	public static String escapeForJavaScriptString(String text) {
		try {
			if (text == null || text.length() == 0) {
				return text;
			}
			char nextChar, currentChar = 0;
			StringBuilder result = new StringBuilder();
			for (int currentPosition = 0; currentPosition < text.length(); currentPosition++) {
				currentChar = text.charAt(currentPosition);
				if (currentChar == '\"') {
					result.append("\\\"");// escape the double quote
				} else if (currentChar == '\\') {
					result.append("\\\\");// escape the slash
				} else if (currentChar == CR || currentChar == LF) {
					// replace the new line sequence with a space
					int tmpIndex = currentPosition + 1;
					// Skip continuous new lines (skip any sequence matching /(\r|\n)+/)
					while (tmpIndex < text.length() &&
							((nextChar = text.charAt(tmpIndex)) == CR ||
									nextChar == LF)) {
						currentPosition = tmpIndex;
						tmpIndex++;
					}
					if (tmpIndex < text.length()) {
						result.append(" ");
					}
				} else {
					// all other characters will be kept
					result.append(currentChar);
				}
			}
			text = result.toString();
		} catch (java.lang.Throwable th) {
		    // do nothing
		}
		return text;
	}

    /**
     * The <code>changePeriods</code> method is used to convert the given host name
     * into an internal format used internally by the MNM to rewrite the SSL requests.     
     * 
     * @param host the hostname to escape
     * @return a 'safe' hostname version, ready to be included into the muse proxy URL as desttarget parameter 
     */
    public static String changePeriods(String host) {
        try {
            // Each '.' becomes '-' and each '-' becomes "--", so "a-b.org" gives "a--b-org";
            // revertPeriods undoes this.
            int n = host.length();
            StringBuilder result = new StringBuilder();
            // '.' becomes '-' and '-' becomes '--' to support https
            for (int i = 0; i < n; i++) {
                switch (host.charAt(i)) {
                case '.':
                    result.append('-');
                    break;
                case '-':
                    result.append("--");
                    break;
                default:
                    result.append(host.charAt(i));
                }
            }
            return result.toString();
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            MuseProxy.log(ICELog.WARNING,
            		"MuseProxyServerUtils",
            		"Exception while converting periods into hyphens to cope with HTTPS. \": " + MuseProxyServerUtils.getStackTrace(e));
            return host;
        }
    }

    /**
     * The <code>revertPeriods</code> method is used to convert the given host name
     * into an internal format used internally by the MNM to rewrite the SSL requests.
     * 
     * @param escapedHost the 'safe' hostname version
     * @return the plain hostname
     */
    public static String revertPeriods(String escapedHost) {
        try {
            int n = escapedHost.length();
            StringBuilder result = new StringBuilder();
            // '--' becomes '-' and '-' becomes '.' to support https
            for (int i = 0; i < n; i++) {
                char ch = escapedHost.charAt(i);
                if (ch == '-') {
                    // "--" is read as one literal '-' before a single '-' is read as '.', so
                    // "a--b-org" gives back "a-b.org".
                    if ((i + 1 < n) && (escapedHost.charAt(i + 1) == '-')) {
                        result.append('-');
                        i++;
                    } else {
                        result.append('.');
                    }
                } else {
                    result.append(ch);
                }
            }
            return result.toString();
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            MuseProxy.log(ICELog.WARNING,
    			"MuseProxyServerUtils", "Exception while converting hyphens into periods to cope with HTTPS. \": "
    			+ MuseProxyServerUtils.getStackTrace(e));
            return escapedHost;
        }
	}

    /**
     * The <code>replaceParameters</code> method returns the given <code>stringWithParameters</code> where all the occurrences
     * of <i>${parameter_name}</i> will be obviated with parameter values taken from the specified <code>Map</code>.
     * <p/>
     * If the parameter name cannot be found in the <code>Map</code> then that parameter will be not replaced if the flag
     * <code>ifMissUseVoid</code> is set to false. Otherwise the string <i>${parameter_name}</i> will be replaced with an
     * empty string.
     * 
     * @param stringWithParameters a String with the parameters to be replaced
     * @param parameters a Map with parameters name and values
     * @param ifMissUseVoid if true then the parameters missing from Map are simply obliterated instead of being left in place
     * @param varProcess function used to process variable per replace; it can be null
     * @return a string with replaced parameters
     */
    public static String replaceParameters(String stringWithParameters, Map <String, String> parameters, boolean ifMissUseVoid,
        Function <String, String> varProcess) {
        return replaceParameters(stringWithParameters, parameters, ifMissUseVoid, varProcess, null);
    }
    
    /**
     * The <code>replaceParameters</code> method returns the given <code>stringWithParameters</code> where all the
     * occurrences of <i>${parameter_name}</i> will be obviated with parameter values taken from the specified
     * <code>Map</code>.
     * <p/>
     * If the parameter name cannot be found in the <code>Map</code> then that parameter will be not replaced if the
     * flag <code>ifMissUseVoid</code> is set to false. Otherwise the string <i>${parameter_name}</i> will be replaced
     * with an empty string.
     * 
     * @param stringWithParameters a String with the parameters to be replaced
     * @param parameters a Map with parameters name and values
     * @param ifMissUseVoid if true then the parameters missing from Map are simply obliterated instead of being left in
     *            place
     * @param varProcess function used to process variable per replace; it can be null
     * @param gMiss if it has at least one element then gMiss[0]=false if all parameters are replaced; true otherwise
     * @return a string with replaced parameters
     */
    public static String replaceParameters(String stringWithParameters, Map <String, String> parameters,
        boolean ifMissUseVoid, Function <String, String> varProcess, boolean[] gMiss) {
        if (gMiss != null && gMiss.length > 0) {
            // gMiss[0] stays true when the text is returned as it is below; once the variables are
            // looked up it ends true only if one of them is missing.
            gMiss[0] = true; // -- global miss is true if there is missing at least a parameter in stringWithParameters
        }
        if (stringWithParameters == null || stringWithParameters.trim().length() == 0) {
            return stringWithParameters;
        }

        // With nothing to substitute and missing variables to be left in place, the input is
        // returned as it was.
        if (ifMissUseVoid == false && (parameters == null || parameters.size() == 0)) {
            return stringWithParameters;
        }
        if (gMiss != null && gMiss.length > 0) {
            gMiss[0] = false; // -- no parameter is missing until one is found below
        }
        StringBuilder tmpResult = new StringBuilder(); // -- will hold the final result
        StringBuilder variableBuffer = new StringBuilder(); // holds the variable content
        char[] charArray = stringWithParameters.toCharArray();
        boolean continueFlag = true;
        boolean isVariableDollar = false;
        boolean isVariableContent = false;
        int size = charArray.length;
        int index = -1;
        while (continueFlag) {
            continueFlag = false;
            // -- bulletproof condition for termination of EOS (end of string), inspecting one charArray
            // position at a time
            if (++index >= size) {
                // -- if we are processing a parameter when EOS has been reached, then is logical to
                // append the parameter delimiters, and whatever stands between them
                if (isVariableDollar || isVariableContent) {
                    if (isVariableDollar) {
                        tmpResult.append("$");
                    } else {
                        tmpResult.append("${");
                    }
                    tmpResult.append(variableBuffer);
                }
                continue;
            }
            // -- we still have not reached EOS
            continueFlag = true;
            // -- we grab the next character - progressing with the analysis means going
            // to the next character
            char currentCharacter = charArray[index];
            if (currentCharacter == '$' && !isVariableDollar && !isVariableContent) {
                // -- we found a $ (variable start sign - mostly "${" is expected).
                // we are entering a variable
                isVariableDollar = true;
                continue;
            } else if (isVariableDollar && currentCharacter == '{') {
                // -- in a variable, we found a {, another chance to turn into a variable
                isVariableContent = true;
                isVariableDollar = false;
                continue;
            } else if (isVariableDollar && currentCharacter != '{') {
                // -- the $ was not a variable start, so keep it
                tmpResult.append("$");
                // "$$" produces a single '$', because the second '$' is consumed here.
                isVariableDollar = false;
                // -- a second $ is skipped
                if (currentCharacter == '$') {
                    continue;
                } 
            }
            // -- we append to the variable the current character until we meet the }
            if (isVariableContent && currentCharacter != '}') {
                // -- just add this variable to the variable name (if length > 0)
                variableBuffer.append(currentCharacter);
            } else if (isVariableContent && currentCharacter == '}') {
                // -- we found the end of a variable
                //
                // -- we will get the variable from the parameters or, if not found, the void result
                boolean[] miss = new boolean[1];
                // The text between "${" and "}" is looked up as-is, without trimming, so "${ a }"
                // looks up " a ".
                tmpResult.append(processVariable(variableBuffer.toString(), parameters, ifMissUseVoid, varProcess, miss));
                if (gMiss != null && gMiss.length > 0) {
                    // -- add miss to gMiss; if at least one of them is true then end result is true
                    gMiss[0] = gMiss[0] || miss[0];
                }
                // -- let's reset (for next variable) the variable buffer
                variableBuffer.delete(0, variableBuffer.length());
                // -- we are manually resetting isVariableContent because
                // we have found } for now
                isVariableContent = false;
            } else {
                // -- there really is no variable - it was just a fake start sign
                tmpResult.append(currentCharacter);
                // -- for next character the two flags will be reset
                isVariableDollar = false;
                isVariableContent = false;
            }
        }
        // -- return our analysis
        return tmpResult.toString();
    }

    /**
     * Returns the value of the key <code>variable</code> from the <code>Map</code> object. If the variable is missing
     * from the <code>Map</code> then if the flag <code>ifMissUseVoid</code> is <code>false</code> the value will be
     * <code>${variable}</code> else it will be the empty string.
     *
     * @param variable a variable to is be searched in the <code>Map</code> object
     * @param parameters a <code>Map</code> with all parameters. It can be null
     * @param ifMissUseVoid if <code>true</code> then the parameters missing from Map are simply obliterated instead of
     *        being left in place
     * @param varProcess function used to process variable per replace; it can be null
     * @param miss if it has at least one element then miss[0]=true if variable is missing from <code>Map</code>
     * @return the value of the key <code>variable</code> from the <code>Map</code> object. If <code>variable</code> is null
     *         or it has a length of zero then this <code>variable</code> it returns.
     */
    private static String processVariable(String variable, Map <String, String> parameters, boolean ifMissUseVoid,
        Function <String, String> varProcess, boolean[] miss) {
        // An empty name returns the empty string, so "${}" disappears from the output.
        if (variable == null || variable.trim().length() == 0) {
            return variable;
        }
        // With no parameters and keeping missing names, the bare name is returned without "${}",
        // and miss is not set.
        if (!ifMissUseVoid && (parameters == null || parameters.size() == 0)) {
            return variable;
        }
        String value = null;
        if (parameters != null) {
            value = parameters.get(variable);
        }
        if (value == null) {
            // -- notify that is a miss
            if (miss != null && miss.length > 0) {
                miss[0] = true;
            }
            if (ifMissUseVoid) {
                return "";
            } else {
                return "${" + variable + "}";
            }
        } else {
            // varProcess is applied only to values that were found, never to the "${name}"
            // placeholder or to the empty replacement.
            if (varProcess != null) {
                value = varProcess.apply(value);
            }
            return value;
        }
    }

    /**
    * The <code>getTargetConnectTimeout</code> method returns the connection timeout for tareg host.
    * 
	* @return the timeout value;
     */
    public static int getTargetConnectTimeout() {
        // Three minutes in milliseconds (180000) unless TARGET_CONNECT_TIMEOUT is set to zero or
        // more; negative values keep the default.
        int targetConnectTimeout = 3 * 60 * 1000;
        if (MuseProxy.getOptions() != null) {
            int tmpTimeout = MuseProxy.getOptions().getInteger("TARGET_CONNECT_TIMEOUT");
            if (tmpTimeout >= 0) {
                targetConnectTimeout = tmpTimeout;
            }
        }
        return targetConnectTimeout;
    }

    /**
	* The <code>getTargetReadTimeout</code> method returns the default read timeout for target host.
    * 
	* @return the timeout value;
     */
    public static int getTargetReadTimeout() {
        // Three minutes in milliseconds (180000) unless TARGET_READ_TIMEOUT is set to zero or
        // more; negative values keep the default.
        int targetReadTimeout = 3 * 60 * 1000;
        if (MuseProxy.getOptions() != null) {
            int tmpTimeout = MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT");
            if (tmpTimeout >= 0) {
                targetReadTimeout = tmpTimeout;
            }
        }
        return targetReadTimeout;
    }

    /**
     * isGzipable matches these as substrings of Content-Type, so "text/html; charset=UTF-8"
     * qualifies.
     */
    public static final List<String> GZIP_COMPRESSIBLE_CONTENT_TYPES = new ArrayList<String>() {
		{
			add("text/plain");
			add("text/html");
			add("text/css");
			add("application/x-javascript");
			add("application/javascript");
			add("application/json");
			add("text/json");
			add("text/json-comment-filtered");
			add("text/javascript");
			add("text/x-js");
			add("text/xml");
			add("application/xml");
		}
	};

    /**
     * The <code>isGzipable</code> method tests if the the request and reply are qualified for gzip compression
     * This method determines if acceptable gzip headers exist in request and reply
     * 
     * @param request request to be checked
     * @param reply reply to be checked
     * @return true if compression if permited
     */
    public static boolean isGzipable(Request request, Reply reply) {
        if (!Boolean.valueOf(MuseProxy.getOptions().getRawString("USE_CONTENT_ENCODING"))) {
            return false;
        }
        boolean gzip = false;
        // ?accept gzip, check in request Accept-Encoding header field
        if (request != null) {
            String ae = request.getHeaderField("Accept-Encoding");
            if (ae != null) {
                StringTokenizer strTok = new StringTokenizer(ae, ",");
                while (strTok.hasMoreTokens()) {
                    // Only an exact "gzip" token counts, with case ignored. Tokens with spaces or
                    // q-values, such as " gzip" or "gzip;q=1", are not matched.
                    if (strTok.nextToken().equalsIgnoreCase("gzip")) {
                        gzip = true;
                        break;
                    }
                }
            }
        }
        if (gzip && reply != null ) {
            // if input stream is already using content-encoding, 
            // the compressible content is already compressed
            if (reply.getHeaderField("Content-Encoding") != null) {
                gzip = false;
            }
        }
        // ?has payload, check in reply field for Content-Length
        if (gzip) {
            // Compression needs a positive, parseable Content-Length; a reply without one, such as
            // a chunked reply, is not compressed.
            if (reply.containsHeaderField("Content-Length")) {
                try {
                    if (Long.parseLong(reply.getHeaderField("Content-Length")) <= 0) {
                        gzip = false;
                    }
                } catch (NumberFormatException e) {
                    gzip = false;
                }

            } else {
                gzip = false;
            }
        }
        // ?check for content type in reply
        if (gzip) {
            if (reply.containsHeaderField("Content-Type")) {
                String replyHeaderContentType = reply.getHeaderField("Content-Type").trim();
                gzip = false;
                for (String type : GZIP_COMPRESSIBLE_CONTENT_TYPES) {
                    if (replyHeaderContentType.indexOf(type) != -1) {
                        gzip = true;
                        break;
                    }
                }
            } else {
                gzip = false;
            }
        }
        return gzip;
    }
    
    /**
     * Determines the WebModuleApplication to which the source identified by the sessionID belongs.
     * 
     * @param sessionID
     * @param wma a out holder for WebModuleApplication
     * @return the minimal configuration of the source, or <code>null</code> if it cannot be determined
     */
    public static WebModuleApplication.MinConfig getMinConfigBySessionID(String sessionID, WebModuleApplication[] wma) {
        WebContextApplication wca;
        SourceData srcData;
        Collection<WebModule> wmc;
        WebModuleApplication.MinConfig minCfg = null;
        
        // Only session IDs of length 6, 8 or 9 pass this check together with the next one.
        if (sessionID == null 
         || sessionID.length() == 7 
         || sessionID.length() > 9) {
            return minCfg;
        }

        if (sessionID == null || sessionID.trim().length() <= 5) {
            return minCfg;
        }
        // The first two characters are the application code in base 36. The source code is at
        // characters 2–3 for length 8 and at characters 3–4 otherwise.
        String appCode = sessionID.substring(0, 2);
        int appCodeInt = Integer.valueOf(appCode, 36);
        String srcCode = null;
        if (sessionID.length() == 8) {
            srcCode = sessionID.substring(2, 4);
        } else {
            srcCode = sessionID.substring(3, 5);
        }
        int srcCodeInt = Integer.valueOf(srcCode, 36);
        wca = ApplicationsRefresher.getInstance().getContextApplicationByCode(appCodeInt);
        srcData = ApplicationsRefresher.getSourceInAppByCode(wca, srcCodeInt);
        if (srcData == null || srcData.getIdentifier() == null) {
            return null;
        }
        try {
            // Only the first web module of the application is consulted, and it must be a
            // WebModuleApplication.
            wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
            Iterator<WebModule> i =  wmc.iterator();
            if (!i.hasNext()) {
                return null;
            }
            WebModule wm = i.next();
            if (!(wm instanceof WebModuleApplication)) {
                return null;
            }
            // wma is an optional out-parameter: its first slot receives the module when the array
            // is non-empty.
            if (wma != null && wma.length > 0) {
                wma[0] = (WebModuleApplication) wm;
            }
            minCfg = ((WebModuleApplication) wm).getMinSrcCfg().get(srcData.getIdentifier());
        } catch (Throwable t) {
            //ignore
        }
        return minCfg;
    }
    
    /**
     * Matching the list of IPRule objects passed as parameter with the given ip address.
     * Each ip rule has a type and a value. If the type is equals with "ALLOW"
     * then it will check for allowing access for the current ip address. If the type is
     * equals with "DENY" it will check for denying access for the current ip address.
     * The first matching rule decides.
     * Exemple of some ip rules: <ip_rules>[<rule type="ALLOW">127.0.0.1</rule>]
     * 
     * @param ipAddress the ip address to be matched
     * @param ipRules the list with the all ip rules where exist the conditions to match
     * @param computeHost the flag which shows if it will be computed the host address
     * @return true - if match the ip address is allowed
     * 		   false - otherwise
     */
    @SuppressWarnings({ "unused" })
	public static boolean matchIpRules(InetAddress ipAddress, List <IPRule> ipRules, boolean computeHost) {
        int NOT_MATCHED = 0;
        int MATCHED_ALLOW = 1;
        int MATCHED_DENY = -1;
        int matched = NOT_MATCHED;
        
        String ipAddressString = ipAddress.getHostAddress();
        
        String hostName = null;
        if (computeHost) {
            hostName = ipAddress.getHostName();
        } 
        
        for (int i = 0; i < ipRules.size(); i++) {
            IPRule currentRule = ipRules.get(i);
            String currentRuleType = currentRule.getType();
            // The first rule that matches decides the result. Rules of any type other than ALLOW
            // or DENY are ignored, and no match means access is denied.
            if ("ALLOW".equals(currentRuleType))  {
                if (matched == MATCHED_ALLOW) {
                    continue;
                }
            } else if ("DENY".equals(currentRuleType))  {
                if (matched == MATCHED_DENY)
                    continue;
            } else {
                continue;
            }
            String currentUserHostTemplate = currentRule.getValue();
            if (currentUserHostTemplate == null) {
                continue;
            }
            boolean result = false;


            // Match by IP address or host
            try {
            	// Unresolvable or malformed rules count as non-matching instead of aborting the
            	// check.
            	result = matchAddress(ipAddressString, currentUserHostTemplate, computeHost);
            } catch (java.net.UnknownHostException uhe) {
                // do nothing
    		} catch (com.soldetix.ice.util.net.MalformedIPAddressException mipae) {
                // do nothing
            }
            // If the IP does not match, the resolved host name is tried against the same rule.
            if (!result && hostName != null) {
				try {
					result = matchAddress(hostName,
						currentUserHostTemplate, computeHost);
				} catch (java.net.UnknownHostException uhe) {
					// do nothing
				} catch (com.soldetix.ice.util.net.MalformedIPAddressException mipae) {
					// do nothing
				}
			}

			// found, return immediately
			if (result) {
				if (currentRuleType.equals("ALLOW")) {
					matched = MATCHED_ALLOW;
					return true;
                } else if (currentRuleType.equals("DENY")) {
                    matched = MATCHED_DENY; 
                    return false;
                }
            }
        }
		return matched == MATCHED_ALLOW;
	}

	public static Function <String, String> decodePath = null;
	
    static {
        try {
            // The decoder is loaded by name at class initialization. If loading fails, decodePath
            // stays null and the failure is logged to the proxy log and stderr.
            decodePath = (Function <String, String>) Class.forName("com.soldetix.muse.proxy.util.DecodePath").newInstance();
        } catch (Throwable t) {
            MuseProxy.log(ICELog.ERROR, "MuseProxyServerUtils",
                    "Unexpected exception while initializing the URL Decoder used for local paths: " + getStackTrace(t));
            System.err.println("Unexpected exception while initializing the URL Decoder used for local paths: " + getStackTrace(t));
        }
    }

	private static final String IP_RANGE_SEPARATOR = "-";

    /**
     * @param args
     * @throws MalformedIPAddressException 
     * @throws UnknownHostException 
     */
    public static void main(String[] args) throws UnknownHostException, MalformedIPAddressException {
        System.out.println(MuseProxyServerUtils.matchRewritingPatterns(null, "http://example.com", "*, exclude:*.example.com"));
        
        long start = System.nanoTime();
        for (int i = 0; i < 1000000; i++) {
            try { 
                MuseProxyServerUtils.decodePath.apply("/muse%3Bx=5%2Flogon/pdf/Muse%20Proxy.pdf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long end = System.nanoTime();
        System.out.println("Took: " + (end - start));
        
        List<String> list = MuseProxyServerUtils.split("include:www.sample.example/a,b;, exclude:me", ",");
        for (String string : list) {
            System.out.println("string:" + string);
    
        }
        System.out.println("%" + couldBeIP("[2001:db8:ea7::d99c:ea7%11]"));
        System.out.println("sample.example" + couldBeIP("www.sample.example"));
        System.out.println("[2000::" + couldBeIP("[2000::]]"));
        
        System.out.println("2001:db8:ea7::d99c:ea7 " + couldBeIP("2001:db8:ea7::d99c:ea7"));
        System.out.println(couldBeIP("123.4"));
        
        System.out.println(couldBeIP("123.4"));
        System.out.println(couldBeIP("[123.4]"));
        System.out.println(matchAddress("192.168.0.1", "::192.168.0.1", false));
        
        System.out.println(matchAddress("2001:db8:ea7::d99c:ea7", "2001:db8::/32", false));
        System.out.println(matchAddress("[2001:db8:ea7::d99c:ea7%11]", "[2001::]/8", false));
        
        String[] ranges = { 
                "[2001:db8:ea7::d99c:ea7]-[2001:db8:ffff::4]",
                "203.0.113.1-203.0.113.254",
                "10.34.176.0-10.34.188.255",
                "203.0.113.10-203.0.113.100"
        };
        String[][] ipsToCheck = {
                {"203.0.113.167"}, // not is range
                {"203.0.113.1", "203.0.113.254", "203.0.113.204", "203.0.113.255" },
                {"10.34.176.0", "10.34.188.255", "10.34.185.255", "10.34.189.252" },
                {"203.0.113.10", "203.0.113.100", "203.0.113.50", "203.0.113.150" }
        };

        for (int i = 0; i < ranges.length; i++) {
            for (int j = 0; j < ipsToCheck[i].length; j++) {
                String range = ranges[i];
                String ipToCheck = ipsToCheck[i][j];
                int pos = range.indexOf(IP_RANGE_SEPARATOR);
                String ipStart, ipEnd;
                ipStart = range.substring(0, pos).trim();
                ipEnd = range.substring(pos + 1, range.length()).trim();
            }
            System.out.println("\n");
        }

        
        InetAddress inetAddress = null;
        inetAddress = InetAddress.getByName("203.0.113.100");
        System.out.println("toString()" + inetAddress.toString());

        String ipAddressString = new IPAddress(inetAddress).toString();
        System.out.println("ipAddressString:" + ipAddressString);

        System.out.println("direct ipAddressString:" + inetAddress.getHostAddress());

    }

}
