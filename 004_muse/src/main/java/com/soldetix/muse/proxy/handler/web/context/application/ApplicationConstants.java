package com.soldetix.muse.proxy.handler.web.context.application;

/**
 * The paths contain an unresolved ${WEB_CONTEXT_HOME} placeholder, which must be substituted
 * before they are used as file paths.
 */
public class ApplicationConstants {

    public static final String APPLICATION_WWW_ROOT_PATH = "${WEB_CONTEXT_HOME}/www";

    //PUBLIC login directory path (used to access the files in the "www/login" directory)
    public static final String LOGIN_HOME_DIRECTORY_PATH = "${WEB_CONTEXT_HOME}/www/login";

    //PUBLIC path to the "www/sources.html" file
    public static final String SOURCES_WWW_FILE_PATH = "${WEB_CONTEXT_HOME}/www/sources.html";
}
