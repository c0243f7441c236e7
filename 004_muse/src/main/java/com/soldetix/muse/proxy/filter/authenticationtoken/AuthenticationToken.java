package com.soldetix.muse.proxy.filter.authenticationtoken;

/**
 * This class represents a "Authentication Token" object.
 *
 */
public class AuthenticationToken
{
  /**
   * The Authentication token's value.
   */
  private String tokenValue = null;

  /**
   * The time, in milliseconds, when the token was last accessed.
   */
  private volatile long lastAccessedTime = -1;

  /**
   * Creates a new Authentication token with the specified initial parameters.
   *
   * @param     tokenValue        the token's value.
   */
  protected AuthenticationToken(String tokenValue)
  {
    this.tokenValue = tokenValue;

    // A token starts as just accessed, so its expiry clock begins at creation.
    lastAccessedTime = System.currentTimeMillis();
  }

  /**
   * Gets the Authentication token's value.
   */
  public String getTokenValue(boolean updateLastAccessedTime)
  {
    // Callers that only read the value for logging pass false so they do not keep the token alive.
    if(updateLastAccessedTime == true)
    {
      lastAccessedTime = System.currentTimeMillis();
    }

    return tokenValue;
  }

  /**
   * Updates the last accessed time.
   */
  public void updateLastAccessedTime()
  {
    lastAccessedTime = System.currentTimeMillis();
  }

  /**
   * Gets the last accessed time.
   */
  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }
}
