/*
 * Picks which configured application web context serves a proxied request. getMappedObject checks
 * the host, snapshots the application contexts and hands them to getContextForRequest. That method
 * walks them in map order and returns the first context that passes three tests: its URL patterns
 * match the request file, its server IP rules (if any) admit the local server address, and its
 * expiry has not passed. isExpired, matchIpRules and matchUrlRules are independent predicates used
 * only by that walk, and the constructor installs the application-specific XML loader and saver.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.MalformedIPAddressException;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RequestMappingApplication extends RequestMappingWeb {

    public RequestMappingApplication(WebContexts webContexts) {
        super(webContexts);

        // The loader and saver receive this instance, so they read and write this mapping's
        // configuration rather than a generic web one.
        setRequestMappingLoaderXml(new RequestMappingApplicationLoaderXml(this));
        setRequestMappingSaverXml(new RequestMappingApplicationSaverXml(this));
    }

    
    /**
     * Returns null when the host check fails or no application contexts exist; otherwise it
     * returns the first matching context, or null if none match.
     */
    public WebContext getMappedObject(Request request) throws Exception {
        if (!validateHost(request)) return null;
        Map<String,WebContextApplication> originalApplicationsMap = webContexts.getApplications().getApplicationContexts();
        List<WebContextApplication> copiedApplicationsList = new ArrayList<WebContextApplication>();
        // The values are copied while holding the map's monitor, so the matching loop, which logs
        // and evaluates rules, runs on a snapshot and never iterates the live map.
        synchronized (originalApplicationsMap) {
          for (WebContextApplication application : originalApplicationsMap.values()) {
              copiedApplicationsList.add(application);
          }
        }
        if ((copiedApplicationsList == null) || (copiedApplicationsList.size() == 0)) return null;

        return getContextForRequest(request, copiedApplicationsList);
    }
    
    /**
     * Each context is checked in this order: URL patterns, then server IP rules, then expiry. Any
     * failed check moves on to the next context, so list order decides between contexts that would
     * all match.
     */
    private WebContext getContextForRequest(Request request, List<WebContextApplication> applicationsList) {
        
        String requestFile = request.getFile();

        for (WebContextApplication currentApplicationContext : applicationsList) {
            if (!matchUrlRules(requestFile, currentApplicationContext.getUrlRules())) {
                continue;
            }
            List<IPRule> ipRules = currentApplicationContext.getServerIpRules();
            // A context with no server IP rules accepts any local address; with rules,
            // matchIpRules must finish in the allowed state.
            if ((ipRules != null) && (ipRules.size()>0)) {
                if (!matchIpRules(request.getLocalServerIpAddress(), ipRules)) {
                    continue;
                }
            }
            String expiry = currentApplicationContext.getExpiry();
            // Expired contexts are skipped rather than ending the search, so a later non-expired
            // context can still serve the request.
            if (isExpired(expiry)) {
                String connectionId = ""; 
                // The connection id is used only in the log line and stays empty when either
                // parent handler is missing.
                if ((currentApplicationContext.getParentRequestHandler() != null) && (currentApplicationContext.getParentRequestHandler().getParentHandler() != null)) {
                    connectionId = currentApplicationContext.getParentRequestHandler().getParentHandler().getId();
                }
                MuseProxy.log(2, this, "[connection.id=" + connectionId + "][application.id=" + currentApplicationContext.getIdentifier() + "] The application context is expired.");
                //if application is expired then don't continue
                continue;
            }
            return currentApplicationContext;
        }
        return null;
    }
    
    /**
     * A missing or blank expiry means the context never expires. Anything shorter than four
     * characters, or text that does not parse as yyyy-MM-dd, counts as already expired.
     */
    private boolean isExpired(String expiry) {
        if ((expiry == null) || (expiry.trim().length() == 0)) return false;
        expiry = expiry.trim();
        if (expiry.length() < 4) return true;
        
        StringBuffer expiryBuffer = new StringBuffer(expiry);
        
        // A year-only value "yyyy" becomes "yyyy-01-01" after both appends, and "yyyy-MM" becomes
        // "yyyy-MM-01", so partial values expire at the start of that year or month.
        if (expiryBuffer.length() == 4) expiryBuffer.append("-01");
        if (expiryBuffer.length() == 7) expiryBuffer.append("-01");
        
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. It
        // is lenient by default, so out-of-range fields roll over instead of failing.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        Date expiryDate = null;
        
        try {
          expiryDate = isoFormat.parse(expiryBuffer.toString());
        }
        catch (Exception ex) {
            
        }
        
        // A parse failure leaves expiryDate null and is treated as expired.
        if (expiryDate == null) return true;
        
        long expiryInMillis = expiryDate.getTime();
        long currentDateInMillis = System.currentTimeMillis();
        
        // The parsed date is midnight at the start of that day in the default time zone, so a
        // context is already expired during its own expiry day.
        if (expiryInMillis < currentDateInMillis) {
            return true;
        }
        
        return false;
    }
    
    /**
     * The last matching rule in list order decides: ALLOW sets the state to allowed, DENY to
     * denied, and a later opposite rule can flip it back, while rules of any other type are
     * ignored. The result is true only if the final state is allowed, so an address that matches
     * no rule is rejected. With ALLOW then DENY both matching the answer is false; with DENY then
     * ALLOW it is true.
     */
    private boolean matchIpRules(InetAddress ipAddress, List<IPRule> ipRules) {
        int NOT_MATCHED = 0;
        int MATCHED_ALLOW = 1;
        int MATCHED_DENY = -1;

        //to be determined further
        int matched = NOT_MATCHED;
        
        String ipAddressString = new IPAddress(ipAddress).toString();
        
        // getHostName may perform a reverse DNS lookup, once per call, so host-name templates can
        // match an address known only by IP.
        String hostName = ipAddress.getHostName();
       
        for (int i=0;i<ipRules.size();i++) {
            IPRule currentRule = ipRules.get(i);
            String currentRuleType = currentRule.getType();
            
            if ("ALLOW".equals(currentRuleType)) {
                //just in case ALLOW was matched already ...
                if (matched == MATCHED_ALLOW) continue;
                
                String currentUserHostTemplate = currentRule.getValue();
                if (currentUserHostTemplate != null) {
                    boolean result = false;
                    try {
                        // Each template is tried against the IP text first and then the host name;
                        // lookup or format exceptions count as no match for that attempt.
                        result = MuseProxyServerUtils.matchAddress(ipAddressString, currentUserHostTemplate, true);
                    } catch (UnknownHostException e) {
                    } catch (MalformedIPAddressException e) {
                    }
                    if (!result) {
                        try {
                            result = MuseProxyServerUtils.matchAddress(hostName, currentUserHostTemplate, true);
                        } catch (UnknownHostException e) {
                        } catch (MalformedIPAddressException e) {
                        }
                    }
                    if (result) matched = MATCHED_ALLOW;
                }
            }
            else {
                if ("DENY".equals(currentRuleType)) {
                    //just in case DENY was matched already ...
                    if (matched == MATCHED_DENY) continue;
                    
                    String currentUserHostTemplate = currentRule.getValue();
                    if (currentUserHostTemplate != null) {
                        boolean result = false;
                        try {
                            result = MuseProxyServerUtils.matchAddress(ipAddressString, currentUserHostTemplate, true);
                        } catch (UnknownHostException e) {
                        } catch (MalformedIPAddressException e) {
                        }
                        if (!result) {
                            try {
                                result = MuseProxyServerUtils.matchAddress(hostName, currentUserHostTemplate, true);
                            } catch (UnknownHostException e) {
                            } catch (MalformedIPAddressException e) {
                            }
                        }
                        if (result) matched = MATCHED_DENY;
                    }
                }
            }
        }
        
        return (matched == MATCHED_ALLOW);
    }
    
    private boolean matchUrlRules(String urlFile, List<String> urlRules) {

        //if no rules are defined => the it is always a match
        if ((urlRules == null) || (urlRules.size() == 0)) return true;
        
        //if the urlFile is null - then there nothing to search in ...
        if (urlFile == null) return false;
        
        //a request wihout a file is just "/"
        if ("".equals(urlFile)) urlFile = "/";
        
        // Patterns are tried in list order and the first one that matches returns true.
        for (int i=0;i<urlRules.size();i++) {
            String currentPattern = urlRules.get(i);
            if (URLPatternMatcher.matchURLFilePattern(urlFile, currentPattern)) return true;
        }
        return false;
    }
    
}
