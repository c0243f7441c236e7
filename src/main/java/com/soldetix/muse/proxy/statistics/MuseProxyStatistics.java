package com.soldetix.muse.proxy.statistics;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.statistics.server.ServerIPsStatistics;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

public class MuseProxyStatistics
{
    /**
     * Stays null unless the configuration file names a server IPs statistics file.
     */
    protected ServerIPsStatistics serverIPsStatistics = null;

    /**
     * Loads the statistics configuration file.
     * @param   configurationFile   the configuration File
     * @throws  Exception
     */
    public void load(String configurationFile) throws Exception
    {
        MuseProxyStatisticsConfiguration museProxyStatisticsConfiguration = new MuseProxyStatisticsConfiguration(this, configurationFile);
        museProxyStatisticsConfiguration.load();
    }

    public ServerIPsStatistics getServerIPsStatistics()
    {
        return serverIPsStatistics;
    }

    /** 
     * Characters needing escaping in the statistics log.
     */
    public static final Set<Character> ESCAPE_CHARACTERS = new HashSet<Character>()
    {

        {
            // Only '^' is escaped at present. Any character added here is URL-encoded by
            // escapeStringForStatisticsLog.
            add('^');
        }
    };

    /** 
     * Escapes the specified string.
     * @param string the string to escape
     * @return the escaped string
     */
    public String escapeStringForStatisticsLog(String string)
    {
        if ((string == null) || (string.length() == 0))
            return string;

        StringBuilder newString = new StringBuilder();
        int stringLength = string.length();
        for (int index = 0; index < stringLength; index++)
        {
            char currentChar = string.charAt(index);
            // An escaped character is replaced by its URL encoding, e.g. '^' becomes "%5E". If the
            // encoding is unsupported, the character is kept unchanged.
            if (ESCAPE_CHARACTERS.contains(currentChar))
            {
                try
                {
                    newString.append(URLEncoder.encode("" + currentChar, MuseProxyUtils.DEFAULT_ENCODING));
                    continue;
                }
                catch (UnsupportedEncodingException noEx)
                {
                }
            }

            newString.append(currentChar);
        }

        return newString.toString();
    }

    /**
     * Logs the messages to the statistics log, replacing null messages with empty strings.
     * @param iceLogLevel the level of the message to write
     * @param caller the caller object
     * @param messages the messages
     */
    public void log(int iceLogLevel, Object caller, String... messages)
    {
        // When no statistics log is configured, every call is silently dropped.
        if (MuseProxy.getStatisticsLog() == null)
            return;

        // Nulls are replaced in the caller's own array, so a varargs array passed in explicitly is
        // changed.
        for (int i = 0; i < messages.length; i++)
        {
            if (null == messages[i])
                messages[i] = "";
        }

        MuseProxy.getStatisticsLog().log(iceLogLevel, caller, messages);
    }
}
