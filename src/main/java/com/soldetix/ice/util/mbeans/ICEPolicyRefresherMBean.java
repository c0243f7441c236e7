/*
 * Management interface for a refresh interval and on-demand JAAS file refresh.
 */
package com.soldetix.ice.util.mbeans;

public interface ICEPolicyRefresherMBean
{
  public long getRefreshInterval();
  public void setRefreshInterval(long refreshInterval);

  public void refreshJAASFiles();
}
