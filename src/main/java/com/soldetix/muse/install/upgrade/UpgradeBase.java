/*
 * Runs the sequence shared by upgrade steps: execute reads MUSE_HOME into muse_home, opens
 * upgrades.log under it for appending, runs the subclass's upgradeStep, and closes the log even
 * when the step fails. The log file and muse_home are static, so every step run in the same JVM
 * shares them.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.Properties;

public class UpgradeBase
{
    public static RandomAccessFile upgradeFile = null;
    public static String muse_home = "";
    String newLine = System.getProperty("line.separator");

    public void initProp()
    {
       Properties prop = System.getProperties();
       // If MUSE_HOME is not set, muse_home becomes null and later paths built from it start with
       // 'null/'.
       this.muse_home = (String)prop.get("MUSE_HOME");
    }

    public void setMuseHome(String value)
    {
        // The system property is set as well, so the value survives the initProp call that execute
        // makes later, which would otherwise overwrite muse_home.
        System.setProperty("MUSE_HOME", value);
        this.muse_home = value;
    }

    public void initLog() throws Exception
    {
        upgradeFile = new RandomAccessFile(muse_home + "/upgrades.log", "rw");
        // Seeking to the end makes later writes append to earlier entries instead of overwriting
        // them.
        upgradeFile.seek(upgradeFile.length());
    }

    public void closeLog() throws Exception
    {
        upgradeFile.close();
    }

    public void upgradeStep() throws Exception
    {
    }

    public void execute() throws Exception
    {
        try
        {
            initProp();
            initLog();
            upgradeStep();
        }
        finally
        {
            closeLog();
        }
    }

    public static String getStackTraceString(Exception e)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static void log(String msg) throws Exception
    {
         // The steps' main methods log a failure again after execute has closed the log, so it is
         // reopened for appending then.
         if (!upgradeFile.getChannel().isOpen())
         {
             upgradeFile = new RandomAccessFile(muse_home + "/upgrades.log", "rw");
             upgradeFile.seek(upgradeFile.length());
         }
         // writeBytes keeps only the low byte of each character and adds no line separator, so
         // each message runs on directly from the previous one.
         upgradeFile.writeBytes(msg);
    }

    public static void copy(String src, String dest) throws Exception
    {
        FileChannel srcChannel = new FileInputStream(new File(src)).getChannel();
        FileChannel dstChannel = new FileOutputStream(new File(dest)).getChannel();
        dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        srcChannel.close();
        dstChannel.close();
    }
}
