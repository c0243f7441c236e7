package com.soldetix.muse.proxy.authentication.manager;

import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is the base class for extended classes that implements
 * authentication of request.
 */
public abstract class RequestAuthenticationManager {

    /** request parameters */
    protected RequestParameters requestParameters = null;
    /** request object */
    protected Request request = null;
    /** shared data */
    protected SharedData sharedData = null;
    /** authentication subject */
    protected AuthenticationSubject authenticationSubject = null;
    /** context (web application context that use) */
    protected WebContext parentContext = null;
    /** authentication groups data filled by the authentication groups handler */
    protected AuthenticationGroupsData authenticationGroupsData= null;
    /** a data model map which contain authentication groups data for authentication groups data handler */
    protected DataModuleMap authenticationGroupsDataModuleMap = null;

    /** property name for connection id */
    public static final String CONNECTION_ID = "CONNECTION_ID";

    /** login modules configuration parameters*/
    protected Map<String, Object> loginModulesConfigurationParameters = null;

    /**
     * Constructor.
     * @param requestParameters request parameters
     * @param request request object
     * @param sharedData shared data
     * @param authenticationSubject authentication subject
     * @param parentContext context (web application context that use)
     * @param authenticationGroupsDataModuleMap a data model map which contain authentication groups data for authentication groups data handler
     */
    public RequestAuthenticationManager(RequestParameters requestParameters, Request request, SharedData sharedData, AuthenticationSubject authenticationSubject, WebContext parentContext, DataModuleMap authenticationGroupsDataModuleMap) {
        // The constructor stores every argument as given, with no null checks, so subclasses must
        // handle null request parameters, request or module map themselves.
        this.requestParameters = requestParameters;
        this.request = request;
        this.sharedData = sharedData;
        this.authenticationSubject = authenticationSubject;
        this.parentContext = parentContext;
        this.authenticationGroupsDataModuleMap = authenticationGroupsDataModuleMap;

        // One map is built per manager and the same instance is handed to every login module this
        // manager creates, so values put here are visible to all of them.
        this.loginModulesConfigurationParameters = new HashMap();

        // This chain is dereferenced unconditionally, so a null parent context or a context
        // without a parent request handler fails construction with a NullPointerException.
        String connectionID = parentContext.getParentRequestHandler().getParentHandler().getId();
        loginModulesConfigurationParameters.put(CONNECTION_ID, connectionID);
    }

    /**
     * Authenticates the request.
     * @return <code>true</code> if request authentication is successful, <code>false</code> if request authentication fail
     * @throws Exception If any internal or parse error occur.
     */
    public abstract boolean authenticate() throws Exception;

    /**
     * Stays null until a subclass fills it; in the default manager that happens only when a
     * handler class name is configured.
     */
    public AuthenticationGroupsData getAuthenticationGroupsData() {
        return authenticationGroupsData;
    }
}
