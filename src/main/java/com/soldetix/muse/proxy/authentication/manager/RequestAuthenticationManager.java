/*
 * Abstract base for request authentication that holds the request state shared by its subclasses.
 * The constructor keeps the request parameters, request, shared data, subject, parent context and
 * group-module map in protected fields. It also builds a map of login-module configuration entries
 * under the public key constants. Subclasses implement authenticate(), and
 * getAuthenticationGroupsData() returns whatever a subclass has assigned to
 * authenticationGroupsData.
 */
package com.soldetix.muse.proxy.authentication.manager;

import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestAuthenticationManager {

    /**
     * Request Parameters
     */
    protected RequestParameters requestParameters = null;


    /**
     * Request
     */
    protected Request request = null;


    /**
     * SharedData
     */
    protected SharedData sharedData = null;


    /**
     * AuthenticationSubject
     */
    protected AuthenticationSubject authenticationSubject = null;


    /**
     * Parent WebContext
     */
    protected WebContext parentContext = null;


    /**
     * AuthenticationGroupsData
     */
    protected AuthenticationGroupsData authenticationGroupsData = null;

    
    /**
     * DataModuleMap AuthenticationGroups
     */
    protected DataModuleMap authenticationGroupsDataModuleMap = null;


    /**
     * propreties names
     */
    public static final String CONNECTION_ID = "CONNECTION_ID";
    /**
     * These keys, with CONNECTION_ID, name the three entries the constructor puts into
     * loginModulesConfigurationParameters.
     */
    public static final String WEB_CONTEXT = "WEB_CONTEXT";
    public static final String WEB_MODULE = "WEB_MODULE";


    /**
     * loginModulesConfigurationParameters used by each Login Modules
     */
    protected Map<String, Object> loginModulesConfigurationParameters = null;


    /**
     * Constructor
     *
     * @param requestParameters RequestParameters
     * @param request Request
     * @param sharedData SharedData
     * @param authenticationSubject AuthenticationSubject
     * @param parentContext WebContext
     * @param parentWebModule WebModule
     * @param authenticationGroupsDataModuleMap DataModuleMap
     */
    public RequestAuthenticationManager(RequestParameters requestParameters, Request request, SharedData sharedData,
                                        AuthenticationSubject authenticationSubject, WebContext parentContext, WebModule parentWebModule,
                                        DataModuleMap authenticationGroupsDataModuleMap)
    {
        this.requestParameters = requestParameters;
        this.request = request;
        this.sharedData = sharedData;
        this.authenticationSubject = authenticationSubject;
        this.parentContext = parentContext;
        this.authenticationGroupsDataModuleMap = authenticationGroupsDataModuleMap;


        // Each manager gets its own map, so the entries below are not shared between manager
        // instances.
        loginModulesConfigurationParameters = new HashMap<String, Object>();

        // The connection id is read by walking from the context to its request handler and then to
        // that handler's parent, so a null parentContext fails here with a NullPointerException.
        String connectionID = parentContext.getParentRequestHandler().getParentHandler().getId();
        loginModulesConfigurationParameters.put(CONNECTION_ID, connectionID);

        loginModulesConfigurationParameters.put(WEB_CONTEXT, parentContext);

        // The web module is kept only in this map and has no field of its own.
        loginModulesConfigurationParameters.put(WEB_MODULE, parentWebModule);
    }


    /**
     * Main authentication method
     *
     * @return boolean
     * @throws Exception
     */
    public abstract boolean authenticate()
            throws Exception;


    /**
     * Returns AuthenticationGroupsData
     *
     * @return AuthenticationGroupsData
     */
    public AuthenticationGroupsData getAuthenticationGroupsData() {
        // This is null until a subclass assigns the field, as the default implementation does at
        // the start of authenticate().
        return authenticationGroupsData;
    }
}
