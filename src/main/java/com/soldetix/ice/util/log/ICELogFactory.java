package com.soldetix.ice.util.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Vector;

/**
 * Instantiate ICELog object automatically based on specified logging
 * classname.
 *
 */

public class ICELogFactory {

    /**
     * Makes a new ICELog object using the default logController class.
     *
     * @return a new ICELog object
     */
    public static ICELog makeLog()
            throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            ClassCastException {
        String className = "com.soldetix.ice.util.log.ICETextLog";
        ICELog log = null;
        try {
            Class classForName = Class.forName(className);
            Object obj = classForName.newInstance();
            log = (ICELog) obj;
        } catch (java.lang.LinkageError e) {
            throw new java.lang.ClassNotFoundException(className);
        }
        return log;
    }

    /**
     * Makes a new ICELog object using specified className.
     *
     * @param className name of the logging class
     */
    public static ICELog makeLog(String className)
            throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            ClassCastException {

        ICELog log = null;

        try {
            Class classForName = Class.forName(className);
            Object obj = classForName.newInstance();
            log = (ICELog) obj;
        } catch (java.lang.LinkageError e) {
            throw new java.lang.ClassNotFoundException(className);
        }
        return log;
    }

    /**
     * Makes a new ICELog object using a configuration file.
     *
     * @param configFilePath path to properties configuration file
     * @param loggerName     name of the logging that must be retrieved from
     *                       configuration file.
     */
    public static ICELog makeLogByName(String configFilePath, String loggerName)
            throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            ClassCastException,
            IOException {
        if (loggerName == null) {
            // A null name falls back to the entry named "default" in the configuration.
            loggerName = "default";
        }
        try {
            //make sure the configuration file exists and we can read it
            File cfgFile = new File(configFilePath);
            if (!cfgFile.exists()) {
                throw new FileNotFoundException("Configuration file not found");
            }
            if (!cfgFile.canRead()) {
                throw new IOException("Unable to read configuration file");
            }
        } catch (Exception e) {
            // File problems are wrapped in an unchecked IllegalStateException, even though this
            // method declares IOException.
            throw new IllegalStateException("Error accessing configuration file: " + e.getMessage());
        }
        ICELogConfiguration config = new ICELogConfiguration(configFilePath);
        ICELoggerProperties loggerProperties = config.getLoggerProperties(loggerName);

        if (loggerProperties == null) {
            throw new ClassNotFoundException("Could not find entry for logger " + loggerName + " in configuration file.");
        }

        String className = loggerProperties.getLogClass();
        ICELog log = null;
        try {
            Class classForName = Class.forName(className);
            try {
                // try the (level, path, format, append) constructor first.
                // the other logging settings are added later
                Class[] parameterTypes =
                        {String.class, String.class, String.class, boolean.class};
                // Any failure in this block, whether a missing constructor or an exception thrown
                // inside it, moves on to the no-argument constructor with the same level, path and
                // format set through setters.
                Constructor construct = classForName.getConstructor(parameterTypes);
                Object[] initArgs =
                        {loggerProperties.getLogLevel(),
                         loggerProperties.getLogPath(),
                         loggerProperties.getLogFormat(),
                         Boolean.TRUE};
                Object obj = construct.newInstance(initArgs);
                log = (ICELog) obj;
            } catch (Exception e) {
                // fall back to the parameterless constructor
                Object obj = classForName.newInstance();
                log = (ICELog) obj;
                // add the logging properties
                log.setLoggingLevel(loggerProperties.getLogLevel());
                log.setLogFileName(loggerProperties.getLogPath(), true);
                log.setLoggingFormat(loggerProperties.getLogFormat());
            }
        } catch (java.lang.LinkageError e) {
            throw new java.lang.ClassNotFoundException(className);
        }
        // add other loggging properties
        log.setLoggerName(loggerName);
        log.setEnabled(loggerProperties.isEnabled());
        log.setMaxBackupIndex(loggerProperties.getLogMaxBackupIndex());
        log.setLogFileSize(loggerProperties.getLogSize());
        log.setLogTimeInterval(loggerProperties.getLogTimeInterval());
        log.setFlushInterval(loggerProperties.getFlushInterval());
        log.setScheduledRotation(loggerProperties.getScheduledRotation());
        log.setPattern(loggerProperties.getLogPattern());

        return log;
    }

    /**
     * Creates a {@link ICELogDispatcher} object using a configuration file.
     *
     * @param configFilePath path to properties configuration file
     */
    public static ICELogDispatcher makeLogDispatcher(String configFilePath)
            throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            ClassCastException,
            IOException {
        try {
            //make sure the configuration file exists and we can read it
            File cfgFile = new File(configFilePath);
            if (!cfgFile.exists()) {
                throw new FileNotFoundException("Configuration file not found");
            }
            if (!cfgFile.canRead()) {
                throw new IOException("Unable to read configuration file");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Error accessing configuration file: " + e.getMessage());
        }
        ICELogConfiguration config = new ICELogConfiguration(configFilePath);
        ICELoggerProperties[] loggersProperties = config.getAllLoggersProperties();

        // Only a null array is treated as an error; an empty array still produces a dispatcher
        // with no loggers.
        if (loggersProperties == null) {
            throw new ClassNotFoundException("No loggers found in configuration file.");
        }
        Vector loggers = new Vector();

        for (int i = 0; i < loggersProperties.length; i++) {
            ICELoggerProperties loggerProperties = loggersProperties[i];
            String className = loggerProperties.getLogClass();

            ICELog log = null;
            try {
                Class classForName = Class.forName(className);
                try {
                    // try the (level, path, format, append) constructor first.
                    // the other logging settings are added later
                    Class[] parameterTypes =
                            {String.class, String.class, String.class, boolean.class};
                    Constructor construct = classForName.getConstructor(parameterTypes);
                    Object[] initArgs =
                            {loggerProperties.getLogLevel(),
                             loggerProperties.getLogPath(),
                             loggerProperties.getLogFormat(),
                             Boolean.TRUE};
                    Object obj = construct.newInstance(initArgs);
                    log = (ICELog) obj;
                } catch (Exception e) {
                    // fall back to the parameterless constructor
                    Object obj = classForName.newInstance();
                    log = (ICELog) obj;
                    // add the logging properties
                    log.setLoggingLevel(loggerProperties.getLogLevel());
                    log.setLogFileName(loggerProperties.getLogPath(), true);
                    log.setLoggingFormat(loggerProperties.getLogFormat());
                }

            } catch (java.lang.LinkageError e) {
                // One unloadable class aborts the whole dispatcher, and loggers already built in
                // earlier iterations are left running.
                throw new java.lang.ClassNotFoundException(className);
            }
            // add other loggging properties
            log.setLoggerName(loggerProperties.getName());
            log.setEnabled(loggerProperties.isEnabled());
            log.setMaxBackupIndex(loggerProperties.getLogMaxBackupIndex());
            log.setLogFileSize(loggerProperties.getLogSize());
            log.setLogTimeInterval(loggerProperties.getLogTimeInterval());
            log.setFlushInterval(loggerProperties.getFlushInterval());
            log.setScheduledRotation(loggerProperties.getScheduledRotation());
            log.setPattern(loggerProperties.getLogPattern());
            loggers.add(log);
        }

        // The dispatcher constructor stops its own inherited collector thread; the collectors of
        // the listed loggers keep running.
        return new ICELogDispatcher(loggers);
    }

}
