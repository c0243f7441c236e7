/*
 * Keeps cookies for a proxied navigation session. Request filtering derives the request's
 * directory path, host and cookie domain, merges cookies carried in a marker attribute into the
 * session, and then either sets the Cookie header or decides whether to drop the client's own one.
 * Reply filtering parses every Set-Cookie header, stores the cookies in the session and may pass
 * chosen ones back to the client. With no session, it re-emits the collected cookies instead.
 * Reply filtering reads the path, host, domain and address fields set by the preceding request
 * filtering on the same instance.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/************************************************************************************************************
This filter can filter a request or reply for cookies. Cookies found in the request parameter defined by the
COOKIE_PARAMETER option, as well as cookies set by the reply, are saved in the navigation session.
***********************************************************************************************************/

public class HeaderMuseCookieFilter implements RequestFilter, ReplyFilter {
	// A host made only of digits, dots and colons is a numeric address.
	private static final Pattern NUMERIC_ADDRESS = Pattern.compile("[0-9.:]+");

	Handler   handler;
	Prefs     prefs;
	HeaderMuseCookie factory;
	/**
	 * Collected parsed cookies; reply filtering clears it only when a session exists, so without a
	 * session it keeps growing across calls.
	 */
	private Vector  cookies = new Vector();
	/**
	 * Domain given to domainless cookies during request filtering, such as ".example.com".
	 */
	private String currentDomain = null;
    /**
     * Lowercase full host, given to domainless cookies during reply filtering.
     */
    private String currentHost = null;
    /**
     * Directory part of the request path, ending in a slash.
     */
    private String currentPath = null;

    /**
     * Navigation manager host without its port; passed-through cookies with a domain get this as
     * their domain.
     */
    private String mnmAddress = null;

	public HeaderMuseCookieFilter(HeaderMuseCookie factory){
		this.factory = factory;
	}

	@Override
	public void setPrefs(Prefs p){
		this.prefs = p;
	}

	/**
	 * Every collected cookie is added to the session, not only the ones just parsed. The marker
	 * attribute is removed afterwards, so it is not forwarded.
	 */
	private void filterMarker(Request request, String marker) throws FilterException{
    	NavigationSession session = request.getNavigationSession();
    	String cookie = (String)request.getAttribute(marker);
    	if (cookie != null){
            List<ICEHttpCookie> aux = ProxyCookiesProcessor.parseICECookies(cookie, null);
            cookies.addAll(aux);
    		if (session != null){
    			for(int i=0; i<cookies.size(); i++){
    				ICEHttpCookie oneCookie = (ICEHttpCookie)cookies.get(i);
    				if (oneCookie.getDomain() == null || oneCookie.getDomain().length() == 0){
    					oneCookie.setDomain(currentDomain);
    				}
    				session.addCookie(oneCookie);
    			}
    		}
    		request.removeAttribute(marker);
    	}
    }

    @Override
    public void filter(Request request) throws FilterException{

    	// determine navigation manager host (without port)
        mnmAddress = (String)request.getAttribute("NavigationManagerAddress");
        int st = -1;
        // Example: "proxy.example.org:8080" becomes "proxy.example.org".
        if (mnmAddress != null && (st = mnmAddress.indexOf(":")) != -1){
            mnmAddress = mnmAddress.substring(0, st);
        }

    	// determine path
    	currentPath = request.getPath();
    	// Example: "/a/b/page.html" becomes "/a/b/", and a path without any slash becomes "/".
    	int index = currentPath.lastIndexOf("/");
    	if (index == -1){
    	    currentPath = "/";
    	} else {
    	    currentPath = currentPath.substring(0, index + "/".length());
    	}

    	// determine domain
    	String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
    	if(nativeSiteHost == null || nativeSiteHost.length() == 0){
			nativeSiteHost = request.getHost();
    	}
        currentDomain = nativeSiteHost;
    	if(currentDomain == null)
            currentDomain = "";
        else currentDomain = currentDomain.toLowerCase();
        currentHost = currentDomain;

        int pos = currentDomain.indexOf('.');
        // Numeric addresses and two-label hosts keep the full host as their domain.
        if (pos > 0 && currentDomain.indexOf('.', pos + 1) > 0 && !NUMERIC_ADDRESS.matcher(currentDomain).matches()){
            currentDomain = currentDomain.substring(pos);
        }

    	// filter cookie
        filterMarker(request, Constants.getProperty("COOKIE_PARAMETER"));

        // prepare cookie
        String newCookieHeader = ProxyCookiesProcessor.prepareCookiesForSession(request, cookies);
        // If no cookies were prepared, the session options decide whether the client's own Cookie
        // header is kept.
        if (newCookieHeader.length() > 0)
        {
            request.setHeaderField("Cookie", newCookieHeader);
        } else {
        	//check with session to see what to do with the cookie: send or not send
    		NavigationSession session = request.getNavigationSession();
    		if (session != null) {
    			String cJS = (String) session.getProperty("CJS", false);
    			if (cJS == null || cJS.length() == 0) {
    				cJS = MuseProxy.getOptions().getString("COOKIE_JS");
    			}
    			// The value comes from the session's CJS property, then the COOKIE_JS option, then
    			// "true". The header is removed unless the value equals "true" ignoring case and
    			// no CJSPT property is set.
    			if (cJS == null || cJS.length() == 0) {
    				cJS = "true";
    			}
    			String cJSPT = (String) session.getProperty("CJSPT", true);

    			if (!"true".equalsIgnoreCase(cJS) || cJSPT != null) {
    				request.removeHeaderField("Cookie");
                }
    		}
        }
    }

    @Override
    public void filter(Reply reply) throws FilterException{
    	NavigationSession session =   reply.getNavigationSession();
    	if (session != null){
    		// A fresh vector makes the reply store only the cookies it sets itself.
    		cookies =  new Vector();
    	}
		int count = reply.getHeaderValueCount("Set-Cookie");
		boolean cookiePass = false;
		String cPatterns = null;
        List<String> cookiesToKeep = null;
		if (count > 0){
			
			if (session != null){
				// cookiesToKeep exists only when patterns are set or cookie passing is on, which
				// are the same conditions that guard its later uses.
				cPatterns = (String)session.getProperty("CPP", true);
				if( Boolean.valueOf((String)session.getProperty("CP", true)).booleanValue()
						&& Boolean.valueOf((String)session.getProperty("Type3", true)).booleanValue() )
					cookiePass = true;
				if ( (cPatterns != null && !cPatterns.isEmpty()) || cookiePass)
					cookiesToKeep = new ArrayList<String>();
			}

			for(int j=0; j<count; j++){
	    		String cookieString = reply.getHeaderField("Set-Cookie", j);

                try{
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("CURRENT_PATH", currentPath);
                    List<ICEHttpCookie> tmpC = ProxyCookiesProcessor.parseSetCookieHeader(cookieString, parameters);
                    if (tmpC.size() > 0){
                        //put in the "Set-Cookie" header as is the cookie only if the cookie's name matches the pattern
                        ICEHttpCookie iceHttpCookie = tmpC.get(0); //no more than 1 cookie should be returned when parsing server cookie
                        if (cPatterns != null && !cPatterns.isEmpty()
                        		&& MuseProxyServerUtils.matchRewritingPatterns(null, "http://" + iceHttpCookie.getName(), cPatterns)){
                            String origDomain = iceHttpCookie.getDomain();
                            if (origDomain!= null && origDomain.length() > 0 && mnmAddress != null){
                                iceHttpCookie.setDomain(mnmAddress);
                                cookieString = ProxyCookiesProcessor.getFullCookieString(iceHttpCookie);
                                iceHttpCookie.setDomain(origDomain);
                            }
                            cookiesToKeep.add(cookieString);
                        } else if (cookiePass && (iceHttpCookie.getDomain() == null || iceHttpCookie.getDomain().length() == 0)){
                            //keep all non-third party cookies if CookiePass option is true
                            cookiesToKeep.add(cookieString);
                        }
                    }
                    // All parsed cookies are stored in the session, whether or not they were
                    // passed back to the client.
                    cookies.addAll(tmpC);
                } catch (IllegalArgumentException e){
                    MuseProxy.log(ICELog.WARNING, this, "Malformed cookie expression. Ignored. (Set-Cookie: "+cookieString+")");
                }
			}
			// Every original Set-Cookie header is dropped; only the kept ones are added back.
			reply.removeHeaderField("Set-Cookie");

			//put all copied cookies in the "Set-Cookie" header for CookiesPass option
			if (cookiePass || (cPatterns != null && !cPatterns.isEmpty())){
				for(String ck : cookiesToKeep){
					reply.addHeaderField("Set-Cookie", ck);
				}
			}

		}
    	if (session != null){
	    	for(int i=0; i<cookies.size(); i++){
    			ICEHttpCookie oneCookie = (ICEHttpCookie)cookies.get(i);
    			if (oneCookie.getDomain() == null || oneCookie.getDomain().length() == 0 && currentDomain != null){
    				oneCookie.setDomain(currentHost);
    			}
   				session.addCookie(oneCookie);
    		}
	    	// Pending removals for the current domain become Set-Cookie headers and are then
	    	// cleared, so each is sent only once.
	    	List<ICEHttpCookie> removeCookies = (List<ICEHttpCookie>)session.getProperty(currentDomain, "UNSET_COOKIES", true);

	    	List<String> cookiesForRemoval =  ProxyCookiesProcessor.prepareCookiesForRemoval(removeCookies);
	    	for (int i = 0; i < cookiesForRemoval.size(); i++) {
				reply.addHeaderField("Set-Cookie",  cookiesForRemoval.get(i));
			}
	    	session.setProperty(currentDomain, "UNSET_COOKIES", null);
    	} else{
        	// Without a session, the collected cookies go back to the client as Set-Cookie
        	// headers.
        	List<String> cookiesForSet = ProxyCookiesProcessor.prepareCookiesForSetCookie(cookies);
        	for (int i = 0; i < cookiesForSet.size(); i++) {
				reply.addHeaderField("Set-Cookie",  cookiesForSet.get(i));
			}
    	}
    }

    @Override
    public void  setHandler(Handler handler){
        this.handler = handler;
    }
}
