/*
 * Management interface for the server locale and for shutting the server down after a delay.
 */
package com.soldetix.ice.util.mbeans;

public interface ICECoreMBean
{
    public String getLocale();
    public void setLocale(String locale);

    public void shutdownServer(int delay);
}
