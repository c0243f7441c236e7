/*
 * Holds fixed path strings for the application web module: a www root under a context-home
 * placeholder, the login directory, and the sources page.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

public class ApplicationConstants {

    public static final String APPLICATION_WWW_ROOT_PATH = "${WEB_CONTEXT_HOME}/www";
    public static final String LOGIN_HOME_DIRECTORY_PATH = "login";
    public static final String SOURCES_WWW_FILE_PATH = "/sources.html";
}
