/*
 * Checks the request's userName and userPassword against the pairs XmlUsernamePasswordDataHandler
 * reads for this authentication. login takes the first value of each parameter, has the handler
 * filter its file, and scans every user group in order. It succeeds on the first exact match.
 */
package com.soldetix.muse.proxy.authentication.modules.xml;

import com.soldetix.muse.proxy.authentication.ProxyLoginModule;
import com.soldetix.muse.proxy.authentication.ProxyLoginModuleData;
import com.soldetix.muse.proxy.authentication.ProxyLoginModuleUserGroupData;
import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.modules.xml.XmlUsernamePasswordDataHandler.UsernamePasswordData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.util.Map;

/**
 * Logs a user in with the user name and password of the request (parameters "userName" and
 * "userPassword") when they are one of the pairs XmlUsernamePasswordDataHandler reads for this
 * authentication.
 */
public class XmlUsernamePasswordLoginModule extends ProxyLoginModule {

  public XmlUsernamePasswordLoginModule(RequestParameters requestParameters, Request request, SharedData sharedData,
      AuthenticationSubject authenticationSubject, AuthenticationData authenticationData,
      Map<String, Object> configurationParameters)
  {
    super(requestParameters, request, sharedData, authenticationSubject, authenticationData, configurationParameters);
  }

  @Override
  public boolean login() throws Exception {

    String userName = (String) requestParameters.getParameterFirstValue("userName");
    String userPassword = (String) requestParameters.getParameterFirstValue("userPassword");
    // The password is added to the parameters to remove before the null check, so this happens
    // even when login ends early.
    addParamToRemove("userPassword");
    if (userName == null || userPassword == null) {
      return false;
    }

    // filter loads the file on first use and fills the user groups data this loop reads.
    proxyLoginModuleDataHandler.filter();
    for (ProxyLoginModuleUserGroupData userGroup : proxyLoginModuleDataHandler.getProxyLoginModuleUserGroupsData().getUserGroupList()) {
      for (ProxyLoginModuleData data : userGroup.getProxyLoginModuleDataList()) {
        UsernamePasswordData usernamePassword = (UsernamePasswordData) data;
        // Both comparisons are exact and case-sensitive. With userName alice, a stored
        // alice/secret pair matches only the password secret. A null stored field never matches,
        // since a non-null string is never equal to null.
        if (userName.equals(usernamePassword.getUsername()) && userPassword.equals(usernamePassword.getPassword())) {
          setLogUserID(userName);
          return true;
        }
      }
    }
    return false;
  }
}
