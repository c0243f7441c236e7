package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.MalformedIPAddressException;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.URLPattern;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps a request to the first application context whose URL rules, server IP rules and expiry all
 * accept it.
 */
public class RequestMappingApplication extends RequestMappingWeb {

    public RequestMappingApplication(WebContexts webContexts) {
        super(webContexts);

        setRequestMappingLoaderXml(new RequestMappingApplicationLoaderXml(this));

        setRequestMappingSaverXml(new RequestMappingApplicationSaverXml(this));
    }

    /**
     * Gets and validates all the mapping data not only file matching.
     */
    public WebContext getMappedObject(Request request) throws Exception{

        if (!validateHost(request)){
            return null;
        }

        /*
         * Retrieve the copies of the application configs and their IDs.
         */
        Map<String, WebContextApplication> originalApplicationsMap = webContexts.getApplications().getApplicationContexts();

        List copiedApplicationsList = new ArrayList();
        WebContextApplication currentAppContext = null;
        // Only the references are copied while holding the map's monitor, so the slower matching
        // below does not block writers to the map.
        synchronized (originalApplicationsMap) {

            /*
             * Copy each application context so the matching can run outside the lock.
             */
            for(Iterator it = originalApplicationsMap.values().iterator(); it.hasNext();) {
                currentAppContext = (WebContextApplication) it.next();
                copiedApplicationsList.add(currentAppContext);
            }//-for
        }

        // The list is never null here; only the empty case can return early.
        if (copiedApplicationsList == null || copiedApplicationsList.size() == 0) {
            return null;
        }

        //we know that we have applications
        return getContextForRequest(request, copiedApplicationsList);
    }

    /**
     * Applications are tried in the map's iteration order, and the first one that passes every
     * check wins.
     */
    private WebContext getContextForRequest(Request request, List applicationsList) {

        String requestFile = request.getFile();

        WebContextApplication currentAppContext = null;
        List ipRules;
        String rootPath = null;
        for(Iterator it = applicationsList.iterator(); it.hasNext();) {

            currentAppContext = (WebContextApplication) it.next();
            // One-element array used as an out parameter so matchUrlRules can return the matched
            // pattern's root path along with its boolean result.
            String[] returnRootPath = new String[1];
            //validate the URL
            if (!matchUrlRules(request.getHeaderField("Host"), requestFile, currentAppContext.getUrlRules(), returnRootPath)){
                continue;
            }
            rootPath = returnRootPath[0];
            ipRules = currentAppContext.getServerIpRules();
            // An application with no server IP rules accepts any local address; with rules, the
            // address must end up allowed.
            if (ipRules != null && ipRules.size() > 0 && !matchIpRules(request.getLocalServerIpAddress(), ipRules)) {
                continue;
            }

            String connectionId;
            String expiry = currentAppContext.getExpiry();
            // An expired application is logged and skipped, so a later application in the list can
            // still take the request.
            if (isExpired(expiry)) {
                connectionId = "";
                if (currentAppContext.getParentRequestHandler() != null && currentAppContext.getParentRequestHandler().getParentHandler() != null) {
                    connectionId = currentAppContext.getParentRequestHandler().getParentHandler().getId();
                }
                MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + connectionId + "][application.id=" + currentAppContext.getIdentifier() + "] The application context is expired.");
                continue;
            }

            // The root path is set only for the accepted context; a context that is skipped after
            // a URL match leaves no attribute behind.
            if(rootPath != null) {
                request.setAttribute("RootPath", rootPath);
            }
            return currentAppContext;
        }//-for
        return null;
    }

    /**
     * An empty or null expiry never expires. Text shorter than four characters, or text that
     * cannot be parsed, counts as expired.
     */
    private boolean isExpired(String expiry) {

        //if the expiry value is UNSET then is not expired
        if(expiry == null || expiry.trim().length() == 0) {
            return false;
        }//-if

        expiry = expiry.trim();

        if (expiry.length() < 4) {
            return true;
        }
        StringBuffer expiryBuffer = new StringBuffer(expiry);
        // A year-only value "2030" becomes "2030-01-01", and "2030-05" becomes "2030-05-01".
        // Because these appends run in sequence, a four-character value passes through both and
        // ends up ten characters long.
        if (expiryBuffer.length() == 4) {
            expiryBuffer.append("-01");
        }
        if (expiryBuffer.length() == 7) {
            expiryBuffer.append("-01");
        }
        // A new SimpleDateFormat is built on every call because the class is not thread-safe. The
        // parsed date is midnight in the default time zone, so an expiry day counts as expired
        // from its first millisecond.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date expiryDate = null;
        try {
             expiryDate = isoFormat.parse(expiryBuffer.toString());
        } catch(Exception ex) {}

        if (expiryDate == null) {
            return true;
        }

        long expiryDateInMiliSeconds = expiryDate.getTime();
        long currentDataInMiliSeconds = System.currentTimeMillis();

        // check if the expiryDate is smaller than the current date
        if (expiryDateInMiliSeconds < currentDataInMiliSeconds){
            return true;
        }
        return false;
    }

    /**
     * Rules are scanned in order, and the most recent matching rule type decides the outcome. For
     * example, ALLOW then DENY both matching gives false, while DENY then ALLOW gives true. If
     * nothing matches, the result is false.
     */
    private boolean matchIpRules(InetAddress ipAddress, List ipRules) {

        int NOT_MATCHED = 0;

        int MATCHED_ALLOW = 1;

        int MATCHED_DENY = -1;

        int matched = NOT_MATCHED;

        final String ipAddressString = new IPAddress(ipAddress).toString();

        ipAddress.getHostName();

        IPRule currentRule;
        boolean result = false;

        // Iterate all the rules and decide which one is valid for the current address
        for (int i = 0; i < ipRules.size(); i++) {
            currentRule = (IPRule) ipRules.get(i);
            final String currentRuleType = currentRule.getType();

            if ("ALLOW".equals(currentRuleType)) {
                // A rule of the type that is already in effect cannot change the outcome, so it is
                // skipped without running the match.
                if (matched == MATCHED_ALLOW) {
                    continue;
                }
                final String currentUserHostTemplate = currentRule.getValue();
                if (currentUserHostTemplate == null) {
                    continue;
                }
                result = false;
                // A template that cannot be resolved or parsed is treated as a non-match instead
                // of failing the whole check.
                try {
                    // check if physical IP address matches the current template
                    result = MuseProxyServerUtils.matchAddress(ipAddressString, currentUserHostTemplate, true);
                } catch (final UnknownHostException ex) {
                    // checker could not resolve the host name
                } catch (final MalformedIPAddressException ex) {
                    // the template is not a valid address
                }

                if (result) {
                    matched = MATCHED_ALLOW;
                    continue;
                }

            } else if ("DENY".equals(currentRuleType)) {
                if (matched == MATCHED_DENY) {
                    continue;
                }

                final String currentUserHostTemplate = currentRule.getValue();
                if (currentUserHostTemplate == null) {
                    continue;
                }
                result = false;
                try {
                    // check if physical IP address matches the current template
                    result = MuseProxyServerUtils.matchAddress(ipAddressString, currentUserHostTemplate, true);
                } catch (final UnknownHostException ex) {
                    // checker could not resolve the host name
                } catch (final MalformedIPAddressException ex) {
                    // the template is not a valid address
                }

                if (result) {
                    matched = MATCHED_DENY;
                    continue;
                }
            }
        }

        //1;-1=-1 => false
        //1;1=1   => true
        //0;-1=-1 => false
        //0;1=1   => true
        return (matched == MATCHED_ALLOW) ? true : false;
    }

    /**
     * No URL rules means every URL matches, and the root path is left null. A null file never
     * matches when rules are present; an empty file is treated as "/".
     */
    private boolean matchUrlRules(String host, String urlFile, List urlRules, final String[] returnRootPath) {

        if (urlRules == null || urlRules.size() == 0) {
            return true;
        }

        if (urlFile == null) {
            return false;
        }
        
        if ("".equals(urlFile)){
            urlFile = "/";
        }

        URLPattern urlPattern;
        String currentPattern;

        //for each url rule from the application context, find the matched url
        for(int i = 0; i < urlRules.size(); i++) {
            urlPattern = (URLPattern) urlRules.get(i);
            currentPattern = urlPattern.pattern;

            //if the url is matched the get from the current pattern the root path
            //and return true; => this URL matched an application context
            if(URLPatternMatcher.matchURLFilePattern(urlFile, currentPattern)) {
                returnRootPath[0] = urlPattern.rootPath;
                return true;
            }

            //the second chance to be matched is by Host, but only if the URL is not matched with the URL only
            if (host != null && urlFile != null && URLPatternMatcher.matchURLFilePattern(host + urlFile, currentPattern)) {
                returnRootPath[0] = urlPattern.rootPath;
                return true;
            }

        }//-for
        return false;
    }

}
