/*
 * Parameters type for module handler settings, adding no members.
 */
package com.soldetix.muse.proxy.authentication.groups.model;

import com.soldetix.muse.proxy.handler.web.parameters.Parameters;

public class AuthenticationModuleHandlerParametersData extends Parameters {

}
