package com.soldetix.ice.util.log;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.util.Hashtable;
import java.util.Vector;

/**
 * ICELoggerProperties class provides different log-attributes/log-properties for ICE logs.
 */
public class ICELoggerProperties {

    private String name = null;
    private boolean enabled = true;
    /**
     * -1 means no flush interval has been set.
     */
    private long flushInterval = -1;
    private Hashtable properties = new Hashtable();
    private Vector<ICELogScheduledRotation> logScheduledRotationRules = new Vector<ICELogScheduledRotation>();

    /**
     * Append the property to this properties hashtable.
     * @param key String key property
     * @param value String value property
     */
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Returns the LOG_CLASS.
     */
    public String getLogClass() {
        return (String)properties.get("LOG_CLASS");
    }

    /**
     * Returns the LOG_FORMAT.
     */
    public String getLogFormat() {
        return (String)properties.get("LOG_FORMAT");
    }
    /**
     * Returns the LOG_LEVEL.
     */
    public String getLogLevel() {
        return (String)properties.get("DEBUG");
    }

    /**
     * Returns the LOG_MAX_BACKUP_INDEX.
     */
    public int getLogMaxBackupIndex() {
        String maxBackupIndex = (String)properties.get("LOG_MAX_BACKUP_INDEX");
        try {
            return Integer.parseInt(maxBackupIndex);
        } catch(Exception e) {
            return 10;
        }
    }

    /**
     * Returns LOG_TIME_INTERVAL, or 24 when it is missing or not numeric.
     */
    public long getLogTimeInterval() {
        String logTimeInterval = (String)properties.get("LOG_TIME_INTERVAL");
        try {
            return Long.parseLong(logTimeInterval);
        } catch(Exception e) {
            return 24;
        }
    }
    /**
     * Returns the LOG_PATH.
     */
    public String getLogPath() {
        return ICEConfiguration.resolveVariables((String)properties.get("LOG"));
    }

    /**
     * Returns the LOG_SIZE.
     */
    public long getLogSize() {
        String logSize = (String)properties.get("LOG_SIZE");
        try {
             return Long.parseLong(logSize);
        } catch(Exception e) {
            return 1048576;
        }
    }

    /**
     * Returns the Logger Name.
     */
    public String getName(){
        return name;
    }
      
    /**
     * Sets the Logger Name.
     * @param name String that represents name of the Logger
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the LOG_SIZE.
     * @param logSize New value of property logSize.
     */
    public void setLogSize(int logSize) {
        properties.put("LOG_SIZE", Integer.toString(logSize));
    }

    /**
     * Sets the LOG_PATH.
     * @param logPath New value of property logPath.
     */
    public void setLogPath(String logPath) {
        properties.put("LOG", logPath);
    }

    /**
     * Sets the LOG_MAX_BACKUP_INDEX.
     * @param logMaxBackupIndex New value of property logMaxBackupIndex.
     */
    public void setLogMaxBackupIndex(int logMaxBackupIndex) {
        properties.put("LOG_MAX_BACKUP_INDEX", Integer.toString(logMaxBackupIndex));
    }

    /**
     * Sets the LOG_TIME_INTERVAL.
     * @param logTimeInterval New value of property logTimeInterval.
     */
    public void setLogTimeInterval(long logTimeInterval) {
        properties.put("LOG_TIME_INTERVAL", Long.toString(logTimeInterval));
    }

    /**
     * Sets the LOG_LEVEL.
     * @param levelName New value of property levelName.
     */
    public void setLogLevel(String levelName) {
        properties.put("DEBUG", levelName);
    }

    /**
     * Sets the LOG_FORMAT.
     * @param logFormat New value of property logFormat.
     */
    public void setLogFormat(String logFormat) {
        properties.put("LOG_FORMAT", logFormat);
    }

    /**
     * Returns the date pattern of the LOG file names (attribute "pattern" of LOG), or null.
     */
    public String getLogPattern() {
        return (String)properties.get("LOG_PATTERN");
    }

    /**
     * Sets the date pattern of the LOG file names.
     * @param pattern a SimpleDateFormat pattern
     */
    public void setLogPattern(String pattern) {
        properties.put("LOG_PATTERN", pattern);
    }

    /**
     * Sets the type of the LOG_FORMAT.
     * @param formatType the format type, e.g. "apache"
     */
    public void setLogFormatType(String formatType) {
        properties.put("LOG_FORMAT_TYPE", formatType);
    }

    /**
     * Sets the LOG_CLASS.
     * @param logClass New value of property logClass.
     */
    public void setLogClass(String logClass) {
        properties.put("LOG_CLASS", logClass);
    }
    
    /**
     * Return the nuber of ScheduledRotation rules
     */
    public int getScheduledRotationNumber() {
        return logScheduledRotationRules.size();
    }
  
    /**
     * Adds a Schedule Rotation rule
     * @param rule The rule to add.
     */
    public void addScheduledRotation(ICELogScheduledRotation rule) {
        logScheduledRotationRules.add(rule);
    }
    
    /**
     * Gets a specific Schedule Rotation rule. 
     * @param index Rule index.
     */
    public ICELogScheduledRotation getScheduledRotation(int index) {
        if (index >= 0 && index < logScheduledRotationRules.size()) 
            return logScheduledRotationRules.get(index);
        return null;
    }
    
    /**
     * Gets all Schedule Rotation rules. 
     */
    public ICELogScheduledRotation[] getScheduledRotation() {
        // The array is a snapshot, so adding rules later does not change an array already
        // returned.
        return logScheduledRotationRules.toArray(new ICELogScheduledRotation[logScheduledRotationRules.size()]);
    }
    
    /**
     * Gets flag indicating if the logger is enabled
     */
    public boolean isEnabled(){
        return enabled;
    }
      
    /**
     * Sets the value of logger enabled flag
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Returns the time used for flushing the log buffer
     */
    public long getFlushInterval() {
        return flushInterval;
    }
    
    /**
     * Sets the Collector Sleep Time for this logger. Used for flushing intervals of log buffer
     * @param collectorSleepTime
     */
    public void setFlushInterval(long collectorSleepTime) {
        this.flushInterval = collectorSleepTime;
    }
}
