package com.soldetix.ice.util.log;

import java.util.Date;

/**
 * ICERtfLog class writes logging messages in RTF format.
 */
public class ICERtfLog extends ICELog {

    public ICERtfLog() {
        super();
    }

    /**
     * Constructor that create a new ICERtfLog.
     * @param level int  Specific bitmap that represent the logging level
     */
    public ICERtfLog(int level) {
        super(level);
    }

    /**
     * Constructor that creates a new instance of the class and also set specific logging parameters.
     * @param level int  Specific bitmap that represent the logging level
     * @param logFileName String Name of the log file.
     * @param loggingFormat String  Specific format that will be used in logging
     * @param append boolean If true then the log file content will be appended to new one created.
     */
    public ICERtfLog(int level, String logFileName, String loggingFormat, boolean append) {
        super(level, logFileName, loggingFormat, append);
    }

    /**
     * Constructor that creates a new instance of the class and also set specific logging parameters.
     * @param levelName int  String that represent the name of the logging level
     * @param logFileName String Name of the log file.
     * @param loggingFormat String  Specific format that will be used in logging
     * @param append boolean If true then the log file content will be appended to new one created.
     */
    public ICERtfLog(String levelName, String logFileName, String loggingFormat, boolean append) {
        super(levelName, logFileName, loggingFormat, append);
    }


    /**
     * Writes the message if its level is enabled.
     * @param level int The specific number that indicates the level (debug, info, warning, etc)
     * @param objectIdentifier An object that's a reference that came from the source of the message
     * @param message String  that represent the message
     */
    public void log(int level, Object objectIdentifier, String message) {

        if (!isEnabled())
            return;

        // The level is ANDed with the enabled mask, and the message is written only when at least
        // one bit is shared.
        int andMask = (level & getLoggingLevel());
        String levelName = null;

        if (andMask != 0) {
            levelName = getLoggingLevelName(andMask);
            String className = (objectIdentifier == null) ? null : ICELogUtil.getShortObjectIdentifier(objectIdentifier);

            // colour and font chosen by level bit
            String formattedLevel = null;
            // Colour indexes point into the header's \colortbl: cf3 is red, cf4 blue and cf1
            // green. Bits 8 and higher are bold only.
            if ((level & ICELog.ERROR) != 0) {
                formattedLevel = "\\cf3\\b\\f1 " + levelName + "\\cf0\\b0\\f0";
            } else if ((level & ICELog.WARNING) != 0) {
                formattedLevel = "\\cf4\\b\\f1 " + levelName + "\\cf0\\b0\\f0";
            } else if ((level & ICELog.NOTICE) != 0) {
                formattedLevel = "\\cf1\\b\\f1 " + levelName + "\\cf0\\b0\\f0";
            } else if ((level & ICELog.DEBUG) != 0) {
                formattedLevel = "\\b\\f1 " + levelName + "\\b0\\f0";
            } else {
                formattedLevel = "\\b\\f1 " + levelName + "\\b0\\f0";
            }

            String formattedObjectIdentifier = null;
                // A null objectIdentifier is written as the text "null".
                formattedObjectIdentifier = "\\cf2\\f2 " + escapeRtf(objectIdentifier) + "\\cf0\\f0";

            String formattedMessage = null;
                formattedMessage = "\\f1\\fs18 " + escapeRtf(message) + "\\f0";

            String formattedClassName = null;
                formattedClassName = "\\cf2\\f2 " + escapeRtf(className) + "\\cf0\\f0";

            // Format arguments are {0} date, {1} level, {2} full identifier, {3} message and {4}
            // short identifier. The fallback format does not use {4}.
            Object[] arguments = new Object[] { new Date(), formattedLevel, formattedObjectIdentifier, formattedMessage, formattedClassName};
            String result = null;

            try {
                // The formatter is shared and not thread-safe, so format calls lock on this
                // log.
                synchronized(this) {
                    result = messageFormat.format(arguments);
                }
            } catch (IllegalArgumentException iae) {
                // The fallback format is set before logging the notice, so that recursive call
                // formats without error and does not recurse again.
                setLoggingFormat("{0, date, medium} {0, time, medium}: {1}: {2}: {3}");
                log(ICELog.WARNING, this, "Cannot use the current logging format. Using the default instead.");
                synchronized(this) {
                    result = messageFormat.format(arguments);
                }
            }

            // A negative result from write means the write failed; the line then goes to standard
            // error so it is not lost.
            if (write(result + newLine()) < 0) {
                System.err.print(result + newLine());
            }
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

        int andMask = (level & getLoggingLevel());
        String levelName = null;

        if (andMask != 0) {
            levelName = getLoggingLevelName(andMask);
            // Unlike the String overload, this one uses getClassName for {4}.
            String className = (objectIdentifier == null) ? null : ICELogUtil.getClassName(objectIdentifier);

            // colour and font chosen by level bit
            String formattedLevel = null;
            if ((level & ICELog.ERROR) != 0) {
                formattedLevel = "\\cf3\\b\\f1 " + levelName + "\\cf0\\b0\\f0";
            } else if ((level & ICELog.WARNING) != 0) {
                formattedLevel = "\\cf4\\b\\f1 " + levelName + "\\cf0\\b0\\f0";
            } else if ((level & ICELog.NOTICE) != 0) {
                formattedLevel = "\\cf1\\b\\f1 " + levelName + "\\cf0\\b0\\f0";
            } else if ((level & ICELog.DEBUG) != 0) {
                formattedLevel = "\\b\\f1 " + levelName + "\\b0\\f0";
            } else {
                formattedLevel = "\\b\\f1 " + levelName + "\\b0\\f0";
            }

            String formattedObjectIdentifier = null;
                formattedObjectIdentifier = "\\cf2\\f2 " + escapeRtf(objectIdentifier) + "\\cf0\\f0";

            String formattedMessage = null;
            // A null message becomes the text "null" when concatenated.
            String message = (messageCarrier == null)?null:messageCarrier.toString();
                formattedMessage = "\\f1\\fs18 " + escapeRtf(message) + "\\f0";

            String formattedClassName = null;
                formattedClassName = "\\cf2\\f2 " + escapeRtf(className) + "\\cf0\\f0";

            Object[] arguments = new Object[] { new Date(), formattedLevel, formattedObjectIdentifier, formattedMessage, formattedClassName};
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

            if (write(result + newLine()) < 0) {
                System.err.print(result + newLine());
            }
        }
    }

    /**
     * This returns the header of the log.
     * @return String that represents the header
     */
    public String header() {

        // The header opens an RTF group that no line closes. Fonts f0..f3 and colours 1..4 are
        // referenced by the log lines.
        String headerString = "{\\rtf1\\ansi\\ansicpg1250\\deff0\\deflang1033{\\fonttbl {\\f0\\fmodern\\fprq6\\fcharset0 Courier New;}"
        + "{\\f1\\fswiss\\fprq2\\fcharset238{\\*\\fname Arial;}Arial CE;}{\\f2\\fswiss\\fprq2\\fcharset238 Arial Narrow;}{\\f3\\fnil\\fcharset238{\\*\\fname Courier New;}"
        + "Courier New CE;}}{\\colortbl ;\\red0\\green128\\blue0;\\red128\\green0\\blue0;\\red255\\green0\\blue0;\\red0\\green0\\blue255;}\\uc1\\pard\\ulnone\\f0\\fs18 ";

        return headerString;
    }

    /**
     * This returns a specific line separator.
     * @return String that represents the line separator.
     */
    public String newLine() {
        // Each line ends with an RTF paragraph mark, followed by the platform line separator so
        // the file stays readable as text.
        return "\\par"+System.getProperty("line.separator");
    }

    /**
     * Returns the string form of the value with RTF special characters escaped.
     * @param value Object to convert; null becomes the text "null"
     * @return String safe to place in RTF text
     */
    private static String escapeRtf(Object value) {
        String text = String.valueOf(value);
        return text.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
    }


}
