/*
 * At init, loads the XML configuration and opens the log, then checks the session class and the
 * document base; init must finish before service runs, since service relies on both. For each
 * request, service finds or creates the per-HTTP-session BaseSession and wraps multipart bodies.
 * It then maps the command parameter to a doXxx method by reflection and invokes that method while
 * holding the session object's lock. Subclasses supply the default configuration file name and may
 * add session parameters.
 */
package com.soldetix.muse.servlet;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEXmlConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.log.ICETextLog;
import com.soldetix.muse.servlet.sessions.BaseSession;
import com.soldetix.muse.servlet.sessions.MuseServletSession;
import com.soldetix.muse.servlet.util.MuseServletUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Base of the Muse servlets. Loads the XML configuration and the log, keeps one session object
 * (of the class named by the <code>sessionClass</code> setting) per HTTP session, and hands each
 * request to the session method that serves its <code>command</code> parameter: command
 * <i>xxx</i> calls <code>doXxx(request, response)</code>; without a command, <i>display</i>.
 * Only logon, logoff, display and getVersion are served before the user has logged on.
 * <p>
 * Settings (servlet init parameter first, then the configuration file): configurationFile,
 * sessionClass (SESSION_CLASS), documentBase (DOCUMENT_BASE, default the web application root),
 * logFile (LOG_FILE, default logs/SERVLET_NAME.log beside the configuration file), logLevel (LOG_LEVEL, default ERROR,WARNING,NOTICE).
 */
public abstract class MuseServlet extends HttpServlet
{
    /**
     * The attribute name is this prefix, a dot and the servlet name, so several servlets keep
     * separate session objects within one HTTP session.
     */
    protected static final String SESSION_ATTRIBUTE = "MuseServletSession";

    /**
     * Compared, case-sensitively, with the trimmed command as sent, not with the method name built
     * from it.
     */
    private static final Set<String> PUBLIC_COMMANDS = new HashSet<String>(Arrays.asList("logon", "logoff", "display", "getVersion"));

    /**
     * Null until init opens the log; log(int, String) checks for this, so it may be called
     * earlier.
     */
    protected ICELog log = null;
    protected ICEConfiguration configuration = null;
    protected String configurationFileName = null;

    /**
     * Set once in init and read by getCommandMethod and getSession on every request.
     */
    private Class<?> sessionClass = null;
    private String documentBase = null;

    /**
     * Returns the configuration file used when the servlet names none.
     */
    public abstract String getDefaultConfigurationFileName();

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        configurationFileName = config.getInitParameter("configurationFile");
        if (configurationFileName == null || configurationFileName.trim().length() == 0)
        {
            configurationFileName = getDefaultConfigurationFileName();
        }
        // Variables are resolved whether the name came from the init parameter or from the
        // subclass default.
        configurationFileName = ICEConfiguration.resolveVariables(configurationFileName);
        try
        {
            configuration = new ICEXmlConfiguration(configurationFileName);
        }
        catch (IOException e)
        {
            // UnavailableException tells the container the servlet cannot be put into service.
            throw new UnavailableException("Unable to load configuration file [" + configurationFileName + "]: " + e.getMessage());
        }

        // without a setting, the log is logs/SERVLET_NAME.log beside the configuration file
        String logFile = getSetting("logFile", "LOG_FILE", null);
        // For example, configuration file "conf/muse.xml" and servlet name "search" give <working
        // dir>/conf/logs/search.log.
        logFile = logFile == null ? new File(new File(configurationFileName).getAbsoluteFile().getParentFile(), "logs/" + getServletName() + ".log").getPath()
                                  : ICEConfiguration.resolveVariables(logFile);
        // Creates the log's directory; if it already exists, nothing changes.
        new File(logFile).getAbsoluteFile().getParentFile().mkdirs();
        String logLevel = getSetting("logLevel", "LOG_LEVEL", "ERROR,WARNING,NOTICE");
        log = new ICETextLog(logLevel, logFile, ICELog.DEFAULT_PATTERN, true);
        // Set on the class through a static call, not on each session.
        BaseSession.setLog(log);

        String sessionClassName = getSetting("sessionClass", "SESSION_CLASS", null);
        if (sessionClassName == null)
        {
            throw new UnavailableException("No session class (sessionClass) set for " + getServletName() + ".");
        }
        try
        {
            // The name is trimmed, so surrounding whitespace in the setting is ignored.
            sessionClass = Class.forName(sessionClassName.trim());
        }
        catch (ClassNotFoundException e)
        {
            throw new UnavailableException("Unknown session class [" + sessionClassName + "].");
        }
        // Rejecting other classes here ensures the cast to BaseSession in getSession cannot fail
        // for this reason.
        if (!BaseSession.class.isAssignableFrom(sessionClass))
        {
            throw new UnavailableException("The session class [" + sessionClassName + "] is no " + BaseSession.class.getName() + ".");
        }

        documentBase = getSetting("documentBase", "DOCUMENT_BASE", null);
        if (documentBase == null)
        {
            // getRealPath returns null when the container cannot map the root to a directory.
            documentBase = getServletContext().getRealPath("/");
        }
        else
        {
            documentBase = ICEConfiguration.resolveVariables(documentBase);
        }
    }

    /**
     * The init parameter takes precedence; a blank or missing one falls back to the configuration,
     * and a blank result from either source gives defaultValue.
     */
    private String getSetting(String initParameter, String configurationName, String defaultValue)
    {
        String value = getInitParameter(initParameter);
        if (value == null || value.trim().length() == 0)
        {
            value = configuration.getValue(configurationName, defaultValue);
        }
        return (value == null || value.trim().length() == 0) ? defaultValue : value;
    }

    public ICEConfiguration getConfiguration()
    {
        return configuration;
    }

    public void log(int level, String message)
    {
        if (log != null)
        {
            log.log(level, getServletName(), message);
        }
    }

    /**
     * Gives a logged-on session the data it shares with the servlet; subclasses add theirs.
     */
    public void addSessionParameters(MuseServletSession museServletSession) throws MuseServletException
    {
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        BaseSession session = getSession(request);
        if (request.getCharacterEncoding() == null)
        {
            // Must run before any parameter is read; otherwise the container has already decoded
            // the body with its own default.
            request.setCharacterEncoding("UTF-8");
        }
        if (ServletFileUpload.isMultipartContent(request))
        {
            try
            {
                // Replaces the request, so the command lookup and the session method both see the
                // multipart form fields; uploads too big for memory go to the factory's default
                // directory.
                request = new MultipartRequestWrapper(request, request.getCharacterEncoding(), null);
            }
            catch (MuseServletException e)
            {
                log(ICELog.ERROR, e.getMessage());
                // The error page can be shown because getSession has already run, even though the
                // multipart parse failed.
                session.getOutput().displayError(request, response, e.getMessage());
                return;
            }
        }

        String command = request.getParameter("command");
        if (command == null || command.trim().length() == 0)
        {
            command = "display";
        }
        command = command.trim();
        Method method = getCommandMethod(command);
        // Commands from one HTTP session to this servlet run one at a time; concurrent requests
        // wait here.
        synchronized (session)
        {
            if (method == null)
            {
                session.getOutput().displayError(request, response, "Unknown command [" + command + "].");
                return;
            }
            // For example, "Logon" resolves to doLogon but is not in PUBLIC_COMMANDS, so it is
            // refused until the user logs on.
            if (!session.isLoggedOn() && !PUBLIC_COMMANDS.contains(command))
            {
                session.getOutput().displayError(request, response, BaseSession.NOT_LOGGED_ON);
                return;
            }
            log(ICELog.DEBUG, session + ": command " + command);
            try
            {
                method.invoke(session, request, response);
            }
            catch (InvocationTargetException e)
            {
                // The full stack trace of the command's own exception goes to the log, and the
                // ServletException carries that exception as its cause.
                log(ICELog.ERROR, "Command [" + command + "] failed: " + MuseServletUtil.getStackTrace(e.getTargetException()));
                throw new ServletException("Command [" + command + "] failed: " + e.getTargetException().getMessage(), e.getTargetException());
            }
            catch (IllegalAccessException e)
            {
                throw new ServletException("Command [" + command + "] cannot be called: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the public void doXxx(HttpServletRequest, HttpServletResponse) method of the session
     * class that serves a command, or null.
     */
    private Method getCommandMethod(String command)
    {
        // command is non-empty here, because service replaces a blank command with display; a
        // command such as "1abc" finds no method.
        if (!Character.isJavaIdentifierStart(command.charAt(0)))
        {
            return null;
        }
        // For example, "getVersion" becomes "doGetVersion".
        String name = "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
        try
        {
            // getMethod finds only public methods, inherited ones included, with exactly these two
            // parameter types.
            Method method = sessionClass.getMethod(name, HttpServletRequest.class, HttpServletResponse.class);
            if (method.getReturnType() != Void.TYPE || Modifier.isStatic(method.getModifiers()))
            {
                return null;
            }
            return method;
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    /**
     * Returns the session object of the HTTP session, creating it on the first request.
     */
    protected BaseSession getSession(HttpServletRequest request) throws ServletException
    {
        // Creates the HTTP session if the request has none.
        HttpSession httpSession = request.getSession(true);
        // Locking the HttpSession makes concurrent first requests on it create only one session
        // object.
        synchronized (httpSession)
        {
            BaseSession session = (BaseSession) httpSession.getAttribute(SESSION_ATTRIBUTE + "." + getServletName());
            if (session == null)
            {
                try
                {
                    // The session class needs an accessible constructor that takes no arguments.
                    session = (BaseSession) sessionClass.getDeclaredConstructor().newInstance();
                }
                catch (ReflectiveOperationException e)
                {
                    throw new ServletException("Unable to create a session of class [" + sessionClass.getName() + "]: " + e.getMessage(), e);
                }
                // The session is opened before it is stored, so other requests only ever find an
                // opened session.
                session.open(this, httpSession.getId(), getServletContext(), documentBase);
                httpSession.setAttribute(SESSION_ATTRIBUTE + "." + getServletName(), session);
            }
            return session;
        }
    }

    public void destroy()
    {
        log(ICELog.NOTICE, "Stopping " + getServletName() + ".");
        super.destroy();
    }
}
