package com.soldetix.ice.util.mbeans;

/**
 * Management interface for session limits and live session inspection.
 */
public interface ICESessionsControllerMBean
{
    public void setMaxConcurrentSessions(int value);
    public void setSleepTime(long value);

    public int getMaxConcurrentSessions();
    public long getSleepTime();

    /**
     * These four counters are cumulative over the process lifetime, not a snapshot, except active
     * sessions.
     */
    public int getTotalSessions();              // total sessions that were created during runtime    
    public int getActiveSessions();             // sessions that were created during runtime and are not expired    
    public int getTimeOutSessions();            // total timeout-ed sessions that were created during runtime    
    public int getFinishedSessions();           // total sessions that were created and invalidate during runtime
    
    public int getMaxUserConcurrentSessions();
    public void setMaxUserConcurrentSessions(int value);
    
    public long getMaximInactiveInterval();
    public void setMaximInactiveInterval(long value);
    /**
     * Sessions are addressed by their id string, as returned by listSessions.
     */
    public String getLocation(String sId);
    public void setLocation(String sId, String location);
    public String[] listSessions();
    public void stopSession(String sId);
}
