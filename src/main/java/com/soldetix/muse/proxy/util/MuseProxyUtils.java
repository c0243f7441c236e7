/*
 * Rewrites the URL fields of search result records so that they point at a rewriting proxy, called
 * the navigation manager, and supplies the string, pattern and path helpers that this rewriting
 * needs. modifyURLsForMNM picks one of two record walks. The multi-level walk asks
 * getProxyServices for the manager's filters and constants over HTTP, builds a list of
 * RewritingProxyMarkerData markers from the enabled filters and the record's fields, and passes
 * each URL through urlForMNM, which tests matchRewritingPatterns, and then through encodeMNMurl,
 * which moves the original host into a reversed-domain path plus query markers. Over-long URLs and
 * URLs with POST parameters are then shortened in one batch by getTinyURLs. Per-requester state
 * (the cached services map, the manager cookies and the short-URL flag) lives in the requester's
 * local properties, while the SSL socket factory and hostname verifier are built once when the
 * class loads.
 */
package com.soldetix.muse.proxy.util;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICEProcessingModule;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.xml.ICEXmlRecord;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.pac.ProxyPACInterpreter;
import com.soldetix.muse.proxy.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static members; the shared mutable state is the per-requester services map, which
 * getProxyServices installs under lock, plus the SSL objects created by the static blocks below.
 */
public class MuseProxyUtils
{
	/**
	 * Scheme prefixes, including the "//" separator; most tests match them through startsWith with
	 * ignoreCase set, while getProxyServices strips them with a case-sensitive indexOf and
	 * prepends them when it builds request URLs.
	 */
	public final static String HTTP_PROTOCOL = "http://";
	public final static String HTTPS_PROTOCOL = "https://";

	/**
	 * Charset handed to URLEncoder.encode for marker and path values. If the name is not
	 * supported, encode throws: the three-argument encodeMNMurl then appends the value unencoded,
	 * and the two-argument form leaves the path parameter out.
	 */
	public static String DEFAULT_ENCODING = "ISO-8859-1";

	/**
	 * Minimum core version for the proxy-services exchange; getProxyServices and
	 * modifyURLsForMNMMultiLevel compare ICECore.getVersion() against it with String.compareTo, so
	 * the ordering is character by character rather than numeric.
	 */
	public static String FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES = "2.1.0.3";

	/**
	 * Record sections whose URL fields are rewritten when a caller passes null sections.
	 */
	private static String[] defaultICERecordSectionsRewritten = {"DATA", "IDR"};

	/**
	 * Monitor held only while getProxyServices reads or installs a requester's ProxyServices map,
	 * so two threads working for the same requester end up sharing one map instead of each
	 * installing its own.
	 */
	private static Object lock = new Object();

	/**
	 * Length limit for a rewritten URL; modifyURLsForMNMMultiLevel sends longer URLs, and any URL
	 * with POST parameters, to the short-URL service instead of writing them straight into the
	 * record.
	 */
	public static final int MAX_URL_SIZE = 2047;

	/**
	 * Socket factory for HTTPS requests to the navigation manager; it stays null when the context
	 * below cannot be created, and callers then skip setSSLSocketFactory and keep the connection's
	 * own factory.
	 */
	private static SSLSocketFactory sslSocketFactory = null;
	static
	{
		try
		{
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// Null arguments select the provider's default key managers, trust managers and
			// SecureRandom.
			sslContext.init(null, null, null);
			sslSocketFactory = sslContext.getSocketFactory();
		}
		catch (Throwable t)
		{
			sslSocketFactory = null;
		}
	};

	/**
	 * Verifier installed on the same HTTPS connections as the factory; it is assigned
	 * unconditionally in the next block, so it is non-null once the class has been initialised.
	 */
	private static CustomHostnameVerifier sslHostnameVerifier = null;
	static
	{
		sslHostnameVerifier = new CustomHostnameVerifier();
	};

	/**
	 * Reports whether data has a non-whitespace character at pos, as judged by
	 * Character.isWhitespace; a position outside the string returns false, so callers can probe
	 * past either end without their own bounds checks.
	 */
	public static boolean notSpace(String data, int pos)
	{
		if (pos < 0 || pos >= data.length())
			return false;

		char ch = data.charAt(pos);

		return !Character.isWhitespace(ch);
	}

	/**
	 * Returns the index of the first non-whitespace character in [pos, end), or -1 if there is
	 * none. end is clamped to the string length, and a negative pos is tolerated because notSpace
	 * returns false there and the loop simply advances. Example: findNB("  ab", 0, 10) clamps end
	 * to 4 and returns 2.
	 */
	public static int findNB(String data, int pos, int end)
	{
		if (end > data.length())
		{
			end = data.length();
		}

		for (; pos < end; pos++)
		{
			if (notSpace(data, pos))
			{
				return pos;
			}
		}
		return -1;
	}

	public static boolean startsWith(String where, String what, int startIndex, boolean ignoreCase)
	{
		boolean result = true;
		int whereLength = where.length(), whatLength = what.length();

		if (whereLength < startIndex + whatLength)
			result = false;
		else
		{
			int indexWhere = startIndex, indexWhat = 0, end = startIndex + whatLength;
			char characterWhere, characterWhat;
			while (result && indexWhere < end)
			{
				characterWhere = where.charAt(indexWhere);
				characterWhat = what.charAt(indexWhat);

				if (characterWhere != characterWhat)
				{
					if (ignoreCase)
					{
						characterWhere = Character.toLowerCase(characterWhere);
						characterWhat = Character.toLowerCase(characterWhat);

						if (characterWhere != characterWhat)
							result = false;
					}
					else
						result = false;
				}

				indexWhere++;
				indexWhat++;
			}
		}
		return result;
	}

	/**
	 * Same comparison as the String overload, reading where from a StringBuilder; the same rules
	 * for an empty what and a negative startIndex apply.
	 */
	public static boolean startsWith(StringBuilder where, String what, int startIndex, boolean ignoreCase)
	{
		boolean result = true;
		int whereLength = where.length(), whatLength = what.length();

		if (whereLength < startIndex + whatLength)
			result = false;
		else
		{
			int indexWhere = startIndex, indexWhat = 0, end = startIndex + whatLength;
			char characterWhere, characterWhat;
			while (result && indexWhere < end)
			{
				characterWhere = where.charAt(indexWhere);
				characterWhat = what.charAt(indexWhat);

				if (characterWhere != characterWhat)
				{
					if (ignoreCase)
					{
						characterWhere = Character.toLowerCase(characterWhere);
						characterWhat = Character.toLowerCase(characterWhat);

						if (characterWhere != characterWhat)
							result = false;
					}
					else
						result = false;
				}

				indexWhere++;
				indexWhat++;
			}
		}
		return result;
	}

	public static boolean endsWith(String where, String what, boolean ignoreCase)
	{
		boolean result = true;
		int whereLength = where.length(), whatLength = what.length();

		if (whereLength < whatLength)
			result = false;
		else
		{
			int indexWhere = whereLength - whatLength, indexWhat = 0;
			char characterWhere, characterWhat;
			while (result && indexWhere < whereLength)
			{
				characterWhere = where.charAt(indexWhere);
				characterWhat = what.charAt(indexWhat);

				if (characterWhere != characterWhat)
				{
					if (ignoreCase)
					{
						characterWhere = Character.toLowerCase(characterWhere);
						characterWhat = Character.toLowerCase(characterWhat);

						if (characterWhere != characterWhat)
							result = false;
					}
					else
						result = false;
				}

				indexWhere++;
				indexWhat++;
			}
		}
		return result;
	}

	/**
	 * StringBuilder form of endsWith, with identical rules.
	 */
	public static boolean endsWith(StringBuilder where, String what, boolean ignoreCase)
	{
		boolean result = true;
		int whereLength = where.length(), whatLength = what.length();

		if (whereLength < whatLength)
			result = false;
		else
		{
			int indexWhere = whereLength - whatLength, indexWhat = 0;
			char characterWhere, characterWhat;
			while (result && indexWhere < whereLength)
			{
				characterWhere = where.charAt(indexWhere);
				characterWhat = what.charAt(indexWhat);

				if (characterWhere != characterWhat)
				{
					if (ignoreCase)
					{
						characterWhere = Character.toLowerCase(characterWhere);
						characterWhat = Character.toLowerCase(characterWhat);

						if (characterWhere != characterWhat)
							result = false;
					}
					else
						result = false;
				}

				indexWhere++;
				indexWhat++;
			}
		}
		return result;
	}

	/**
	 * Strips, in place, every leading and trailing character whose code is at most that of a space
	 * (control characters, tab, CR, LF and the space itself); this is a different test from the
	 * Character.isWhitespace check used by notSpace. Example: "\t a.com \n" becomes "a.com".
	 */
	public static void trim(StringBuilder text)
	{
		while (text.length() > 0 && text.charAt(0) <= ' ')
			text.deleteCharAt(0);
		while (text.length() > 0 && text.charAt(text.length() - 1) <= ' ')
			text.deleteCharAt(text.length() - 1);
	}

	/**
	 * Splits on the literal delimiter, not on a regular expression. A null or empty string gives
	 * an empty list, and a null or empty delimiter gives the whole string as one item. Empty
	 * pieces are kept, except a trailing one. Example: split("a..b.", ".") gives ["a", "", "b"],
	 * and split(".a", ".") gives ["", "a"].
	 */
	public static List<String> split(String string, String delimiter)
	{
		List<String> result = new ArrayList<String>();

		if (string == null || string.length() == 0)
		{
			return result;
		}
		int delimiterLength = 0;
		if (delimiter == null || (delimiterLength = delimiter.length()) == 0)
		{
			result.add(string);
			return result;
		}
		int i = 0;
		for (int j = string.indexOf(delimiter); j != -1; j = string.indexOf(delimiter, i))
		{
			result.add(string.substring(i, j));
			i = j + delimiterLength;
		}
		// The remainder after the last delimiter is added only when it is non-empty, which is what
		// drops a trailing empty piece.
		String token = string.substring(i);
		if (token.length() > 0)
		{
			result.add(token);
		}
		return result;
	}

	public static String correctURL(String url)
	{
		int pos = -1;
		String [] supportedProtocols = {MuseProxyUtils.HTTP_PROTOCOL, MuseProxyUtils.HTTPS_PROTOCOL};
		for (int i = 0; i < supportedProtocols.length; i++)
		{
			String currentSupportedProtocol = supportedProtocols[i];
			if (startsWith(url, currentSupportedProtocol, 0, true))
			{
				pos = currentSupportedProtocol.length();
				break;
			}
		}
		if (pos != -1)
		{
			int iPos = url.indexOf("/", pos);
			if (iPos == -1)
				iPos = url.indexOf("?", pos);
			if (iPos == -1)
			{
				iPos = url.indexOf("&");
				if (iPos == -1)
					url += "/";
				else
					url = url.substring(0, iPos) + "/" + url.substring(iPos);
			}
		}
		return url;
	}

	/**
	 * Finds the first '#' that starts a fragment, skipping the '#' of HTML numeric character
	 * references such as "&#38;". A small state machine tracks whether the scan is outside a
	 * reference, just after a '&', or inside a "&#...;" reference, which lasts until the next ';'.
	 * A negative startPos is treated as 0, and -1 is returned when no fragment '#' remains.
	 * Example: in "a&#38;b#top" the '#' at index 2 is skipped and 7 is returned.
	 */
	public static int findAnchor(String url, int startPos)
	{
		final int INSIDE_CODE = 0;
		final int ENTER_CODE = 1;
		final int OUTSIDE = 2;
		int status = OUTSIDE;
		char currentChar = 0;

		if (startPos < 0)
			startPos = 0;

		if (startPos >= url.length())
			return -1;

		int currentPosition = startPos - 1;
		while (true)
		{
			if (++currentPosition >= url.length())
				return -1;

			currentChar = url.charAt(currentPosition);

			switch (status)
			{
				case OUTSIDE:
				{
					if (currentChar == '&')
						status = ENTER_CODE;
					else
						if (currentChar == '#')
							return currentPosition;
				}
				break;

				case ENTER_CODE:
				{
					if (currentChar == '#')
						status = INSIDE_CODE;
					else
						status = OUTSIDE;
				}
				break;

				// Inside a reference every character up to the next ';' is ignored, so an
				// unterminated "&#" hides every later '#' and the method returns -1; "&#12#x" is
				// one such case.
				case INSIDE_CODE:
				{
					if (currentChar == ';')
						status = OUTSIDE;
				}
				break;
			}
		}
	}

	public static String getSourceFromFieldName(String fieldName)
	{
		String source = null;
		int start = 0, end = 0;
		start = fieldName.indexOf("[@source=\"");
		if (start != -1)
		{
			start += "[@source=\"".length();
			end = fieldName.substring(start).indexOf("\"");
			if (end != -1)
			{
				source = fieldName.substring(start, start + end);
			}
		}
		return source;
	}

    public static String encodeMNMurl(String url, String navigationManagerAdress, List<RewritingProxyMarkerData> mnmMarkerFields)
    {
    	// URLs that isURLProtocolRewritable rejects come back unchanged: relative and
    	// scheme-relative URLs, any other scheme, and https when Constants.canRewriteHTTPS() is
    	// false.
    	if (!isURLProtocolRewritable(url))
    		return url;

		// Works on a copy because a path marker is appended below; appending to the caller's list
		// instead would add one more path marker to it on every call.
		List<RewritingProxyMarkerData> currentMNMMarkerFields = new ArrayList<RewritingProxyMarkerData>();
		if (mnmMarkerFields != null)
		{
			currentMNMMarkerFields.addAll(mnmMarkerFields);
		}

	    RewritingProxyMarkerData mnmFieldProperties = null;

    	String tmpPath = null;

		String urlHost = "";
		String museProtocol = "http";
		boolean foundSupportedProtocol = false;
		String [] supportedProtocols = {MuseProxyUtils.HTTP_PROTOCOL, MuseProxyUtils.HTTPS_PROTOCOL};
		for (int i = 0; i < supportedProtocols.length; i++)
		{
			String currentSupportedProtocol = supportedProtocols[i];
			if (startsWith(url, currentSupportedProtocol, 0, true))
			{
				foundSupportedProtocol = true;
	        	// startOfPath marks where the host and any port end, so urlHost keeps "host:port"
	        	// lower-cased and url keeps only the path, query and fragment.
	        	int startPathIndex = startOfPath(url, 0);
	        	urlHost = url.substring(currentSupportedProtocol.length(), startPathIndex);
	        	urlHost = urlHost.toLowerCase();
	        	url = url.substring(startPathIndex);
	        	// The scheme is remembered so that the protocol keyword can carry "https" for
	        	// https origins.
	        	if (currentSupportedProtocol.equals(MuseProxyUtils.HTTPS_PROTOCOL))
	        	{
	        		museProtocol = "https";
	        	}
	        	break;
			}
		}
    	if (!foundSupportedProtocol && url.startsWith("//"))
    	{
        	int startPathIndex = startOfPath(url, 0);
        	urlHost = url.substring("//".length(), startPathIndex);
        	urlHost = urlHost.toLowerCase();
        	url = url.substring(startPathIndex);
    	}

		// the possible fragment identifier ('#...') will be stored in urlAnchor
		String urlAnchor = "";
    	// A fragment is split off only when no '/' follows the '#', so text such as "#!/route"
    	// stays in the path; findAnchor also passes over a '#' inside "&#...;" references.
    	int startAnchorIndex = findAnchor(url, 0);
    	if (startAnchorIndex != -1)
		{
			int index = url.indexOf("/", startAnchorIndex);
			if (index == -1)
			{
				urlAnchor = url.substring(startAnchorIndex);
				url = url.substring(0, startAnchorIndex);
			}
		}

		//the path begins after the host
		String urlPath = url;
        String urlParams = "";

		// Everything from the first '?' on, the '?' included, counts as the original query;
		// without a '?', the whole remainder is the path.
		int startParamsIndex = url.indexOf("?");
        if (startParamsIndex != -1)
        {
        	urlPath = url.substring(0, startParamsIndex);
        	urlParams = url.substring(startParamsIndex);
        }

        StringBuilder firstParametersBuilder = new StringBuilder();

        // appends the supported proxy-specific keywords
        firstParametersBuilder.append(Constants.MARKER_PREFIX_START[2]);
        boolean addParametersSeparator = false;

        // The protocol keyword is added only when Constants reports support for it; when it is
        // left out, the host keyword follows the leading prefix directly, with no separator.
        if (Constants.isProtocolKeywordSupported())
        {
        	if (addParametersSeparator)
        	{
        		firstParametersBuilder.append(Constants.MARKER_PREFIX_START[0]);
	        }
        	addParametersSeparator = true;

     		firstParametersBuilder.append(Constants.getProperty("MUSE_PROTOCOL_KEYWORD") + "=" + museProtocol);

	   	}

       	if (addParametersSeparator)
       	{
    		firstParametersBuilder.append(Constants.MARKER_PREFIX_START[0]);
       	}

        firstParametersBuilder.append(Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + urlHost);

        // With no original query, the keywords alone form the query. Otherwise the '?' and one
        // leading '&' are dropped and the original parameters follow the keywords after a '&'.
        // Example: "?&x=1" becomes the keywords followed by "&x=1".
        if (urlParams.length() == 0)
        {
        	urlParams = firstParametersBuilder.toString();
        }
        else
        {
        	urlParams = urlParams.substring("?".length());
			if (urlParams.startsWith("&"))
			{
				urlParams = urlParams.substring("&".length());
			}
			urlParams = firstParametersBuilder.toString() + "&" + urlParams;
        }
        // If neither the prefix constants nor the original query have put a '?' into urlParams,
        // one is appended at its end.
        if (urlParams.indexOf("?") == -1)
		{
			urlParams = urlParams + "?";
		}

        // With "/" as the base, correctRelativePath turns an empty path into "/", resolves a
        // leading "./" or "../" against the root and adds a missing leading slash. The result
        // travels as a marker value, not in the proxy path.
        tmpPath = correctRelativePath(urlPath, "/");

        currentMNMMarkerFields.add
            (
            new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                    (String[])null,
                    Constants.getProperty("MUSE_PATH_KEYWORD"),
                    tmpPath)
            );


        tmpPath = createPathFromHost(urlHost);

		StringBuilder newUrl = new StringBuilder();

		if (	navigationManagerAdress!=null &&
				navigationManagerAdress.length()>0	)
		{
			if ( !(navigationManagerAdress.startsWith("https://")) && !(navigationManagerAdress.startsWith("http://")) )
			{
				newUrl.append("http://");
			}
			newUrl.append(navigationManagerAdress);
		}

		newUrl.append(tmpPath).append(urlParams);

		// One trailing '&', left over from an original query such as "?x=1&", is removed before
		// the markers are appended.
		if (newUrl.charAt(newUrl.length() - 1) == '&')
			newUrl.setLength(newUrl.length() - 1);

        // Markers that are null, or that have an empty name or an empty value, are skipped, so
        // unfilled markers never produce empty name= pairs. Values are URL-encoded with
        // DEFAULT_ENCODING; names are appended as given.
        for (int i=0; i<currentMNMMarkerFields.size(); i++)
        {
			mnmFieldProperties = currentMNMMarkerFields.get(i);
            if (mnmFieldProperties == null)
                continue;
            if (mnmFieldProperties.markerValue == null)
                continue;
            String markerName = mnmFieldProperties.markerName;
            if (markerName==null || markerName.length()==0)
                continue;

            String markerValue = mnmFieldProperties.markerValue;
            if (markerValue==null || markerValue.length()==0)
                continue;

            try
            {
                markerValue = java.net.URLEncoder.encode(markerValue, DEFAULT_ENCODING);
            }
            catch (Throwable e )
            {

            }

			newUrl.append(Constants.MARKER_PREFIX_START[0]);
            newUrl.append(markerName);
            newUrl.append("=");
            newUrl.append(markerValue);
        }

		// The fragment is placed after all markers, since anything after a '#' is not part of the
		// query.
		newUrl.append(urlAnchor);

        return newUrl.toString();
	}

    public static String encodeMNMurl(String url, String navigationManagerAddress)
    {
		if (startsWith(url, MuseProxyUtils.HTTPS_PROTOCOL, 0, true))
			return url;

    	String oldURL = url;

    	String tmpPath = null;
    	String tmpHost = null;

		String urlHost = "";
		if (startsWith(url, MuseProxyUtils.HTTP_PROTOCOL, 0, true) || url.startsWith("//"))
		{
        	int startPathIndex = startOfPath(url, 0);
			if (url.startsWith("//"))
			{
				urlHost = url.substring("//".length(), startPathIndex);
			}
			else
			{
				urlHost = url.substring(MuseProxyUtils.HTTP_PROTOCOL.length(), startPathIndex);
			}
        	urlHost = urlHost.toLowerCase();
        	url = url.substring(startPathIndex);
		}

		// the possible fragment identifier ('#...') will be stored in urlAnchor
		String urlAnchor = "";
    	int startAnchorIndex = findAnchor(url, 0);
    	if (startAnchorIndex != -1)
		{
			int index = url.indexOf("/", startAnchorIndex);
			if (index == -1)
			{
				urlAnchor = url.substring(startAnchorIndex);
				url = url.substring(0, startAnchorIndex);
			}
		}

		//the path begins after the host
		String urlPath = url;
        String urlParams = "";

		// Without a '?', the parameters are taken to start at the earliest proxy marker already
		// present in the URL. Each marker is searched as the first marker prefix plus the
		// keyword's property value plus "=", and the MUSE_FIRST_KEYWORD entry of
		// PREPEND_PARAMETERS is skipped. Markers that are already present therefore stay in the
		// query instead of being folded into the path parameter.
		int startParamsIndex = url.indexOf("?");
        if (startParamsIndex == -1)
        {
        	int index = -1;
        	String[] markers = Constants.PREPEND_PARAMETERS;
        	String currentMarkerId = "";
        	String currentMarkerValue = "";
        	for (int i = 0; i < markers.length; i++)
        	{
        		currentMarkerId = markers[i];
    			if (currentMarkerId.equals("MUSE_FIRST_KEYWORD"))
    				continue;
       			currentMarkerValue = Constants.getProperty(currentMarkerId);

            	index = url.indexOf(Constants.MARKER_PREFIX_START[0] + currentMarkerValue + "=");
            	if (index != -1)
            	{
            		if (startParamsIndex == -1)
            		{
            			startParamsIndex = index;
            		}
            		else if (startParamsIndex > index)
            		{
            			startParamsIndex = index;
            		}
            	}
        	}

        	markers = Constants.APPEND_PARAMETERS;
        	index = -1;
        	for (int i = 0; i < markers.length; i++)
        	{
        		currentMarkerId = Constants.getProperty(markers[i]) + "=";

	        	index = url.indexOf(Constants.MARKER_PREFIX_START[0] + currentMarkerId);
	        	if (index != -1)
	        	{
	        		if (startParamsIndex == -1)
	        		{
	        			startParamsIndex = index;
	        		}
	        		else if (startParamsIndex > index)
	        		{
	        			startParamsIndex = index;
	        		}
	        	}
        	}
        }

        if (startParamsIndex != -1)
        {
        	urlPath = url.substring(0, startParamsIndex);
        	urlParams = url.substring(startParamsIndex);
        }

        tmpHost = Constants.MARKER_PREFIX_START[2] + Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + urlHost;

        if (urlParams.length() == 0)
        {
        	urlParams = tmpHost;
        }
        else
        {
        	// substring(1) drops exactly one character: the '?', or, when the start came from the
        	// marker search above, the first character of that marker's prefix.
        	urlParams = urlParams.substring("?".length());
			if (urlParams.startsWith("&"))
			{
				urlParams = urlParams.substring("&".length());
			}
			urlParams = tmpHost + "&" + urlParams;
        }

        tmpPath = correctRelativePath(urlPath, "/");

        // The path parameter joins with '?' when the query has none yet and with '&' otherwise; if
        // encoding throws, the path parameter is left out entirely.
        int mPtr = urlParams.indexOf("?");

        if (mPtr == -1)
            urlParams += "?";
        else
            urlParams += "&";
        try
        {
            urlParams += Constants.getProperty("MUSE_PATH_KEYWORD") + "=" + java.net.URLEncoder.encode(tmpPath, DEFAULT_ENCODING);
        }
        catch (Throwable e )
        {

        }


        urlPath = createPathFromHost(urlHost);

		if (	navigationManagerAddress!=null &&
				navigationManagerAddress.length()>0	)
		{
			url = "http://" + navigationManagerAddress + urlPath + urlParams + urlAnchor;
		}
		else
		{
			url = urlPath + urlParams + urlAnchor;
		}


        return url;
	}

	/**
	 * These overloads default start to 0 and end to the string length.
	 */
	public static int startOfPath(String header)
    {
        return startOfPath(header, 0, header.length());
    }

    public static int startOfPath(String header, int start)
    {
        return startOfPath(header, start, header.length());
    }

    public static int startOfPath(String header, int start, int end)
    {
        int start2 = findNB(header, start, end);

        if (start2 == -1)
            return end;

		String [] supportedProtocols = {MuseProxyUtils.HTTP_PROTOCOL, MuseProxyUtils.HTTPS_PROTOCOL};
		boolean foundSupportedProtocol = false;
		for (int i = 0; i < supportedProtocols.length; i++)
		{
			String currentSupportedProtocol = supportedProtocols[i];
			if (startsWith(header, currentSupportedProtocol, start2, true))
			{
				foundSupportedProtocol = true;
				start2 += currentSupportedProtocol.length();
				break;
			}
		}
		if (!foundSupportedProtocol)
        {
			if (header.startsWith("//", start2))
			{
				start2 += "//".length();
			}
			else
			{
            	return start2;
			}
        }

        int start3 = header.indexOf("/", start2);
        if (start3 == -1 || start3 > end)
            start3 = end;

        int start4 = header.indexOf("../", start2);
        if (start4 != -1 && start4 < start3)
            start3 = start4;

        int start5 = header.indexOf("#", start2);
        if (start5 != -1 && start5 < start3)
            start3 = start5;

        int start6 = header.indexOf("?", start2);
        if (start6 != -1 && start6 < start3)
            start3 = start6;

        return start3;
    }

    /**
     * Non-strict form of the three-argument overload.
     */
    public static boolean matchRewritingPatterns(String url, String rewritingPatterns)
    {
    	return matchRewritingPatterns(url, rewritingPatterns, false);
    }

	public static boolean matchRewritingPatterns(String url, String rewritingPatterns, boolean strict)
    {
		final int NOT_MATCHED = 0;
		final int MATCHED_INCLUDE = 1;
		final int MATCHED_EXCLUDE = -1;
		int matched = NOT_MATCHED;

    	if (url == null || url.length() == 0)
    		return false;

		if (!isURLProtocolRewritable(url))
			return false;

		String trimmedURL = url.trim();
		String [] supportedProtocols = {MuseProxyUtils.HTTP_PROTOCOL, MuseProxyUtils.HTTPS_PROTOCOL};
		boolean equalWithSupportedProtocol = false;
		for (int i = 0; i < supportedProtocols.length; i++)
		{
			String currentSupportedProtocol = supportedProtocols[i];
			if (trimmedURL.equalsIgnoreCase(currentSupportedProtocol))
			{
				equalWithSupportedProtocol = true;
				break;
			}
		}
		if (equalWithSupportedProtocol)
			return false;

		String urlHost = "";
		String urlFile = "";
		String urlPort = "";
		int startHost = indexOf(url, "://", 0, false);
		if (startHost == -1)
			return false;
		startHost += "://".length();

		// The host ends at the first '/' or '?' after "://". The rest, starting with that
		// character, is the file part that file patterns are matched against; a URL with neither
		// character gets "/" as its file part.
		int endHost = indexOf(url, "/", startHost, false);

    	// in javascripts can appear urls such as: http://somehost?param=value
		int questionMarkIndex = indexOf(url, "?", startHost, false);
		if (questionMarkIndex != -1)
		{
			if (endHost == -1)
				endHost = questionMarkIndex;
			else
			if (questionMarkIndex < endHost)
				endHost = questionMarkIndex;
		}

		if (endHost == -1)
		{
			endHost = url.length();
			urlFile = "/";
		}
		else
		{
			urlFile = url.substring(endHost);
		}

		urlHost = url.substring(startHost, endHost);
    	// A port after a ':' is split off, and "host:" with nothing after the colon leaves urlPort
    	// empty.
    	int portStart = indexOf(urlHost, ":", 0, false);
		if (portStart != -1)
		{
			if (portStart < urlHost.length() - 1)
			{
				urlPort = urlHost.substring(portStart + 1, urlHost.length());
			}
			urlHost = urlHost.substring(0, portStart);
		}

		urlHost = urlHost.toLowerCase();

		// Splits the token list on ',' into trimmed StringBuilders and drops empty tokens; a new
		// builder is started only after a non-empty token has been stored, so blank entries reuse
		// the same builder.
		char c = 0;
		StringBuilder token = new StringBuilder();
		Vector<StringBuilder> patternsList = new Vector<StringBuilder>();
		for (int i = 0; i < rewritingPatterns.length(); i++)
		{
			c = rewritingPatterns.charAt(i);
			if (c == ',')
			{
				trim(token);
				if (token.length() > 0)
				{
					patternsList.add(token);
					token = new StringBuilder();
				}
			}
			else
				token.append(c);
		}
		if (token.length() > 0)
		{
			trim(token);
			if (token.length() > 0)
				patternsList.add(token);
		}

		String tokenString;
		for (int i = 0; i < patternsList.size(); i++)
		{
			token = patternsList.get(i);
			tokenString = token.toString();
			if (tokenString.equals("all"))
			{
				matched = MATCHED_INCLUDE;
				continue;
			}
			if (tokenString.equals("none"))
			{
				matched = MATCHED_EXCLUDE;
				continue;
			}

			// A ';' is appended so that the loop below also flushes the last pattern of the group.
			String patterns = tokenString + ";";
			boolean isExcludePattern = false;
			// An exclude group cannot change a result that is already excluded, and an include
			// group cannot change one that is already included, so such groups are skipped without
			// being evaluated.
			if (startsWith(patterns, "exclude:", 0, false))
			{
				isExcludePattern = true;
				if (matched == MATCHED_EXCLUDE)
					continue;
				patterns = patterns.substring("exclude:".length());
			}
			else
			{
				if (matched == MATCHED_INCLUDE)
					continue;
				if (startsWith(patterns, "include:", 0, false))
					patterns = patterns.substring("include:".length());
			}

			boolean urlPatternMatched = false;

			StringBuilder temp = new StringBuilder();
			for (int j = 0; j < patterns.length(); j++)
			{
				c = patterns.charAt(j);
				if (c == ';')
				{
					trim(temp);
					if (temp.length() > 0)
					{
						String domainPattern = "";
						String filePattern = "";
						String portPattern = "";
						int filePatternStart = temp.indexOf("/");
						if (filePatternStart != -1)
						{
							domainPattern = temp.substring(0, filePatternStart);
							filePattern = temp.substring(filePatternStart, temp.length());
						}
						else
						{
							domainPattern = temp.toString();
						}
				    	int portPatternStart = domainPattern.indexOf(":");
						if (portPatternStart != -1)
						{
							if (portPatternStart < domainPattern.length() - 1)
							{
								portPattern = domainPattern.substring(portPatternStart + 1, domainPattern.length());
							}
							domainPattern = domainPattern.substring(0, portPatternStart);
						}

						// if the strict flag is enabled, for patterns containing the '*' or the '?' wildcards
						// we ensure that the full domain or the next level is matched
						boolean goOn = true;
						// Example with strict on: with the pattern "*.b.example.com" and the host
						// "a.b.example.com" (four labels), the host minus its first label,
						// "b.example.com", appears in the pattern, so matching goes on. The host
						// "x.a.b.example.com" yields "a.b.example.com", which does not appear, and
						// a two-label host such as "example.com" is rejected outright. Exclude
						// patterns are never narrowed this way.
						if (strict && !isExcludePattern && (domainPattern.indexOf("*")!=-1 || domainPattern.indexOf("?")!=-1))
						{
							if (domainPattern.indexOf(urlHost)==-1)
							{
								List<String> tokens = MuseProxyUtils.split(urlHost, ".");

								int n = tokens.size();
								if (n<=2)
								{
									goOn = false;
								}
								else
								{
									StringBuffer supLevel = new StringBuffer();
									for (int k=1; k<n; k++)
									{
										supLevel.append(tokens.get(k));

										if (k<n-1)
											supLevel.append('.');
									}
									if (domainPattern.indexOf(supLevel.toString())==-1)
										goOn = false;
								}
							}
						}

						if (goOn)
						{
							urlPatternMatched = matchSinglePattern(urlHost, domainPattern);
							if (urlPatternMatched)
							{
								if (urlPatternMatched && portPattern.length() > 0 &&
									!matchSinglePattern(urlPort, portPattern) && (!portPattern.equals("80") || urlPort.length() > 0))
								{
									urlPatternMatched = false;
								}
								if (urlPatternMatched && filePattern.length() > 0 && !matchSinglePattern(urlFile, filePattern))
								{
									urlPatternMatched = false;
								}
							}
						}

						// The first matching pattern decides the group, and the group's remaining
						// patterns are not examined.
						if (urlPatternMatched)
						{
							break;
						}
					}
					temp.setLength(0);
				}
				else
				{
					temp.append(c);
				}
			}
			if (urlPatternMatched)
			{
				if (isExcludePattern)
				{
					matched = MATCHED_EXCLUDE;
					continue;
				}
				matched = MATCHED_INCLUDE;
				continue;
			}
		}
    	return (matched > 0);
	}

    public static boolean matchSinglePattern(String name, String pattern)
    {
    	if (name == null || pattern == null)
    		return false;

		int startPositionInName = 0;

		int first = 0;
		int last = 0;

		char c;

		String uppercaseName = name.toUpperCase();
		String uppercasePattern = pattern.toUpperCase();

		StringBuilder currentToken = new StringBuilder();
		boolean foundWildcardCharacters = false;
		boolean previousCharacterBackslash = false;

		int patternLength = pattern.length();

		for (last = 0; last < patternLength; last++)
		{
			c = uppercasePattern.charAt(last);
			if (previousCharacterBackslash)
			{
				if (	c != '?' && 	/* '?' wild card */
						c != '*' && 	/* '*' wild card */
						c != '\\')		/* '\' character */
				{
					return false;		/* if '\' is not used as an escape character the pattern is invalid. */
				}

				currentToken.append(c);
				previousCharacterBackslash = false;
			}
			else
			{
				if (	c == '\\')
				{
					previousCharacterBackslash = true;
				}
				else if ( c == '?' || c == '*')
				{
					foundWildcardCharacters = true;
					// first < last means literal characters have been collected since the previous
					// wildcard; a wildcard at the very start, or right after another wildcard,
					// produces no token to check.
					if (first < last)
					{
						if (first == 0)	/* first token -> the starting characters of the name have to match the token */
						{
							if (!startsWith(uppercaseName, currentToken.toString(), 0, false))
								return false;
							startPositionInName += currentToken.length();
							currentToken = new StringBuilder();
						}
						else			/* here we must find a substring which is equal with the token */
						{
							// Literal tokens between wildcards are searched from the end of the
							// previous match using this class's indexOf, so they must occur in the
							// same order as in the pattern.
							startPositionInName = indexOf(uppercaseName, currentToken, startPositionInName, false);
							if (startPositionInName == -1)
								return false;
							startPositionInName += currentToken.length();
							currentToken = new StringBuilder();
						}
					}
					first = last + 1;
				}
				else
				{
					currentToken.append(c);
				}
			}
		}

		if (previousCharacterBackslash)
		{
			// this is the last character of the expression -> it has to be considered as a simple character
			currentToken.append('\\');
			previousCharacterBackslash = false;
		}

		// first < patternLength means the pattern does not end with a wildcard, so its last
		// literal must end the name; for a pattern without wildcards, the whole pattern is
		// compared as a suffix.
		if (first < patternLength)
		{
			// the ending characters of name have to match the token
			if (!endsWith(uppercaseName, currentToken.toString(), false))
				return false;
		}

		// A literal pattern that has the same length as the name and passed the suffix test is the
		// name itself, so the regular expression is skipped. A literal pattern of a different
		// length falls through, and the quoted expression then fails because it has to cover the
		// whole name.
		if (!foundWildcardCharacters && patternLength == name.length())
		{
			return true;
		}

		try
		{
			// it is not necessary to do the matching operation based on regular expressions
			// for pattern without wildcard characters which has the same size as the
			// matched name and the operation returns above
			String processedName = "\"" + uppercaseName + "\"";
			String regExpString = translateToRegExp(uppercasePattern);
			if (regExpString == null)
				return false;
			// The double quotes around both the name and the expression bound the name on both
			// sides, so the expression has to cover all of it and cannot match just part of it.
			RE regExp = new RE("\\\"" + regExpString + "\\\"");
			return regExp.match(processedName);
		}
		catch (RESyntaxException ex)
		{
			return false;
		}
    }

    /**
     * Converts an upper-cased glob into the expression used by matchSinglePattern. A '.' becomes
     * an escaped dot, '?' becomes '.', '*' becomes ".*", an escaped '*', '?' or backslash is
     * emitted with a backslash in front, and a trailing lone backslash becomes an escaped
     * backslash. Every other character is copied unchanged, and an invalid escape returns null.
     * Example: "*.EXAMPLE.COM" becomes ".*\.EXAMPLE\.COM".
     */
    private static String translateToRegExp(String pattern)
    {
		StringBuffer regExp = new StringBuffer();
		char c;
		boolean previousCharacterBackslash = false;

		for (int i = 0; i < pattern.length(); i++)
		{
			c = pattern.charAt(i);
			if (previousCharacterBackslash)
			{
				if (	c != '?' && 	/* '?' wild card */
						c != '*' && 	/* '*' wild card */
						c != '\\')		/* '\' character */
				{
					/* if '\' is not used as an escape character the pattern is invalid. */
					return null;
				}

				regExp.append("\\");
				regExp.append(c);
				previousCharacterBackslash = false;
			}
			else
			{
				switch (c)
				{
					case '.':
						regExp.append("\\.");
						break;
					case '?':
						regExp.append('.');
						break;
					case '*':
						regExp.append(".*");
						break;
					case '\\':
						previousCharacterBackslash = true;
						break;
					default:
						regExp.append(c);
				}
			}
		}

		if (previousCharacterBackslash)
		{
			/* this is the last character of the expression -> it has to be considered a simple character */
			regExp.append("\\\\");
			previousCharacterBackslash = false;
		}

		return regExp.toString();
    }

    public static String getDomain(String domain)
    {
        // return just the domain if it is a IP address
        try
        {
            // parseInt of the last character succeeds only for a digit, so the catch block is the
            // normal path for names; an empty domain also lands there because substring(-1)
            // throws, and it comes back as an empty string.
            Integer.parseInt(domain.substring(domain.length()-1));
            return domain;
        }
        catch (Throwable e)
        {
			String[] genericDomains = {".com", ".edu", ".net", ".org", ".gov", ".mil", ".int"};
			int count = 3;
			for (int i = 0; i < genericDomains.length; i++)
			{
				if (endsWith(domain, genericDomains[i], true))
				{
					count = 2;
					break;
				}	
			}

            int dot = domain.length();
            for (int i = 0; i < count; i++)
            {
                dot--;
                dot = domain.lastIndexOf(".", dot);
                if (dot == -1) // the domain doesn't have enough levels
                {
                    return domain;
                }
            }

            return domain.substring(dot);
        }
    }

    public static String getFieldNameFromNode(Node fieldNode)
    {
    	String fieldName = fieldNode.getNodeName();
    	NamedNodeMap attribs = fieldNode.getAttributes();
    	if (attribs != null)
    	{
    		String name = null;
    		String value = null;
    		for (int i = 0; i < attribs.getLength(); i++)
    		{
    			name = attribs.item(i).getNodeName();
    			value = attribs.item(i).getNodeValue();
    			if (name != null && value != null)
    			{
    				fieldName += "[@" + name + "=\"" + value + "\"]";
    			}
    		}
    	}
        return fieldName;
    }

    public static String createPathFromHost(String host)
    {
        StringBuffer path = new StringBuffer("");
        int colon = host.indexOf(":");
        if (colon != -1)
            host = host.substring(0, colon);

        host = getDomain(host);

        while(true)
        {
            // we must find the next minor domain
            int pos = host.lastIndexOf(".");

            if ( pos == -1)
            {
                // no more domains
                if (host.length() > 0)
                {
                    path.append("/").append(host);
                }

                // Backslashes inside the labels are turned into '/', and a closing '/' is added if
                // the path lacks one.
                String tempPath = path.toString().replace('\\', '/');
                if (!tempPath.endsWith("/"))
                    tempPath += "/";
                return tempPath;
            }

            path.append("/").append(host.substring(pos + 1));
            host = host.substring(0, pos);
        }
    }

    /**
     * Resolves a relative path against refererPath, which is a directory path ending in '/'. A
     * bare fragment without '/' is returned as it is, "./x" and "x" both become refererPath + "x",
     * an empty path becomes "/", and an absolute path is left untouched. Each leading "../" climbs
     * one directory of refererPath, and climbing past the root yields "/" followed by the rest.
     * Example: path "../../x" gives "/a/x" with referer "/a/b/c/", and "/x" with referer "/".
     */
    public static String correctRelativePath(String path, String refererPath)
    {
        if (path.startsWith("#") && path.indexOf("/") == -1)
            return path;
        if (path.startsWith("../"))
        {
            // endPath starts just before the referer's trailing '/'. Trace for "/a/b/c/" and
            // "../../x": 5 -> 4 -> 2, which keeps "/a/".
            int endPath = refererPath.length() - 2;
            int stPath = 0;
            while (path.startsWith("../", stPath))
            {
                stPath += "../".length();
                endPath = refererPath.lastIndexOf("/", endPath - "/".length());
                if (endPath == -1)
                    break;
            }
            if (endPath != -1)
            {
                path = refererPath.substring(0, endPath + 1) + path.substring(stPath);
            }
            else
            {
                path = "/" + path.substring(stPath); 
            }
        }
        else
        if (path.startsWith("./"))
        {
        	path = refererPath + path.substring("./".length());
        }
        else
        if (path.length() == 0)
        {
            path = "/";
        }
        else
        if (path.charAt(0) != '/')
        {
            path = refererPath + path;
        }
        return path;
    }

    public static String absolutePath(String url, String refererUrl)
    {
        if (url == null )
            return url;
        
        String [] supportedProtocols = {MuseProxyUtils.HTTP_PROTOCOL, MuseProxyUtils.HTTPS_PROTOCOL};
        boolean foundSupportedProtocol = false;
        for (int i = 0; i < supportedProtocols.length; i++)
        {
            String currentSupportedProtocol = supportedProtocols[i];
            if (startsWith(url, currentSupportedProtocol, 0, true))
            {
                foundSupportedProtocol = true;
                break;
            }
        }
        if (foundSupportedProtocol)
            return url;

        // if refererUrl is null then return url
        if (refererUrl == null)
            return url;

        // check if the refererUrl contains a supported protocol.
        foundSupportedProtocol = false;
        for (int i = 0; i < supportedProtocols.length; i++)
        {
            String currentSupportedProtocol = supportedProtocols[i];
            if (startsWith(refererUrl, currentSupportedProtocol, 0, true))
            {
                foundSupportedProtocol = true;
                break;
            }
        }
        // add HTTP_PROTOCOL if neither HTTP_PROTOCOL nor HTTPS_PROTOCOL is found in refererUrl.
        if (!foundSupportedProtocol)
        {
            refererUrl = MuseProxyUtils.HTTP_PROTOCOL + refererUrl;
        }

        try
        {
            URL referer = new URL(refererUrl);
            URL absoluteURL = new URL(referer, url);
            url = absoluteURL.toString();
        }
        catch (MalformedURLException ex)
        {
        }
        return url;
    }

    /**
     * Returns the address to put into proxy URLs for the given host. It returns null if the name
     * cannot be resolved and the name unchanged if it is not a loopback address. For loopback
     * input it first takes the address of InetAddress.getLocalHost(), then prefers the first
     * address of the local host name that is neither loopback, link-local nor site-local; IPv6
     * results are wrapped in brackets. Errors during that search keep the best value found so far.
     * The method does name lookups on every call.
     */
    public static String getProxyHost(String navigationManagerHost)
    {
		InetAddress navigationManagerHostAddress = null;
		try
		{
			navigationManagerHostAddress = InetAddress.getByName(navigationManagerHost);
		}
		catch (UnknownHostException e)
		{
			return null;
		}
		if (navigationManagerHostAddress.isLoopbackAddress())
		{
			try
			{
                navigationManagerHost = InetAddress.getLocalHost().getHostAddress();
                // Brackets make an IPv6 literal usable in front of ":port", which urlForMNM
                // appends.
                if (InetAddress.getLocalHost() instanceof Inet6Address)
                {
                    navigationManagerHost = '[' + navigationManagerHost + ']';
                }

                InetAddress[] address = null;
                try
                {
                    String hostName = InetAddress.getLocalHost().getHostName();
                    address = InetAddress.getAllByName(hostName);
                }
                catch (Throwable th)
                {
                }

                if (address != null)
                {
                    for (int i = 0; i < address.length; i++)
                    {
                        String hostAddress = address[i].getHostAddress();
                        if (!address[i].isLoopbackAddress() && !address[i].isLinkLocalAddress() && !address[i].isSiteLocalAddress())
                        {
                            navigationManagerHost = hostAddress;
                            if (address[i] instanceof Inet6Address)
                            {
                                navigationManagerHost = '[' + navigationManagerHost + ']';
                            }
                            break;
                        }
                    }
                }
            }
			catch (Throwable th)
			{
			}
		}
		return navigationManagerHost;
    }

    /**
     * Returns "host:port" of the proxy to use for url, or null when url is null, the proxy host
     * cannot be resolved, or matchRewritingPatterns rejects url under navigationManagerMode;
     * callers treat null as "leave this URL alone". The host goes through getProxyHost, so with
     * host "localhost", port 9797 and mode "all" the result is an address of this machine followed
     * by ":9797".
     */
    public static String urlForMNM(String url, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode)
    {
		if (url == null)
			return null;

		navigationManagerHost = getProxyHost(navigationManagerHost);
		if (navigationManagerHost == null)
			return null;

        navigationManagerHost = navigationManagerHost + ":" + navigationManagerPort;

        boolean matched = matchRewritingPatterns(url, navigationManagerMode);
        if (matched)
        {
            return navigationManagerHost;
        }
        return null;
    }

    /**
     * Fetches the navigation manager's self-description once per requester and caches it as a map
     * in the requester's "ProxyServices" local property. Later calls return the cached map, or
     * null once "ServicesAvailable" has been recorded as "false". The map holds the filters, ID,
     * version, authentication token and other top-level values, plus the chosen manager address
     * and scheme. Candidate managers come from the PAC script when one is given, otherwise from
     * navigationManagerAddress, and each one is asked for /ProxyInformation until one answers 200
     * with a document that parses. The method returns null for a null requester or an older core
     * version.
     */
    private static HashMap getProxyServices(ICEProcessingModule requester, String navigationManagerAddress, URL navigationManagerPAC)
    {
        if (requester == null)
            return null;

        ICELog log = requester.getLog();
        try
        {
        	// A failure of getVersion is logged and treated like an old version.
        	String iceVersion = ICECore.getVersion();
            if (iceVersion.compareTo(FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES) < 0)
                return null;
        }
        catch (Throwable th)
        {
            if (log != null)
            {
                log.log(ICELog.DEBUG, requester, getStackTrace(th));
            }
            return null;
        }

		HashMap proxyServices = new HashMap();
		// The static lock only makes installation of the map atomic; the fetch itself is then
		// serialised per requester by locking the map, so a second thread waits and afterwards
		// sees the cached result.
		synchronized (lock)
		{
			HashMap proxyServicesSession = (HashMap)requester.getLocalProperty("ProxyServices");
			if (proxyServicesSession == null)
			{
				requester.setLocalProperty("ProxyServices", proxyServices);
			}
			else
			{
				proxyServices = proxyServicesSession;
			}
		}      
		synchronized (proxyServices)
		{
			// A recorded "false" is final for this requester: no further fetch is attempted.
			if (	proxyServices.get("ServicesAvailable") != null &&
					((String)proxyServices.get("ServicesAvailable")).equals("false") )
				return null;      
			if (proxyServices.get("ServicesAvailable") == null)
			{
				List<String> navigationManagersList = new ArrayList<String>();
				if (navigationManagerPAC!=null)
				{
					try
					{
						// The PAC function is evaluated with an empty URL and an empty host, so
						// one list of managers is chosen per requester rather than per target URL.
						String result = "";
						String urlParam = "";
						String hostParam = "";
						// The modules-layer interpreter is loaded by name and used only when the
						// requester is an ICELoggingModule that holds a "MuseProperties" map; if
						// reflection fails, the failure is logged and the plain interpreter below
						// takes over because result is still empty.
						try 
						{
							// prepare to make available to the proxy.pac javascript the "MuseProperties" populated with properties from
							//	com.soldetix.ice.modules.util.ICELoggingModule
							Class modulesProxyPACInterpreterClass = Class.forName("com.soldetix.ice.modules.util.http.pac.ModulesProxyPACInterpreter");
							Class iceLoggingModuleClass = Class.forName("com.soldetix.ice.modules.util.ICELoggingModule");
							if (	modulesProxyPACInterpreterClass != null &&
									iceLoggingModuleClass != null &&
									iceLoggingModuleClass.isInstance(requester) )
							{
								if (log != null)
								{
	                                log.log(ICELog.DEBUG, requester, 
	                                		"Trying to instantiate the ModulesProxyPACInterpreter class in order to " + 
	                                		"make available to the proxy.pac the MuseProperties.");
								}    
								
								Object proxyPACInterpreter = modulesProxyPACInterpreterClass.getConstructor(new Class[] {iceLoggingModuleClass}).newInstance(new Object[] {requester});
								HashMap museProperties = null;
								synchronized (requester)
								{
									museProperties = (HashMap) requester.getLocalProperty("MuseProperties");
								}
								if (museProperties != null)
									result = (String) modulesProxyPACInterpreterClass.getMethod("findProxyForURL", new Class[] {URL.class, String.class, String.class, HashMap.class}).invoke(proxyPACInterpreter, new Object[] {navigationManagerPAC, urlParam, hostParam, museProperties});
							}
						}
						catch (Exception ite)
						{
							if (log != null)
							{
	                            log.log(ICELog.WARNING, requester, getStackTrace(ite));
							}	    
						}
								
						if (result.length()==0)
						{
							if (log != null)
							{
                                log.log(ICELog.DEBUG, requester, 
                                		"Used the default ProxyPACInterpreter class which does not make available to the " + 
                                		"proxy.pac the MuseProperties.");
							}
							ProxyPACInterpreter proxyPACInterpreter = new ProxyPACInterpreter();
							result = proxyPACInterpreter.findProxyForURL(navigationManagerPAC, urlParam, hostParam);
						}
						
						if (log != null)
						{
							log.log(ICELog.NOTICE, requester, "The Navigation Manager PAC \"" + navigationManagerPAC +
									"\" has returned the following list of proxies: \"" + result + "\".");
						}
						// The PAC result is a ';'-separated list. Each "PROXY host[:port]" entry
						// becomes a candidate, with port 80 added when it has none, and "DIRECT"
						// entries add nothing. Example: "PROXY a:9797; DIRECT; PROXY b" yields
						// ["a:9797", "b:80"].
						StringTokenizer tokenizer = new StringTokenizer(result, ";");
						String nextToken = null;
						while (tokenizer.hasMoreTokens())
						{
							nextToken = tokenizer.nextToken().trim();
							if (nextToken.startsWith("PROXY"))
							{
								nextToken = nextToken.substring("PROXY".length()).trim();
								if (nextToken.indexOf(":") == -1)
								{
									nextToken += ":80";
								}
								navigationManagersList.add(nextToken);
							}
							else if (nextToken.equalsIgnoreCase("DIRECT"))
							{				
							}
						}
					}
					catch (Exception e)
					{
						if (log != null)
						{
							log.log(ICELog.WARNING, requester, "JavaScript error: " + getStackTrace(e));
						}
					}
				}
				// When the PAC gives no usable entries, the configured address is the only
				// candidate.
				if (navigationManagersList.size() == 0)
				{
					navigationManagersList.add(navigationManagerAddress);
				}
				
				// Cookies set by earlier manager responses are kept in the requester's
				// "NavigationManagerCookies" property and sent with the request; each candidate
				// starts again from that saved value.
				String navigationManagerCookies = "";
				synchronized (requester)
				{
					navigationManagerCookies = (String)requester.getLocalProperty("NavigationManagerCookies");
				}
				if (navigationManagerCookies == null)
				{
					navigationManagerCookies = "";
				}
				String currentNavigationManagerCookies = navigationManagerCookies;
				
				String currentNavigationManager = null;
				String scheme = HTTP_PROTOCOL;
				boolean foundValidMNM = false;
				while ((!foundValidMNM) && (navigationManagersList.size() > 0))
				{
					currentNavigationManager = navigationManagersList.remove(0);
					int pos = currentNavigationManager.indexOf(HTTPS_PROTOCOL);
					if (pos == 0)
					{
						currentNavigationManager = currentNavigationManager.substring(HTTPS_PROTOCOL.length());
						scheme = HTTPS_PROTOCOL;
					}
					else
					{
						pos = currentNavigationManager.indexOf(HTTP_PROTOCOL);
						if (pos == 0)
						{
							currentNavigationManager = currentNavigationManager.substring(HTTP_PROTOCOL.length());
						}
					}
					
					String currentNavigationManagerHost = currentNavigationManager;
					String currentNavigationManagerPort = "80";
					
					currentNavigationManagerCookies = navigationManagerCookies;
					// Host and port are split at the first ':'. The host goes through getProxyHost
					// so that a loopback name is replaced, and a host that cannot be resolved
					// keeps its original text.
					int first = currentNavigationManager.indexOf(":");
			        if (first != -1)
			        {
			        	currentNavigationManagerHost = currentNavigationManager.substring(0, first);
			        	currentNavigationManagerPort = currentNavigationManager.substring(first + ":".length());
			        }
					
					currentNavigationManagerHost = getProxyHost(currentNavigationManagerHost);	
					if (currentNavigationManagerHost != null)
					{
						currentNavigationManager = currentNavigationManagerHost +':'+ currentNavigationManagerPort;
					}
					try
					{
	        	        URL proxyServicesCgi = new URL(scheme + currentNavigationManager + "/ProxyInformation");
						String currentUrl = proxyServicesCgi.toString();
						if (log != null)
						{
							log.log(ICELog.NOTICE, requester, "Perform request to \"" + currentUrl + "\".");
						}
	    				URLConnection connection = proxyServicesCgi.openConnection();
						if (connection != null)
						{
				            // HTTPS connections get the shared socket factory and hostname
				            // verifier when these exist; plain HTTP connections are used as they
				            // were opened.
				            if ( connection instanceof HttpsURLConnection )
		                    {
		                            HttpsURLConnection sslAgent = (HttpsURLConnection)connection;
		                                    // set the factory used for creating SSLSockets
		                            if ( sslSocketFactory != null )
		                                    sslAgent.setSSLSocketFactory(sslSocketFactory);
		                            // set the verifier used to determine after handshake time
		                            // if the connection url matches the one provided by HttpsURLConnection
		                            if ( sslHostnameVerifier != null )
		                                    sslAgent.setHostnameVerifier(sslHostnameVerifier);
		                    }
							if (currentNavigationManagerCookies.length() > 0)
							{
					            String currentNavigationManagerCookiesForUrl = getCookieForUrlInternal(requester, currentNavigationManagerCookies, currentUrl, false);
								if (currentNavigationManagerCookiesForUrl != null && currentNavigationManagerCookiesForUrl.length() > 0)
								{
									connection.setRequestProperty("Cookie", currentNavigationManagerCookiesForUrl);
								}
							}						
							// Only a 200 response is parsed. Set-Cookie headers are folded into
							// the cookie string first, starting at header index 1 because index 0
							// of an HttpURLConnection is the status line.
							if (((HttpURLConnection)connection).getResponseCode() == 200)
							{
								String headerField = null;
								String headerFieldKey = null;
								for (int k = 1; (headerFieldKey = connection.getHeaderFieldKey(k)) != null; k++)
								{
									headerField = connection.getHeaderField(k);
									if (headerFieldKey.compareToIgnoreCase("Set-Cookie") == 0)
									{
										currentNavigationManagerCookies = updateCookieInternal(requester, currentNavigationManagerCookies, headerField, currentUrl);
									}
								}
			
								// The entity resolver answers every external entity with an empty
								// stream, so DTDs and entities referenced by the reply are never
								// fetched.
								DocumentBuilder documentBuilder = (DocumentBuilderFactory.newInstance()).newDocumentBuilder();
	                            documentBuilder.setEntityResolver(new EntityResolver() {
	                                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
	                                    return new InputSource(new ByteArrayInputStream(new byte[0]));
	                                }
	                            });
								Document document = documentBuilder.parse(connection.getInputStream());
									
								// foundValidMNM is set as soon as the reply parses, which ends the
								// candidate loop. A document whose root is not
								// MUSE_PROXY_INFORMATION then makes the method return null without
								// recording "ServicesAvailable", so a later call fetches again.
								foundValidMNM = true;
								Node node = null;
								NodeList markers = null;
								
	                            Node parent = document.getFirstChild();
	                            if (!validateProxyInformationResult(document))
								{
	                            	return null;
								}
	                            if (parent != null)
	                            {
	                            	if (log != null)
									{
										log.log(ICELog.NOTICE, requester, "The request to \"" + currentUrl + "\" was successful.");
		                            	log.log(ICELog.DEBUG, requester, "Started to parse the Navigation Manager constants and active filters.");
									}      	    
		                        	if (parent.hasChildNodes())
									{
										// Each element child of the root is read. VERSION, ID and
										// AUTHENTICATION_TOKEN are stored under fixed keys
										// (VERSION also updates Constants), FILTERS becomes a
										// nested map, and CONSTANTS is handed to
										// Constants.initConstants. Every other element that has a
										// child, VERSION, ID and AUTHENTICATION_TOKEN included, is
										// also stored under its own name with its first child's
										// value.
										for (node = parent.getFirstChild(); node != null; node = node.getNextSibling())
										{										
											if ((node instanceof Element))
											{
		                                        if (node.getNodeName().equals("VERSION") && node.hasChildNodes())
		                                        {
		                                            Node childNode = node.getFirstChild();
		                                            if (childNode != null)
		                                            {
		                                                String nodeValue = childNode.getNodeValue();
		                                                if (nodeValue != null && nodeValue.length() > 0)
		                                                {
		                                                    proxyServices.put("PROXY_VERSION", nodeValue);
		                                                    Constants.setMuseProxyVersion((String)proxyServices.get("PROXY_VERSION"));
		                                                }
		                                            }
		                                        }
		                                            
		                                        if (node.getNodeName().equals("ID") && node.hasChildNodes())
		                                        {
		                                                Node childNode = node.getFirstChild();
		                                                if (childNode != null)
		                                                {
		                                                        String nodeValue = childNode.getNodeValue();
		                                                        if (nodeValue != null && nodeValue.length() > 0)
		                                                        {
		                                                                proxyServices.put("ID", nodeValue);
		                                                        }
		                                                }
		                                        }

		                                        if (node.getNodeName().equals("AUTHENTICATION_TOKEN") && node.hasChildNodes())
		                                        {
		                                                Node childNode = node.getFirstChild();
		                                                if (childNode != null)
		                                                {
		                                                        String nodeValue = childNode.getNodeValue();
		                                                        if (nodeValue != null && nodeValue.length() > 0)
		                                                        {
		                                                                proxyServices.put("AUTHENTICATION_TOKEN", nodeValue);
		                                                        }
		                                                }
		                                        }

		                                        // FILTERS maps each filter's NAME text to a map
		                                        // holding "ENABLED" (its enabled attribute),
		                                        // "MUSE_MARKERS" (the set of its MARKER texts) and,
		                                        // when present, "NAVIGATION_FILTERS" (each
		                                        // NAVIGATION_FILTER text mapped to its enabled
		                                        // attribute); isFilterEnabled and getFilterMarkers
		                                        // read this shape.
		                                        if (node.getNodeName().equals("FILTERS") && node.hasChildNodes())
												{
		                                            HashMap filterProps = null;
		                                            HashMap filters = new HashMap();
							                        proxyServices.put("FILTERS", filters);
													for (Node filterNode = node.getFirstChild(); filterNode!=null; filterNode = filterNode.getNextSibling())
													{
														// Skips text nodes and other non-element siblings
														// between the filter elements.
														for (;filterNode != null && !(filterNode instanceof Element);filterNode = filterNode.getNextSibling());
														if (filterNode == null)
														{
															break;
														}
						                                String filterName = ((Element)filterNode).getElementsByTagName("NAME").item(0).getFirstChild().getNodeValue();
						                                filterProps = new HashMap();
						                                filters.put(filterName, filterProps);
						                                filterProps.put("ENABLED", ((Element)filterNode).getAttribute("enabled"));
						                                NodeList navigationFilters = null;

						                                markers = ((Element)filterNode).getElementsByTagName("MARKER");
						                                int length = markers.getLength();
						                                HashSet museMarkers = new HashSet();
						                                for (int i = 0; i < length; i++)
						                                {
						                                	if (	markers.item(i) != null &&
						                                			markers.item(i).getFirstChild() != null)
						                                	{
						                                		museMarkers.add(markers.item(i).getFirstChild().getNodeValue());
						                                	}
						                                }
						                                filterProps.put("MUSE_MARKERS", museMarkers);

						                                navigationFilters = ((Element) filterNode).getElementsByTagName("NAVIGATION_FILTER");
						                                if (navigationFilters != null && navigationFilters.getLength() > 0)
						                                {
						                                    length = navigationFilters.getLength();
						                                    HashMap bms = new HashMap();
						                                    filterProps.put("NAVIGATION_FILTERS", bms);
						                                    for(int i = 0; i < length; i++)
						                                    {
						                                            bms.put(navigationFilters.item(i).getFirstChild().getNodeValue(), 
						                                                    ((Element)navigationFilters.item(i)).getAttribute("enabled"));
						                                    }
						                                }
                                                    }
													// continue keeps the FILTERS element from also being
													// stored as a plain value below.
													continue;
												}
                                            
		                                        if (node.getNodeName().equals("CONSTANTS") && node.hasChildNodes())
		                                        {
		                                            Constants.initConstants((Element)node, requester);
		                                        }
		                                        else if (node.getFirstChild() != null)
		                                        {
													proxyServices.put(node.getNodeName(), node.getFirstChild().getNodeValue());
		                                        }
											}
										}
									}
		                        	// Publishes on the requester that the short-URL service is
		                        	// available, which getTinyURLs checks before posting.
		                        	if (isFilterEnabled("com.soldetix.muse.proxy.filter.TinyURL", proxyServices))
	                        		{
	                        			requester.setLocalProperty("TinyURLGeneratorAvailable", "yes");
	                        		}
		                        	proxyServices.put("ServicesAvailable", "true");
		                        	if (log != null)
									{
		                            	log.log(ICELog.DEBUG, requester, "Finished to parse the Navigation Manager constants and active filters.");
									}      	    
								}
							}
						}
					}
					catch (Throwable th)
					{
						if (log != null)
						{
	                        log.log(ICELog.DEBUG, requester, getStackTrace(th));
						}
					}
					if ((!foundValidMNM) && (log != null))
					{
	                	log.log(ICELog.NOTICE, requester, "Cannot get proxy services for the host: \"" + currentNavigationManager + "\"");
					}
				}
				// The winning manager's host:port and scheme are cached for
				// modifyURLsForMNMMultiLevel, and cookies changed by its responses are saved back
				// on the requester.
				if (foundValidMNM && currentNavigationManager != null)
				{
					proxyServices.put("NavigationManager", currentNavigationManager);
					proxyServices.put("NavigationManagerScheme", scheme);
					if (	currentNavigationManagerCookies != null &&
							!currentNavigationManagerCookies.equals(navigationManagerCookies))
					{
						navigationManagerCookies = currentNavigationManagerCookies;
						synchronized (requester)
						{
							requester.setLocalProperty("NavigationManagerCookies", navigationManagerCookies);
						}
					}
				}
				// No candidate answered, so "false" is recorded and later calls return null
				// without network traffic.
				if (proxyServices.get("ServicesAvailable") == null)
				{
					proxyServices.put("ServicesAvailable", "false");
				    return null;
				}
			}
		}
	    if (proxyServices.isEmpty())
	    	return null;
	    return proxyServices;
    }

    /**
     * A filter counts as enabled when its own ENABLED value is "true", or when any filter lists it
     * under NAVIGATION_FILTERS with "true". A null map, or one without FILTERS, gives false.
     */
    public static boolean isFilterEnabled(String filterClassName, HashMap proxyServices)
    {
    	if (proxyServices == null)
    		return false;
    	HashMap proxyFilters = (HashMap) proxyServices.get("FILTERS");
    	if (proxyFilters != null)
    	{
    		HashMap filterProps = (HashMap) proxyFilters.get(filterClassName);
            if (filterProps != null && ((String) filterProps.get("ENABLED")).equals("true"))
                return true;
            Iterator it = proxyFilters.values().iterator();
            while (it.hasNext())
            {
                filterProps = (HashMap) it.next();
                HashMap navigationFilters = (HashMap) filterProps.get("NAVIGATION_FILTERS");
                if (navigationFilters != null)
                {
                    String enabled = (String)navigationFilters.get(filterClassName);
                    if (enabled != null && enabled.equals("true"))
                    {
                        return true;
                    }
                }
            }
    	}
        return false;
    }
    
    /**
     * Returns the MARKER texts the manager listed for the filter, or null when the map, the filter
     * list or the filter is missing.
     */
    public static HashSet getFilterMarkers(String filterClassName, HashMap proxyServices)
    {
    	if (proxyServices == null)
    		return null;
    	HashMap proxyFilters = (HashMap) proxyServices.get("FILTERS");
    	if (proxyFilters != null)
    	{
    		HashMap filterProps = (HashMap) proxyFilters.get(filterClassName);
            if (filterProps != null)
                return (HashSet) filterProps.get("MUSE_MARKERS");
    	}
        return null;
    }
    
    /**
     * Posts a batch of long URLs to the manager's /TinyURLGenerator and returns the reply split
     * into lines, one short URL per entry in the order they were sent. It returns null when the
     * requester lacks the "TinyURLGeneratorAvailable" flag, when the reply is not a 200 with
     * "TinyURLGenerator-Status: Success", or when anything throws. The request reuses the saved
     * manager cookies, saves any new ones back, and adds the ID keyword as a query parameter when
     * an ID is known.
     */
    private static String[] getTinyURLs(ICEProcessingModule requester, String postString, String navigationManagerAddress, String museProxyID, String scheme)
    {
    	String[] tinyURLs = null;	
		String tinyURLGeneratorAvailable = (String)requester.getLocalProperty("TinyURLGeneratorAvailable");
		if (tinyURLGeneratorAvailable != null && tinyURLGeneratorAvailable.equals("yes"))
		{
			URLConnection connection = null;
			String navigationManagerCookies = "";
			synchronized (requester)
			{
				navigationManagerCookies = (String)requester.getLocalProperty("NavigationManagerCookies");
			}
			if (navigationManagerCookies == null)
			{
				navigationManagerCookies = "";
			}
			String currentNavigationManagerCookies = navigationManagerCookies;
			try
    		{
				String url = scheme + navigationManagerAddress + "/TinyURLGenerator";
				if (museProxyID != null && museProxyID.length() > 0)
				{
					url += "?" + Constants.getProperty("ID_KEYWORD") + "=" + museProxyID;
				}
		        URL tinyURLGenerator = new URL(url);
				String currentUrl = tinyURLGenerator.toString();
				connection = tinyURLGenerator.openConnection();
				if (connection != null)
				{
	                if ( connection instanceof HttpsURLConnection )
	                {
	                        HttpsURLConnection sslAgent = (HttpsURLConnection)connection;
	                                // set the factory used for creating SSLSockets
	                        if ( sslSocketFactory != null )
	                                sslAgent.setSSLSocketFactory(sslSocketFactory);
	                        // set the verifier used to determine after handshake time
	                        // if the connection url matches the one provided by HttpsURLConnection
	                        if ( sslHostnameVerifier != null )
	                                sslAgent.setHostnameVerifier(sslHostnameVerifier);
	                }
                    if (!Constants.isTinyURLSecurityHeaderIdDeprecated())
                    {
                        // Unless Constants marks it as deprecated, a "MuseKey" header carries the
                        // MD5 of "TinyURLGenerator" followed by the post body's length in decimal.
                        // Each digest byte is written with Integer.toHexString and no zero
                        // padding, so the byte 0x0A contributes just "a".
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        byte[] urlID = md.digest(("TinyURLGenerator" + postString.length()).getBytes());
                        StringBuffer hexString = new StringBuffer();
                        for (int j=0;j<urlID.length;j++)
                            hexString.append(Integer.toHexString(0xFF & urlID[j]));

						connection.setRequestProperty("MuseKey", hexString.toString());
                    }

					if (currentNavigationManagerCookies.length() > 0)
					{
			            String currentNavigationManagerCookiesForUrl = getCookieForUrlInternal(requester, currentNavigationManagerCookies, currentUrl, false);
						if (currentNavigationManagerCookiesForUrl != null && currentNavigationManagerCookiesForUrl.length() > 0)
						{
							connection.setRequestProperty("Cookie", currentNavigationManagerCookiesForUrl);
						}
					}
                    
					// Enabling output makes the connection send a POST; the body is written with
					// the platform default charset.
					connection.setDoOutput(true);
					PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream()));
					out.print(postString);
					out.flush();
					out.close();
					if (((HttpURLConnection)connection).getResponseCode() == 200)
                    {
                        String status = connection.getHeaderField("TinyURLGenerator-Status");
    	                if (status != null && status.equals("Success"))
                        {
                                String headerField = null;
								String headerFieldKey = null;
								for (int k = 1; (headerFieldKey = connection.getHeaderFieldKey(k)) != null; k++)
								{
									headerField = connection.getHeaderField(k);
									if (headerFieldKey.compareToIgnoreCase("Set-Cookie") == 0)
									{
										currentNavigationManagerCookies = updateCookieInternal(requester, currentNavigationManagerCookies, headerField, currentUrl);
									}
								}
	                            StringBuffer content = new StringBuffer();
                            	InputStream inputStream = connection.getInputStream();
                                BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
                                int bufferCount = 0;
                                char[] buf = new char[8192];

	                            while((bufferCount = input.read(buf)) > 0)
	                                    content.append(buf, 0, bufferCount);

	                            input.close();
                            
                                // The body is split on Constants.CRLF, used as a regular
                                // expression, and String.split drops trailing empty lines.
                                tinyURLs = content.toString().split(Constants.CRLF);
                        }
                    }
					if (	currentNavigationManagerCookies != null &&
							!currentNavigationManagerCookies.equals(navigationManagerCookies))
					{
						navigationManagerCookies = currentNavigationManagerCookies;
						synchronized (requester)
						{
							requester.setLocalProperty("NavigationManagerCookies", navigationManagerCookies);
						}
					}
				}
    		}
    		catch (Throwable th)
    		{
    		}
		}
		return tinyURLs;
    }

    /**
     * Convenience overloads: a requester not given is null, useNavigationManager defaults to
     * "yes", and source, sections and the PAC URL default to null.
     */
    public static ICERecord modifyURLsForMNM(ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy)
    {
    	return modifyURLsForMNM(null, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, "yes", (String)null);
    }

    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy)
    {
    	return modifyURLsForMNM(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, "yes", (String)null);
    }

    public static ICERecord modifyURLsForMNM(ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager)
    {
    	return modifyURLsForMNM(null, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, (String)null);
    }

    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String source)
    {
    	return modifyURLsForMNM(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, source, (String[])null, (URL)null);
    }

    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String[] sections)
    {
    	return modifyURLsForMNM(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, (String)null, sections, (URL)null);
    }

    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String source, String[] sections)
    {
    	return modifyURLsForMNM(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, source, sections, (URL)null);
    }

    /**
     * Entry point for rewriting a record's URL fields; null sections mean DATA and IDR. Records
     * whose ICERecord class exposes isMultiLevel(Object) go to modifyURLsForMNMMultiLevel, which
     * works on the XML tree; otherwise the field-name-based loop below rewrites each URL field
     * value in place.
     */
    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String source, String[] sections, URL navigationManagerPAC)
    {
    	if (sections == null)
    	{
    		sections = defaultICERecordSectionsRewritten;
    	}

        try
        {
            // The reflection probe only checks that the method exists and never invokes it; any
            // lookup failure falls through to the loop below.
            Method isMultiLevel = ICERecord.class.getMethod("isMultiLevel", new Class[] {Object.class});
            if (isMultiLevel != null)
            {
                return modifyURLsForMNMMultiLevel(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, source, sections, navigationManagerPAC);
            }
        }
        catch (NoSuchMethodException ex)
        {
        }
        catch (SecurityException whatever)
        {
        }
        catch (Throwable th)
        {
        }

    	HashSet<String> sourcesOfMarkersToRemove = new HashSet<String>();
    	String theHost = null;

		ArrayList<RewritingProxyMarkerData> mnmFields = new ArrayList<RewritingProxyMarkerData>();
	    RewritingProxyMarkerData mnmFieldProperties = null;

        // This path always offers the same five markers, each filled per URL from the record
        // fields named in its inputFieldNames.
        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                new String[]{"COOKIE"},
                Constants.getProperty("COOKIE_PARAMETER"));
        mnmFields.add(mnmFieldProperties);

        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                new String[]{"REFERER"},
                Constants.getProperty("REFERER_PARAMETER"));
        mnmFields.add(mnmFieldProperties);

        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                new String[]{"HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD"},
                Constants.getProperty("AUTHORIZATION_PARAMETER"));
        mnmFields.add(mnmFieldProperties);

        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                new String[]{"PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD"},
                Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
        mnmFields.add(mnmFieldProperties);

        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                new String[]{"ENCODING"},
                Constants.getProperty("ENCODING_PARAMETER"));
        mnmFields.add(mnmFieldProperties);

		String mnmFieldValue = null;

    	// Rewritten fields are re-added with this extra qualifier, and fields that already carry
    	// it are skipped, so a second run does not rewrite a URL twice.
    	String rewritingProxyAttribute = "[@rewritingProxy=\"MNM\"]";

	for ( int section = 0; section < sections.length; section++ )
	{

			// get the field names from the record
			String []fieldNames = record.getQualifiedFieldNames(sections[section]);

			if (fieldNames != null)
			{
			    		// process every field name
			    		StringBuffer b = new StringBuffer ("FIELD NAMES (" + sections[section]+  "): ");
			    		for (int fieldNum = 0; fieldNum < fieldNames.length; ++fieldNum)
                        {
                                // we process only the fields that represent urls -> they must have by default the attribute scheme="URL"
                                // and another condition is for avoiding to reprocess an url that was ready processed
                                if (	fieldNames[fieldNum].indexOf("[@scheme=\"URL\"]") != -1 &&
                                    	fieldNames[fieldNum].indexOf(rewritingProxyAttribute) <= -1)
                                {
                                        // get field name without the section name and the attribute
                                        String name = new String(sections[section] + ":" + fieldNames[fieldNum]);
                                        b.append(name);
                                        b.append(", ");

                                        // get the values of the field -> urls
                                        String[] urls = record.getFields(name);

                                        // for every url we must do the proper transformation
                                        for (int urlNum = 0; urls != null && urlNum < urls.length; ++urlNum)
                                        {
                                                String url = urls[urlNum];
                                                if (url != null && url.length() > 0)
                                                {
                                                        // When the field has a source qualifier that differs
                                                        // from the record's own source, markers are read
                                                        // only from DATA fields qualified with that source;
                                                        // otherwise the field qualified with the record's
                                                        // source is tried first and the unqualified field
                                                        // second.
                                                        String recordSource = record.getSource();
                                                        String currentSource = getSourceFromFieldName(fieldNames[fieldNum]);
                                                        if (currentSource != null && !currentSource.equals(recordSource))
                                                        {
                                                                for (int i = 0; i < mnmFields.size(); i++)
                                                                {
                                                                        RewritingProxyMarkerData fieldProps = mnmFields.get(i);
                                                                        RewritingProxyMarkerType mnmFieldType = fieldProps.markerType;
                                                                        String[] currentInputFieldNames = fieldProps.inputFieldNames;
                                                                        if (currentInputFieldNames != null)
                                                                        {
																			mnmFieldValue = null;
                                                                            // Each marker value is cleared before it is filled,
                                                                            // so a value from the previous URL does not carry
                                                                            // over to the next one.
                                                                            fieldProps.markerValue = null;
                                                                            mnmFieldValue = record.getField("DATA:" + currentInputFieldNames[0] + "[@source=\"" + currentSource + "\"]");
                                                                            if (mnmFieldValue != null && mnmFieldValue.length() > 0 && mnmFieldType.equals(RewritingProxyMarkerType.HOST))
                                                                            {
                                                                                    mnmFieldValue = getProxyHost(mnmFieldValue);
                                                                            }
                                                                            // An authorization pair becomes "Basic " plus the
                                                                            // base64 of "user:password" when both fields exist.
                                                                            if (	(currentInputFieldNames[0].equals("HTTP_AUTHORIZATION_USER_NAME") && currentInputFieldNames[1].equals("HTTP_AUTHORIZATION_USER_PASSWORD")) ||
                                                                                            (currentInputFieldNames[0].equals("PROXY_AUTHORIZATION_USER_NAME") && currentInputFieldNames[1].equals("PROXY_AUTHORIZATION_USER_PASSWORD"))
                                                                                )
                                                                            {
                                                                                    String userName = mnmFieldValue;
                                                                                    String userPassword = record.getField("DATA:" + currentInputFieldNames[1] + "[@source=\"" + currentSource + "\"]");
                                                                                    String authorization = null;
                                                                                    if (userName != null && userPassword != null)
                                                                                    {
                                                                                            authorization = "Basic " + ICEBase64.encode(new String(userName + ":" + userPassword).getBytes());

                                                                                    }
                                                                                    fieldProps.markerValue = authorization;
																				}
                                                                            if (fieldProps.markerValue == null)
                                                                            {
                                                                                    fieldProps.markerValue = mnmFieldValue;

                                                                            }
                                                                        }
                                                                }
                                                        }
                                                        else
                                                        {
                                                                for (int i = 0; i < mnmFields.size(); i++)
                                                                {
                                                                        RewritingProxyMarkerData fieldProps = mnmFields.get(i);
                                                                        RewritingProxyMarkerType mnmFieldType = fieldProps.markerType;
                                                                        String[] currentInputFieldNames = fieldProps.inputFieldNames;
                                                                        if (currentInputFieldNames != null)
                                                                        {
																			mnmFieldValue = null;
                                                                            fieldProps.markerValue = null;
                                                                            mnmFieldValue = record.getField("DATA:" + currentInputFieldNames[0] + "[@source=\"" + recordSource + "\"]");
                                                                            if (mnmFieldValue == null)
                                                                            {
                                                                                    mnmFieldValue = record.getField("DATA:" + currentInputFieldNames[0]);
                                                                            }
                                                                            if (mnmFieldValue != null && mnmFieldValue.length() > 0 && mnmFieldType.equals(RewritingProxyMarkerType.HOST))
                                                                            {
                                                                                    mnmFieldValue = getProxyHost(mnmFieldValue);
                                                                            }
                                                                            if (	(currentInputFieldNames[0].equals("HTTP_AUTHORIZATION_USER_NAME") && currentInputFieldNames[1].equals("HTTP_AUTHORIZATION_USER_PASSWORD")) ||
                                                                                            (currentInputFieldNames[0].equals("PROXY_AUTHORIZATION_USER_NAME") && currentInputFieldNames[1].equals("PROXY_AUTHORIZATION_USER_PASSWORD"))
                                                                                )
                                                                            {
                                                                                    String userName = mnmFieldValue;
                                                                                    String userPassword = record.getField("DATA:" + currentInputFieldNames[1]);
                                                                                    String authorization = null;
                                                                                    if (userName != null && userPassword != null)
                                                                                    {
                                                                                            authorization = "Basic " + ICEBase64.encode(new String(userName + ":" + userPassword).getBytes());
                                                                                    }
                                                                                    fieldProps.markerValue = authorization;
                                                                            }
                                                                            if (fieldProps.markerValue == null)
                                                                            {
                                                                                    fieldProps.markerValue = mnmFieldValue;
                                                                            }
                                                                        }
                                                                }
                                                        }
                                                        // Rewriting happens only when useNavigationManager
                                                        // is "yes" and the mode is not "none"; otherwise the
                                                        // URL keeps its value but is still re-added with the
                                                        // rewritingProxy qualifier.
                                                        if (useNavigationManager.equalsIgnoreCase("yes") && !navigationManagerMode.equalsIgnoreCase("none"))
                                                        {
                                                                theHost = urlForMNM(url, navigationManagerHost, navigationManagerPort, navigationManagerMode);
                                                                if (theHost != null)
                                                                {
                                                                        // correctURL makes sure a '/' separates the host
                                                                        // before encodeMNMurl splits the URL apart.
                                                                        url = correctURL(url);
                                                                        url = encodeMNMurl(url, theHost, mnmFields);
                                                                }
                                                        }
                                                        // remove old field name
                                                        record.removeField(name);
                                                        record.addField(name+rewritingProxyAttribute,url);
                                                }
                                        } //for URLs
                                } //if URL field
                        } //for fields

            } // if fields
	} // for sections

	Iterator<String> it = sourcesOfMarkersToRemove.iterator();
	while (it.hasNext())
	{
		String markerSource = it.next();
		if ("".equals(markerSource))
		{
			for (int i = 0; i < mnmFields.size(); i++)
			{
				RewritingProxyMarkerData fieldProps = mnmFields.get(i);
				String[] currentInputFieldNames = fieldProps.inputFieldNames;
				if (currentInputFieldNames != null)
				{
					for (int j = 0; j < currentInputFieldNames.length; j++)
					{
						record.removeField("DATA:" + currentInputFieldNames[j]);
					}
				}
			}
			for (int i = 0; i < mnmFields.size(); i++)
			{
				RewritingProxyMarkerData fieldProps = mnmFields.get(i);
				String[] currentInputFieldNames = fieldProps.inputFieldNames;
				if (currentInputFieldNames != null)
				{
					for (int j = 0; j < currentInputFieldNames.length; j++)
					{
						record.removeField("DATA:" + currentInputFieldNames[j] + "[@source=\"" + markerSource + "\"]");
					}
				}
			}
		}
	}
	return record;
    }

    /**
     * Rewrites URL fields by walking the record's XML document. The method resolves the manager
     * address through getProxyServices, builds the marker list from the filters the manager
     * reports as enabled (or a fixed list when there is no services map and the core is older),
     * and strips the "appRoot:" and "sourceID:" entries out of the mode. It then collects URL
     * elements and marker elements breadth-first, rewrites each URL with encodeMNMurl, and finally
     * swaps long URLs and POST URLs for short ones from getTinyURLs. Once any URL has been
     * rewritten, the marker elements are removed from the document, since their values have been
     * copied into the URLs.
     */
    public static ICERecord modifyURLsForMNMMultiLevel(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String source, String[] sections, URL navigationManagerPAC)
    {
        String mnmHost = navigationManagerHost + ":" + navigationManagerPort;
		ArrayList<RewritingProxyMarkerData> mnmFields = new ArrayList<RewritingProxyMarkerData>();
        RewritingProxyMarkerData mnmFieldProperties = null;

        boolean mnmHostIsResolved = false;
        HashMap proxyServices = null;
        proxyServices = getProxyServices(requester, mnmHost, navigationManagerPAC);
        String scheme = HTTP_PROTOCOL;
        // With a services map, the cached manager address and scheme replace the configured ones;
        // a map without "NavigationManager" keeps the configured address minus any scheme prefix.
        if (proxyServices != null)
        {
        	String tmpMnmHost = (String)proxyServices.get("NavigationManager");
        	if (tmpMnmHost != null)
        	{
	        	mnmHost = tmpMnmHost;
	        	scheme = (String)proxyServices.get("NavigationManagerScheme");
	        	mnmHostIsResolved = true;
        	}
        	else
        	{
				int pos = mnmHost.indexOf(HTTPS_PROTOCOL);
				if (pos == 0)
				{
					mnmHost = mnmHost.substring(HTTPS_PROTOCOL.length());
					scheme = HTTPS_PROTOCOL;
				}
				else
				{
					pos = mnmHost.indexOf(HTTP_PROTOCOL);
					if (pos == 0)
					{
						mnmHost = mnmHost.substring(HTTP_PROTOCOL.length());
					}
				}
        	}
        }
        else
        {
	        // There is no services map although the core is recent enough to fetch one, so the
	        // record is returned untouched.
	        if (ICECore.getVersion().compareTo(FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES) >= 0)
	        	return record;
        }
        // The address is split back into host and port. Port 80 is used when there is no ':' or
        // when the port is not a number; for example, "host:abc" gives the host "host" and port
        // 80.
        navigationManagerHost = mnmHost;
        navigationManagerPort = 80;
        int first = mnmHost.indexOf(":");
        if (first != -1)
        {
        	navigationManagerHost = mnmHost.substring(0, first);
        	String navigationManagerPortString = mnmHost.substring(first + ":".length());
        	try
        	{
        		navigationManagerPort = Integer.parseInt(navigationManagerPortString);
        	}
        	catch (NumberFormatException wne)
        	{
        	}
        }
        // Only a configured, unresolved address goes through getProxyHost; if that lookup fails,
        // the host becomes null while mnmHost keeps the earlier text.
        if (!mnmHostIsResolved)
        {
        	navigationManagerHost = getProxyHost(navigationManagerHost);
            if (navigationManagerHost != null)
            {
            	mnmHost =  navigationManagerHost + ":" + navigationManagerPort;
            }
        }
    	String museProxyID = "";
	    // Each enabled filter contributes the markers it needs, in this order. The order matters
	    // below: PROXY_HOST is filled before PROXY_PORT and PROXY_AUTHORIZATION, and those two are
	    // dropped when the proxy host equals the manager host.
	    if (proxyServices != null)
	    {
		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseCookie", proxyServices))
		    {
		        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
		                new String[]{"COOKIE"},
		                Constants.getProperty("COOKIE_PARAMETER"));
		        mnmFields.add(mnmFieldProperties);
		    }
		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseReferer", proxyServices))
		    {
		        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
		                new String[]{"REFERER"},
		                Constants.getProperty("REFERER_PARAMETER"));
		        mnmFields.add(mnmFieldProperties);
		    }
		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseAuthorization", proxyServices))
		    {
                // A filter's marker set may list a marker either by its bare name or as the first
                // marker prefix plus the name plus "="; both forms are accepted.
                HashSet currentFilterMarkers = getFilterMarkers("com.soldetix.muse.proxy.filter.HeaderMuseAuthorization", proxyServices);
                if (currentFilterMarkers != null && 
                		(currentFilterMarkers.contains(Constants.getProperty("AUTHORIZATION_PARAMETER")) ||
                		 currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("AUTHORIZATION_PARAMETER") + "=") ) )
                {
			        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
			                new String[]{"HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD"},
			                Constants.getProperty("AUTHORIZATION_PARAMETER"));
			        mnmFields.add(mnmFieldProperties);
                }
                if (currentFilterMarkers != null && 
                		(currentFilterMarkers.contains(Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER")) ||
                         currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER") + "=") ) )
                {
			        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
			                new String[]{"HTTP_AUTHORIZATION_SCHEME"},
			                Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER"));
			        mnmFields.add(mnmFieldProperties);
                }
		    }
		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseCharset", proxyServices))
		    {
		        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
		                new String[]{"ENCODING"},
		                Constants.getProperty("ENCODING_PARAMETER"));
		        mnmFields.add(mnmFieldProperties);
		    }
		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.ProxyChain", proxyServices))
		    {
                HashSet currentFilterMarkers = getFilterMarkers("com.soldetix.muse.proxy.filter.ProxyChain", proxyServices);
                if (currentFilterMarkers != null && 
                		(currentFilterMarkers.contains(Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER")) ||
                		 currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER") + "=") ))
                {
			        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
			                new String[]{"PROXY_AUTHORIZATION_SCHEME"},
			                Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER"));
			        mnmFields.add(mnmFieldProperties);
                }
                if (currentFilterMarkers != null && 
                		(currentFilterMarkers.contains(Constants.getProperty("PROXY_HOST_PARAMETER")) ||
                		 currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("PROXY_HOST_PARAMETER") + "=") ))
                {
			        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.HOST,
			                new String[]{"PROXY_HOST"},
			                Constants.getProperty("PROXY_HOST_PARAMETER"));
			        mnmFields.add(mnmFieldProperties);
                }
                if (currentFilterMarkers != null && 
                		(currentFilterMarkers.contains(Constants.getProperty("PROXY_PORT_PARAMETER")) ||
                		 currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("PROXY_PORT_PARAMETER") + "=") ))
                {
					mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.NUMBER,
			                new String[]{"PROXY_PORT"},
			                Constants.getProperty("PROXY_PORT_PARAMETER"));
			        mnmFields.add(mnmFieldProperties);
                }
    		    if (currentFilterMarkers != null && 
    		    		(currentFilterMarkers.contains(Constants.getProperty("PROXY_PAC_PARAMETER")) ||
   		                 currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("PROXY_PAC_PARAMETER") + "=") ))
    		    {
    		        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.URL,
    		                new String[]{"PROXY_PAC"},
    		                Constants.getProperty("PROXY_PAC_PARAMETER"));
    		        mnmFields.add(mnmFieldProperties);
    		    }
            }
		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseProxyAuthorization", proxyServices))
		    {
		        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
		                new String[]{"PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD"},
		                Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
		        mnmFields.add(mnmFieldProperties);
		    }
		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.MuseUID", proxyServices))
		    {
		        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
		                new String[]{"MUSE_SESSION_UID"},
		                Constants.getProperty("SESSION_UID_PARAMETER"));
		        mnmFields.add(mnmFieldProperties);
		    }

		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken", proxyServices))
		    {
				// The authentication token marker has no input fields; its value comes straight
				// from the services map, and the record-filling loop below never overwrites it.
				String authenticationToken = (String)proxyServices.get("AUTHENTICATION_TOKEN");
				if (authenticationToken != null && authenticationToken.length() > 0)
				{
			        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
			                (String[])null,
			                Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"), authenticationToken);
			        mnmFields.add(mnmFieldProperties);
				}
		    }

		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.MuseSourceID", proxyServices))
		    {
		        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
		                new String[]{"MUSE_SOURCE_ID"},
		                Constants.getProperty("SOURCE_ID_PARAMETER"));
		        mnmFields.add(mnmFieldProperties);
		    }

		    // The manager ID is not a marker at this point. It is inserted as the first marker
		    // later, only when there are URLs to rewrite, and it is also sent to the short-URL
		    // service.
		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.MuseProxyID", proxyServices))
		    {
				museProxyID = (String)proxyServices.get("ID");
				if (museProxyID == null)
					museProxyID = "";
			}

		    if (isFilterEnabled("com.soldetix.muse.proxy.filter.NavigationManagerMode", proxyServices))
		    {
				mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
		                new String[]{"NAVIGATION_MANAGER_MODE"},
		                Constants.getProperty("NAVIGATION_MANAGER_MODE"));
		        mnmFields.add(mnmFieldProperties);
		    }
    	} else
        {
            // Used when there is no services map and the core is older: a fixed list of cookie,
            // referer, authorization, encoding and proxy authorization markers.
            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                    new String[]{"COOKIE"},
                    Constants.getProperty("COOKIE_PARAMETER"));
            mnmFields.add(mnmFieldProperties);

            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                    new String[]{"REFERER"},
                    Constants.getProperty("REFERER_PARAMETER"));
            mnmFields.add(mnmFieldProperties);

            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                    new String[]{"HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD"},
                    Constants.getProperty("AUTHORIZATION_PARAMETER"));
            mnmFields.add(mnmFieldProperties);

            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                    new String[]{"ENCODING"},
                    Constants.getProperty("ENCODING_PARAMETER"));
            mnmFields.add(mnmFieldProperties);

            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                    new String[] {"PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD"},
                    Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
            mnmFields.add(mnmFieldProperties);
        }

        String appRoot = null;
        String sourceID = null;
        // Removes the "appRoot:" and "sourceID:" entries from the comma-separated mode and stores
        // them in the MUSE_APP_ROOT and MUSE_SOURCE_ID record fields; appRoot also adds an
        // application-root marker. When either entry was present, the remaining entries are joined
        // again and stored as NAVIGATION_MANAGER_MODE, and MUSE_SOURCE_ID is removed if an appRoot
        // came without a sourceID. Example: "appRoot:/app,*.example.com,sourceID:S1" leaves the
        // mode "*.example.com", appRoot "/app" and source ID "S1".
        if (navigationManagerMode != null)
        {
            StringBuilder sb = new StringBuilder(navigationManagerMode.length());
            boolean delim = false;
            boolean dirty = false;
            String[] patterns = navigationManagerMode.split(",");
            for (String pattern: patterns)
            {
                if (pattern.trim().startsWith("appRoot:"))
                {
                    dirty = true;
                    appRoot = pattern.trim().substring("appRoot:".length()).trim();
                    record.setField("MUSE_APP_ROOT", appRoot);
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                            new String[]{"MUSE_APP_ROOT"},
                            Constants.getProperty("APPLICATION_ROOT_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
                else
                if (pattern.trim().startsWith("sourceID:"))
                {
                    dirty = true;
                    sourceID = pattern.trim().substring("sourceID:".length()).trim();
                    record.setField("MUSE_SOURCE_ID", sourceID);
                }
                else
                {
                    if (delim)
                        sb.append(",");
                    else
                        delim = true;
                    sb.append(pattern);
                }
            }
            if (dirty)
            {
                navigationManagerMode = sb.toString();
                record.setField("NAVIGATION_MANAGER_MODE", navigationManagerMode);
                if (appRoot != null && appRoot.trim().length()>0 && (sourceID == null || sourceID.trim().length() == 0))
                {
                    record.removeField("MUSE_SOURCE_ID");
                }
            }
        }

		Node mnmFieldNode = null;
		Node mnmFieldChildNode = null;

		// largeURLNodes and originalURLs are parallel lists: the text node of each URL routed to
		// the short-URL service, and the rewritten long URL that node gets if no short URL comes
		// back.
		Vector<Node> largeURLNodes = new Vector<Node>();
		Vector<String> originalURLs = new Vector<String>();

		StringBuffer tinyURLsPostString = new StringBuffer();

    	// treeTraverseQueue drives a breadth-first walk of each section, urlsToBeProcessedQueue
    	// keeps the URL elements in document order, and markersToBeProcessedHash maps an element
    	// name to the last marker element seen with that name.
    	LinkedList<Node> treeTraverseQueue = new LinkedList<Node>();
    	LinkedList<Node> urlsToBeProcessedQueue = new LinkedList<Node>();
    	HashMap<String, Node> markersToBeProcessedHash = new HashMap<String, Node>();

        ICEXmlRecord rec = null;
		if (record instanceof ICEXmlRecord)
			rec = (ICEXmlRecord) record;

    	String rewritingProxyAttribute = "[@rewritingProxy=\"MNM\"]";
	    Document doc = rec.getXmlDocument();
		if (doc != null)
		{
			for (int section = 0; section < sections.length; section++)
			{
				// get the root tag
				Element sectionRootNode = ICEXmlUtil.goToSection(sections[section], doc.getDocumentElement());
				if (sectionRootNode != null)
				{
					Node currentRoot = sectionRootNode;
					Node currentNode = null;
					boolean moreNodes = true;
				        // traverse section tree to find nodes that must be processed
					while (moreNodes)
					{
						moreNodes = false;
						// Each pass lists the children of currentRoot and queues every element
						// child; the next pass takes the oldest queued element, so the walk ends
						// once every element's children have been listed.
						currentNode = currentRoot.getFirstChild();

						while (currentNode != null)
						{
							if (currentNode.getNodeType() == Node.ELEMENT_NODE)
							{
								treeTraverseQueue.add(currentNode);
								Element field = (Element)currentNode;
								String fieldName = field.getNodeName();
								String fieldNameWithAttributes = getFieldNameFromNode(field);
								boolean code = false;
								// An element is of interest if it is an unrewritten URL field with
								// non-empty text, or if its name matches the input field name of
								// any marker.
								if (!code && fieldNameWithAttributes.indexOf("[@scheme=\"URL\"]") != -1 &&
										fieldNameWithAttributes.indexOf(rewritingProxyAttribute) == -1)
                                {
                                    Node child = field.getFirstChild();
                                    if (child!=null)
                                    {
                                        String fieldValue = child.getNodeValue();
                                        if (fieldValue!=null && fieldValue.length()>0)
                                            code = true;
                                    }
								}
								for (int i = 0; !code && i < mnmFields.size(); i++)
								{
									RewritingProxyMarkerData fieldProps = mnmFields.get(i);
									String[] currentInputFieldNames = fieldProps.inputFieldNames;
									if (currentInputFieldNames != null)
									{
										for (int j = 0; j < currentInputFieldNames.length; j++)
										{
											if (fieldName.equals(currentInputFieldNames[j]))
											{
												code = true;
											}
										}
									}
								}
								if (code)
								{
									// With no source given, only elements without a source
									// attribute are used; with a source, only elements whose
									// source attribute equals it. URL fields are queued, and
									// marker fields are indexed by name.
									if (source == null)
									{
										if (fieldNameWithAttributes.indexOf("[@source") == -1)
										{
											if (fieldNameWithAttributes.indexOf("[@scheme=\"URL\"]") != -1)
											{
												urlsToBeProcessedQueue.add(currentNode);
											}
											else
											{
												markersToBeProcessedHash.put(fieldName, currentNode);
											}
										}
									}
									else
									{
										if (fieldNameWithAttributes.indexOf("[@source") != -1 &&
												field.getAttribute("source").equals(source) )
										{
											if (fieldNameWithAttributes.indexOf("[@scheme=\"URL\"]") != -1)
											{
												urlsToBeProcessedQueue.add(currentNode);
											}
											else
											{
												markersToBeProcessedHash.put(fieldName, currentNode);
											}
										}
									}
								}
							}
							currentNode = currentNode.getNextSibling();
						}
						if (treeTraverseQueue.size() > 0)
						{
							moreNodes = true;
							currentRoot = treeTraverseQueue.removeFirst();
						}
					}

				}
			}

			if (urlsToBeProcessedQueue.size() > 0)
			{
		        // The manager ID goes first in the marker list, so it is the first marker appended
		        // to every rewritten URL.
		        if (museProxyID.length() > 0)
		        {
		            mnmFields.add(0, new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
		                    (String[])null,
		                    Constants.getProperty("ID_KEYWORD"), museProxyID));
		        }

				boolean proxyHostEqualWithMNMHost = false;
				for (int i = 0; i < mnmFields.size(); i++)
				{
					RewritingProxyMarkerData fieldProps = mnmFields.get(i);
					String[] currentInputFieldNames = fieldProps.inputFieldNames;
					if (currentInputFieldNames != null)
					{
						String mnmFieldValue = null;
						mnmFieldNode = markersToBeProcessedHash.get(currentInputFieldNames[0]);
						if (mnmFieldNode != null)
						{
							mnmFieldChildNode = mnmFieldNode.getFirstChild();
							if (mnmFieldChildNode != null)
							{
								mnmFieldValue = mnmFieldChildNode.getNodeValue();
							}
						}
						// A user name is combined with its paired password as the base64 of
						// "user:password", prefixed with "Basic " unless Constants allows markers
						// without the prefix; if either half is missing, the marker is left
						// unfilled.
						if (	(currentInputFieldNames[0].equals("HTTP_AUTHORIZATION_USER_NAME")) ||
								(currentInputFieldNames[0].equals("PROXY_AUTHORIZATION_USER_NAME"))
							)
						{
							String userName = mnmFieldValue;
							String userPassword = null;
							mnmFieldNode = markersToBeProcessedHash.get(currentInputFieldNames[1]);
							if (mnmFieldNode != null)
							{
								mnmFieldChildNode = mnmFieldNode.getFirstChild();
								if (mnmFieldChildNode != null)
								{
									userPassword = mnmFieldChildNode.getNodeValue();
								}
							}
							String prefix = "";
							if (!Constants.isAuthorizationMarkersWithoutPrefixSupported())
							{
								prefix = "Basic ";
							}
							if (userName != null && userPassword != null)
							{
								mnmFieldValue = prefix + ICEBase64.encode(new String(userName + ":" + userPassword).getBytes());
							}
							else
							{
								mnmFieldValue = null;
							}
						}
						if (mnmFieldValue != null && mnmFieldValue.length() > 0)
						{
							// A proxy host equal to the manager host is dropped and causes the
							// proxy port and proxy authorization to be dropped as well; any other
							// proxy host goes through getProxyHost, so a loopback name becomes a
							// local address.
							if (currentInputFieldNames[0].equals("PROXY_HOST"))
							{
								if (	navigationManagerHost != null &&
										navigationManagerHost.length() > 0 &&
										mnmFieldValue.equals(navigationManagerHost)
									)
								{
									proxyHostEqualWithMNMHost = true;
									mnmFieldValue = null;
								}
								else
								{
									mnmFieldValue = getProxyHost(mnmFieldValue);
								}
							}
							else if (	currentInputFieldNames[0].equals("PROXY_PORT") &&
										proxyHostEqualWithMNMHost
									)
							{
								mnmFieldValue = null;
							}
							else if (	currentInputFieldNames[0].equals("PROXY_AUTHORIZATION_USER_NAME") &&
										proxyHostEqualWithMNMHost
									)
							{
								mnmFieldValue = null;
							}
						}
						// Only non-empty values are stored, so a marker without data keeps the
						// markerValue it already had, and encodeMNMurl skips it if that value is
						// null or empty.
						if (mnmFieldValue != null && mnmFieldValue.length() > 0)
						{
							fieldProps.markerValue = mnmFieldValue;
						}
					}
				}
				boolean atLeastOneURLRewritten = false;
				while (urlsToBeProcessedQueue.size() > 0)
				{
					Element field = (Element)urlsToBeProcessedQueue.removeFirst();
					String fieldNameWithAttributes = getFieldNameFromNode(field);
					String url = field.getFirstChild().getNodeValue();
					String postParameters = null;
					// get the POST parameters in case they exist
					if ( (first = fieldNameWithAttributes.indexOf("[@postParameters=\"")) != -1)
					{
						first += "[@postParameters=\"".length();
						int last = fieldNameWithAttributes.indexOf("\"]", first);
						if (last != -1)
						{
							postParameters = fieldNameWithAttributes.substring(first, last);
							if (postParameters.equalsIgnoreCase("null"))
								postParameters = null;
						}
					}
					if (useNavigationManager.equalsIgnoreCase("yes"))
					{
                        String theHost = null;
                        if ( (postParameters != null && requester!=null) || (appRoot!=null && !appRoot.isEmpty() && navigationManagerMode.trim().length()==0))
                        {
                            // URLs with POST parameters, or an application root without other patterns, are always rewritten
                            theHost = urlForMNM(url, navigationManagerHost, navigationManagerPort, "all");
                        }
                        else
                        {
                            theHost = urlForMNM(url, navigationManagerHost, navigationManagerPort, navigationManagerMode);
                        }
						if (theHost != null)
						{
	                        url = correctURL(url);
							// The scheme chosen by getProxyServices is put in front of host:port,
							// and the rewritingProxy attribute marks the element so that a later
							// pass skips it.
							url = encodeMNMurl(url, scheme + theHost, mnmFields);
	                        field.setAttribute("rewritingProxy", "MNM");
	                        atLeastOneURLRewritten = true;
	                        // URLs longer than MAX_URL_SIZE, or carrying POST parameters, are held
	                        // back for the short-URL service. The request body lists them as
	                        // entries, each opened by a "-" line and holding a "URL=" line and an
	                        // optional "POST_PARAMETERS=" line, all separated by CRLF. Example for
	                        // two entries: "-", "URL=u1", "-", "URL=u2", "POST_PARAMETERS=p",
	                        // followed by the closing "-" that is added later.
	                        if (url.length() > MAX_URL_SIZE || postParameters != null)
	                        {
	                        	if (tinyURLsPostString.length() > 0)
	                        	{
		                        	tinyURLsPostString.append(Constants.CRLF + "-");
	                        	}
	                        	else
	                        	{
		                        	tinyURLsPostString.append("-");
	                        	}
	                        	tinyURLsPostString.append(Constants.CRLF + "URL=" + url);
	                        	if (postParameters != null)
	                        	{
		                        	tinyURLsPostString.append(Constants.CRLF + "POST_PARAMETERS=" + postParameters);
	                        	}
	                        	originalURLs.add(url);
	                        	largeURLNodes.add(field.getFirstChild());
							}
							else
	                        {
	                        	field.getFirstChild().setNodeValue(url);
	                        }
						}
					}
				}
				// Marker elements are removed from the document only after at least one URL has
				// been rewritten, and only the ones found for the requested source.
				if (atLeastOneURLRewritten)
				{
					for (int i = 0; i < mnmFields.size(); i++)
					{
						RewritingProxyMarkerData fieldProps = mnmFields.get(i);
						String[] mnmFieldName = fieldProps.inputFieldNames;
						if (mnmFieldName != null)
						{
							for (int j = 0; j < mnmFieldName.length; j++)
							{
								mnmFieldNode = markersToBeProcessedHash.get(mnmFieldName[j]);
								if (mnmFieldNode != null)
								{
									mnmFieldNode.getParentNode().removeChild(mnmFieldNode);
								}
							}
						}
					}
				}
			}
			
			String[] tinyURLs = null;
			// Short URLs are requested only when there is a requester, since the service flag and
			// the cookies live on it.
			if (	requester != null &&
					mnmHost != null &&
					tinyURLsPostString.length() > 0
				)
			{        	
				tinyURLsPostString.append(Constants.CRLF + "-");
				tinyURLs = getTinyURLs(requester, tinyURLsPostString.toString(), mnmHost, museProxyID, scheme);
			}
			// Each held-back node gets the short URL at the same index when the service returned a
			// non-empty one, and the long rewritten URL otherwise. A short URL also stands in for
			// the POST request, so the parent element loses its postParameters attribute and any
			// method="POST" attribute.
			for (int i = 0; i < originalURLs.size(); i++)
			{
	        	String tinyURL = "";
				boolean remPost = false;
				if (tinyURLs != null &&
						tinyURLs.length > i)
				{
					tinyURL = tinyURLs[i];
					remPost =  true;
				}
				Node node = largeURLNodes.get(i);
				if (tinyURL.length() > 0)
				{
					if (remPost)
					{
						Node parent = node.getParentNode();
						if (parent != null)
						{
							NamedNodeMap attr = parent.getAttributes();
							if (attr != null && attr.getNamedItem("postParameters") != null)
							{
								attr.removeNamedItem("postParameters");
							}
							if (attr != null && attr.getNamedItem("method") != null &&
									attr.getNamedItem("method").getNodeValue().equals("POST"))
							{
								attr.removeNamedItem("method");
							}
						}
					}
		        	node.setNodeValue(tinyURL);
				}
				else
				{
		        	node.setNodeValue(originalURLs.get(i));
				}
			}
		}
	return record;
    }

	/**
	 * Finds what in where, starting at startIndex and optionally ignoring case, and returns the
	 * index of the first match or -1; it accepts any CharSequence, so matchSinglePattern can pass
	 * its StringBuilder tokens directly. A negative startIndex is treated as 0, and an empty what
	 * is found only when startIndex equals the length of where. The search looks for the first
	 * character of what, extends the match as far as it goes, and on a mismatch restarts one
	 * position after the candidate start. Example: indexOf("abcabd", "abd", 0, false) tries index
	 * 0, fails at 'c', and returns 3.
	 */
	public static int indexOf (CharSequence where, CharSequence what, int startIndex, boolean ignoreCase)
	{
		int whatLength = what.length();
		int whereLength = where.length();

		// ensure we do not have a negative start position
		if (startIndex < 0)
			startIndex = 0;

		if (whereLength == startIndex)
		{
			if (whatLength == 0)
				return whereLength;
			return -1;
		}
		if (whereLength < startIndex + whatLength)
			return -1;

		int foundIndex = -1;

		int indexWhat = 0;
		int indexWhere = startIndex;
		int k = indexWhere;

		char characterWhat, characterWhere;
		boolean searching = true;
		while (searching)
		{
			searching = false;
			if (indexWhat >= whatLength || indexWhere >= whereLength)
			{
				break;
			}
			characterWhat = what.charAt(indexWhat);
			characterWhere = where.charAt(indexWhere);

			if (ignoreCase)
			{
				characterWhat = Character.toLowerCase(characterWhat);
				characterWhere = Character.toLowerCase(characterWhere);
			}
			while (characterWhat != characterWhere && indexWhere < whereLength - 1)
			{
				indexWhere++;
				characterWhere = where.charAt(indexWhere);
				if (ignoreCase)
					characterWhere = Character.toLowerCase(characterWhere);
			}

			if (characterWhat == characterWhere)
			{
				k = indexWhere;
				while (indexWhat < whatLength - 1 && indexWhere < whereLength - 1 && characterWhat == characterWhere)
				{
					indexWhat++;
					indexWhere++;
					characterWhat = what.charAt(indexWhat);
					characterWhere = where.charAt(indexWhere);
					if (ignoreCase)
					{
						characterWhat = Character.toLowerCase(characterWhat);
						characterWhere = Character.toLowerCase(characterWhere);
					}
				}
				if (indexWhat == whatLength - 1 && characterWhat == characterWhere)
				{
					foundIndex = k;
				}
				else
				{
					searching = true;
					indexWhat = 0;
					indexWhere = k + 1;
				}
			}
		}

		return foundIndex;
	}
	
	/**
	 * Folds one Set-Cookie value into the collected cookie string by calling the static
	 * ICEHttpUtilEx.updateCookie(RunningModule, String, String, String) through reflection, so
	 * those module classes are needed only at run time. The requester itself is passed when it is
	 * a RunningModule, and a new DummyRunningModule otherwise. A null requester gives "" at once;
	 * any other failure also gives "" and is logged at DEBUG.
	 */
	private static String updateCookieInternal(ICEProcessingModule requester, String collectedCookies, String newCookie, String url)
	{
        if (requester == null)
        	return "";
        
        ICELog log = null;
        
        String RunningModule_ClassName = "com.soldetix.ice.modules.util.RunningModule";
        String ICEHttpUtilEx_ClassName = "com.soldetix.ice.modules.util.http.ICEHttpUtilEx";
        String ICEHttpUtilEx_updateCookie_MethodName = "updateCookie";
        
        try
        {
        	log = requester.getLog();
        	
        	Class<?> RunningModule_Class = Class.forName(RunningModule_ClassName);
        	if (RunningModule_Class == null)
        		return "";
        	
        	Class<?> ICEHttpUtilEx_Class = Class.forName(ICEHttpUtilEx_ClassName);
        	if (ICEHttpUtilEx_Class == null)
        		return "";
        	
            Object runningModuleObject = null;
            if (RunningModule_Class.isInstance(requester))
            { 
                runningModuleObject = requester;
            } 
            else
            { 
	            try
	            {
	                String DummyRunningModule_ClassName = "com.soldetix.ice.modules.util.DummyRunningModule";
		        	Class<?> DummyRunningModule_Class = Class.forName(DummyRunningModule_ClassName);
		        	runningModuleObject = DummyRunningModule_Class.newInstance();
	            }
	            catch (Throwable th)
	            {
	            }
            }
            if (runningModuleObject == null)
            	return "";
            
            Method ICEHttpUtilEx_updateCookie_Method = ICEHttpUtilEx_Class.getMethod(ICEHttpUtilEx_updateCookie_MethodName, new Class[] {RunningModule_Class, String.class, String.class, String.class});
            if (ICEHttpUtilEx_updateCookie_Method == null)
            	return "";
            
	        return (String) ICEHttpUtilEx_updateCookie_Method.invoke(null, new Object[] {runningModuleObject, collectedCookies, newCookie, url});
		}
        catch (Throwable th)
        {
        	if (log != null)
			{
        		log.log(ICELog.DEBUG, "MuseProxyUtils", "Cannot call successfully from MuseProxyUtils class the method: ICEHttpUtilEx.updateCookie(RunningModule, cookie, newCookie, url): "
        				+ getStackTrace(th));
			}
        	return "";
        }
	}
	
	/**
	 * Uses the same reflective approach as updateCookieInternal, calling
	 * ICEHttpUtilEx.getCookie(RunningModule, String, String, boolean) to get the value that
	 * callers send as the Cookie header for url; fullCookie is passed as a Boolean. Every failure
	 * gives "".
	 */
	private static String getCookieForUrlInternal(ICEProcessingModule requester, String collectedCookies, String url, boolean fullCookie)
	{
        if (requester == null)
        	return "";
        
        ICELog log = null;
        
        String RunningModule_ClassName = "com.soldetix.ice.modules.util.RunningModule";
        String ICEHttpUtilEx_ClassName = "com.soldetix.ice.modules.util.http.ICEHttpUtilEx";
        String ICEHttpUtilEx_getCookie_MethodName = "getCookie";
		        
        try
        {
        	log = requester.getLog();
        	
        	Class<?> RunningModule_Class = Class.forName(RunningModule_ClassName);
        	if (RunningModule_Class == null)
        		return "";
        	
        	Class<?> ICEHttpUtilEx_Class = Class.forName(ICEHttpUtilEx_ClassName);
        	if (ICEHttpUtilEx_Class == null)
        		return "";
        	
            Object runningModuleObject = null;
            if (RunningModule_Class.isInstance(requester))
            { 
                runningModuleObject = requester;
            } 
            else
            { 
	            try
	            {
	                String DummyRunningModule_ClassName = "com.soldetix.ice.modules.util.DummyRunningModule";
		        	Class<?> DummyRunningModule_Class = Class.forName(DummyRunningModule_ClassName);
		        	runningModuleObject = DummyRunningModule_Class.newInstance();
	            }
	            catch (Throwable th)
	            {
	            }
            }
            if (runningModuleObject == null)
            	return "";
            
            Method ICEHttpUtilEx_getCookie_Method = ICEHttpUtilEx_Class.getMethod(ICEHttpUtilEx_getCookie_MethodName, new Class[] {RunningModule_Class, String.class, String.class, boolean.class});
            if (ICEHttpUtilEx_getCookie_Method == null)
            	return "";
            
	        return (String) ICEHttpUtilEx_getCookie_Method.invoke(null, new Object[] {runningModuleObject, collectedCookies, url, Boolean.valueOf(fullCookie)});
		}
        catch (Throwable th)
        {
        	if (log != null)
			{
        		log.log(ICELog.DEBUG, "MuseProxyUtils", "Cannot call successfully from MuseProxyUtils class the method: ICEHttpUtilEx.getCookie(RunningModule, cookie, url, fullCookie): "
        				+ getStackTrace(th));
			}
        	return "";
        }
	}

	/**
	 * Renders a throwable's stack trace into a string for the log calls in this class.
	 */
	public static String getStackTrace(Throwable th)
	{
		StringWriter out = new StringWriter();
		PrintWriter printWriter = new PrintWriter(out);
		th.printStackTrace(printWriter);
		printWriter.flush();
		printWriter.close();
		return out.toString();
	}
	
	/**
	 * Tries the resource name with a leading '/' first, and falls back to the plain name when that
	 * lookup returns null.
	 */
	public static InputStream getResourceAsStream(ClassLoader classLoader, String resource)
	{
		InputStream is = classLoader.getResourceAsStream("/" + resource);
		if (is == null)
		{
			is = classLoader.getResourceAsStream(resource);
		}
		return is;
	}

	
    /**
     * Accepts a reply only if the document has a child node and its document element is named
     * MUSE_PROXY_INFORMATION; getProxyServices returns null for any other reply.
     */
    public static boolean validateProxyInformationResult(Document proxyInformationDocument)
    {
    	Node parent = proxyInformationDocument.getFirstChild();
    	if (parent == null)
    	{
    		return false;
    	}

		Element root = proxyInformationDocument.getDocumentElement();

        String rootName = null;
		if ((root == null) || (rootName = root.getNodeName()) == null || rootName.length() == 0)
		{
			return false;
		}

		if (!"MUSE_PROXY_INFORMATION".equals(rootName))
		{
			return false;
		}
		return true;
    }

    public static boolean isURLProtocolRewritable(String fullURL)
    {
    	if (fullURL == null || fullURL.length() == 0)
    		return false;
		if (MuseProxyUtils.startsWith(fullURL, MuseProxyUtils.HTTP_PROTOCOL, 0, true))
		{
			return true;
		}
		if (MuseProxyUtils.startsWith(fullURL, MuseProxyUtils.HTTPS_PROTOCOL, 0, true))
		{
			if (Constants.canRewriteHTTPS())
			{
				return true;
			}
		}
		return false;
    }

	// TrustManager
	public static class AcceptAllCertificatesTrustManager implements X509TrustManager
	{
		public java.security.cert.X509Certificate[] getAcceptedIssuers()
		{
			return null;
		}

		public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
		{
		}

		public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
		{
		}
	}

	/**
	 * Delegates each check to whatever HttpsURLConnection's default verifier is at that moment, so
	 * a default installed later is used as well.
	 */
	public static class CustomHostnameVerifier implements HostnameVerifier
	{
	    public boolean verify(String domain, SSLSession sslSession)
	    {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(domain, sslSession);
	    }
	}

	/**
	 * Manual check: builds an empty XML record with several URL fields (one of them with POST
	 * parameters), a COOKIE field and a REFERER field, passes it to modifyURLsForMNM with no
	 * requester, a local manager on port 9797 and a pattern for any port and path on the sample
	 * domain, and prints the record. The COOKIE value is the numbers 0 to 999 written one after
	 * another, 2890 characters, which is more than MAX_URL_SIZE if it were carried in a URL.
	 */
	public static void main (String[] args)
	{
		ICERecord record = (new ICEXmlRecordFactory()).createEmptyRecord();
		StringBuffer largeParameter = new StringBuffer();
		for (int i = 0; i < 1000; i++)
		{
			largeParameter.append(i);
		}

		record.addField("URL[@scheme=\"URL\"]", "http://ca2.csa.com/ids70/link_logger.php?linktype=&action=select&db=&vendor=EBSCOhost-aph&url=http%3A%2F%2Flinking.csa.com%3A8080%2Flinker%2Fservlet%2FLinker%3Fuser.language%3Den%26sid%3DCSA%3Apais-set-c%26pid%3D%253CAN%253E2004%252D0901190%253C%252FAN%253E%2526%253CPY%253E2004%253C%252FPY%253E%2526%253CAU%253EDoe%252C%2520Jane%2520Q%253C%252FAU%253E%26issn%3D0194-4363%26volume%3D70%26issue%3D2%26spage%3D193%26epage%3D209%26date%3D2004%252D04%26genre%3Darticle%26aulast%3DDoe%26aufirst%3DJane%26auinitm%3DQ%26title%3DJournal%2520of%2520the%2520American%2520Planning%2520Association%26atitle%3DSports%2520facilities%2520as%2520urban%2520redevelopment%2520catalysts%253A%2520Baltimore%2527s%2520Camden%2520Yards%2520and%2520Cleveland%2527s%2520Gateway%26pages%3D193-209%26dbKey%3Daph%26jKey%3DAPN%26DBID%3Daph%26template%3Dslinks%3Aepnet.com%2Fopenurl&SID=SESSION_ID_PLACEHOLDER");
		record.addField("URL[@scheme=\"URL\"][@postParameters=\"param1=value1&param2=value2&param3=value3\"]", "http://www.csa.com/path/dev?param1=value1&param2=value2");
		record.addField("URL[@scheme=\"URL\"]", "http://www.csa.com/path/dev?param1=value1&param2=value2");

		record.addField("TITLE-URL[@scheme=\"URL\"]", "http://www.csa.com/path/dev?param1=value1&param2=value2&LParam=7");
		record.addField("TITLE-URL[@scheme=\"URL\"]", "http://www.csa.com/path/dev?param3=value3&param4=value4&LParam=9");
		record.addField("AUTHOR-URL[@scheme=\"URL\"]", "http://www.csa.com/path/dev?param1=value1&param2=value2");
		record.addField("C-URL[@scheme=\"URL\"]", "http://www.csa.com/path/dev?param1=value1&param2=value2&LParam=12");

		record.addField("COOKIE", largeParameter.toString());
		record.addField("REFERER", "http://www.csa.com/ref");

		modifyURLsForMNM(null, record, "localhost", 9797, "*.csa.com:*/*", "no");

		System.out.println(record);
	}
}
