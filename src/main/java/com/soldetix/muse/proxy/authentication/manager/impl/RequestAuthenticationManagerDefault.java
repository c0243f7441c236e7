/*
 * Default authentication flow for a request. It reflectively builds the configured groups handler,
 * hands it a new AuthenticationGroupsData and a group id taken from the request, runs its filter()
 * and then reads the first group from that same object. Each authentication entry of that group
 * names a login module class, which is loaded through the proxy login-module class loader, given
 * the request state and the shared configuration map, and asked to log in. The login results are
 * combined by level (optional, required, requisite, sufficient). Parameters the modules list for
 * removal are then processed, and on success the request's sourcesGroupID attribute is copied onto
 * the group.
 */
package com.soldetix.muse.proxy.authentication.manager.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.log.ICELog;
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
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestAuthenticationManagerDefault extends RequestAuthenticationManager {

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
    public RequestAuthenticationManagerDefault(RequestParameters requestParameters, Request request, SharedData sharedData,
                                               AuthenticationSubject authenticationSubject, WebContext parentContext, WebModule parentWebModule,
                                               DataModuleMap authenticationGroupsDataModuleMap)
    {
        super(requestParameters, request, sharedData, authenticationSubject, parentContext, parentWebModule, authenticationGroupsDataModuleMap);
    }


    /**
     * This method controls the authentication procedure
     * 
     * @return boolean true if the authentication go ok <br/>
     * @return boolean false if the authentication was failed <br/>
     * @throws Exception Object
     */
    @Override
    public boolean authenticate()
            throws Exception
    {
        if (requestParameters == null || request == null) {
            return false;
        }

        // The groupID parameter may be absent, and the value, null or not, is passed to the
        // handler below.
        String authenticationGroupId = (String) requestParameters.getParameterFirstValue("groupID");

        boolean isAuthenticated         = false;
        boolean isFatalAuthenticationFail = false;

        /*
         * verify if exists at least one AuthenticationGroupsHandlerClassName
         */
        if(authenticationGroupsDataModuleMap == null) {
            return false;
        }
        String className = authenticationGroupsDataModuleMap.getClassName();

        if(className == null || className.trim().length() == 0) {
            return false;
        }

        authenticationGroupsData = new AuthenticationGroupsData();

        Class<AuthenticationGroupsHandler> authenticationGroupsHandlerClass = null;
        AuthenticationGroupsHandler authenticationGroupsHandler = null;



        /**
         * load the class
         */
        try
        {
            // Class.forName uses this class's own loader, unlike login modules, which come from
            // the login-modules manager's loader; the cause is reduced to its message in the
            // rethrown Exception.
            authenticationGroupsHandlerClass = (Class<AuthenticationGroupsHandler>)Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new Exception("Authentication Groups Handler class '"+className+"' cannot be loaded: " + e.getMessage());
        }

        /**
         * initiate an instance
         */
        try
        {
            Class<?>[]  intArgsClass        = new Class[]  {AuthenticationGroupsData.class};
            Object[]  initHandlerParameters = new Object[] {authenticationGroupsData};

            // The handler class must declare a public constructor taking exactly one
            // AuthenticationGroupsData, the object this method later reads the selected group
            // from.
            Constructor <?> intArgsConstructor = authenticationGroupsHandlerClass.getConstructor(intArgsClass);
            authenticationGroupsHandler = (AuthenticationGroupsHandler)intArgsConstructor.newInstance(initHandlerParameters);
        }
        catch(Exception e) {
            throw new Exception("Authentication Groups Handler class '"+className+"' cannot be instantiated: " + e.getMessage());
        }


        /**
         * set other parameters (configurationParameters, parentWebContext, actionParameters[get or extend required parameters])
         */
        authenticationGroupsHandler.setConfigurationParameters(authenticationGroupsDataModuleMap.getConfigurationParameters());

        authenticationGroupsHandler.setParentWebContext(parentContext);

        // The request's group id reaches the handler only through this action-parameter key.
        authenticationGroupsHandler.getActionParameters().put("AUTHENTICATION_GROUP_IDENTIFIER", authenticationGroupId);


        /**
         * call the filter section, where the AuthenticationGroupsHandler can do his job
         */
        authenticationGroupsHandler.filter();


        /**
         * only the first AuthenticationGroupData will be considered
         */
        if (authenticationGroupsData == null || authenticationGroupsData.getAuthenticationGroupDataList().size() == 0) {
            return false;
        }

        // Only the first group in the list is used; any further groups are ignored.
        AuthenticationGroupData authenticationGroup = authenticationGroupsData.getAuthenticationGroupDataList().get(0);
        if (authenticationGroup == null || authenticationGroup.getIdentifier() == null) {
            return false;
        }

        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentContext.getParentRequestHandler().getParentHandler().getId()
                + "][authenticationGroup.id="+authenticationGroup.getIdentifier()+"] "
                + "Assigned AuthenticationGroup for authentication.");


        List<AuthenticationData> authenticationDataList = authenticationGroup.getAuthenticationDataList();
        if (authenticationDataList == null || authenticationDataList.size() == 0) {
            // A group with no authentication entries counts as authenticated without running any
            // module, and the sourcesGroupID copy at the end is skipped.
            return true;
        }

        
        /*
         * for each LoginModuleDataHandler defined
         * if is accomplished the condition for returned value it will be stored in 'isAuthenticated'
         */
        
        AuthenticationData guiltyForAuthenticationFailureData = null;

        // Names are gathered from every module that ran, including the last one before an early
        // break, and are processed after the loop.
        List<String> params2Remove = new ArrayList<String>();

        for (int i=0; i < authenticationDataList.size(); i++)
        {
            AuthenticationData currentAuthenticationData =  authenticationDataList.get(i);

            Class<ProxyLoginModule> proxyLoginModuleClass = null;
            ProxyLoginModule proxyLoginModule = null;

            /**
             * load the class
             */
            ICEClassLoader classLoader = MuseProxy.getProxyLoginModulesManager().getClassLoader();
            
            try
            {
                // A null or unknown class name ends the whole authentication with an exception
                // rather than a false result.
                proxyLoginModuleClass = (Class<ProxyLoginModule>)classLoader.loadClass(currentAuthenticationData.getClassName());
            }
            catch (ClassNotFoundException e) {
                throw new Exception("Proxy Login Module class '" + currentAuthenticationData.getClassName() + "' cannot be loaded: " + e.getMessage());
            }


            /**
             * initiate an instance
             */
            try
            {
                // A module class needs a public constructor with exactly these six parameter types
                // in this order; every module receives the same
                // loginModulesConfigurationParameters map instance.
                Class<?>[]  intArgsClass         = new Class[]  {RequestParameters.class, Request.class,
                                                                    SharedData.class, AuthenticationSubject.class,
                                                                    AuthenticationData.class, Map.class};

                Object[]  initHandlerParameters  = new Object[] {requestParameters, request, 
                                                                    sharedData, authenticationSubject,
                                                                    currentAuthenticationData, loginModulesConfigurationParameters };

                Constructor <?> intArgsConstructor = proxyLoginModuleClass.getConstructor(intArgsClass);
                proxyLoginModule = (ProxyLoginModule)intArgsConstructor.newInstance(initHandlerParameters);
            }
            catch(Exception e) {
                throw new Exception("Proxy Login Module class '" + proxyLoginModuleClass + "' cannot be instantiated: " + e.getMessage());
            }

            
            // loads the login module data handler
            proxyLoginModule.loadLoginModuleDataHandler();
            

            // login() is called only after the module's data handler has been loaded on the line
            // above.
            boolean isModuleAuthenticated = proxyLoginModule.login();

            // The removal list is collected before the result is checked, so the parameters of
            // failed modules are handled as well.
            params2Remove.addAll(proxyLoginModule.getParams2Remove());

            /**
             * an optional module's success counts for authentication,
             * its failure is not fatal
             */
            if (currentAuthenticationData.getLevel() == AuthenticationLevel.optional) {

                // An optional success is enough to set isAuthenticated, and it never clears a
                // fatal failure; an optional failure becomes the logged culprit only when no
                // culprit has been recorded yet.
                isAuthenticated = isAuthenticated || isModuleAuthenticated;

                if (!isModuleAuthenticated && guiltyForAuthenticationFailureData == null) {
                    guiltyForAuthenticationFailureData = currentAuthenticationData;
                }
            }
            else if (currentAuthenticationData.getLevel() == AuthenticationLevel.required) {

                // A required failure is fatal, but the loop continues; it replaces an earlier
                // non-fatal culprit, while a later fatal failure keeps the first one.
                if (!isModuleAuthenticated) {
                    if (!isFatalAuthenticationFail) {
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                    isFatalAuthenticationFail = true;
                }
                else {
                    isAuthenticated = true;
                }
            }
            else if (currentAuthenticationData.getLevel() == AuthenticationLevel.requisite) {

                // A requisite failure is fatal like a required one, but it also stops the loop, so
                // later modules never run.
                if (!isModuleAuthenticated) {
                    if (!isFatalAuthenticationFail) {
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                    isFatalAuthenticationFail = true;
                    break;
                }
                else {
                    isAuthenticated = true;
                }
            }
            else if (currentAuthenticationData.getLevel() == AuthenticationLevel.sufficient) {

                // A sufficient success stops the loop, but it cannot undo an earlier fatal
                // failure; for example, a failed required module followed by a successful
                // sufficient one still returns false, with the required module logged.
                if (isModuleAuthenticated) {
                    isAuthenticated = true;
                    break;
                }
                else {
                    if (guiltyForAuthenticationFailureData == null) {
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                }
            }
        }

        // This runs before the result is decided, so it happens on both success and failure.
        for (String param : params2Remove) {
            requestParameters.getParameterFirstValue(param, true);
        }

        // Failure means either a fatal failure or no success at all; a module whose level matches
        // none of the four branches runs but never affects the result.
        if (isFatalAuthenticationFail || !isAuthenticated) {

            // The culprit can be null, for example when the only module has a level outside the
            // four branches; then false is returned without an error log.
            if(guiltyForAuthenticationFailureData != null)
            {
                String shortClassName = guiltyForAuthenticationFailureData.getClassName();

                // The name is shortened to the part after the last dot, so "a.b.LdapModule"
                // becomes "LdapModule"; a name with no dot is used whole.
                int i = shortClassName.lastIndexOf(".");

                if(i != -1) {
                    shortClassName = shortClassName.substring(i + ".".length());
                }
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentContext.getParentRequestHandler().getParentHandler().getId()
                        + "][authenticationGroup.id="+ authenticationGroup.getIdentifier() + "]"
                        + "[authenticationModule.className="+ shortClassName + "]"
                        + "[authenticationModule.id="+ guiltyForAuthenticationFailureData.getIdentifier() + "]"
                        + " Authentication failed.");

            }

            return false;
        }

        // take the sourcesGroupIdentifier.
        String srcGrpID = (String)request.getAttribute("sourcesGroupID");
        // The request's sourcesGroupID attribute is copied onto the first group only on a
        // successful, non-empty authentication.
        if (srcGrpID != null)
        {
            authenticationGroupsData.getAuthenticationGroupDataList().get(0).setSourcesGroupIdentifier(srcGrpID);
        }
        
        return true;
    }
}
