package com.soldetix.muse.servlet.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers shared by the Muse servlets.
 */
public class MuseServletUtil
{
    /**
     * Returns the stack trace of a throwable as text.
     */
    public static String getStackTrace(Throwable throwable)
    {
        // A null throwable gives an empty string instead of an exception, so callers can pass a
        // cause that may be absent.
        if (throwable == null)
        {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        throwable.printStackTrace(out);
        // The flush makes sure everything printed has reached the StringWriter before its text is
        // read.
        out.flush();
        return writer.toString();
    }
}
