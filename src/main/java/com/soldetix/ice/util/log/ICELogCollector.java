package com.soldetix.ice.util.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class serializes the log message writing onto disk. It is configured
 * with a time interval tha specifies the collector how often to write the log
 * messages to disk.
 * 
 */
public class ICELogCollector extends Thread {
    /**
     * Default flush interval.
     */
    public final static long DEFAULT_FLUSH_INTERVAL = 20 * 1000;
    /**
     * Min time to wait (for collector) when there are no messages in the queue
     */
    public final static long MIN_FLUSH_INTERVAL = 1000;
    private long sleepTime = DEFAULT_FLUSH_INTERVAL;
    private ConcurrentLinkedQueue<String> messageQueue = null;
    private long logTimeInterval = 24; // in hours
    private String logFileName = null;
    private long logFileSize = 102400;
    private int maxBackupIndex = 10;
    private volatile long bytesWritten = 0;
    private File file = null;
    private OutputStream logStream = null;
    private long startTime;
    private boolean append = true;
    private volatile boolean runnable = true;
    private ICELogScheduledRotation[] rotationsRules = new ICELogScheduledRotation[0];

    /**
     * Conctructor that gets as parameter an messagequue
     * 
     * @param messageQueue
     *            queue with messages
     */
    public ICELogCollector(ConcurrentLinkedQueue<String> messageQueue) {
        this(messageQueue, -1);
    }

    /**
     * 
     * @param messageQueue
     *            queue with messages
     * @param sleepTime
     *            time to sleep. If sleep time is below one second the collector waits on the queue instead
     */
    public ICELogCollector(ConcurrentLinkedQueue<String> messageQueue, long sleepTime) {
        setDaemon(true);
        setName("ICELogCollector");
        this.messageQueue = messageQueue;
        this.sleepTime = sleepTime;

        startTime = System.currentTimeMillis();
    }

    /**
     * Writes the given data to the log file.
     * 
     * @return the number of bytes written, or -1 if nothing could be written
     */
    private int write(byte[] data) {
        try {
            if (logFileName != null && file != null && logStream != null) {
                logStream.write(data, 0, data.length);
                bytesWritten += data.length;
                return data.length;
            }
        } catch (IOException e) {
            System.err.println("Cannot write to log file: " + e.getMessage());
        }
        return -1;
    }

    /**
     * This method verifies if it is time to rotate the log file because the log file has
     * reached its upper limit of the log file size or because its time has come.
     * 
     * @return true if we have to rotate the file
     */
    private boolean isTimeToRotate() {
        long currentTime = System.currentTimeMillis();
        boolean timeRotation = false, sizeRotation = false;
        if (logTimeInterval != 0) {
            // Elapsed time divided by the interval in milliseconds; any quotient of 1 or more
            // means a full interval has passed. With 24 hours the divisor is 86400000, so rotation
            // triggers once a day has elapsed since startTime.
            long tempLastTimeInterval = (currentTime - startTime) / (logTimeInterval * 3600 * 1000);
            if (tempLastTimeInterval > 0) {
                timeRotation = true;
            }
        }

        // A zero size limit turns size rotation off; the limit is exceeded only when strictly more
        // bytes have been written than logFileSize.
        if (logFileSize != 0 && bytesWritten > logFileSize) {
            sizeRotation = true;
        }

        if (!sizeRotation && !timeRotation) {
            return false;
        }

        return true;
    }

    /**
     * Rotates the log file before it exceeds the maximum specified size or the time interval has passed
     * before the maximum specified interval.
     * 
     * @param logStream
     * @return
     * @throws IOException
     */
    private OutputStream rotate(OutputStream logStream) throws IOException {

        // The clock restarts before any file work, so a failed rename still defers the next
        // time-based rotation by a full interval.
        startTime = System.currentTimeMillis();

        if (logStream != null) {
            logStream.close();
        }
        // Shifts backups from the highest index down, so name.N becomes name.N+1 before name.N-1
        // takes its place; going upward would overwrite files not yet moved. Index 0 stands for
        // the live file itself.
        int i = maxBackupIndex - 1;

        File srcFile;
        File destFile;
        boolean rotated = false;
        for (; i >= 0; i--) {
            srcFile = file;
            if (i > 0) {
                srcFile = new File(logFileName + '.' + i);
            }
            if (srcFile.exists()) {
                destFile = new File(logFileName + '.' + (i + 1));
                // renameTo may not replace an existing target, so the destination is deleted
                // first.
                if (destFile.exists()) {
                    destFile.delete();
                }
                rotated = srcFile.renameTo(destFile);

            }
        }

        OutputStream newLogStream = null;
        file = new File(logFileName);

        // The counter restarts at zero even when append is true and the reopened file already
        // holds data.
        bytesWritten = 0;

        try {
            // If opening fails the method returns null, and write() then reports -1 for every
            // message until the file name is set again.
            newLogStream = new BufferedOutputStream(new FileOutputStream(file, append));
        } catch (FileNotFoundException ex) {
            System.err.println(ex.getMessage());
        }

        return newLogStream;
    }

    /**
     * Verifies whether to append log to the already existing log file
     * 
     * @return true if we have to append to the log file
     */

    public boolean isAppend() {
        return append;
    }

    /**
     * Option to append log to the already existing log file
     * 
     * @param append
     */
    public void setAppend(boolean append) {
        this.append = append;
    }

    /**
     * Gets the logging file name
     * 
     * @return logging file name
     */
    public String getLogFileName() {
        return logFileName;
    }

    /**
     * Gets the logging file size
     * 
     * @return logging file size
     */
    public long getLogFileSize() {
        return logFileSize;
    }

    /**
     * Gets the time between two logging schedules
     * 
     * @return time between two logging schedules
     */
    public long getLogTimeInterval() {
        return logTimeInterval;
    }

    /**
     * Sets the time between two logging schedules
     * 
     * @param number of hours between two logging schedules
     */
    public void setLogTimeInterval(long logTimeInterval) {
        this.logTimeInterval = logTimeInterval;
    }

    /**
     * Gets the maximum backup rotation index
     * 
     * @return the maximum number backup rotation index
     */
    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    /**
     * Sets the maximum backup rotation index
     * 
     * @param maxBackupIndex
     */
    public void setMaxBackupIndex(int maxBackupIndex) {
        if (maxBackupIndex >= 0) {
            this.maxBackupIndex = maxBackupIndex;
        }
    }

    /**
     * Gets last timestamp when a rotation was done
     * 
     * @return the last timestamp when a log rotation was done
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Sets last timestamp when a rotation was done
     * 
     * @param startTime
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets the logging file name
     * 
     * @param logFileName
     */
    public void setLogFileName(String logFileName, boolean append) {
        this.append = append;
        this.file = new File(logFileName);
        // Starting from the current file length makes an appended file count toward the size limit
        // right away.
        this.bytesWritten = file.length();

        try {
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException ex) {
                }
            }
            // An opening failure is reported as in rotate() and leaves logStream null; write()
            // then returns -1 and the messages are echoed to standard error while it stays null.
            logStream = new BufferedOutputStream(new FileOutputStream(logFileName, append));
        } catch (FileNotFoundException ex) {
            System.err.println(ex.getMessage());
        }
        // Set last, so run() does not start writing before the stream has been opened.
        this.logFileName = logFileName;
    }

    public void setRunnable(boolean runnable) {
        this.runnable = runnable;
    }

    /**
     * Sets the logging file size
     * 
     * @param logFileSize
     */
    public void setLogFileSize(long logFileSize) {
        this.logFileSize = logFileSize;
    }

    /**
     * Gets the sleep time of the collector thread between two write's of the queue.
     * 
     * @return collector sleep time in milliseconds
     */
    public long getSleepTime() {
        return sleepTime;
    }

    /**
     * Sets the sleep time of the collector thread between two write's of the queue.
     * 
     * @param sleepTime
     */
    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * Sets scheduled rotation periods.
     * 
     * @param rotationsRules
     */
    public void setScheduledRotation(ICELogScheduledRotation[] rotationsRules) {
        this.rotationsRules = rotationsRules;
    }

    /**
     * Gets the scheduld rotation settings.
     * 
     * @return scheduled rotation periods.
     */
    public ICELogScheduledRotation[] getScheduledRotation() {
        return rotationsRules;
    }

    private void flushQueue() {
        flushQueue(false);
    }

    /**
     * Flush the entire existing buffer on a log file from memory
     * 
     * @param forceRotation
     *            - true if the log file is to be rotated by force
     */
    private void flushQueue(boolean forceRotation) {
        String message = null;
        boolean logRotated = false;
        // flush the queue
        while ((message = messageQueue.poll()) != null) {
            try {
                if (isTimeToRotate()) {
                    logStream = rotate(logStream);
                    logRotated = true;
                }
            } catch (IOException e) {
                System.err.println("Cannot write to log file: " + e.getMessage());
            }
            try {
                // Messages that cannot reach the file are echoed to standard error instead of
                // being lost.
                if (write(message.getBytes("UTF-8")) < 0) {
                    System.err.println(message);
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        // A scheduled rotation is skipped when this batch already rotated, so one interval never
        // produces two backups.
        if (!logRotated && forceRotation) {
            try {
                logStream = rotate(logStream);
            } catch (IOException e) {
                System.err.println("Cannot write to log file: " + e.getMessage());
            }
        }
        if (logStream != null) {
            try {
                logStream.flush();
            } catch (InterruptedIOException e) {
                System.err.println("Interrupted while flushing the log. Number of bytes written to disk: "
                        + e.bytesTransferred);
            } catch (IOException e) {
                System.err.println("Cannot flush the log file: " + e.getMessage());
            }
        }
    }

    /**
     * The collector has several functionalities: - checks if there are messages in
     * the queue * if it is so it reads a buffer in memory in order to make possible
     * to flush it from memory to disk otherwise sleeps an amount of seconds if it
     * is interrupted performs the following actions
     * <ul>
     * <li>flush all current buffer to log file</li>
     * <li>exit from loop</li>
     * </ul>
     * 
     * @see java.lang.Thread#run()
     */
    public void run() {
        // Waits once per second until a file name has been set; messages simply build up in the
        // queue meanwhile. A file that could not be opened does not hold the collector back.
        while (runnable) {
            try {
                Thread.sleep(1000); // try to get the logfile settings every
                // second
            } catch (InterruptedException iex) {

            }
            if (logFileName == null || file == null) {
                continue;
            } else {
                break;
            }
        }
        flushQueue();
        while (runnable) {
            // if the sleep time is ms then sleep on the object
            try {
                // Below one second the thread blocks on the queue monitor and depends on producers
                // calling notify on it; a negative value from the one-argument constructor always
                // takes this path.
                if (sleepTime < 1000) {
                    synchronized (messageQueue) {
                        messageQueue.wait();
                    }
                } else {
                    // else sleep for the given time
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException iex) {
                // if the log is closing and the status is false then
                // just flush evrything to disk
                if (!runnable) {
                    flushQueue();
                    break;
                }
            }
            // write to disk the messages from the queue
            boolean forceRotation = false;
            Calendar now = new GregorianCalendar();
            for (int i = 0; i < rotationsRules.length; i++) {
                // Every rule is asked, not just the first match, because isTimeToRotate also moves
                // that rule's next rotation time forward.
                if (rotationsRules[i].isTimeToRotate(sleepTime, now)) {
                    forceRotation = true;
                }
            }
            flushQueue(forceRotation);
        }
    }
}
