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

/**
 * This class is used to add the "Referer" field in the HTTP
 * header of a request. The value of this field is found in the
 * muse marker "Referer", in the current request or in some previous
 * request in the navigation. It is used only in the usage but of
 * an abnormal condition (the site does not tolerate request without 
 * "Referer" field or this one does not contain the site name).
 */
public class HeaderMuseRefererFilter implements RequestFilter {

    /** The handler for all the filters */
    Handler handler;
    /** The set of configurable options */
    Prefs prefs;
    /** The factory who created this object */
    HeaderMuseReferer factory;


    HeaderMuseRefererFilter(HeaderMuseReferer factory){
        this.factory = factory;
    }

  /**
   * Set the options for this filter
   * @param prefs set of configurable options
   */
    public void setPrefs(Prefs prefs) {
      this.prefs = prefs;
    }

    /**
     * Take the the marker and delete it from the request. The referer must be
     * will appear in header request.
     * @param req the request
     * @param MUSEREFERER_HEADVALUE the name of the "Referer" parameter
     * @exception com.soldetix.muse.proxy.core.FilterException
     * @return the <code>MUSEREFERER_HEADVALUE</code> muse marker
     */
    public String filter(Request req, String MUSEREFERER_HEADVALUE) throws FilterException {
        NavigationSession session = req.getNavigationSession();

        String header_refererMarker = (String)req.getAttribute(MUSEREFERER_HEADVALUE);

        if( (session !=null) && (header_refererMarker != null) && (header_refererMarker.length() >0 ) ){
          session.setProperty("Referer", header_refererMarker);
          session.setProperty("RefererUsageCounts",Integer.valueOf(0));
          req.removeAttribute(MUSEREFERER_HEADVALUE);
        }
        return header_refererMarker;
    }

    /**
     * Sets the header parameter "Referer" with the given value. If it isn't specified theroughout the navigation session will be used a recorded value
     * @param req the request in which must be set the HTTP header
     * @exception com.soldetix.muse.proxy.core.FilterException
     */
    public void filter(Request req) throws FilterException {
        String header_refererSessionValue =null;
        int refererUsageCounts = 0;

        NavigationSession session = req.getNavigationSession();
        boolean type3 = false;

        if (session != null) {
          header_refererSessionValue = (String)session.getProperty("Referer", true);
          try {
            // A missing or non-Integer count is treated as 0.
            refererUsageCounts = ((Integer)session.getProperty("RefererUsageCounts",true)).intValue();
          } catch(Throwable ex) {}//end try

          // Type3 is read as a string. A missing or unrecognised value means false, and that
          // selects the Type 2 un-rewriting.
          type3 = Boolean.valueOf((String)session.getProperty("Type3",true)).booleanValue();

        }

        // The session values are read before this call, because this call overwrites them with a
        // new marker.
        String header_refererMarkerValue = filter(req, Constants.getProperty("REFERER_PARAMETER"));
        String header_refererValue = null;

        // The session referer is used only while its usage count is 0. A marker in the request
        // always wins over it.
        if( (header_refererMarkerValue == null) && (header_refererSessionValue != null) && (refererUsageCounts == 0) ) {
          header_refererValue = header_refererSessionValue;
        } else if( header_refererMarkerValue != null ){
          header_refererValue = header_refererMarkerValue;
        }//end if

        // An empty marker yields no Referer header at all.
        if( (header_refererValue != null) && (header_refererValue.length() > 0 ) ){
            if( type3 ){
                String proxyFQDN = (String)req.getAttribute("NavigationManagerAddress");
                if( (proxyFQDN != null) && (proxyFQDN.length() > 0) ) {
                    // In Type 3 mode the referer value chosen above is un-rewritten. The value is
                    // used as is when no navigation manager address is present.
                    header_refererValue = MuseProxyServerUtils.unrewriteURLFromType3(header_refererValue, new HashMap(),null,proxyFQDN);
                }//end if
            } else {
                header_refererValue = MuseProxyServerUtils.unrewriteURLFromType2(header_refererValue, new HashMap(),null);
            }//end if

            req.setHeaderField("Referer",header_refererValue);
        }//end if
    }


    /**
     * Set the handler of this Muse filter
     * @param handler the Handler
     */
    public void setHandler(Handler handler) {
      this.handler = handler;
    }

}
