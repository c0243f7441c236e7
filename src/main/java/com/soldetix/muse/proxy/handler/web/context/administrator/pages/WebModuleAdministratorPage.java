package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract class which constructs a page in the administration panel of the proxy.
 */
public abstract class WebModuleAdministratorPage
{
    /** class name */
    public static final String CLASS_NAME="WebModuleAdministratorPage";
    
    /**
     * The default number of items in the table
     */
    public static final int DEFAULT_PERPAGE=10;

    /**
     * XML document used for building the admin page
     */
    public Document adminPageDocument=null;
    
    /**
     * Error prefix string
     */
    public static final String ERROR_PREFIX="ERR: ";
    
    /** Separator for displaying error messages from the Administrator */
    public static final String ERROR_MESSAGE_SEPARATOR = "|";
    
    /** The Parent WebModuleAdministrator instance */
    public WebModuleAdministrator webModuleAdministrator=null;

    /** Request handled by this page */
    protected Request handledRequest = null;

    /**
     * Constructor
     * @param webModuleAdministrator the web module administrator that will provide the data to construct the page.
     */
    public WebModuleAdministratorPage( WebModuleAdministrator webModuleAdministrator, Request handledRequest , boolean initializeAdminPageDocument)
    {
        // Fields are assigned before initializeAdminPageDocument, which reads
        // webModuleAdministrator.
        this.webModuleAdministrator=webModuleAdministrator;
        this.handledRequest = handledRequest;
        // Subclasses passing false must build adminPageDocument themselves before using it.
        if (initializeAdminPageDocument)
        {
            initializeAdminPageDocument();
        }
    }

    /**
     * Constructor
     * @param webModuleAdministrator the web module administrator that will provide the data to construct the page.
     */
    public WebModuleAdministratorPage( WebModuleAdministrator webModuleAdministrator, Request handledRequest )
    {
        this(webModuleAdministrator, handledRequest , true);
    }

    /**
     * Constructs the current page, based on the information received from the WebModuleAdministrator.
     */
    public abstract void constructPage();

    /**
     * Returns the content of the current page.
     * @return the content of the current page.
     */
    public abstract byte[] getPage();

    /**
     * Returns the content of the current page in the form of an InputStream
     *
     * @return the content of the current page
     */
    public InputStream getPageAsInputStream()
    {
        // Default has no stream; subclasses that stream their content override this.
        return null;
    }
    
    /**
     * Initializes the document used for administrator page.
     */
    protected void initializeAdminPageDocument()
    {
        // we need this document so that we can construct the whole page with a single call
        adminPageDocument= ICEXmlUtil.createXmlDocument();
        // ADMIN is the root every page appends its elements to.
        Element adminRootElement=adminPageDocument.createElement("ADMIN");
        adminPageDocument.appendChild(adminRootElement);

        // also fill in the "MUSE_HOME" variable
        String mhVal = webModuleAdministrator.getParentWebContext().resolveVariables("${MUSE_HOME}");
        // An unchanged result means the variable could not be resolved, so MUSE_HOME is left out.
        if (!"${MUSE_HOME}".equals(mhVal))
        {
            // Windows paths are converted to forward slashes, e.g. C:\muse becomes C:/muse.
            if( File.separatorChar == '\\' )
            {
                // replace the \ with /
                mhVal=mhVal.replace('\\', '/');
            }
            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "MUSE_HOME", mhVal));
        }

        // add the proxy version elements to the administration root element
        addVersionsToAdminNode(adminPageDocument, adminRootElement);

        // add the XML nodes for the authentication timeout and alert window settings
        addAuthenticationTimeoutElementsToAdminNode(adminPageDocument, adminRootElement);

        // add the limits to the current page of the administrator
        addLimitsToAdminNode(adminPageDocument, adminRootElement);
    }

    /**
     * Add the MUSE Portal Proxy version and Rewriting Proxy version elements to the admin node
     * 
     * @param document Document
     * @param adminNode Node
     */
    protected void addVersionsToAdminNode(Document document, Element adminNode)
    {
        // add Proxy Version to the XML Administration.
        // Proxy version has 2 parts:- Muse Portal proxy version and Rewriting Proxy
        try
        {
            // Captured once, so both version nodes go before the original first child, VERSION
            // ahead of REWRITING_PROXY_VERSION.
            Node insertPosition = ICEXmlUtil.getChildNode(adminNode, 0);
            
            //the MUSE Portal Proxy version
            String version=MuseProxy.getVersion();
            if (version != null && version.length() > 0)
            {
                Node versionNode=ProxyUtil.createXmlNode(document, "VERSION", version);
                // With no children yet, the nodes are appended instead.
                if (insertPosition == null)
                    adminNode.appendChild(versionNode);
                else
                    adminNode.insertBefore(versionNode, insertPosition);
            }

            //the Rewriting Proxy version
            version = MuseProxyServerUtils.getMNMVersion(MuseProxy.getFilterManager().getClassLoader());
            // An empty or null version adds no element.
            if (version != null && version.length() > 0)
            {
                Node rewritingProxyVersionNode=ProxyUtil.createXmlNode(document, "REWRITING_PROXY_VERSION", version);
                if (insertPosition == null)
                    adminNode.appendChild(rewritingProxyVersionNode);
                else
                    adminNode.insertBefore(rewritingProxyVersionNode, insertPosition);
            }
        }
        catch (DOMException de)
        {
            //do nothing
        }
        catch (IOException e)
        {
            //do nothing
        }
    }

    /**
     * Add the XML nodes for the authentication timeout and alert window settings to the admin node
     *
     * @param document Document
     * @param adminNode Node
     */
    protected void addAuthenticationTimeoutElementsToAdminNode(Document document, Element adminNode)
    {
        // add the XML node for the authentication timeout setting to the administrator page
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TIMEOUT", webModuleAdministrator.getAuthenticationTimeout() + ""));
        // add the XML node for the authentication timeout alert window duration setting to the administrator page
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION", webModuleAdministrator.getAuthenticationTimeoutAlertWindowDuration() + ""));
        // add the XML node for the authentication timeout alert window type setting to the administrator page
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE", webModuleAdministrator.getAuthenticationTimeoutAlertWindowType() + ""));
    }

    /**
     * Add the limits to the current page of the administrator
     *
     * @param document Document
     * @param adminNode Node
     */
    protected void addLimitsToAdminNode(Document document, Element adminNode)
    {
        // first add limits, this means:
        // - the type1 links flag
        // - the applications availability flag
        Element limitsElement=adminPageDocument.createElement("LIMITS");
        // add the limits element to this page
        adminNode.appendChild(limitsElement);

        // The value is always overwritten below from the serial's flag.
        boolean enableType1Links = true;

        // check if the current edition supports Type1 links
        if (MuseProxy.getMuseProxySerial().getEnableType1Links())
        {
            // signal that the current edition supports Type1 links
            enableType1Links = true;
        }
        else
        {
            // in all the other cases we do not support legacy type 1 links
            enableType1Links = false;
        }

        // Values are written as the text "true" or "false".
        Element enableType1Element = adminPageDocument.createElement("ENABLE_TYPE1_LINKS");
        limitsElement.appendChild(enableType1Element);
        enableType1Element.appendChild(adminPageDocument.createTextNode("" + enableType1Links));

        // depending on the edition, if the applications are available on the product or not
        boolean applicationsEnable = MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable();
        Element applicationsEnableElement = adminPageDocument.createElement("ENABLE_PROXY_APPLICATIONS");
        applicationsEnableElement.appendChild(adminPageDocument.createTextNode("" + applicationsEnable));
        limitsElement.appendChild(applicationsEnableElement);
    }

    /**
     * Decodes a String using the default encoding.
     * @param toDecode the string to be decoded.
     * @param errorMessage a StringBuilder to append message to
     * @param fieldName name of the field whose value is to be decoded
     * @return the decoded string.
     */
    public String decode(String toDecode, StringBuilder errorMessage, String fieldName)
    {
        // Null input returns null with no message added.
        String result = null;
        if( toDecode != null )
        {
            try
            {
                result = URLDecoder.decode( toDecode , MuseProxyUtils.DEFAULT_ENCODING);
            }
            catch (UnsupportedEncodingException e) {
                     // On failure the message is appended and null is returned, so callers must
                     // check both.
                     errorMessage.append(ERROR_PREFIX+" An invalid value has been entered for the \""+fieldName+"\" field! "+ERROR_MESSAGE_SEPARATOR);
                }
                catch (Exception e2) {
                      errorMessage.append(ERROR_PREFIX+" Failed to load the value for the \""+fieldName+"\" field! "+ERROR_MESSAGE_SEPARATOR);
                 }
        }
        return result;
    }
}
