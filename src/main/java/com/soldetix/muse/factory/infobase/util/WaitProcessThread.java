package com.soldetix.muse.factory.infobase.util;

/**
 * Thread that ends when the process it watches ends.
 */
class WaitProcessThread extends Thread
{
    private final Process process;

    WaitProcessThread(Process process)
    {
        this.process = process;
        // Daemon, so a wait that never ends cannot keep the JVM from exiting.
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            process.waitFor();
        }
        catch (InterruptedException e)
        {
            // stopped waiting
        }
    }
}
