/*
 * Holds the string keys that name status and error messages, for lookup in a ResourceBundle such
 * as the one ICEResourceFactory.getBundle returns. Each value is exactly its own field name. When
 * ICEResourceFactory.getMessage gets one of these as messageKey and the bundle lacks it, it logs a
 * warning and returns the key itself, so the fallback text users see is this same name. The keys
 * form no type of their own; groups differ only by their STATUS_, ERROR_ or LIMIT_ prefix.
 */
package com.soldetix.ice.util.resources;

/**
 * The fields are static but not final, so each value is read from this class at run time rather
 * than inlined into callers, and none can serve as a switch case label.
 */
public class BundleConstants {
    //statuses
    public static String STATUS_STARTING = "STATUS_STARTING";

    /**
     * Every value equals its field name, and field names are distinct, so no two fields share a
     * key and no two messages can collide in one bundle.
     */
    public static String STATUS_AUTHENTICATING = "STATUS_AUTHENTICATING";

    public static String STATUS_CONNECTING = "STATUS_CONNECTING";

    public static String STATUS_SEARCHING = "STATUS_SEARCHING";

    public static String STATUS_SCANNING = "STATUS_SCANNING";

    public static String STATUS_RETRIEVING = "STATUS_RETRIEVING";

    public static String STATUS_STOPPED = "STATUS_STOPPED";

    public static String STATUS_DONE = "STATUS_DONE";

    /**
     * If getBundle found no bundle and a null one reaches getMessage, its getString call throws
     * NullPointerException; getMessage catches that and returns the key, so "STATUS_FAILED" itself
     * is shown.
     */
    public static String STATUS_FAILED = "STATUS_FAILED";

    public static String STATUS_NOTSTARTED = "STATUS_NOTSTARTED";

    public static String STATUS_USING = "STATUS_USING";

    public static String STATUS_WAITING = "STATUS_WAITING";

    public static String STATUS_INITIALIZING = "STATUS_INITIALIZING";

    // General messages
    public static String ERROR_ALGORITHM = "ERROR_ALGORITHM";

    /**
     * The string value, not the field name, is what a bundle lookup matches. ResourceBundle keys
     * are case-sensitive, so the upper-case text must equal the bundle entry's key character for
     * character.
     */
    public static String ERROR_CANNOT_READ_FILE = "ERROR_CANNOT_READ_FILE";

    public static String ERROR_CLASS_LOAD = "ERROR_CLASS_LOAD";

    public static String ERROR_CLASS_LOAD_AUTHENTICATOR = "ERROR_CLASS_LOAD_AUTHENTICATOR";

    public static String ERROR_CONNECT = "ERROR_CONNECT";

    public static String ERROR_CREATE_STRUCTURE = "ERROR_CREATE_STRUCTURE";

    public static String ERROR_DATE_FORMAT = "ERROR_DATE_FORMAT";

    public static String ERROR_DEFAULT_LOG = "ERROR_DEFAULT_LOG";

    public static String ERROR_EXCEPTION = "ERROR_EXCEPTION";

    public static String ERROR_EXCEPTION_FILENOTFOUND = "ERROR_EXCEPTION_FILENOTFOUND";

    public static String ERROR_EXCEPTION_SAXEXCEPTION = "ERROR_EXCEPTION_SAXEXCEPTION";

    public static String ERROR_EXCEPTION_UNKOWN = "ERROR_EXCEPTION_UNKOWN";

    public static String ERROR_FILE_NOTFOUND = "ERROR_FILE_NOTFOUND";

    public static String ERROR_LOG = "ERROR_LOG";

    public static String ERROR_LOG_SIZE_NUMBER = "ERROR_LOG_SIZE_NUMBER";

    /**
     * Example: getMessage(bundle, log, ERROR_LOGIN, "x") on a bundle with no ERROR_LOGIN entry
     * sets the message to "ERROR_LOGIN". convertMessageEx then finds no '|', convertMessage finds
     * no "${" and removeEscapeCharacters finds no backslash, so "ERROR_LOGIN" comes back unchanged
     * and the parameter is dropped.
     */
    public static String ERROR_LOGIN = "ERROR_LOGIN";

    public static String ERROR_GENERAL = "ERROR_GENERAL";

    public static String ERROR_TRANSPARENT = "ERROR_TRANSPARENT";

    public static String ERROR_NOCONFIG_FILE = "ERROR_NOCONFIG_FILE";

    public static String ERROR_PARAM_EMPTY = "ERROR_PARAM_EMPTY";

    public static String ERROR_PARAM_MANDATORY = "ERROR_PARAM_MANDATORY";

    public static String ERROR_PARAM_NOTENOUGH = "ERROR_PARAM_NOTENOUGH";

    public static String ERROR_PARAM_NOVALUE = "ERROR_PARAM_NOVALUE";

    public static String ERROR_PARAM_WRONG = "ERROR_PARAM_WRONG";

    public static String ERROR_PARAM_WRONG_DETAILED = "ERROR_PARAM_WRONG_DETAILED";

    public static String ERROR_PARAM_WRONG_FORMAT = "ERROR_PARAM_WRONG_FORMAT";

    public static String ERROR_PARAM_WRONG_VALUE = "ERROR_PARAM_WRONG_VALUE";

    public static String ERROR_PARAM_WRONG_FORMAT_CONFIGURATION = "ERROR_PARAM_WRONG_FORMAT_CONFIGURATION";

    public static String ERROR_SCRIPT_EXECUTE = "ERROR_SCRIPT_EXECUTE";

    public static String ERROR_SCRIPT_NOTFOUND = "ERROR_SCRIPT_NOTFOUND";

    public static String ERROR_SCRIPT_READING = "ERROR_SCRIPT_READING";

    public static String ERROR_SCRIPT_VALID = "ERROR_SCRIPT_VALID";

    /**
     * The LIMIT_ keys sit among the error keys but are looked up the same way; their position in
     * this class has no effect on lookup.
     */
    public static String LIMIT_MAX_SOURCE_PACKAGES = "LIMIT_MAX_SOURCE_PACKAGES";

    public static String LIMIT_MAX_APPLICATION = "LIMIT_MAX_APPLICATION";

    public static String LIMIT_MAX_SESSION = "LIMIT_MAX_SESSION";

    public static String LIMIT_MAX_USERS = "LIMIT_MAX_USERS";

    public static String ERROR_INSTRUCTION_NOTRUNNING = "ERROR_INSTRUCTION_NOTRUNNING";

    public static String ERROR_INTERNAL = "ERROR_INTERNAL";

    public static String ERROR_SECURITY_EXPIRED = "ERROR_SECURITY_EXPIRED";

    public static String ERROR_SECURITY_EXPIRED_CREDENTIALS = "ERROR_SECURITY_EXPIRED_CREDENTIALS";

    public static String ERROR_AUTHENTICATION_FAILED = "ERROR_AUTHENTICATION_FAILED";

    public static String ERROR_FAILED = "ERROR_FAILED";

    /**
     * This value carries the field name's spelling, so the bundle entry must use the same spelling
     * or getMessage falls back to returning this text.
     */
    public static String ERROR_EXTENSION_INCORECT = "ERROR_EXTENSION_INCORECT";

    public static String ERROR_LOGIN_ALGORTIM = "ERROR_LOGIN_ALGORTIM";

    public static String ERROR_LOGIN_CONFIG = "ERROR_LOGIN_CONFIG";

    public static String ERROR_LOGIN_JNDI = "ERROR_LOGIN_JNDI";

    public static String ERROR_LOGIN_NOCALLBACK = "ERROR_LOGIN_NOCALLBACK";

    public static String ERROR_LOGIN_NOICE = "ERROR_LOGIN_NOICE";

    public static String ERROR_LOGIN_NOUSER = "ERROR_LOGIN_NOUSER";

    public static String ERROR_LOGIN_PARAM_EMPTY = "ERROR_LOGIN_PARAM_EMPTY";

    public static String ERROR_LOGIN_RECURSIVE = "ERROR_LOGIN_RECURSIVE";

    public static String ERROR_LOGIN_FAILED_PHASE = "ERROR_LOGIN_FAILED_PHASE";

    public static String ERROR_LOGIN_RESPONSE = "ERROR_LOGIN_RESPONSE";

    public static String ERROR_LOGIN_SUBJECT = "ERROR_LOGIN_SUBJECT";

    public static String ERROR_LOGIN_ALREADY_AUTH = "ERROR_LOGIN_ALREADY_AUTH";

    public static String ERROR_LOGIN_FORGOT_PASSWORD = "ERROR_LOGIN_FORGOT_PASSWORD";

    public static String ERROR_LOGIN_ENCRYPTION = "ERROR_LOGIN_ENCRYPTION";

    public static String ERROR_LOGIN_NO_PASWORDS_FILE = "ERROR_LOGIN_NO_PASWORDS_FILE";

    public static String ERROR_LOGIN_UNABLE = "ERROR_LOGIN_UNABLE";

    public static String ERROR_LOGIN_NO_HOST_FILE = "ERROR_LOGIN_NO_HOST_FILE";

    public static String ERROR_LOGIN_DENY_ACCESS = "ERROR_LOGIN_DENY_ACCESS";

    public static String ERROR_LOGIN_NO_PERMISSION = "ERROR_LOGIN_NO_PERMISSION";

    public static String ERROR_LOGIN_NO_LDAP_SERVER = "ERROR_LOGIN_NO_LDAP_SERVER";

    public static String ERROR_LOGIN_USER_NOT_FOUND = "ERROR_LOGIN_USER_NOT_FOUND";

    public static String ERROR_LOGIN_FORGOT_PASSWORD_WRONG_USER = "ERROR_LOGIN_FORGOT_PASSWORD_WRONG_USER";

    public static String ERROR_LOGIN_FORGOT_PASSWORD_EMAIL_NOT_FOUND = "ERROR_LOGIN_FORGOT_PASSWORD_EMAIL_NOT_FOUND";

    public static String ERROR_LOGIN_FORGOT_PASSWORD_EMAIL_CAUSE = "ERROR_LOGIN_FORGOT_PASSWORD_EMAIL_CAUSE";

    public static String ERROR_LOGIN_USER_EXISTS = "ERROR_LOGIN_USER_EXISTS";

    public static String ERROR_LOGIN_CANNOT_SAVE_PROFILE = "ERROR_LOGIN_CANNOT_SAVE_PROFILE";

    public static String ERROR_LOGIN_PASSWORD_RECOVERY_FAILED = "ERROR_LOGIN_PASSWORD_RECOVERY_FAILED";

    public static String ERROR_LOGIN_PASSWORD_RECOVERY_FAILED_CAUSE = "ERROR_LOGIN_PASSWORD_RECOVERY_FAILED_CAUSE";

    public static String ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_NOT_FOUND = "ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_NOT_FOUND";

    public static String ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_READ = "ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_READ";

    public static String ERROR_LOGIN_EMAIL_RESPONSE_FORMAT = "ERROR_LOGIN_EMAIL_RESPONSE_FORMAT";

    /**
     * A STATUS_ key placed among the login error keys; only its string matters for lookup.
     */
    public static String STATUS_LOGIN_PASSWORD_SENT = "STATUS_LOGIN_PASSWORD_SENT";

    public static String ERROR_LOGIN_EMAIL_RESPONSE_SEND = "ERROR_LOGIN_EMAIL_RESPONSE_SEND";

    public static String ERROR_EMAIL_EMPTY = "ERROR_EMAIL_EMPTY";// user did not entered anything

    public static String ERROR_LOGIN_NO_AUTH_TYPE = "ERROR_LOGIN_NO_AUTH_TYPE";

    public static String ERROR_LOGIN_INVALID_AUTH_TYPE = "ERROR_LOGIN_INVALID_AUTH_TYPE";

    /**
     * The fallback text these keys produce contains no "${" or '|', so any parameters passed with
     * them to getMessage leave it unchanged.
     */
    public static String ERROR_READING_SERVER = "ERROR_READING_SERVER";

    public static String ERROR_CONNECTING_SERVER = "ERROR_CONNECTING_SERVER";

    /**
     * Any key added here follows the same pattern: its value must match the bundle entry's key,
     * and by this class's convention it also matches the field name.
     */
    public static String ERROR_WRONG_DATA = "ERROR_WRONG_DATA";

}
