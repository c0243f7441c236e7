/*
 * A servlet session that logs when it is created, bound to or unbound from an HttpSession, and
 * answers requests by writing through the session output it inherits. Every display call goes
 * through getFactoryOutput, which casts that output to FactorySessionOutput, so a subclass must
 * install such an output, as the Freemarker subclass does in its constructor, before any response
 * is rendered. It also serves a small XML version document and a mail action open only to
 * logged-on users.
 */
package com.soldetix.muse.factory.infobase.sessions;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBase;
import com.soldetix.muse.factory.infobase.output.FactorySessionOutput;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.servlet.sessions.BaseSession;

import java.io.InputStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FactoryBaseSession extends BaseSession implements HttpSessionBindingListener
{
    protected static final String XML_REQUEST_SCHEME = "muse-xml";

    public FactoryBaseSession()
    {
        log(ICELog.NOTICE,"Starting InfoBase Session...");
    }

    public String toString()
    {
        // Uses the concrete runtime class's fully qualified name, so subclasses show their own
        // name next to the inherited sessionID.
        return ("[" + this.getClass().getName() + ": " + sessionID + "]");
    }

    public void valueBound(HttpSessionBindingEvent event)
    {
        log(ICELog.NOTICE,"Binding Muse InfoBase Session to httpSession...");
    }

    public void valueUnbound(HttpSessionBindingEvent event)
    {
        log(ICELog.NOTICE,"Unbinding Muse InfoBase Session from httpSession...");
    }

    public void checkI18nSupport()
    {
        super.checkI18nSupport();
    }

    /**
     * Streams go through the base output, not the factory cast, so they work with any session
     * output.
     */
    public void sendStream(HttpServletRequest request, HttpServletResponse response, InputStream aStream, String scheme)
    {
        getOutput().sendStream(request, response, aStream, scheme);
    }

    public void displayResponse(HttpServletRequest request,
                                HttpServletResponse response,
                                InfoBaseXmlResponse message)
    {
        getFactoryOutput().displayResponse(request, response, message);
    }

    public void displayIndex(HttpServletRequest request, HttpServletResponse response)
    {
        // Shows the index page by sending an empty DONE response with no items.
        InfoBaseXmlResponse message = new InfoBaseXmlResponse(InfoBaseXmlResponse.DONE, "", (Vector)null);
        displayResponse(request, response, message);
    }

    public String getUserName()
    {
        return getSubject().getUserName();
    }

    public String getUserGroup()
    {
        return getSubject().getUserGroup();
    }

    public void doGetVersion(HttpServletRequest request, HttpServletResponse response)
    {
        // Builds a one-element VERSION document whose text is MuseInfoBase.getVersion(), and sends
        // it serialised as a message.
        Document toSend = ICEXmlUtil.createXmlDocument();
        Element top = toSend.createElement("VERSION");
        top.appendChild(toSend.createTextNode(MuseInfoBase.getVersion()));
        toSend.appendChild(top);
        getFactoryOutput().displayMessage(request,response,ICEXmlUtil.documentToString(toSend, false));
        return;
    }

    public void doSendMail(HttpServletRequest request, HttpServletResponse response)
    {
        if (isLoggedOn())
        {
            try
            {
                // Any exception from sending, or from serialising the result, is reported by its
                // message through the base output's error display instead of propagating.
                Document messageDoc = sendMail(request);
                String message = ICEXmlUtil.documentToString(messageDoc);
                getFactoryOutput().displayMessage(request, response, message);
            }
            catch (Exception exc)
            {
                getOutput().displayError(request, response, exc.getMessage());
            }
        }
        else
        {
            // Not logged on, so no mail is attempted.
            getOutput().displayError(request, response,"You are not logged on.");
        }
    }

    /**
     * Throws ClassCastException if the installed output is not a FactorySessionOutput.
     */
    public FactorySessionOutput getFactoryOutput()
    {
        return (FactorySessionOutput)getOutput();
    }
}
