package com.soldetix.ice.util.log;

import java.util.Date;

/**
 * ICETextLog class Writes logging messages as lines on a text file writer.
 */
public class ICETextLog extends ICELog {

    public ICETextLog() {
        super();
    }


    /**
     * Constructor that create a new ICETextLog.
     * @param level int  Specific bitmap that represent the logging level
     */
    public ICETextLog(int level) {
        super(level);
    }


    /**
     * Constructor that creates a new instance of the class and also set specific logging parameters.
     * @param level int  Specific bitmap that represent the logging level
     * @param logFileName String Name of the log file.
     * @param loggingFormat String  Specific format that will be used in logging
     * @param append boolean If true then the log file content will be appended to new one created.
     */
    public ICETextLog(int level, String logFileName, String loggingFormat, boolean append) {
        super(level, logFileName, loggingFormat, append);
    }

    /**
     * Constructor that creates a new instance of the class and also set specific logging parameters.
     * @param levelName int  String that represent the name of the logging level
     * @param logFileName String Name of the log file.
     * @param loggingFormat String  Specific format that will be used in logging
     * @param append boolean If true then the log file content will be appended to new one created.
     */
    public ICETextLog(String levelName, String logFileName, String loggingFormat, boolean append) {
        super(levelName, logFileName, loggingFormat, append);
    }

    /**
     * Writes the message if its level is enabled.
     * @param level int The specific number that indicates the level (debug, info, warning, etc)
     * @param objectIdentifier An object that's a reference that came from the source of the message
     * @param message String that represent the message
     */
    public void log(int level, Object objectIdentifier, String message) {

        if (!isEnabled())
            return;

        // Every Throwable is swallowed, so logging never throws to its caller and failures pass
        // silently.
        try {
            int andMask = (level & getLoggingLevel());
            String levelName = null;

            if (andMask != 0) {
                levelName = getLoggingLevelName(andMask);
                String className = ICELogUtil.getShortObjectIdentifier(objectIdentifier);


                Object[] arguments = new Object[] { new Date(), levelName, objectIdentifier.toString(), message, className};
                String result = null;
                try {
                    // The formatter is shared and not thread-safe, so format calls lock on this
                    // log.
                    synchronized(this) {
                        result = messageFormat.format(arguments);
                    }
                } catch (IllegalArgumentException iae) {
                        // The fallback format is set before the notice is logged, so the recursive
                        // call succeeds with the new format.
                        setLoggingFormat("{0, date, medium} {0, time, medium}: {1}: {2}: {3}");
                        log(ICELog.WARNING, this, "Cannot use the current logging format. Using the default instead.");
                        synchronized(this) {
                            result = messageFormat.format(arguments);
                        }
                }

                // The capacity adds 2 for a typical line separator; a longer separator only makes
                // the buffer grow.
                StringBuffer strBuf = new StringBuffer(result.length()+2);
                             strBuf.append(result).append(newLine());

                if (write(strBuf.toString()) < 0)
                    System.err.print(strBuf.toString());
            }
        } catch (Throwable e)  {
         }

    }

    /**
     * Writes the message if its level is enabled.
     * @param level int The specific number that indicates the level (debug, info, warning, etc)
     * @param objectIdentifier An object that's a reference that came from the source of the message
     * @param messageCarrier Object whose string form is used as the message.
     */
    public void log(int level, Object objectIdentifier, Object messageCarrier) {

        if (!isEnabled())
            return;

        try {
            int andMask = (level & getLoggingLevel());
            String levelName = null;

            if (andMask != 0) {
                levelName = getLoggingLevelName(andMask);
                String message = (messageCarrier == null)?null:messageCarrier.toString();
                // This overload uses getShortObjectIdentifier for {4}, the same as the String
                // overload, unlike the RTF log.
                String className = ICELogUtil.getShortObjectIdentifier(objectIdentifier);


                Object[] arguments = new Object[] { new Date(), levelName, objectIdentifier.toString(), message, className};
                String result = null;
                try {
                    synchronized(this) {
                        result = messageFormat.format(arguments);
                    }
                } catch (IllegalArgumentException iae) {
                        setLoggingFormat("{0, date, medium} {0, time, medium}: {1}: {2}: {3}");
                        log(ICELog.WARNING, this, "Cannot use the current logging format. Using the default instead.");
                        synchronized(this) {
                            result = messageFormat.format(arguments);
                        }
                }

                StringBuffer strBuf = new StringBuffer(result.length()+2);
                             strBuf.append(result).append(newLine());

                if (write(strBuf.toString()) < 0)
                    System.err.print(strBuf.toString());
            }
        } catch (Throwable e)  {
            e.printStackTrace();
        }

    }

    /**
     * This returns the header of the log.
     * @return String that represents the header
     */
    public String header() {

        // Plain text logs have no header.
        return "";
    }

    /**
     * This returns a specific line separator.
     * @return String that represents the line separator.
     */
    public String newLine() {
        return System.getProperty("line.separator");
    }

}
