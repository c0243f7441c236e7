package com.soldetix.ice.util.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A connection to an FTP server (commons-net FTPClient) with the operations the URL readers
 * and the file utilities need: navigation, listing, file tests, transfers.
 * Files are transferred in binary mode.
 */
public class ICEURLReaderFTPConnection
{
    /**
     * One FTPClient per object. Every method except the four-argument createInputStream sends its
     * commands over this client's single control connection, one reply at a time.
     */
    private FTPClient ftp = new FTPClient();
    /**
     * This is remembered from the last connect, so that the four-argument createInputStream opens
     * its own connection on the same port.
     */
    private int port = FTP.DEFAULT_PORT;

    public ICEURLReaderFTPConnection()
    {
    }

    /**
     * Connects to the host on the default FTP port.
     * @return true if the server accepted the connection
     */
    public boolean connect(String host) throws IOException
    {
        return connect(host, FTP.DEFAULT_PORT);
    }

    /**
     * Connects to the host on the given port.
     * @return true if the server accepted the connection
     */
    public boolean connect(String host, int port) throws IOException
    {
        // The port is stored before connecting, so it is kept even when the connect throws or the
        // greeting is refused.
        this.port = port;
        ftp.connect(host, port);
        // The socket can open while the server's greeting is a refusal, and only the reply code
        // tells the two apart. disconnect releases the socket before false is returned.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
        {
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Logs in and switches to binary, passive mode.
     * @return true if the login succeeded
     */
    public boolean login(String user, String password) throws IOException
    {
        if (!ftp.login(user, password))
        {
            return false;
        }
        // Binary type and passive mode are set only after a successful login. In passive mode the
        // client opens the data connections itself.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
        return true;
    }

    /**
     * Logs out (when logged in) and closes the connection; errors are ignored.
     */
    public void disconnect()
    {
        if (ftp.isConnected())
        {
            try
            {
                // Logout and disconnect are tried separately, so a failed QUIT still closes the
                // socket.
                ftp.logout();
            }
            catch (IOException e)
            {
            }
            try
            {
                ftp.disconnect();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Sends a raw FTP command, e.g. "NOOP" or "type i".
     * @return the server's reply code
     */
    public int executeCommand(String command) throws IOException
    {
        // The raw reply code is returned as it is, and no success check is made here.
        return ftp.sendCommand(command);
    }

    public String getCurrentDirectory() throws IOException
    {
        return ftp.printWorkingDirectory();
    }

    public boolean changeDirectory(String directory) throws IOException
    {
        return ftp.changeWorkingDirectory(directory);
    }

    public boolean parentDirectory() throws IOException
    {
        return ftp.changeToParentDirectory();
    }

    public boolean makeDirectory(String directory) throws IOException
    {
        return ftp.makeDirectory(directory);
    }

    /**
     * Tells whether the path names a directory, by trying to change into it; the current
     * directory is kept.
     */
    public boolean isDirectory(String path) throws IOException
    {
        // The working directory is read first so that a successful probe can be undone. When the
        // server reports no working directory, the change made by the probe stays in effect.
        String current = ftp.printWorkingDirectory();
        boolean directory = ftp.changeWorkingDirectory(path);
        if (directory && current != null)
        {
            ftp.changeWorkingDirectory(current);
        }
        return directory;
    }

    /**
     * Tells whether the path names a file (something that is not a directory but is listed).
     */
    public boolean isFile(String path) throws IOException
    {
        if (isDirectory(path))
        {
            return false;
        }
        // A null result (the listing failed) and an empty array both count as "no such file".
        String[] names = ftp.listNames(path);
        return names != null && names.length > 0;
    }

    /**
     * Tells whether the path names a file or a directory.
     */
    public boolean exists(String path) throws IOException
    {
        // A path that is not a directory is probed with a directory change twice, because isFile
        // repeats the isDirectory test.
        return isDirectory(path) || isFile(path);
    }

    /**
     * Lists the names (without the directory part) of the entries of a directory.
     * @return the names; empty when the directory cannot be listed
     */
    public Vector namesList(String directory) throws IOException
    {
        Vector<String> result = new Vector<String>();
        String[] names = ftp.listNames(directory);
        if (names != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                String name = names[i];
                // Listed names may carry a directory part, and only the text after the last '/' is
                // kept, so "dir/a.txt" gives "a.txt". Empty names and the "." and ".." entries are
                // dropped.
                int slash = name.lastIndexOf('/');
                if (slash != -1)
                {
                    name = name.substring(slash + 1);
                }
                if (name.length() > 0 && !".".equals(name) && !"..".equals(name))
                {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Returns the size of a file in bytes (FTP SIZE), or -1 when the server does not tell.
     */
    public long getFileSize(String path) throws IOException
    {
        if (ftp.sendCommand("SIZE", path) == 213)
        {
            try
            {
                // A 213 reply carries the size after the three-digit code and a space, so "213
                // 1024" gives 1024. A reply that cannot be parsed falls through to -1.
                return Long.parseLong(ftp.getReplyString().substring(4).trim());
            }
            catch (RuntimeException e)
            {
            }
        }
        return -1;
    }

    /**
     * Returns the modification time of a file (FTP MDTM) as the number yyyyMMddHHmmss, or -1
     * when the server does not tell.
     */
    public long getModificationTime(String path) throws IOException
    {
        String time = ftp.getModificationTime(path);
        if (time != null)
        {
            time = time.trim();
            // A reply of the form yyyyMMddHHmmss.sss keeps only the part before the dot, so that
            // the rest parses as a long.
            int dot = time.indexOf('.');
            if (dot != -1)
            {
                time = time.substring(0, dot);
            }
            try
            {
                return Long.parseLong(time);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return -1;
    }

    /**
     * Stores a local file on the server.
     * @return true if the transfer succeeded
     */
    public boolean uploadFile(String remotePath, String localPath) throws IOException
    {
        // The local file is opened before any FTP command, so a missing file throws without
        // touching the server. The stream is closed whatever storeFile does.
        InputStream in = new FileInputStream(localPath);
        try
        {
            // Binary type is set again before each transfer, because a raw command sent through
            // executeCommand may have changed it.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            return ftp.storeFile(remotePath, in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Retrieves a file from the server. When the local path is a directory, the file is stored
     * in it under its remote name.
     * @return true if the transfer succeeded
     */
    public boolean downloadFile(String remotePath, String localPath) throws IOException
    {
        File local = new File(localPath);
        if (local.isDirectory())
        {
            // The remote name is the text after the last '/', or the whole path when it has none.
            local = new File(local, remotePath.substring(remotePath.lastIndexOf('/') + 1));
        }
        // FileOutputStream creates or truncates the local file before the retrieval starts, so a
        // failed transfer leaves an empty or partial file.
        OutputStream out = new FileOutputStream(local);
        try
        {
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            return ftp.retrieveFile(remotePath, out);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Opens a file of the server for reading on this connection. No other command may be sent
     * on this connection until the stream is closed.
     */
    public InputStream createInputStream(String path) throws IOException
    {
        return openStream(ftp, path, false);
    }

    /**
     * Opens a file for reading on a connection of its own to the given host (on the port of
     * this connection), logged in as the given user; closing the stream closes that connection,
     * so this connection stays free for other commands.
     */
    public InputStream createInputStream(String host, String user, String password, String path) throws IOException
    {
        FTPClient client = new FTPClient();
        client.connect(host, port);
        // A refused greeting or a failed login disconnects the new client and throws, so no open
        // connection is left behind.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password))
        {
            client.disconnect();
            throw new IOException("Cannot connect or log in to FTP server " + host + ".");
        }
        // Passive mode is set here for the new client. Binary type is set in openStream.
        client.enterLocalPassiveMode();
        return openStream(client, path, true);
    }

    private static InputStream openStream(final FTPClient client, String path, final boolean own) throws IOException
    {
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // retrieveFileStream gives null when the server refuses the transfer. The reply is read
        // before disconnecting so that the exception carries the server's message.
        InputStream in = client.retrieveFileStream(path);
        if (in == null)
        {
            String reply = client.getReplyString();
            if (own)
            {
                client.disconnect();
            }
            throw new IOException("Cannot read " + path + ": " + reply);
        }
        // Until close is called, the control connection is busy with this transfer.
        return new FilterInputStream(in)
        {
            @Override
            public void close() throws IOException
            {
                try
                {
                    // The data stream must be closed first, because completePendingCommand then
                    // reads the server's final transfer reply and would wait on an open data
                    // connection.
                    super.close();
                    client.completePendingCommand();
                }
                finally
                {
                    // Only a connection opened just for this stream is closed. Logout sits in
                    // try/finally so that disconnect runs even if logout throws.
                    if (own)
                    {
                        try
                        {
                            client.logout();
                        }
                        finally
                        {
                            client.disconnect();
                        }
                    }
                }
            }
        };
    }
}
