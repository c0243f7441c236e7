/*
 * Holds path constants for the root web context. The values keep ${WEB_CONTEXT_HOME} and
 * ${MUSE_HOME} placeholders, which are not expanded here.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

public class RootConstants
{
    public static final String WWW_ROOT_PATH = "${WEB_CONTEXT_HOME}/www";
    public static final String AUTHENTICATED_INDEX_FILE_RELATIVE_PATH = "/index.html";
    public static final String NOT_AUTHENTICATED_INDEX_FILE_RELATIVE_PATH = "/static/index.html";
    
    public static final String DOCUMENTS_HOME = "${MUSE_HOME}/proxy/doc";
    public static final String MUSE_PROXY_FOUNDATION_PATH = "${MUSE_HOME}/proxy/webcontexts/Applications/MuseProxyFoundation/";

}
