package com.soldetix.muse.xmldb.util;

/**
 * String helpers of the XML database layer.
 */
public class Utils
{
    /**
     * Replaces every occurrence of <i>what</i> in <i>source</i> with <i>with</i>.
     */
    public static String replace(String source, String what, String with)
    {
        // A null or empty search string returns source unchanged; a null replacement deletes every
        // match.
        if (source == null || what == null || what.length() == 0)
        {
            return source;
        }
        return source.replace(what, with == null ? "" : with);
    }
}
