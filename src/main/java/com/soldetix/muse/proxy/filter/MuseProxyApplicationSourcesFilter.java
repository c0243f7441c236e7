/*
 * Replays a stored application-source exchange through the proxy. When the request's navigation
 * session holds an ApplicationRequestData under APPLICATION_REQUEST_DATA, filter copies its stored
 * URL and selected request headers onto the request and marks it. It then fills the handler's
 * reply from the stored status, headers and content bytes. The handler must be set through
 * setHandler before filter runs, because the reply is taken from it without a null check. The
 * session property is removed once used, so the stored data drives one request only; requests
 * whose session lacks it pass through unchanged.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.modules.ApplicationRequestData;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.http.HttpRequestHeader;
import com.soldetix.muse.proxy.util.http.HttpResponseHeader;

import java.io.ByteArrayInputStream;

public class MuseProxyApplicationSourcesFilter implements RequestFilter
{

    /** key used for a header marking a reply as internally constructed */
    private static final String INTERNALLY_CONSTRUCTED_REQUEST_HEADER = "X-" + Constants.getProperty("PRODUCT_ID");

    /** value for the INTERNALLY_CONSTRUCTED_REQUEST_HEADER header */
    private static final String INTERNALLY_CONSTRUCTED_REQUEST_HEADER_VALUE = "Internally Constructed Reply";

    Handler handler;

    MuseProxyApplicationSources factory;

    Prefs prefs;

    public void setPrefs( Prefs prefs)
    {
        this.prefs = prefs;
    }

    public MuseProxyApplicationSourcesFilter( MuseProxyApplicationSources factory)
    {
        this.factory = factory;
    }

    public void filter( Request request) throws FilterException
    {

        NavigationSession navigationSession = request.getNavigationSession();

        if( navigationSession == null)
            return;

        ApplicationRequestData applicationRequestData = (ApplicationRequestData) navigationSession.getProperty(
                        "APPLICATION_REQUEST_DATA", true);

        if( applicationRequestData == null)
            return;

        HttpRequestHeader httpRequestHeaders = applicationRequestData.getRequestHttpHeaders();
        // Without stored request headers the data is dropped from the session, so later requests
        // are not caught by it.
        if( httpRequestHeaders == null)
        {
            navigationSession.removeProperty( "APPLICATION_REQUEST_DATA", true);
            return;
        }

        request.setAttribute( "ApplicationSourceRequest", "true");

        // Each header below is copied when stored and removed when not: a stored User-Agent
        // replaces the client's, and no stored User-Agent strips it. Accept is the exception and
        // only overrides, so the client's own Accept survives when none is stored.
        String url = httpRequestHeaders.get( "URL");
        if( url != null)
            request.setURL( url);

        String encoding = httpRequestHeaders.get( "Accept-Encoding");
        if( encoding != null)
            request.setHeaderField( "Accept-Encoding", encoding);
        else
            request.removeHeaderField( "Accept-Encoding");

        String agent = httpRequestHeaders.get( "User-Agent");
        if( agent != null)
            request.setHeaderField( "User-Agent", agent);
        else
            request.removeHeaderField( "User-Agent");

        String accept = httpRequestHeaders.get( "Accept");
        if( accept != null)
            request.setHeaderField( "Accept", accept);

        String language = httpRequestHeaders.get( "Accept-Language");
        if( language != null)
            request.setHeaderField( "Accept-Language", language);
        else
            request.removeHeaderField( "Accept-Language");

        String charset = httpRequestHeaders.get( "Accept-Charset");
        if( charset != null)
            request.setHeaderField( "Accept-Charset", charset);
        else
            request.removeHeaderField( "Accept-Charset");

        String connection = httpRequestHeaders.get( "Connection");
        if( connection != null)
            request.setHeaderField( "Connection", connection);
        else
            request.removeHeaderField( "Connection");
        
        // The marker header is set on the request itself, after the copied headers, under a name
        // built from the PRODUCT_ID property.
        request.setHeaderField( INTERNALLY_CONSTRUCTED_REQUEST_HEADER, INTERNALLY_CONSTRUCTED_REQUEST_HEADER_VALUE);

        // setting the reply
        Reply reply = handler.getReply();

        HttpResponseHeader response = applicationRequestData.getResponseHttpHeaders();
        // With no stored response headers the request keeps its rewritten URL and headers, and the
        // reply is not touched.
        if( response == null)
            return;
        reply.setStatusCode( response.getResponseCode());
        reply.setStatusLine( response.getResponseMessage());

        // Each stored name/value pair, tmp[0] and tmp[1], is added to the reply in stored order.
        for( int i = 0; i < response.pairs.size(); i++)
        {
            String[] tmp = response.pairs.get( i);
            reply.addHeaderField( tmp[0], tmp[1]);
        }

        // remove the transfer-encoding header field
        reply.removeHeaderField( "Transfer-Encoding");
        
        // The body comes from the stored bytes as one in-memory stream, so the Transfer-Encoding
        // header removed just above no longer describes it.
        byte[] content = applicationRequestData.getResponseContentBytes();
        reply.setContent( new ByteArrayInputStream( content));

        navigationSession.removeProperty( "APPLICATION_REQUEST_DATA", true);

    }

    public void setHandler( Handler handler)
    {
        this.handler = handler;
    }
}
