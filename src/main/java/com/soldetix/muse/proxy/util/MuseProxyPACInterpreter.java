package com.soldetix.muse.proxy.util;

import com.soldetix.ice.util.net.pac.ProxyPAC;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of a PAC interpreter which actually executes the PAC's javascript.
 */
public class MuseProxyPACInterpreter 
{
	/**
	 * PAC script text keyed by URL; entries stay until cacheClean, so a changed PAC file is seen
	 * only after that call.
	 */
	private Hashtable<URL, String> proxyPACCache = new Hashtable<URL, String>();

	/**
	 * Default empty constructor.
	 */
	public MuseProxyPACInterpreter ()
	{
	}
	
	/**
	 * Tells if a request for the input URL should use a default proxy or is a direct connection.
	 * @param proxyPACURL the URL to the PAC file used for locating the most appropriate proxy.
	 * @param url - the url for which we want to decide where the request should go to. 
	 * @param host - the host extracted from the input url.
	 * @param museProperties - a set of key-value properties which will be provided to every proxy.pac script as MuseProxyProperties.
	 * @return the PAC results.  
 	 */	
	public String findProxyForURL (URL proxyPACURL, String url, String host, Map<String, String> museProperties) throws JavaScriptException
	{
		if (proxyPACURL == null) {
			//no PAC file available
			return "DIRECT";
		}
		StringBuilder contents = new StringBuilder ();
		URLConnection connection = null;
		Context ctx = null;
		
		try
		{
			// Every successful Context.enter needs a matching Context.exit on the same thread.
			ctx = Context.enter ();
			
			Scriptable scope = ctx.initStandardObjects (null);
			
			ScriptableObject.defineClass(scope, ProxyPAC.class);
			Scriptable s = ctx.newObject(scope, "ProxyPAC");
			// ProxyPAC becomes the prototype of the scope, so the script can call its helper
			// functions as globals.
			scope.setPrototype (s);
			
			// add Muse proxy properties to the properties collection
			if (museProperties != null && museProperties.size() > 0) {
				Scriptable musePropertiesScriptable = ctx.newObject(s);
				// Null values become empty strings, so the script always sees a string for each
				// key.
				for (String currentProperty : museProperties.keySet()) {
					String currentValue = museProperties.get(currentProperty);
					if (currentValue == null) {
						currentValue = "";
					}
					musePropertiesScriptable.put(currentProperty, musePropertiesScriptable, currentValue);
				}
				s.put ("MuseProxyProperties", s, musePropertiesScriptable);
			}
			
			String toExecute = null;
			
			synchronized (proxyPACCache) {
				toExecute = proxyPACCache.get (proxyPACURL);
			}
			
			// An empty cached script counts as a miss, so an empty PAC file is fetched again on
			// every call.
			if (toExecute == null || toExecute.length () == 0) {
				
				connection = proxyPACURL.openConnection ();
				InputStream inputStream = connection.getInputStream ();
				BufferedReader inReader = new BufferedReader (new InputStreamReader (inputStream));
				
				// first make sure we do not have comments since that will 
				// cause our javascript to fail
				// only one line comments are allowed!!!
				String line = null;
				// Lines starting with # or // are dropped whole; block comments and trailing
				// comments are kept.
				while ((line = inReader.readLine ()) != null) {
					String trimmedLine = line.trim ();
					if (trimmedLine.startsWith ("#") || trimmedLine.startsWith ("//")) {
						continue;
					} else {
						if (contents.length () > 0) {
							// Lines are rejoined with CRLF, and the first kept line gets no
							// separator.
							contents.append ("\r\n");
						}
						contents.append (line);
					}
				}
				inReader.close ();
				
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect ();
				}
				
				toExecute = contents.toString ();

				synchronized (proxyPACCache) {
					proxyPACCache.put (proxyPACURL, toExecute);
				}
			}

			if (toExecute == null) toExecute = "";
			
			// The call to FindProxyForURL is appended so the script's last value, its result, is
			// returned by evaluateString.
			toExecute += "\r\n\t FindProxyForURL(\"" + escapeJavaScriptString (url) + "\",\"" + escapeJavaScriptString (host) + "\");";
			// The cast fails for a non-string result and is rethrown below as a
			// JavaScriptException.
			return (String) ctx.evaluateString(scope, toExecute, "proxy.pac", 1, null);
			
		} catch (Throwable e) {
			if (connection != null && connection instanceof HttpURLConnection) {
				try {
					((HttpURLConnection) connection).disconnect ();
				} catch (Throwable e1) {}
			}
			// Every failure, including I/O errors reading the PAC file, reaches callers as a
			// JavaScriptException.
			throw new JavaScriptException (e);
		} finally {
			if (ctx != null) {
				Context.exit ();
			}
		}
	}
	
	/**
	 * Escapes a value so it can be safely placed inside a double quoted javascript string literal.
	 */
	private static String escapeJavaScriptString (String value)
	{
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled.
		return value.replace ("\\", "\\\\").replace ("\"", "\\\"").replace ("\r", "\\r").replace ("\n", "\\n");
	}
	
	/**
	 * Cleanups the cache content. 
	 */
	public void cacheClean () 
	{
		synchronized (proxyPACCache) {
			proxyPACCache.clear ();
		}
	}

}
