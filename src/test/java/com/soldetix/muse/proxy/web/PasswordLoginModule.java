package com.soldetix.muse.proxy.web;

import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.ProxyLoginModule;
import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.util.Map;

/**
 * The test's own login module for an authentication group (the login modules of the product come
 * from a plug-in jar that is not part of this code): it checks the "userName" and "userPassword"
 * request parameters through the proxy's JAAS Authenticator, with the JAAS entry named by the
 * module's PARAMETERS/JAAS_CONTEXT ("default" when absent).
 */
public class PasswordLoginModule extends ProxyLoginModule {

    public PasswordLoginModule(RequestParameters requestParameters, Request request, SharedData sharedData,
                               AuthenticationSubject authenticationSubject, AuthenticationData authenticationData,
                               Map<String, Object> configurationParameters) {
        super(requestParameters, request, sharedData, authenticationSubject, authenticationData, configurationParameters);
    }

    @Override
    public boolean login() throws Exception {
        String user = (String) requestParameters.getParameterFirstValue("userName");
        String password = (String) requestParameters.getParameterFirstValue("userPassword");
        if (user == null || password == null) {
            return false;
        }
        Authenticator authenticator = new Authenticator();
        authenticator.setConnectionId(connectionID);
        authenticator.setJaasContext("default");
        authenticator.setUserName(user);
        authenticator.setUserPassword(password);
        authenticator.setUserAddress(request.getClient().getInetAddress().getHostAddress());
        authenticator.setRemotePort("" + request.getPort());
        AuthenticationResult result = authenticator.authenticateUser();
        addParamToRemove("userPassword");
        setLogUserID(user);
        return result.isAuthenticated();
    }
}
