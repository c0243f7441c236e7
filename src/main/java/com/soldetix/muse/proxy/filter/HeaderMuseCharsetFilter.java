package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

/************************************************************************************************************
This filter filters the parameter defined in configuration file by ENCODING_PARAMETER, and sets the
Content-Type header field.
***********************************************************************************************************/

public class HeaderMuseCharsetFilter implements RequestFilter, ReplyFilter {
	Handler   handler;
	Prefs     prefs;
	HeaderMuseCharset      factory;

	HeaderMuseCharsetFilter(HeaderMuseCharset factory){
		this.factory = factory;
	}

	@Override
	public void  setPrefs(Prefs p){
		this.prefs = p;
	}

	/**
	 * Saves in the session the charset found in the request attribute named by the marker.
   	 *  @param request
   	 *  @param marker
   	 *  @exception FilterException
   	 */
	public void filter(Request request, String marker) throws FilterException{
		NavigationSession session = request.getNavigationSession();
    	String charset = (String)request.getAttribute(marker);
    	if ((charset != null) && (charset.length() > 0)){
    		if (session != null) session.setProperty("charset", charset);
    		request.removeAttribute(marker);
    	}
	}

	/**
	 *  @param request
	 *  @exception FilterException
	 */
	@Override
	public void filter(Request request) throws FilterException{
		filter(request, Constants.getProperty("ENCODING_PARAMETER"));
	}

	/**
     * It sets the charset found in the attribute set in the session in the request filtering
     * phase.
     * @param reply a Reply object
     * @exception FilterException
     * @see com.soldetix.muse.proxy.core.Reply
     */
    @Override
    public void filter(Reply reply) throws FilterException{
        NavigationSession session = reply.getNavigationSession();
        if (session != null){
        	// The charset read here is later applied to the reply's Content-Type.
        	String charset = (String)session.getProperty("charset", true);
        	if (charset != null) setCharset(reply, charset);
        }
    }

    /**
     * It sets the content type, to the given charset if not already set.
     * @param reply a Reply object
     * @param charset the charset to be used if another one is not defined.
     */
    private void setCharset(Reply reply, String charset){
    	String contentType = reply.getHeaderField("Content-Type");
		if (contentType==null)
			contentType = "";
		// Any occurrence of "charset" leaves the header unchanged; a missing header becomes ";
		// charset=X" with a leading separator.
		int charsetStart = contentType.indexOf("charset");
		if (charsetStart == -1) {
			contentType+= "; charset="+charset;
		}
		
		// The header is always written back, even when it was absent and no charset was added.
		reply.setHeaderField("Content-Type", contentType);
    }

    @Override
    public void  setHandler(Handler handler){
        this.handler = handler;
    }
}
