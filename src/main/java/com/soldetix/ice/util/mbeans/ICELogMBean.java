/*
 * Management interface for a logger's file name, size, format, backup count, level, time interval,
 * flush interval and rotation rules. A few attributes are read-only: isEnabled and getLoggerName
 * have no setters, and setLogFileName takes an append flag besides the name.
 */
package com.soldetix.ice.util.mbeans;

public interface ICELogMBean
{
    public String getLogFileName(); 
    public void setLogFileName(String logFileName, boolean append); 
    
    public long getLogFileSize();
    public void setLogFileSize(long value);
    
    public String getLoggingFormat();
    public void setLoggingFormat(String value);
    
    public int getMaxBackupIndex();
    public void setMaxBackupIndex(int value);
    
    public String getLoggingLevelMask();
    public void   setLoggingLevel(String value); 

    public boolean isEnabled(); 

    public String getLoggerName(); 
    
    public long getLogTimeInterval();
    public void setLogTimeInterval(long value);
    
    public long getFlushInterval();
    public void setFlushInterval(long value);
    
    public String getRotationRules();
    public void setRotationRules(String value);
}
