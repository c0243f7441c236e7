/*
 * Holds one client's state for a Muse servlet and serves its commands. open attaches the session
 * to its servlet and reads the encoding settings. doLogon authenticates through JAAS and, only
 * after success, lets the servlet and processExtraData prepare the session; logoff undoes this and
 * empties the session. Attributes reach the output templates through getSessionProperties, while
 * extra data stays apart. Each command answers through the SessionOutput, which must be set with
 * setSessionOutput before a command runs.
 */
package com.soldetix.muse.servlet.sessions;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.ICECallbackHandler;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEMailUtil;
import com.soldetix.muse.servlet.MuseServlet;
import com.soldetix.muse.servlet.MuseServletException;
import com.soldetix.muse.servlet.output.SessionOutput;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the Muse servlet sessions: keeps the logged-on user, the session attributes and the
 * output, and answers the logon, logoff and display commands. A command <i>xxx</i> is served by a
 * public method <code>doXxx(HttpServletRequest, HttpServletResponse)</code>.
 */
public class BaseSession implements MuseServletSession
{
    public static final String NOT_LOGGED_ON = "Not logged on. Please logon first.";
    /**
     * Shown both for a blank userID and for a rejected password, so the client cannot tell the two
     * cases apart.
     */
    public static final String AUTHENTICATION_FAILED = "Authentication failed: Wrong user name or password.";

    /**
     * Shared by all sessions; until setLog is called, log() drops messages.
     */
    protected static ICELog log = null;

    protected String sessionID = null;
    protected boolean i18nSupport = true;
    protected boolean needsConversion = false;
    /**
     * Never null: an empty subject stands for no user before logon and after logoff.
     */
    protected ICESubject subject = new ICESubject();

    private boolean loggedOn = false;
    /**
     * Kept so that logoff can call logout on the same context that logged in.
     */
    private LoginContext loginContext = null;
    private SessionOutput output = null;
    /**
     * Hashtables reject null values, which is why setAttribute and setExtraData remove the entry
     * on null instead of storing it.
     */
    private Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    /**
     * Not returned by getSessionProperties, so unlike attributes it never reaches the templates.
     */
    private Hashtable<String, Object> extraData = new Hashtable<String, Object>();
    private MuseServlet servlet = null;
    private ServletContext servletContext = null;
    /**
     * FreemarkerSessionOutput reads this as the directory that templates and formats are loaded
     * from.
     */
    private String documentBase = null;

    public static void setLog(ICELog newLog)
    {
        log = newLog;
    }

    /**
     * Attaches a new session to its servlet.
     */
    public void open(MuseServlet servlet, String sessionID, ServletContext servletContext, String documentBase)
    {
        this.servlet = servlet;
        this.sessionID = sessionID;
        this.servletContext = servletContext;
        this.documentBase = documentBase;
        // Runs after servlet is set, because checkI18nSupport reads the configuration from it.
        checkI18nSupport();
    }

    public void log(int level, String message)
    {
        if (log != null)
        {
            // The session's toString names the source of each log entry.
            log.log(level, this.toString(), message);
        }
    }

    /**
     * Reads from the servlet configuration whether request parameters arrive as UTF-8
     * (I18N_SUPPORT, default true) or must be re-decoded from ISO-8859-1 (NEEDS_CONVERSION).
     */
    public void checkI18nSupport()
    {
        // Without a servlet or a configuration, the field defaults stay: i18nSupport true and
        // needsConversion false.
        ICEConfiguration configuration = servlet == null ? null : servlet.getConfiguration();
        if (configuration != null)
        {
            // Any value except "false" keeps support on ("no" still gives true), while conversion
            // needs exactly "true"; both checks ignore case.
            i18nSupport = !"false".equalsIgnoreCase(configuration.getValue("I18N_SUPPORT", "true"));
            needsConversion = "true".equalsIgnoreCase(configuration.getValue("NEEDS_CONVERSION", "false"));
        }
    }

    public SessionOutput getOutput()
    {
        return output;
    }

    public void setSessionOutput(SessionOutput output)
    {
        this.output = output;
    }

    public ICESubject getSubject()
    {
        return subject;
    }

    public String getSessionID()
    {
        return sessionID;
    }

    public boolean isLoggedOn()
    {
        return loggedOn;
    }

    public void setExtraData(String name, Object data)
    {
        if (data == null)
        {
            extraData.remove(name);
        }
        else
        {
            extraData.put(name, data);
        }
    }

    public Object getExtraData(String name)
    {
        return extraData.get(name);
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        if (value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    public Map<String, Object> getSessionProperties()
    {
        // Returns the live table, not a copy: later setAttribute calls show in what the caller
        // holds, and logoff clears it.
        return attributes;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }

    public String getDocumentBase()
    {
        return documentBase;
    }

    /**
     * Prepares the data of a logged-on session; subclasses pick up here the extra data the servlet
     * has given them.
     */
    public void processExtraData()
    {
    }

    /**
     * Sends a mail with the request parameters from, to, cc, bcc, replyTo, subject and body through
     * the SMTP host of the servlet configuration (SMTP_HOST).
     */
    public Document sendMail(HttpServletRequest request) throws Exception
    {
        String to = request.getParameter("to");
        // Checked first, so a blank recipient fails without contacting the mail host.
        if (to == null || to.trim().length() == 0)
        {
            throw new MuseServletException("No recipient given.");
        }
        ICEConfiguration configuration = servlet == null ? null : servlet.getConfiguration();
        // SMTP_HOST has no default here; without a servlet configuration, the host is null.
        String smtpHost = configuration == null ? null : configuration.getValue("SMTP_HOST", null);
        ICEMailUtil mail = new ICEMailUtil(request.getParameter("from"), to, request.getParameter("subject"), request.getParameter("body"), smtpHost);
        mail.setCcRecipients(request.getParameter("cc"));
        mail.setBccRecipients(request.getParameter("bcc"));
        mail.setReplyTo(request.getParameter("replyTo"));
        mail.sendMail();
        log(ICELog.NOTICE, "Mail sent to " + to);

        // The answer is a MAIL element with status "sent" that holds the to parameter exactly as
        // given.
        Document doc = ICEXmlUtil.createXmlDocument();
        Element top = doc.createElement("MAIL");
        top.setAttribute("status", "sent");
        top.appendChild(doc.createTextNode(to));
        doc.appendChild(top);
        return doc;
    }

    /**
     * Shows the default page.
     */
    public void doDisplay(HttpServletRequest request, HttpServletResponse response)
    {
        getOutput().displayMessage(request, response, "");
    }

    /**
     * Logs the user on through JAAS with the request parameters (userID, userPwd, ...); the JAAS
     * entry is the one named by the userID, or "other".
     */
    public void doLogon(HttpServletRequest request, HttpServletResponse response)
    {
        // A second logon is refused until logoff, and the existing subject is kept.
        if (loggedOn)
        {
            getOutput().displayError(request, response, "Already logged on as " + subject.getUserName() + ".");
            return;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            // getParameter keeps only the first value of a repeated parameter.
            String value = request.getParameter(name);
            if (value != null)
            {
                params.put(name, value);
            }
        }
        // set by the server, never taken from the client
        params.put("sessionID", sessionID == null ? "" : sessionID);
        // These are stored after the copy, so they overwrite client values of the same name.
        // Unknown values become empty strings because the table cannot hold null.
        params.put("userAddress", request.getRemoteAddr() == null ? "" : request.getRemoteAddr());
        // The userID also names the JAAS login configuration entry passed to LoginContext below.
        String userID = params.get("userID");
        if (userID == null || userID.trim().length() == 0)
        {
            getOutput().displayError(request, response, AUTHENTICATION_FAILED);
            return;
        }
        // Built apart from the current subject so that a failed login leaves the session
        // unchanged; loginContext, subject and loggedOn are assigned only after login() returns.
        ICESubject newSubject = new ICESubject();
        try
        {
            ICECallbackHandler handler = new ICECallbackHandler(params);
            handler.setSubject(newSubject);
            handler.setLog(log);
            LoginContext context = new LoginContext(userID, newSubject.getSubject(), handler);
            context.login();
            loginContext = context;
            subject = newSubject;
            loggedOn = true;
        }
        catch (FailedLoginException e)
        {
            // Caught before its superclass LoginException, so a wrong password gets the generic
            // message while other login errors show their detail.
            log(ICELog.NOTICE, "Authentication failed for [" + userID + "]: " + e.getMessage());
            getOutput().displayError(request, response, AUTHENTICATION_FAILED);
            return;
        }
        catch (LoginException e)
        {
            log(ICELog.ERROR, "Logon error for [" + userID + "]: " + e.getMessage());
            getOutput().displayError(request, response, "Authentication failed: " + e.getMessage());
            return;
        }
        catch (SecurityException e)
        {
            // SecurityException is unchecked, so it needs its own catch; it is reported like other
            // login errors.
            log(ICELog.ERROR, "Logon error for [" + userID + "]: " + e.getMessage());
            getOutput().displayError(request, response, "Authentication failed: " + e.getMessage());
            return;
        }
        log(ICELog.NOTICE, "User [" + userID + "] logged on.");
        // addSessionParameters runs first so that processExtraData can pick up what the servlet
        // added. A MuseServletException from either is only logged, and the user stays logged on
        // and still sees "Logged on.".
        try
        {
            if (servlet != null)
            {
                servlet.addSessionParameters(this);
            }
            processExtraData();
        }
        catch (MuseServletException e)
        {
            log(ICELog.ERROR, "Unable to prepare the session: " + e.getMessage());
        }
        getOutput().displayMessage(request, response, "Logged on.");
    }

    /**
     * Logs the user off and drops the session data.
     */
    public void doLogoff(HttpServletRequest request, HttpServletResponse response)
    {
        logoff();
        getOutput().displayMessage(request, response, "Logged off.");
    }

    /**
     * Ends the logon of this session, if any.
     */
    public void logoff()
    {
        // A logout failure is only logged, and the local state is still reset below, so the
        // session always ends logged off.
        if (loginContext != null)
        {
            try
            {
                loginContext.logout();
            }
            catch (LoginException e)
            {
                log(ICELog.WARNING, "Logoff error: " + e.getMessage());
            }
        }
        // Logged before the subject is replaced, while the user name is still available.
        if (loggedOn)
        {
            log(ICELog.NOTICE, "User [" + subject.getUserName() + "] logged off.");
        }
        loginContext = null;
        loggedOn = false;
        subject = new ICESubject();
        // Attributes and extra data are cleared so that nothing carries over to the next logon in
        // this session.
        attributes.clear();
        extraData.clear();
    }
}
