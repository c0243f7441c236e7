package com.soldetix.ice.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICELog for slf4j.
 */
public class    ICELog2Slf4j extends ICELog {

    //     FIELDS
    //      PRIVATE
    private Logger logger = null;

    //     CONSTRUCTORS
    // -----------------
    public ICELog2Slf4j()
    {
        // Goes through the Logger constructor, so no ICELog fields are set beyond the base
        // constructor's defaults, NOTICE level included.
        this( LoggerFactory.getLogger(ICELog2Slf4j.class) );
    }


    // the parameters are ignored; the default slf4j logger of this class is used
    public ICELog2Slf4j(
            String levelName,
            String logFileName,
            String loggingFormat,
            boolean append
    ){
    this();
}

    /**
     * A null logger makes every log call a no-op.
     */
    public ICELog2Slf4j(Logger logger)
    {
        this.logger = logger;
    }


    //     METHODS
    //      PUBLIC
    public String header()
    {
        // slf4j handles its own layout, so no header or line ending is added.
        return "";
    }

    public String newLine()
    {
        return "";
    }

    /**
     * Deposits message to proper destination......
     *
     * @param message Content of log to be processed
     */
    public void log(int level, Object objectIdentifier, String message)
    {
        if (logger == null) {
            return;
        }

        // Only an exact match on one category bit picks the slf4j level. Combined masks and STAT_*
        // codes fall through to info. The mask set on this object is not checked here.
        switch (level) {
            case ICELog.ERROR:
                logger.error(message);
                break;
            case ICELog.WARNING:
                logger.warn(message);
                break;
            case ICELog.NOTICE:
                logger.info(message);
                break;
            case ICELog.DEBUG:
                logger.debug(message);
                break;
            default:
                logger.info(message);
        }
    }

    /**
     * Deposits message to proper destination......
     *
     * @param messageCarrier Content of log to be processed
     */
    public void log(int level, Object objectIdentifier, Object messageCarrier)
    {
        // A null carrier is passed on as a null message instead of throwing.
        String message = (messageCarrier == null ? null : messageCarrier.toString());
        log(level, objectIdentifier, message);
    }



}
