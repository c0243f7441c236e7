/*
 * Sets the outgoing Referer header, either from a marker attribute or, while its usage count is
 * zero, from the referer saved in the session. The value is then turned back from its rewritten
 * form: for Type3 sessions with the navigation manager address, otherwise with the Type2 rule. A
 * marker value is also saved in the session, and the usage count is reset to zero.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.HashMap;

/************************************************************************************************************
This filter may replace the "Referer" request header field with the value of the request attribute named by
the REFERER_PARAMETER property, or with the one saved in the session.
***********************************************************************************************************/

public class HeaderMuseRefererFilter implements RequestFilter{
	Handler   handler;
	Prefs     prefs;
	HeaderMuseReferer factory;

	HeaderMuseRefererFilter(HeaderMuseReferer factory){
		this.factory = factory;
	}

	@Override
	public void setPrefs(Prefs p){
		this.prefs = p;
	}

	/**
	 * Saves in the session under "Referer" property the value of the request attribute named by the marker.
	 * Returns that value.
	 */
	public String filter(Request request, String marker) throws FilterException{
		NavigationSession session = request.getNavigationSession();
		String referer = (String)request.getAttribute(marker);
        // The marker attribute is removed only when a session exists; the value is returned either
        // way.
        if ((session != null) && (referer != null) && (referer.length() > 0)){
            session.setProperty("Referer", referer);
            session.setProperty("RefererUsageCounts", Integer.valueOf(0));
            request.removeAttribute(marker);
        }
        return referer;
	}

	@Override
	public void filter(Request request) throws FilterException{
		String sessionReferer = null;
        int refererUsageCounts = 0;
        NavigationSession session = request.getNavigationSession();
        boolean type3 = false;
        if (session!=null){
        	sessionReferer = (String)session.getProperty("Referer", true);
        	try{
        		// Any Throwable while reading the count, such as a missing property, leaves it at
        		// 0.
        		refererUsageCounts = Integer.valueOf((Integer)session.getProperty("RefererUsageCounts", true)).intValue();
        	}catch (Throwable t){/*ignore exception*/}
        	type3 = Boolean.valueOf((String)session.getProperty("Type3", true)).booleanValue();
        }
        String referer = filter(request, Constants.getProperty("REFERER_PARAMETER"));
        // The session referer is used only when the request carried none and the count is zero;
        // the count is not incremented in this method.
        if ((referer == null) &&
        	(sessionReferer != null) && (refererUsageCounts == 0)){
        	referer = sessionReferer;
        }
        if ((referer != null) && (referer.length() > 0)){
            if (type3){
	            String proxyFQDN = (String)request.getAttribute("NavigationManagerAddress");
	            // Without a NavigationManagerAddress, Type3 unrewriting is skipped and the header
	            // gets the referer unchanged.
	            if (proxyFQDN!=null && proxyFQDN.length()>0)
	            	referer = MuseProxyServerUtils.unrewriteURLFromType3(referer, new HashMap(), null, proxyFQDN);

            }else{
            	referer = MuseProxyServerUtils.unrewriteURLFromType2(referer, new HashMap<String,String>(), null);
            }
    		request.setHeaderField("Referer", referer);
    	}
	}

	@Override
	public void  setHandler(Handler handler){
        this.handler = handler;
    }
}
