package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import freemarker.template.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A web context rooted at one directory: it serves templates from its "www" subdirectory and hands
 * each request to the first Web Module whose mapping claims it. The clone made by clone() is
 * shallow, so a clone shares its configuration, FreeMarker configuration and variable resolver
 * with the original.
 */
public class WebContext implements Cloneable {
    
    /** the name of the resources directory */
    public static final String RESOURCES_DIRECTORY_NAME = "www";
    
    /** the default stylesheets directory name */
    public static final String DEFAULT_STYLESHEETS_DIRECTORY_NAME = "stylesheets";
    
    /** the default jmx stylesheets directory name */
    public static final String DEFAULT_JMX_STYLESHEETS_DIRECTORY_NAME = "jmx";
    
    
    /** the ID of the WebContext */
    private String identifier;
    
    /** the directory where is located this web context */
    private File directory;
    
    /** the FreeMarker configuration */
    protected Configuration fmConfiguration = null;
    
    /** the directory where is located the resources of the web context */
    private File resourcesDirectory;
    
    /** the directory where are located the stylesheets */
    protected File stylesheetsDirectory = null;
    
    /** the directory where are located the jmx stylesheets */
    protected File jmxStylesheetsDirectory = null;
    
    /** the parent RequestHandler **/
    private RequestHandler parentRequestHandler;
    
    /** the Web Context configuration */
    private WebContextConfiguration configuration = new WebContextConfiguration(this);
    
    /** the variables resolver */
    private WebContextVariablesResolver variableResolver;
    
    
    
    /**
     * Constructor.
     *
     * @param   identifier   the ID of the WebContext
     * @param   directory       the path where is located this web context
     * @exception   Exception   Thrown in case of any error regarding the web context initialization.
     */
    public WebContext(String identifier, File directory) throws Exception {
        
        // set the ID
        this.identifier = identifier;
        
        // set the directory for this web context
        this.directory = directory;
        
        // set the resources directory in this web context
        resourcesDirectory = new File(directory, RESOURCES_DIRECTORY_NAME);
        
        // configure and initialize the freemarker library
        fmConfiguration = new Configuration();
        
        // tell the FreeMarker library the directory where the templates are located
        fmConfiguration.setDirectoryForTemplateLoading(resourcesDirectory);
        
        // set the default encoding
        fmConfiguration.setDefaultEncoding("UTF-8");
        
        // set the templates' cache refresh interval (in seconds)
        long refreshMs = MuseProxy.getOptions().getLong("REFRESH_INTERVAL");
        // REFRESH_INTERVAL is read as milliseconds, but FreeMarker takes the delay in whole
        // seconds, so the value is divided by 1000 and truncated. For example, 2500 ms gives 2 s,
        // and any value under 1000 gives 0, which makes FreeMarker check the template files on
        // every access.
        fmConfiguration.setTemplateUpdateDelay((int)(refreshMs/1000));
        
        // set the directory of the stylesheets
        stylesheetsDirectory = new File(resourcesDirectory, DEFAULT_STYLESHEETS_DIRECTORY_NAME);
        
        // set the directory of the jmx stylesheets
        jmxStylesheetsDirectory = new File(stylesheetsDirectory, DEFAULT_JMX_STYLESHEETS_DIRECTORY_NAME);
        
        // create a new variable resolver
        variableResolver = new WebContextVariablesResolver(this);
    }

    
    
    
    /**
     * Handles the request receives from the parent request handler.
     * Searches for a Web Module to match the request provided and delivers the request to it.
     *
     * @param   request   the request
     * @exception   Exception   In case of any error which makes the handling of the request impossible.
     */
    public void handleRequest(Request request) throws Exception {
        
        // retrieve the file
        String urlFile = request.getFile();
        
        // make sure the file is not null
        if (urlFile == null || urlFile.length() == 0) {
            // set as default file "/"
            urlFile = "/";
        }
        
        
        // extract the ID of the parent connection handler for this request
        //
        String parentHandlerId = "";
        // The connection ID is used only to tag log lines. It stays "" when there is no parent
        // handler. parentRequestHandler itself must have been set before any request arrives, or
        // this line throws a NullPointerException.
        if (parentRequestHandler.getParentHandler() != null)
            parentHandlerId = parentRequestHandler.getParentHandler().getId();
        
        
        //        
        // retrieve the Web Module which will handle the request
        //
        WebModule webModuleToUse = getWebModuleForRequest(request);
        
        // A request that no mapping claims is an error for the caller rather than a silent no-op.
        // The message is logged first so the connection ID is recorded before the exception
        // propagates.
        if (webModuleToUse == null) {
            // log that the system cannot find a server module to be assigned to manage this Request
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] Cannot assign a Web Module to handle the request.");
            // throw an exception
            throw new Exception("Cannot assign a Web Module to handle the request.");
        }
        
        // set the parent context of the web module
        webModuleToUse.setParentContext(this);
                
        // log the assignment in the statistics
        MuseProxy.getStatistics().log(
            200,
            this,
            "216",
            parentHandlerId,
            webModuleToUse.getIdentifier()
        );
        
        // log the Web Module assigned to manage this Request
        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] " +
            "[WebModule.id=" + webModuleToUse.getIdentifier() + "] " +
            "Assigned WebModule to handle the request."
        );
        
        // deliver the request to the web module
        webModuleToUse.handleRequest(request);
    }


    /**
     * Retrieves the Web Module which will handle the request.
     * The Web Modules are asked in the order their mappings occur in the configuration file.
     *
     * @param   request   the request
     * @return   A clone of the Web Module or null if no Web Module claims for the request.
     */
    public WebModule getWebModuleForRequest(Request request) throws CloneNotSupportedException {
                
        // Mappings are tried in list order and the first non-null answer wins, so the order of
        // mappings in the configuration decides precedence when several patterns match.
        WebModule webModuleToUse = null;
        
        // retrieve the list of the Web Module mappings for this context
        List<WebModuleMapping> webModuleMappingsList = configuration.getWebModuleMappingsList();
        
        // create a new array list (as a clone of the mappings array list)
        // the cloning of the web module mappings list is needed because the list can be accessed/modified
        // at the same time by other threads.
        List<WebModuleMapping> currentWebModuleMappingsList = new ArrayList<WebModuleMapping>();
        
        // synchronize this web module mappings list
        synchronized (webModuleMappingsList) {
            // clone all elements of the original array list
            currentWebModuleMappingsList.addAll(webModuleMappingsList);
        }
        
        // loop through the array list and ask every web module to see if it will accept to handle this request
        for (WebModuleMapping webModuleMapping:currentWebModuleMappingsList) {
            
            // ask the current server module
            try {
                // A mapping that throws is logged and treated like a non-match, so one faulty
                // mapping cannot stop the later mappings from being tried. On that path
                // webModuleToUse keeps whatever value it had, which is still null because the loop
                // breaks at the first match.
                if ((webModuleToUse = webModuleMapping.getMappedObject(request)) == null)
                    continue;
            } catch (Exception e) {

                // extract the ID of the parent connection handler for this request
                //
                String parentHandlerId = "";
                if (parentRequestHandler.getParentHandler() != null)
                    parentHandlerId = parentRequestHandler.getParentHandler().getId();
                
                // log an error
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] Cannot process request: " + MuseProxyServerUtils.getStackTrace(e));
            }
            
            // Stop at the first module that claims the request. Later mappings are never
            // consulted.
            if (webModuleToUse != null)
                break;
            
        }
        
        // check if no server module claimed for this request
        if (webModuleToUse == null) {
            // If nothing matched, return null. handleRequest turns this null into an exception.
            return null;
        }
        
        // do create a clone of the Web Module
        try {
            // Each request gets its own copy of the mapped module, so per-request state set later,
            // such as the parent context, does not leak between concurrent requests. If cloning
            // fails, the result is reported as "not found".
            webModuleToUse = (WebModule) webModuleToUse.clone();
        } catch (Exception e) {
            
            // extract the ID of the parent connection handler for this request
            //
            String parentHandlerId = "";
            if (parentRequestHandler.getParentHandler() != null)
                parentHandlerId = parentRequestHandler.getParentHandler().getId();
            
            // log an error informing about a cloning error
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] " +
                "[WebModule.id=" + webModuleToUse.getIdentifier() + "] Cannot create a clone of the WebModule: " + MuseProxyServerUtils.getStackTrace(e));
            
            // return null (not-found)
            return null;
        }
        
        return webModuleToUse;
    }
    

    /**
     * Sets the parent RequestHandler.
     *
     * @param    parentRequestHandler     the parent RequestHandler
     */
    public void setParentRequestHandler(RequestHandler parentRequestHandler) {
        // This must be set before handleRequest, revertVariables or any of the XML report methods
        // run, because their logging paths dereference it without a null check.
        this.parentRequestHandler = parentRequestHandler;
    }


    /**
     * Returns the parent RequestHandler.
     *
     * @return    The parent RequestHandler.
     */
    public RequestHandler getParentRequestHandler() {
        return parentRequestHandler;
    }
    
    
    /**
     * Returns the directory where is located this web context.
     *
     * @return   The directory where is located this web context.
     */
    public File getDirectory() {
        return directory;
    }

    
    /**
     * Returns the resources directory.
     *
     * @return  The resources directory.
     */
    public File getResourcesDirectory() {
        return resourcesDirectory;
    }

    
    /**
     * Returns the FreeMarker configuration.
     *
     * @return  The FreeMarker configuration.
     */
    public Configuration getFMConfiguration() {
        return fmConfiguration;
    }

    
    /**
     * Returns the Web Context configuration.
     *
     * @return   The Web Context configuration.
     */
    public WebContextConfiguration getConfiguration() {
        return configuration;
    }


    /**
     * Sets the Web Context configuration.
     *
     * @param    configuration    the WebContextConfiguration
     */
    public void setConfiguration(WebContextConfiguration configuration) {
        // Passing null here makes getName and getDescription return null, while most other
        // accessors throw a NullPointerException.
        this.configuration = configuration;
    }


    /**
     * Returns the mime-mappings map.
     * 
     * @return  The MIME Mappings map.
     */
    public Map<String,WebContextMIMEMapping> getMIMEMappingsMap() {
        return configuration.getMimeMappingsMap();
    }


    /**
     * Returns a <code>WebContextFileSetType</code> for a given resource.
     *
     * @param   resourcePath  the resource whose <code>WebContextFileSetType</code> is requested
     * @return  The <code>WebContextFileSetType</code>.
     */
    public WebContextFileSetType getFileSetTypeForResource(String resourcePath) {
        return configuration.getFileSets().getFileSetTypeForPath(resourcePath);
    }


    /**
     * Returns the "preprocessing" flag for a given resource.
     *
     * @param   resourcePath  the resource whose "preprocessing" flag is requested
     * @return  The "preprocessing" flag for a given resource.
     */
    public Boolean isPreProcessingForResource(String resourcePath) {
        return configuration.getFileSets().isPreProcessingForResource(resourcePath);
    }
    

    /**
     * Returns the WebContext activation rules.
     *
     * @return   The WebContext activation rules.
     */
    public WebContextActivationRules getWebContextActivationRules() {
        return configuration.getWebContextActivationRules();
    }
    
    
    /**
     * Returns the <b>UrlRules</b>.
     *
     * @return    The <b>UrlRules</b>.
     */
    public List<URLPattern> getUrlRules() {
        return getWebContextActivationRules().getUrlRules();
    }
    

    /**
     * Returns a list with all the IP rules of this web context.
     *
     * @return   The Server IP Rules.
     */
    public List<IPRule> getServerIpRules() {
        return getWebContextActivationRules().getServerIpRules();
    }

    
    /**
     * Returns the expiry date.
     *
     * @return   The expiry date.
     */
    public String getExpiry() {
        return getWebContextActivationRules().getExpiry();
    }
    
    
    /**
     * Checks to see if the resource path is a private resource.
     *
     * @param   resourcePath  the resource path
     * @return  <PRE>  true    if the resource is private
     *                        false    otherwise
     * </PRE>
     */
    public boolean isPrivateResource(String resourcePath) {

        // Private resources are decided entirely by the file-set configuration.
        return configuration.getFileSets().isPrivateFile(resourcePath);
    }

    /**
     * Resolves variables from this WebContext.
     *
     * @param   expression       the string to be resolved
     * @return                      The resolved expression.
     */
    public String resolveVariables(String expression) {
        return variableResolver.resolveVariables(expression);
    }

    
    /**
     * Reverts a resolved expression.
     *
     * @param   expression       the resolved expression
     * @return                    The unresolved expression.
     */
    public String revertVariables(String expression) {
        
        // A failure to revert is not fatal: it is logged at level 1 and the expression is returned
        // unchanged.
        try {
            return variableResolver.revertVariables(expression);
        } catch (Exception e) {
            
            // extract the ID of the parent connection handler for this request
            //
            String parentHandlerId = "";
            if (this.parentRequestHandler.getParentHandler() != null)
                parentHandlerId = this.parentRequestHandler.getParentHandler().getId();
            
            // log an error
            MuseProxy.log(
                ICELog.ERROR,
                this,
                "[connection.id=" + parentHandlerId + "] " +
                    MuseProxyServerUtils.getStackTrace(e)
            );

            // don't modify the expression and just return it
            return expression;
        }
    }

    
    /**
     * Returns a clone object of this WebContext.
     *
     * @return   The clone of this WebContext.
     * @exception CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {

        // get a clone of this context
        WebContext clone = (WebContext) super.clone();
        
        // return the clone context
        return clone;
    }


    /**
     * Returns the ID assigned to this Web Context object.
     *
     * @return   The ID of this Web Context.
     */
    public String getIdentifier() {
        return identifier;
    }


    /**
     * Returns the name of the Web Context.
     *
     * @return   The name of the Web Context.
     */
    public String getName() {
        // The configuration is created at construction time, so it is null only after
        // setConfiguration(null).
        if (configuration == null)
            return null;
        return configuration.getName();
    }


    /**
     * Returns the description of the Web Context.
     *
     * @return   The description of the Web Context.
     */
    public String getDescription() {
        if (configuration == null)
            return null;
        return configuration.getDescription();
    }


    /**
     * Returns the stylesheets directory. (for other resources) 
     *
     * @return    The stylesheets directory.
     */
    public File getStylesheetsDirectory() {
        return stylesheetsDirectory;
    }


    /**
     * Returns the stylesheets directory. (for the jmx stylesheets) 
     *
     * @return    The jmx stylesheets directory.
     */
    public File getJmxStylesheetsDirectory() {
        return jmxStylesheetsDirectory;
    }


    /**
     * Returns the absolute path of a JMX Stylesheet file. 
     *
     * @param   stylesheetName   the name of the stylesheet
     * @return    The <code>String</code> representing the path of the stylesheet.
     */
    public String getJmxStylesheetLocation(String stylesheetName) {

        // Returns "" only while the JMX stylesheets directory is unset; the constructor always
        // sets it. The file is not checked for existence.
        String stylesheetLocation = "";

        if (jmxStylesheetsDirectory == null)
            return stylesheetLocation;

        // get the stylesheet file
        File stylesheetFile = new File(jmxStylesheetsDirectory, stylesheetName);
        return stylesheetFile.getAbsolutePath();
    }


    /**
    * Creates the support structures needed for the registration of the MBean in the MBeanServer.
     * (does nothing in the base class)
    */
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
    }


    /**
     * Removes the support structures for the MBeans of this object.
     * (does nothing in the base class)
     */
    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
    }


    /**
     * Returns the Web Module Authentication Relations for this web context. 
     *
     * @return The Web Module Authentication Relations for this web context.
     */
    public String getWebModuleAuthenticationRelations() {
        
        
        // get the web module authentication relations of this context
        WebModuleAuthenticationRelations webModuleAuthenticationRelations = configuration.getWebModuleAuthenticationRelations();
        

        // An empty relation set short-circuits with a plain-text message instead of the stylesheet
        // output.
        if (webModuleAuthenticationRelations.size() == 0) {
            return "There are no Web Module authentication relations defined for this Web Context.";
        }
        
        // create a temporary XML document
        Document document = ICEXmlUtil.createXmlDocument();
        
        WebModuleAuthenticationRelationsSaverXml webModuleAuthenticationRelationsSaverXml =
            webModuleAuthenticationRelations.getWebModuleAuthenticationRelationsSaverXml();
        
        WebModuleAuthenticationRelationsSaverXml cloneOfWebModuleAuthenticationRelationsSaverXml = null;

        try {
            // The saver is cloned, and the clone is pointed at this method's throwaway document,
            // so the shared saver held by the relations object is never bound to a temporary
            // document.
            cloneOfWebModuleAuthenticationRelationsSaverXml = (WebModuleAuthenticationRelationsSaverXml) webModuleAuthenticationRelationsSaverXml.clone();
        } catch (CloneNotSupportedException cnse) {
            
            // extract the ID of the parent connection handler for this request
            //
            String parentHandlerId = "";
            if (this.parentRequestHandler.getParentHandler() != null)
                parentHandlerId = this.parentRequestHandler.getParentHandler().getId();

            // log an error
            MuseProxy.log(
                ICELog.ERROR,
                this,
                "[connection.id=" + parentHandlerId + "] " +
                    MuseProxyServerUtils.getStackTrace(cnse)
            );


            // send an empty string
            return "";
        }
        
        // The document must be set before save(), because the saved element is created in, and
        // appended to, this document.
        cloneOfWebModuleAuthenticationRelationsSaverXml.setDocument(document);
        
        try {
            cloneOfWebModuleAuthenticationRelationsSaverXml.save();
        } catch (Exception e) {
            
            // extract the ID of the parent connection handler for this request
            //
            String parentHandlerId = "";
            if (this.parentRequestHandler.getParentHandler() != null)
                parentHandlerId = this.parentRequestHandler.getParentHandler().getId();

            // log an error
            MuseProxy.log(
                ICELog.ERROR,
                this,
                "[connection.id=" + parentHandlerId + "] " +
                    MuseProxyServerUtils.getStackTrace(e)
            );

            // send an empty string
            return "";
        }
        
        // get the saved authentication relations element
        Element webModuleAuthenticationRelationsElement = cloneOfWebModuleAuthenticationRelationsSaverXml.getSavedElement();
        
        // The saved element becomes the document root. A document accepts only one root element,
        // so this call must happen once per fresh document.
        document.appendChild(webModuleAuthenticationRelationsElement);
        
        // prepare the stylesheet's absolute location
        String stylesheetLocation = getJmxStylesheetLocation("WebModuleAuthenticationRelations.xsl");
        
        // get the document of the authentication relations in string format
        String documentAsString = ProxyUtil.writeXMLDocument(document);
        
        // transform the documentAsString
        String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        
        // if the result is null create a message informing about a problem
        if (result == null) {
            result = "Error applying stylesheet.";
        }
        
        
        // send the transformation result
        return result;
    }


    /**
     * Returns the FileSets set for this Web Context. 
     *
     * @return The <code>String</code> representing the <code>FileSets</code> set for this Web Context.
     */
    public String getFileSets() {

        // get the file sets of this context
        WebContextFileSets webContextFileSets = configuration.getFileSets();
        
        // create a temporary XML document
        Document document = ICEXmlUtil.createXmlDocument();
        
        WebContextFileSetsSaverXml webContextFileSetsSaverXml =
            webContextFileSets.getWebContextFileSetsSaverXml();
        
        WebContextFileSetsSaverXml cloneOfWebContextFileSetsSaverXml = null;

        try {
            // Unlike the other report methods, a clone failure here escapes as a RuntimeException
            // instead of returning "".
            cloneOfWebContextFileSetsSaverXml = (WebContextFileSetsSaverXml) webContextFileSetsSaverXml.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("Cannot save Filters Configuration:  " + cnse.getMessage());
        }
        
        cloneOfWebContextFileSetsSaverXml.setDocument(document);
        
        try {
            cloneOfWebContextFileSetsSaverXml.save();
        } catch (Exception e) {
            // A save failure yields an empty string and is not logged.
            return "";
        }
        
        // get the saved file sets element
        Element webContextFileSetsElement = cloneOfWebContextFileSetsSaverXml.getSavedElement();
        
        document.appendChild(webContextFileSetsElement);
        
        // prepare the stylesheet's absolute location
        String stylesheetLocation = getJmxStylesheetLocation("FileSets.xsl");
        
        // get the document of the file sets in string format
        String documentAsString = ProxyUtil.writeXMLDocument(document);
        
        // transform the documentAsString
        String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        
        // if the result is null create a message informing about a problem
        if (result == null) {
            result = "Error applying stylesheet.";
        }
        
        // send the transformation result
        return result;
    }


    /**
     * Returns all the MIME mappings of the Web Context. 
     *
     * @return The <code>String</code> representing the MIME mappings of this Web Context.
     */
    public String getMimeMappings() {
        
        
        // get the MIME mappings of this context
        Map<String,WebContextMIMEMapping> mappings = configuration.getMimeMappingsMap();
        
        // create a temporary XML document
        Document document = ICEXmlUtil.createXmlDocument();
        
        //
        // create a parent XML element for this document
        // all MIME_MAPPING elements will be child elements of this one
        //
        
        // create the MIME_MAPPINGS element
        Element root = document.createElement("MIME_MAPPINGS");
        
        // append this new element as a child for this document
        document.appendChild(root);
        
        
        
        // Each mapping uses its own cloned saver bound to the shared document. If any single
        // mapping fails, the whole report is abandoned and "" is returned.
        try {
            /* save the MIME mappings to XML elements */
            for (String mappingName:mappings.keySet()) {
                WebContextMIMEMapping mapping = mappings.get(mappingName);                
                WebContextMIMEMappingSaverXml webContextMIMEMappingSaverXml = mapping.getWebContextMIMEMappingSaverXml();
                
                WebContextMIMEMappingSaverXml cloneOfWebContextMIMEMappingSaverXml = (WebContextMIMEMappingSaverXml) webContextMIMEMappingSaverXml.clone();
                cloneOfWebContextMIMEMappingSaverXml.setDocument(document);        
                cloneOfWebContextMIMEMappingSaverXml.save();
                
                // get the MIME_MAPPING element for this mime mapping
                Element mappingElement = cloneOfWebContextMIMEMappingSaverXml.getSavedElement();

                // append the mapping element to the root element
                root.appendChild(mappingElement);
            }
        } catch (Exception e) {
            return "";
        }
        
        // prepare the stylesheet's absolute location
        String stylesheetLocation = getJmxStylesheetLocation("MIMEMappings.xsl");
        
        // get the document of all the MIME mappings of this Web Context in string format
        String documentAsString = ProxyUtil.writeXMLDocument(document);
        
        // transform the documentAsString
        String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        
        // if the result is null create a message informing about a problem
        if (result == null) {
            result = "Error applying stylesheet.";
        }
        
        // send the transformation result
        return result;
    }


    /**
     * Returns the Context Activation Rules of the Web Context. 
     *
     * @return The <code>String</code> representing the Context Activation Rules of the Web Context.
     */
    public String getContextActivationRules() {
        
        
        // create a temporary XML document
        Document tmpDocument = ICEXmlUtil.createXmlDocument();
        
        //
        // create a parent XML element for this document
        // the activation rules will be saved inside this one
        //
        
        // create the ICE-CONFIG element
        Element root = tmpDocument.createElement("ICE-CONFIG");
        
        // append this new element as a child for this document
        tmpDocument.appendChild(root);
        
        
        // The handler comes from the live activation rules, so the saver writes the current
        // in-memory rules and not the file contents.
        WebContextActivationRulesElementHandlerXml webContextActivationRulesElementHandlerXml = getWebContextActivationRules().getWebContextActivationRulesElementHandlerXml();
        WebContextActivationRulesElementSaverXml webContextActivationRulesElementSaverXml = new WebContextActivationRulesElementSaverXml(webContextActivationRulesElementHandlerXml);
        
        try {
            
            // save the Context Activation Rules to a parent XML element
            webContextActivationRulesElementSaverXml.save(root);
            
        } catch (Exception e) {
            
            // A save failure reports the same text as a stylesheet failure, so callers cannot tell
            // the two cases apart.
            return "Error applying stylesheet.";
        }
        
        
        // prepare the stylesheet's absolute location
        String stylesheetLocation = getJmxStylesheetLocation("ContextActivationRules.xsl");
        
        // get the document of the activation rules in string format
        String documentAsString = ProxyUtil.writeXMLDocument(tmpDocument);
        
        // transform the documentAsString
        String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        
        // if the result is null create a message informing about a problem
        if (result == null) {
            result = "Error applying stylesheet.";
        }
        
        
        // send the transformation result
        return result;
    }


    /**
     * Returns the authentication timeout of this Web Context.
     *
     * @return The authentication timeout of this Web Context.
     */
    public long getAuthenticationTimeout() {
        return configuration.getAuthenticationTimeout();
    }


    /**
     * Sets a new authentication timeout for this Web Context.
     *
     * @param    authenticationTimeout    the new authentication timeout
     */
    public void setAuthenticationTimeout(long authenticationTimeout) {

        // Negative values are ignored without a log entry. -1 is reserved internally to mean "use
        // the global WEB_AUTHENTICATION_TIMEOUT".
        if (authenticationTimeout < 0)
            return;

        long currentAuthenticationTimeout = configuration.getAuthenticationTimeout();

        // do nothing if the new value is the same as the current one
        if (currentAuthenticationTimeout == authenticationTimeout)
            return;

        // get the value of the Web Authentication Timeout from the Options
        long webModuleGlobalAuthenticationTimeout = MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT");


        // A value equal to the global option is stored as -1, so the context keeps following the
        // global option if that option changes later. For example, with a global value of 30 and
        // an input of 30, the stored value becomes -1.
        if (authenticationTimeout == webModuleGlobalAuthenticationTimeout) {
            // set AUTHENTICATION_TIMEOUT to "-1" when the value equals the
            // global WEB_AUTHENTICATION_TIMEOUT option
            configuration.setAuthenticationTimeout(-1);
            
            // log the change
            MuseProxy.log(ICELog.NOTICE, this, "The value " +
                "for the " + getIdentifier() + " Web Context's " +
                "AUTHENTICATION_TIMEOUT property was changed from \"" +
                currentAuthenticationTimeout + "\" to \"" + (-1) + "\" because " +
                "the provided value is the same as the one specified by the " +
                "RequestHandlerWeb.");

            // Return here so the explicit value below does not overwrite the -1.
            return;
        }

        // set the new value for the authentication timeout
        configuration.setAuthenticationTimeout(authenticationTimeout);
        
        // log the change
        MuseProxy.log(ICELog.NOTICE, this, "The value " +
            "for the " + getIdentifier() + " Web Context's " +
            "AUTHENTICATION_TIMEOUT property was changed from \"" +
            currentAuthenticationTimeout + "\" to \"" + authenticationTimeout + "\".");
    }


    /**
     * Rereads the configuration file, rewrites only AUTHENTICATION_TIMEOUT in it, and writes it
     * back, so any other edits made to the file on disk are preserved.
     */
    public void saveToDisk() {
        
        //
        // load the Web Context configuration current document
        //
        Document webContextConfigurationDocument = createWebContextConfigurationDocument();
        
        
        //
        // update the AUTHENTICATION_TIMEOUT
        //
        updateDocumentForSaveToDiskAction(webContextConfigurationDocument);
        
        
        //
        // save the document to disk
        //
        saveUpdatedDocumentToDisk(webContextConfigurationDocument);
    }


    /**
     * Fails with a RuntimeException when the file is missing or does not parse, so the saveToDisk
     * sequence aborts before anything is written.
     */
    public Document createWebContextConfigurationDocument() {
        
        // get the Web Context configuration
        WebContextConfiguration webContextConfiguration = getConfiguration();
        
        // get the Web Context configuration file
        File webContextConfigurationFile = new File(getDirectory(), webContextConfiguration.getWebContextConfigurationFileName());
        
        // make sure the Web Context configuration file exists
        if (!webContextConfigurationFile.exists()) {
            throw new RuntimeException(
                "Invalid Web Context File: '"
                    + webContextConfigurationFile.getAbsolutePath()
                    + "'."
            );
        }
        
        // load the document
        try {
            return ICEXmlUtil.createXmlDocument(webContextConfigurationFile, false);
            
        } catch (Exception e) {
            // the Web Context configuration file is not valid:
            // throw a runtime exception
            throw new RuntimeException(
                "Invalid '"
                    + webContextConfigurationFile.getAbsolutePath()
                    + "' Web Context File: " + e.getMessage()
            );
        }        
    }


    /**
     * Writes the current authentication timeout into the configuration document.
     * 
     */
    protected void updateDocumentForSaveToDiskAction(Document configurationDocument) {

        // retrieve the AUTHENTICATION_TIMEOUT element
        Element webContextAuthenticationElement = null;
            
        // Only the first AUTHENTICATION_TIMEOUT element is updated. If the element is absent, the
        // document is left unchanged.
        webContextAuthenticationElement = ICEXmlUtil.getElementByTagName(configurationDocument, "AUTHENTICATION_TIMEOUT", 0);
            
        if (webContextAuthenticationElement != null) {
                
            NodeList values = webContextAuthenticationElement.getChildNodes();
                
            // remove backwards, the node list is live
            for (int j = values.getLength() - 1; j >= 0; j--) {
                // Children are removed from the last index down, because the NodeList is live:
                // removing from the front would shift the indexes and skip nodes.
                webContextAuthenticationElement.removeChild(values.item(j));
            }
                
            // An empty element means "use the global option". It is written when the timeout
            // equals the global value.
            String currentWebContextAuthenticationTimeoutString = "";
            long currentWebContextAuthenticationTimeout = getAuthenticationTimeout();
                
            // The stored value -1 is not equal to the global option, so it is written out as "-1"
            // literally.
            if (currentWebContextAuthenticationTimeout != MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT")) {
                currentWebContextAuthenticationTimeoutString = "" + currentWebContextAuthenticationTimeout;
            }
                
            // Exactly one text node remains, replacing whatever content the element had before.
            webContextAuthenticationElement.appendChild(configurationDocument.createTextNode(currentWebContextAuthenticationTimeoutString));
        }
    }


    public void saveUpdatedDocumentToDisk(Document webContextConfigurationDocument) {
        
        // get the Web Context configuration
        WebContextConfiguration webContextConfiguration = getConfiguration();
        
        // get the Web Context configuration file
        File webContextConfigurationFile = new File(getDirectory(), webContextConfiguration.getWebContextConfigurationFileName());
        
        
        // save the current document to disk
        try {
            // A failed write is logged and reported to the caller.
            MuseProxyServerUtils.saveFileToDisk(
                webContextConfigurationFile, webContextConfigurationDocument
            );
        } catch (Exception e) {
            MuseProxy.log(ICELog.ERROR, this, getIdentifier() + " Web Context configuration file \"" + webContextConfigurationFile.getAbsolutePath() + "\" could not be saved: " + MuseProxyServerUtils.getStackTrace(e));
            throw new RuntimeException("Cannot save '" + webContextConfigurationFile.getAbsolutePath() + "' Web Context File: " + e.getMessage());
        }
        
        // log a message
        MuseProxy.log(
            ICELog.NOTICE,
            this,
            getIdentifier() + " Web Context configuration file \"" +
                webContextConfigurationFile.getAbsolutePath() +
                "\" was successfully saved."
        );
    }
    
    
    /**
     * Specific initialization for the derived classes.
     * <br><br>
     * The base class does not have a specific condition, so the function does nothing. 
     */
    public void specificSettings() {          
    }
}
