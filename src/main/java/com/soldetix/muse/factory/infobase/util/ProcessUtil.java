package com.soldetix.muse.factory.infobase.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * This is an utility class for starting processes.
 */
public class ProcessUtil
{



    /**
     * Executes a command with the given arguments in the given directory.
     *
     */
    public static boolean exec(String command, String cmdArgs, String dir, boolean wait)
                            throws IOException
    {
        return exec(parseCmdLine(command, cmdArgs), dir, wait);
    }


    /**
     * Executes a command in the given directory, optionally waiting for it
     * and destroying it after a timeout.
     *
     */
    public static boolean exec(String[] cmdarray, String dir, boolean wait)
                            throws IOException
    {
        Process process = null;
        process = Runtime.getRuntime().exec(cmdarray, null, new File(dir));
        if (wait)
        {
            // Seconds, since each loop pass sleeps 1000 ms; 20 gives roughly a 20-second limit.
            final int TIME_OUT = 20;

            Thread waitThread = new WaitProcessThread(process);
            waitThread.start();
            int timeOut = TIME_OUT;
            while (waitThread.isAlive() && timeOut > 0)
            {
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException ie) {  ; }
              // Counts down even when the sleep is interrupted, so an interrupt shortens the wait.
              timeOut--;
            }
            if (waitThread.isAlive())
            {
              System.out.println("Time out. Stoping  process ... ");
              process.destroy();
              waitThread.interrupt();
            }

        }
        return true;
    }

    /**
     * Executes a command with the given arguments in the given directory
     * and returns its standard output.
     *
     */
    public static String exec(String command, String cmdArgs, String dir)
                            throws IOException
    {
        Process process = null;

        process = new ProcessBuilder(parseCmdLine(command, cmdArgs)).directory(new File(dir))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();

        InputStream in = process.getInputStream();
        int n;
        StringBuffer buffer = new StringBuffer();
        while ( (n = in.read()) != -1) buffer.append( (char) n);
        return buffer.toString();
    }

    /**
     * Builds the command array from the command and its whitespace separated arguments.
     *
     * @param command  the command
     * @param cmdArgs  the arguments, may be null
     * @return         the command followed by its arguments
     */
    private static String[] parseCmdLine(String command, String cmdArgs)
    {
        int count = 0;
        String[] cmdarray = null;
        if (cmdArgs != null)
        {
            StringTokenizer st = new StringTokenizer(cmdArgs);
            count = st.countTokens() + 1;
            cmdarray = new String[count];
            count = 1;
            while (st.hasMoreTokens()) cmdarray[count++] = st.nextToken();
        }
        else
        {
            cmdarray = new String[1];
        }
        cmdarray[0] = command;
        return cmdarray;
    }
}
