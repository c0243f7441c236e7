/*
 * Background task that wakes every twelve hours to check the proxy serial's life span, reporting
 * to stderr and the log only when validity moves to invalid. A single shared instance comes from
 * createInstance, which is not synchronized. The last known state starts false and can be seeded
 * through setLastKnownLifeSpanValidityState, so the first check is compared against that seeded
 * state. An interrupt or any error while sleeping ends the loop.
 */
package com.soldetix.muse.proxy.util.serial;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

public class MuseProxySerialRefresher implements Runnable 
{
    private static MuseProxySerialRefresher instance = null;
    
    public static MuseProxySerialRefresher createInstance()
    {
        if (instance == null)
        {
            instance = new MuseProxySerialRefresher();
        }
        return instance;
    }    
    
    //12 hr sleep
    private final static long THREAD_SLEEP_TIME = 3600000 * 12;
    
    /**
     * Written only by the running thread; once true the loop exits after the current pass.
     */
    private boolean mustStop = false;
    
    /**
     * Volatile because the setter may be called from a thread other than the one running the loop.
     */
    private volatile boolean lastKnownLifeSpanValidityState = false;
    
    public void run()
    {
        Thread.currentThread().setName("MuseProxySerialRefresher");
        while (!mustStop)
        {
            try 
            {
                try 
                {
                    Thread.sleep(THREAD_SLEEP_TIME);
                } 
                catch (InterruptedException e) 
                {
                    MuseProxy.log(4,this,Constants.getProperty("PLATFORM_ID") + " Proxy Serial Refresher was interrupted. Stopping ...");
                    mustStop = true;
                } 
                catch (Throwable th) 
                {
                    MuseProxy.log(4,this,MuseProxyServerUtils.getStackTrace(th));                
                    mustStop = true;
                }
                
                if (!mustStop)
                {
                    // The check comes after each sleep, so the first one happens twelve hours
                    // after start.
                    boolean currentLifeSpanValidityState = MuseProxy.getMuseProxySerial().checkLifeSpanValidity();
                    if (currentLifeSpanValidityState != lastKnownLifeSpanValidityState)
                    {
                        // Only a change to invalid is reported; a return to valid just updates the
                        // stored state.
                        if (!currentLifeSpanValidityState)
                        {                            
                            System.err.println(MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR);
                            MuseProxy.log(1, MuseProxy.class.getName(), MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR);            
                        }
                    }
                    lastKnownLifeSpanValidityState = currentLifeSpanValidityState;
                }                
            } 
            catch (Throwable th) 
            {
                // Errors from the check are logged and the loop goes on to the next sleep.
                MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(th));                
            }
        } 
    }
     
    public void setLastKnownLifeSpanValidityState(boolean lastKnownLifeSpanValidityState)
    {
        this.lastKnownLifeSpanValidityState = lastKnownLifeSpanValidityState;
    }
}
