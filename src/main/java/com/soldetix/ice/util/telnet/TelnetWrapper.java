package com.soldetix.ice.util.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * A simple telnet session (commons-net TelnetClient): connect, log in, send data and wait for
 * one of several strings in the answer.
 */
public class TelnetWrapper
{
    /**
     * Each wrapper has one TelnetClient, and every connect and stream call goes through it.
     */
    private TelnetClient telnet = new TelnetClient();
    /** Read timeout in milliseconds; 0 waits for ever. */
    private int timeout;
    private String prompt = null;

    /**
     * @param timeout the time in milliseconds to wait for the connection and for each answer; 0 waits for ever
     */
    public TelnetWrapper(int timeout)
    {
        this.timeout = timeout;
    }

    public void connect(String host, int port) throws IOException
    {
        // The connect timeout must be set before connect and the read timeout after it, since
        // setSoTimeout acts on the open socket.
        telnet.setConnectTimeout(timeout);
        telnet.connect(host, port);
        telnet.setSoTimeout(timeout);
    }

    public void disconnect() throws IOException
    {
        if (telnet.isConnected())
        {
            telnet.disconnect();
        }
    }

    public InputStream getInputStream()
    {
        return telnet.getInputStream();
    }

    public OutputStream getOutputStream()
    {
        return telnet.getOutputStream();
    }

    /**
     * Answers the "login:" and "Password:" questions of the host with the given user and
     * password; a null user or password skips its question.
     */
    public void login(String user, String password) throws IOException
    {
        if (user != null)
        {
            // The result of waitfor is not checked, so the user is still sent after a timeout.
            waitfor(new String[] {"login:"});
            send(user);
        }
        if (password != null)
        {
            waitfor(new String[] {"Password:"});
            send(password);
        }
    }

    /**
     * Sets the prompt that ends the answer to a command sent with {@link #send(String)}.
     */
    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    /**
     * Sends a line (the text and a carriage return, line feed) and, when a prompt is set, waits
     * for it.
     * @return the answer up to and including the prompt; null when no prompt is set or it did not come
     */
    public String send(String line) throws IOException
    {
        // getBytes uses the platform default charset.
        write((line + "\r\n").getBytes());
        if (prompt == null || prompt.length() == 0)
        {
            return null;
        }
        return waitfor(new String[] {prompt});
    }

    public void write(byte[] data) throws IOException
    {
        OutputStream out = telnet.getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * Reads the answer byte by byte until it ends with one of the given strings.
     * An empty string or an empty array matches at once.
     * @return all text read, including the matched string; null when the read timed out or
     *         the connection closed first
     */
    public String waitfor(String[] searchElements) throws IOException
    {
        StringBuilder read = new StringBuilder();
        // This is checked before any read, so an empty string or empty array returns "" without
        // blocking.
        if (matches(read, searchElements))
        {
            return read.toString();
        }
        InputStream in = telnet.getInputStream();
        try
        {
            int c;
            while ((c = in.read()) != -1)
            {
                // Each byte becomes one char, so matching is exact only for single-byte text.
                read.append((char) c);
                if (matches(read, searchElements))
                {
                    return read.toString();
                }
            }
        }
        catch (SocketTimeoutException e)
        {
        }
        // A timeout and the end of the stream both give null, and the text read so far is dropped.
        return null;
    }

    private static boolean matches(StringBuilder read, String[] searchElements)
    {
        if (searchElements == null || searchElements.length == 0)
        {
            return true;
        }
        for (int i = 0; i < searchElements.length; i++)
        {
            // For example, read "x READY" has length 7 and ends with "READY", since lastIndexOf
            // gives 2 = 7 - 5. Null entries are skipped.
            if (searchElements[i] != null && read.length() >= searchElements[i].length()
                && read.lastIndexOf(searchElements[i]) == read.length() - searchElements[i].length())
            {
                return true;
            }
        }
        return false;
    }
}
