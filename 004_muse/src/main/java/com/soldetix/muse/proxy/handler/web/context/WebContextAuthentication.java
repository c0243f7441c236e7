package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.authentication.AuthenticationResult;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 
 *         A Web Context Authentication represents the data for a successfully
 *         authenticated client session to a Web Context
 */
public class WebContextAuthentication {

  /**
   * Type of created Authentication Result
   * 
   */
  public enum AuthenticationCreationType {
    /**
     * Default value, true when the authentication is created directly
     */
    DIRECT,

    /**
     * Created withoug a direct authentication, but extracted by a relations
     * from another authenticated context.
     */
    RELATION;

  }

  /**
   * How an Authentication Result is validated
   * 
   */
  public enum AuthenticationValidationType {
    /**
     * Labels match the constant names and are the strings passed to the statistics log.
     */
    DIRECT("DIRECT"),
    RELATION("RELATION"),
    CACHE("CACHE");

    private String label = null;

    AuthenticationValidationType(String label) {
      this.label = label;
    }

    /**
     * @return the label
     */
    public String getLabel() {
      return label;
    }
  }

  /**
   * Reasons for the removal of an Authentication Result
   * 
   */
  public enum AuthenticationRemovalReason {
    /**
     * Labels are the strings logged as the removal reason in statistics.
     */
    EXPIRY("EXPIRY"),
    ON_DEMAND("ON_DEMAND"),
    RELATION("RELATION");

    private String label = null;

    AuthenticationRemovalReason(String label) {
      this.label = label;
    }

    /**
     * @return the label
     */
    public String getLabel() {
      return label;
    }
  }

  /**
   * Web Modules Authentinications Relations
   * 
   */
  public class AuthenticationRelations {

    /**
     * Web Modules which can extend this Authentication
     */
    private Set<String> authenticatedBy      = null;

    /**
     * Web Modules which can use this Authentication
     */
    private Set<String> hasAuthenticated = null;

    public AuthenticationRelations() {
      this.authenticatedBy = new LinkedHashSet<String>();
      this.hasAuthenticated = new LinkedHashSet<String>();
    }

    public Set<String> getAuthenticatedByWebModules() {
      return authenticatedBy;
    }

    public String getAuthenticatedByWebModulesString() {
      // Joins identifiers with "; ", e.g. {a, b} gives "a; b"; an empty set gives "".
      StringBuilder authenticatedByString = new StringBuilder();
      boolean prependSeparator = false;
      for (String webModuleIdentifier : authenticatedBy) {
        if (!prependSeparator) {
          prependSeparator = true;
        }
        else {
          authenticatedByString.append("; ");
        }
        authenticatedByString.append(webModuleIdentifier);
      }
      return authenticatedByString.toString();
    }

    public Set<String> getHasAuthenticatedWebModules() {
      return hasAuthenticated;
    }
  }

  /**
   * The Web Context Identifier for this Authentication
   */
  private String                       webContextIdentifier           = null;

  /**
   * Ice Authentication
   */
  private AuthenticationResult         authenticationResult           = null;

  /**
   * Web Context Session Properties
   */
  private WebContextSesssionProperties webContextSessionProperties    = null;

  /**
   * Authentication Creation Type
   */
  private AuthenticationCreationType   authenticationCreationType     = null;

  /**
   * Authentication Relations (Authenticated By / Authenticated)
   */
  private AuthenticationRelations      authenticationRelations        = null;

  /**
   * Last Accessed Time
   */
  private long                         lastAccessedTime               = 0;

  /**
   * Web Context Authentication Constructor
   * 
   * @param webContextIdentifier The Web Context Identifier
   */
  public WebContextAuthentication(String webContextIdentifier) {
    // Every authentication starts with an empty result, empty relations and DIRECT type; the
    // factory changes the type for relations.
    this.authenticationResult = new AuthenticationResult();
    this.authenticationRelations = new AuthenticationRelations();

    this.webContextIdentifier = webContextIdentifier;
    this.webContextSessionProperties = new WebContextSesssionProperties();
    this.authenticationCreationType = AuthenticationCreationType.DIRECT;

    // the authentication is set now
    this.updateLastAccessedTime();
  }

  /**
   * @return the authentication
   */
  public AuthenticationResult getAuthenticationResult() {
    return authenticationResult;
  }

  public void setAuthenticationResult(AuthenticationResult authenticationResult) {
    this.authenticationResult = authenticationResult;
  }

  /**
   * @return the webContextIdentifier
   */
  public String getWebContextIdentifier() {
    return webContextIdentifier;
  }

  /**
   * @return the lastAccessedTime
   */
  public long getLastAccessedTime() {
    return lastAccessedTime;
  }

  /**
   * Sets the last accessed time for this authentication to System.currentTimeMillis()
   */
  public void updateLastAccessedTime() {
    // Expiry is measured from this time, so each call extends the authentication's life by the
    // timeout.
    this.lastAccessedTime = System.currentTimeMillis();
  }

  /**
   * @return the webContextSessionProperties
   */
  public WebContextSesssionProperties getWebContextSessionProperties() {
    return webContextSessionProperties;
  }

  /**
   * @return the authenticationCreationType
   */
  public AuthenticationCreationType getAuthenticationCreationType() {
    return authenticationCreationType;
  }

  public void setAuthenticationCreationType(AuthenticationCreationType authenticationCreationType) {
    this.authenticationCreationType = authenticationCreationType;
  }

  /**
   * @return the authenticationRelations
   */
  public AuthenticationRelations getAuthenticationRelations() {
    return authenticationRelations;
  }
}
