/*
 * Forwards every logging call to each ICELog in a shared vector, in vector order, and writes
 * nothing itself. The constructor stops the collector thread inherited from ICELog, since this
 * object never fills that collector's queue. The MBean methods try every logger and rethrow only
 * the last failure.
 */
package com.soldetix.ice.util.log;

import java.util.Vector;

import javax.management.MBeanServer;

/**
 * Wrapper for the loggers from listed in the configuration file.
 *
 */
public class ICELogDispatcher extends ICELog {

    /**
     * The dispatcher keeps this vector itself, so later changes to it by the caller change where
     * messages go.
     */
    Vector<ICELog> loggers = null;

    public ICELogDispatcher(Vector<ICELog> loggers) {
        this.loggers = loggers;
        // Stop the collector thread of the unused ICELog object.
        collector.setRunnable(false);
        // The flag is cleared before the interrupt so that the woken thread finds it false and
        // leaves its loop instead of waiting again.
        collector.interrupt();
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#log(int, java.lang.Object,
     * java.lang.String)
     */
    @Override
    public void log(int level, Object objectIdentifier, String message) {
        // A null vector makes both log methods do nothing.
        if (loggers != null) {
            for (int i = 0; i < loggers.size(); i++) {
                loggers.elementAt(i).log(level, objectIdentifier, message);
            }
        }
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#log(int, java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public void log(int level, Object objectIdentifier, Object messageCarrier) {
        if (loggers != null) {
            for (int i = 0; i < loggers.size(); i++) {
                loggers.elementAt(i).log(level, objectIdentifier, messageCarrier);
            }
        }
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#newLine()
     */
    @Override
    public String newLine() {
        // The line separator comes from the platform's "line.separator" property, for example "\n"
        // on Unix.
        return System.getProperty("line.separator");
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#header()
     */
    @Override
    public String header() {
        // An empty header adds nothing, since each wrapped logger writes its own output.
        return "";
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#stopLogging()
     */
    @Override
    public void stopLogging() {
        // Needs a non-null vector; each logger is stopped in order.
        for (int i = 0; i < loggers.size(); i++) {
            loggers.elementAt(i).stopLogging();
        }
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#registerLogMBean(javax.management.MBeanServer)
     */
    @Override
    public void registerLogMBean(MBeanServer mbeanServer) throws Exception {
        // A null server makes the call return at once without error.
        if (mbeanServer != null) {
            Exception e = null;
            for (int i = 0; i < loggers.size(); i++) {
                try {
                    loggers.elementAt(i).registerLogMBean(mbeanServer);
                } catch (Exception ex) {
                    // Only the last exception is kept, so a later failure hides an earlier one,
                    // but every logger is still tried.
                    e = ex;
                }
            }
            if (e != null) {
                throw e;
            }
        }
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#registerLogMBean(javax.management.MBeanServer, java.lang.String)
     */
    @Override
    public void registerLogMBean(MBeanServer mbeanServer, String rootName) throws Exception {
        if (mbeanServer != null) {
            Exception e = null;
            for (int i = 0; i < loggers.size(); i++) {
                try {
                    loggers.elementAt(i).registerLogMBean(mbeanServer, rootName);
                } catch (Exception ex) {
                    e = ex;
                }
            }
            if (e != null) {
                throw e;
            }
        }
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#unregisterLogMBean(javax.management.MBeanServer, java.lang.String)
     */
    @Override
    public void unregisterLogMBean(MBeanServer mbeanServer, String rootName) throws Exception {
        // Unregisters in the same way as registration: every logger is tried and the last failure
        // is rethrown.
        if (mbeanServer != null) {
            Exception e = null;
            for (int i = 0; i < loggers.size(); i++) {
                try {
                    loggers.elementAt(i).unregisterLogMBean(mbeanServer, rootName);
                } catch (Exception ex) {
                    e = ex;
                }
            }
            if (e != null) {
                throw e;
            }
        }
    }

    /**
     * @see com.soldetix.ice.util.log.ICELog#getDescription()
     */
    @Override
    public String getDescription() {
        // For two loggers A and B this gives "Loggers
        // properties:\nA\n------------------\nB\n------------------". An empty vector gives only
        // the heading.
        StringBuffer logProperties = new StringBuffer("Loggers properties:");

        for (ICELog log : loggers) {
            //get properties for each logger
            logProperties.append("\n").append(log.getDescription());
            logProperties.append("\n------------------");
        }
        return logProperties.toString();
    }
}
