package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication.AuthenticationCreationType;

import java.util.Set;

/**
 * 
 *         Web Context Authentification Factory
 */
public class WebContextAuthenticationFactory {

  /**
   * Create a Web Context Authentification from an ICE Subject
   * 
   * @param webContextIdentifier
   * @param subject
   * @return Web Context Authentification
   */
  public static WebContextAuthentication createWebContextAuthentication(String webContextIdentifier,
                                                                        ICESubject subject) {
    // The subject is stored as a result property under a fixed key; a null subject is passed
    // through unchanged.
    WebContextAuthentication webContextAuthentication = new WebContextAuthentication(webContextIdentifier);
    webContextAuthentication.getAuthenticationResult()
                            .setAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT", subject);
    webContextAuthentication.setAuthenticationCreationType(AuthenticationCreationType.DIRECT);
    return webContextAuthentication;
  }

  /**
   * Create a Web Context Authentification from a Web Module Authentication Relation
   * 
   * @param webContextIdentifier
   * @param relation
   * @return Web Context Authentification
   */
  public static WebContextAuthentication createWebContextAuthentication(String webContextIdentifier,
                                                                        WebModuleAuthenticationRelation relation) {
    WebContextAuthentication webContextAuthentication = new WebContextAuthentication(webContextIdentifier);
    webContextAuthentication.setAuthenticationCreationType(AuthenticationCreationType.RELATION);

    // Only the contributing module identifiers are copied; this module is not added to their
    // authenticated-module sets here.
    Set<String> authenticatedByWebModuleIdentifiers = relation.getAuthenticatedByWebModuleIdentifiers();

    webContextAuthentication.getAuthenticationRelations()
                            .getAuthenticatedByWebModules()
                            .addAll(authenticatedByWebModuleIdentifiers);

    return webContextAuthentication;
  }

}
