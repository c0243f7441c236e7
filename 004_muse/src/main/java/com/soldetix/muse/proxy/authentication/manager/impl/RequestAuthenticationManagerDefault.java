package com.soldetix.muse.proxy.authentication.manager.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.authentication.AuthenticationLevel;
import com.soldetix.muse.proxy.authentication.ProxyLoginModule;
import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.authentication.manager.RequestAuthenticationManager;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * This class is an extended class that implements default authentication of user requests.
 */
public class RequestAuthenticationManagerDefault extends RequestAuthenticationManager {

    /**
     * Constructor.
     * @param requestParameters request parameters
     * @param request request object
     * @param sharedData shared data
     * @param authenticationSubject authentication subject
     * @param parentContext context (web application context that use)
     * @param authenticationGroupsDataModuleMap a data model map which contain authentication groups data for authentication groups data handler
     */
    public RequestAuthenticationManagerDefault(RequestParameters requestParameters, Request request, SharedData sharedData, AuthenticationSubject authenticationSubject, WebContext parentContext, DataModuleMap authenticationGroupsDataModuleMap) {
        super(requestParameters, request, sharedData, authenticationSubject, parentContext, authenticationGroupsDataModuleMap);
    }

    /**
     * Authenticates the request, by calling the authentication routines for all {@link AuthenticationData} attached to the current {@link AuthenticationGroupData} instance.
     * @return <code>true</code> if request authentication is successful, <code>false</code> if request authentication fail
     * @throws Exception If any internal or parse error occur.
     */
    public boolean authenticate() throws Exception {

        // Missing request data is treated as a plain authentication failure rather than an error.
        if (requestParameters == null || request == null) {
            return false;
        }
        String authenticationGroupId = (String)requestParameters.getParameterFirstValue("groupID");           // TODO decouple this hard coded parameter name 
        boolean isAuthenticated = false;
        boolean isFatalAuthenticationFail = false;
        // Without a module map there is no handler to ask for groups, so the request cannot be
        // authenticated.
        if (authenticationGroupsDataModuleMap == null) return false;                                           // TODO add warning message + return false - can't authenticate

        String className = authenticationGroupsDataModuleMap.getClassName();

        // A blank or whitespace-only class name falls through to the final false return.
        if (className != null && className.trim().length() != 0) {

            // create handler for the authentication groups from the configuration class name
            authenticationGroupsData = new AuthenticationGroupsData();
            AuthenticationGroupsHandler authenticationGroupsHandler = null;
            Class<AuthenticationGroupsHandler> authenticationGroupsHandlerClass = null;
            try {
                // Loaded with Class.forName, not the login modules class loader used below for the
                // modules themselves.
                authenticationGroupsHandlerClass = (Class<AuthenticationGroupsHandler>)Class.forName(className);
            }
            catch (ClassNotFoundException e) {
                throw new Exception("Authentication Groups Handler class '" + className + "' cannot be loaded: " + e.getMessage());
            }
            try {
                Class[] intArgsClass = new Class[] {AuthenticationGroupsData.class};
                Object[] initHandlerParameters = new Object[] {authenticationGroupsData};
                // The handler class must expose a public constructor taking exactly one
                // AuthenticationGroupsData; it fills that instance, which is why it is created
                // first and passed in.
                Constructor intArgsConstructor = authenticationGroupsHandlerClass.getConstructor(intArgsClass);
                authenticationGroupsHandler = (AuthenticationGroupsHandler)intArgsConstructor.newInstance(initHandlerParameters);
            }
            catch (Exception e) {
                throw new Exception("Authentication Groups Handler class '" + className + "' cannot be instantiated: " + e.getMessage());
            }

            // set configuration parameters
            authenticationGroupsHandler.setConfigurationParameters(authenticationGroupsDataModuleMap.getConfigurationParameters());

            // set context as parameter for authentication groups handler
            authenticationGroupsHandler.setParentWebContext(parentContext);

            // add authentication group ID as parameter for authentication groups handler
            authenticationGroupsHandler.getActionParameters().put("AUTHENTICATION_GROUP_IDENTIFIER", authenticationGroupId);

            // call the authentication groups handler -> this will call "filter" method from handler to recover needed data
            authenticationGroupsHandler.filter();

            // verify authentication groups data is not null and has authentication group data elements
            if (authenticationGroupsData == null || authenticationGroupsData.getAuthenticationGroupDataList().size() == 0) {
                return false; //TODO add some reason for this false return value
            }

            // verify the authentication group data id is not null (can be used as a parameter in authentication modules)
            AuthenticationGroupData authenticationGroup = (AuthenticationGroupData)authenticationGroupsData.getAuthenticationGroupDataList().get(0);
            if (authenticationGroup == null || authenticationGroup.getIdentifier() == null) {
                return false; //TODO add some reason for this false return value
            }

            MuseProxy.log(4, this, "[connection.id=" + parentContext.getParentRequestHandler().getParentHandler().getId() + "][authenticationGroup.id=" + authenticationGroup.getIdentifier() + "] Assigned AuthenticationGroup for authentication.");

            // get authentication data list from the first Authentication group data element
            List<AuthenticationData> authenticationDataList = ((AuthenticationGroupData)authenticationGroup).getAuthenticationDataList();
            // verify the authentication data list is not empty
            if (authenticationDataList == null || authenticationDataList.size() == 0) {
                // A group with no authentication data entries lets the request through as
                // authenticated.
                return true;
            }

            // for each authentication data element call the authentication module WITHOUT params

            AuthenticationData guiltyForAuthenticationFailureData = null;

            for (int i = 0; i < authenticationDataList.size(); i++) {

                AuthenticationData currentAuthenticationData = (AuthenticationData)authenticationDataList.get(i);

                // create an instance of the proxy login module specified in the current authentication data element
                ProxyLoginModule proxyLoginModule = null;
                Class<ProxyLoginModule> proxyLoginModuleClass = null;
                // Login module classes come from the proxy login modules manager's loader, so they
                // can be resolved apart from the handler class above.
                ICEClassLoader classLoader = MuseProxy.getProxyLoginModulesManager().getClassLoader();
                try {
                    proxyLoginModuleClass = (Class<ProxyLoginModule>)classLoader.loadClass(currentAuthenticationData.getClassName());
                }
                catch (java.lang.ClassNotFoundException e) {
                    throw new Exception("Proxy Login Module class '" + currentAuthenticationData.getClassName() + "' cannot be loaded: " + e.getMessage());
                }
                try {
                    // The module class must have a public constructor with exactly these six
                    // parameter types in this order.
                    Class[] intArgsClass = new Class[] {RequestParameters.class, Request.class, SharedData.class, AuthenticationSubject.class, AuthenticationData.class, Map.class};
                    Object[] initHandlerParameters = new Object[] {requestParameters, request, sharedData, authenticationSubject, currentAuthenticationData, loginModulesConfigurationParameters};
                    Constructor intArgsConstructor = proxyLoginModuleClass.getConstructor(intArgsClass);
                    proxyLoginModule = (ProxyLoginModule)intArgsConstructor.newInstance(initHandlerParameters);
                }
                catch (Exception e) {
                    throw new Exception("Proxy Login Module class '" + proxyLoginModuleClass + "' cannot be instantiated: " + e.getMessage());
                }

                // load data from the "datasource" handler specified in the to-be executed proxyLoginModule
                proxyLoginModule.loadLoginModuleDataHandler();

                boolean isModuleAuthenticated = proxyLoginModule.login();

                // evaluation of the module result follows the JAAS login module flags
                if (currentAuthenticationData.getLevel() == AuthenticationLevel.optional) {
                    isAuthenticated = isAuthenticated || isModuleAuthenticated;                                        // optional success -> overall authentication OK
                    if ((!isModuleAuthenticated) && guiltyForAuthenticationFailureData == null) {                      // optional fail -> do nothing
                        guiltyForAuthenticationFailureData = currentAuthenticationData;                                // but store this one as a guilty for authentication failure
                    }
                } else if (currentAuthenticationData.getLevel() == AuthenticationLevel.required) {                   // required fail -> overall authentication FAILS
                    if (!isModuleAuthenticated) {
                        // Only the first fatal failure is kept as the blamed entry, but it
                        // overrides an earlier optional or sufficient failure recorded before it.
                        if (!isFatalAuthenticationFail)  guiltyForAuthenticationFailureData = currentAuthenticationData; // that auth. data that caused overall fail. (if more guilties, keep only the first one) 
                        isFatalAuthenticationFail = true;                                                              // and mark this as a fatal overall failure
                    } else {                                                                                           // required success -> mark as authenticated
                        isAuthenticated = true;
                    }
                } else if (currentAuthenticationData.getLevel() == AuthenticationLevel.requisite) {                  // requisite fail -> overall authentication FAILS + exit current evaluation
                    if (!isModuleAuthenticated) {
                        if (!isFatalAuthenticationFail)  guiltyForAuthenticationFailureData = currentAuthenticationData; // that auth data that caused overall fail. (if more guilties, keep only the first one)
                        isFatalAuthenticationFail = true;                                                              // and mark this as a fatal overall failure
                        // Stopping here means later entries never run, including sufficient ones
                        // that might have succeeded.
                        break;                                                                                         // exit current data evaluation
                    } else {                                                                                           // requisite success -> mark as authenticated
                        isAuthenticated = true;
                    }
                }
                else if (currentAuthenticationData.getLevel() == AuthenticationLevel.sufficient) {                   // sufficient fail -> do nothing
                    if (isModuleAuthenticated) {                                                                       // sufficient success -> overall authentication OK + exit current evaluation
                        isAuthenticated = true;
                        // A sufficient success ends evaluation but does not clear an earlier
                        // required failure, so the check below can still reject the request.
                        break;
                    }
                    if (guiltyForAuthenticationFailureData == null) {                                                  // also, for info purpose, store first Auth data that failed
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                }

            }
            // Success needs at least one module to succeed and no required or requisite failure;
            // for example, a single failed optional entry leaves isAuthenticated false and the
            // request is rejected.
            if (!isFatalAuthenticationFail && isAuthenticated) {
                return true;
            }
            // authentication failed; log the module held responsible, if any
            if (guiltyForAuthenticationFailureData != null) {
                String shortClassName = guiltyForAuthenticationFailureData.getClassName();
                // Strips the package so the log shows only the simple name, e.g. "a.b.LdapModule"
                // becomes "LdapModule"; a name without dots is kept as is.
                int i = shortClassName.lastIndexOf(".");
                if (i != -1) {
                    shortClassName = shortClassName.substring(i + ".".length());
                }
                MuseProxy.log(1, this, "[connection.id=" + parentContext.getParentRequestHandler().getParentHandler().getId() + "][authenticationGroup.id=" + authenticationGroup.getIdentifier() + "][authenticationModule.className=" + shortClassName + "][authenticationModule.id=" + ((AuthenticationData)guiltyForAuthenticationFailureData).getIdentifier() + "] Authentication failed.");
            }
            return false;
        }
        // if there is no class name in the authentication group data (this can probably happen if the context is not configured properly)
        return false;
    }

}
