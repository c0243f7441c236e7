/*
 * Replays a request that was prepared earlier and stored in the navigation session as
 * APPLICATION_REQUEST_DATA, then fills the handler's reply from the response stored with it.
 * filter copies the stored URL and selected headers onto the live request, marks the request with
 * an internal header, and copies status, headers and body into the reply. The session property is
 * removed when its request headers are missing, or after the reply has been filled. setHandler
 * must be called before filter reaches the reply.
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

/*
 * This class handles the processing of Proxy Applications rewritten requests
 */

public class MuseProxyApplicationSourcesFilter implements RequestFilter {

    /**
     * Marks requests that this filter rebuilt; the header name is derived from the PRODUCT_ID
     * constant.
     */
    private static final String INTERNALLY_CONSTRUCTED_REQUEST_HEADER = "X-" + Constants.getProperty("PRODUCT_ID");
    private static final String INTERNALLY_CONSTRUCTED_REQUEST_HEADER_VALUE = "Internally Constructed Reply";

    // keeps a reference to the current Handler
    Handler handler;
    // keeps a reference to the MuseProxyApplicationSources factory
    MuseProxyApplicationSources factory;
    // keeps a reference to the Prefs
    Prefs prefs;

  public void setPrefs(Prefs prefs) {
    this.prefs = prefs;
  }

  public MuseProxyApplicationSourcesFilter(MuseProxyApplicationSources factory)
  { this.factory = factory; }

  public void filter(Request request) throws FilterException
  {

    NavigationSession navigationSession = request.getNavigationSession();
    if (navigationSession == null) return;

    ApplicationRequestData applicationRequestData = (ApplicationRequestData)navigationSession.getProperty("APPLICATION_REQUEST_DATA", true);

    if (applicationRequestData == null) return;

    HttpRequestHeader httpRequestHeaders = applicationRequestData.getRequestHttpHeaders();

    // Stored data without request headers is discarded so it is not picked up again on later
    // requests.
    if (httpRequestHeaders == null) {
      navigationSession.removeProperty("APPLICATION_REQUEST_DATA", true);
      return;
    }

    request.setAttribute("ApplicationSourceRequest", "true");

    // The stored URL is kept under a header entry named URL and replaces the request URL when
    // present.
    String url = httpRequestHeaders.get("URL");
    if (url != null)
        request.setURL(url);

    // For each header below, a stored value overwrites the live one and a missing stored value
    // removes it; Accept is the exception and is only ever overwritten.
    String encoding = httpRequestHeaders.get("Accept-Encoding");
    if (encoding != null)
        request.setHeaderField("Accept-Encoding", encoding);
    else
        request.removeHeaderField("Accept-Encoding");

    String agent = httpRequestHeaders.get("User-Agent");
    if (agent != null)
        request.setHeaderField("User-Agent", agent);
    else
        request.removeHeaderField("User-Agent");

    String accept = httpRequestHeaders.get("Accept");
    if (accept != null)
        request.setHeaderField("Accept", accept);

    String language = httpRequestHeaders.get("Accept-Language");
    if (language != null)
        request.setHeaderField("Accept-Language", language);
    else
        request.removeHeaderField("Accept-Language");

    String charset = httpRequestHeaders.get("Accept-Charset");
    if (charset != null)
        request.setHeaderField("Accept-Charset", charset);
    else
        request.removeHeaderField("Accept-Charset");

    String connection = httpRequestHeaders.get("Connection");
    if (connection != null)
        request.setHeaderField("Connection", connection);
    else
        request.removeHeaderField("Connection");

    request.setHeaderField(INTERNALLY_CONSTRUCTED_REQUEST_HEADER, INTERNALLY_CONSTRUCTED_REQUEST_HEADER_VALUE);

    // get the handler's reply
    Reply reply = handler.getReply();

    HttpResponseHeader response = applicationRequestData.getResponseHttpHeaders();
    // Without stored response headers, the session property stays in place and the reply is left
    // as the handler built it.
    if (response == null) return;

    // set the response code
    reply.setStatusCode(response.getResponseCode());
    // set the response message
    reply.setStatusLine(response.getResponseMessage());
    // set the header data
    for (int i = 0 ; i < response.pairs.size() ; i++) {
        // Each entry in pairs is read as a two-element array of header name and value.
        String[] tmp = (String[])response.pairs.get(i);
        reply.setHeaderField(tmp[0], tmp[1]);
    }
    // remove the chunked transport
    reply.removeHeaderField("Transfer-Encoding");
    // get the page data

    byte[] content = applicationRequestData.getResponseContentBytes();

    // The reply body is served from the bytes held in the stored data.
    reply.setContent(new ByteArrayInputStream(content));

    // Removed only after the reply has been filled, so each stored request is replayed once.
    navigationSession.removeProperty("APPLICATION_REQUEST_DATA", true);
  }

  public void setHandler(Handler h) {
    this.handler = h;
  }
}
