package com.soldetix.ice.util;

import com.soldetix.ice.util.log.ICELog;

/**
 * Measures the time between a start and an end mark and reports it to a log.
 * The start is marked when the profiler is created and again by {@link #peekStartTime()};
 * while no end is marked, the elapsed time runs up to the moment it is asked for.
 */
public class ICEProfiler
{
    /** Log level of the reports. */
    private static final int REPORT_LEVEL = 8;

    /**
     * The log may stay null. Reports are then skipped without error.
     */
    private ICELog log = null;
    private long startTime;
    /** 0 while no end is marked. */
    private long endTime = 0;

    public ICEProfiler()
    {
        startTime = System.currentTimeMillis();
    }

    /**
     * Starts measuring and logs the given message.
     * @param log the log for the reports; may be null
     * @param message logged at start, when not null
     */
    public ICEProfiler(ICELog log, String message)
    {
        // The start is marked before the message is logged, so the logging time counts in the
        // elapsed time.
        this();
        this.log = log;
        if (log != null && message != null)
        {
            log.log(REPORT_LEVEL, this, message);
        }
    }

    public void setLog(ICELog log)
    {
        this.log = log;
    }

    /**
     * Marks the start now and clears the end mark.
     */
    public void peekStartTime()
    {
        startTime = System.currentTimeMillis();
        // The end is cleared so the new measurement runs up to now until peekEndTime is called.
        endTime = 0;
    }

    /**
     * Marks the end now.
     */
    public void peekEndTime()
    {
        endTime = System.currentTimeMillis();
    }

    /**
     * Returns the milliseconds from the start mark to the end mark, or to now when no end is marked.
     */
    public long getElapsedTime()
    {
        // An end of 0 means no end is marked. Both marks are wall-clock milliseconds, so a change
        // to the system clock shifts the result and can make it negative.
        return ((endTime == 0) ? System.currentTimeMillis() : endTime) - startTime;
    }

    /**
     * Logs the message followed by the elapsed time.
     */
    public void report(String message)
    {
        if (log != null)
        {
            log.log(REPORT_LEVEL, this, message + " " + getElapsedTime() + " ms.");
        }
    }
}
