package com.soldetix.ice.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A read-only HTTP view. Existence, hierarchy and directory queries return fixed answers without
 * contacting the server.
 */
public class ICEURLReaderHTTP implements ICEURLReader {
    private URL url;

    ICEURLReaderHTTP(String fileName) throws MalformedURLException {
        url = new URL(fileName);
    }

    /**
     * Creates an input stream to read from this URL.
     */
    public InputStream createInputStream() throws IOException {
        // Each call opens a new connection. The caller must close the stream.
        return url.openStream();
    }

    /**
     * @param urlToCompare the abstract pathname to be compared to this
     * abstract pathname
     * @return true if and only if the current url object is equal to
     * urlToCompare.
     */
    public boolean equals(ICEURLReader urlToCompare) throws MalformedURLException {
        // URL.equals may resolve host names, so this comparison can block on DNS.
        return url.equals(urlToCompare.toURL());
    }

    /**
     * Returns always true.
     */
    public boolean exists() {
        // No request is made. A missing resource only shows up when createInputStream fails.
        return true;
    }

    /**
     * Returns the absolute path name associated with the URL.
     *
     * @return the absolute path associated with this URL
     */
    public String getAbsolutePath() {
        return url.toExternalForm();
    }

    /**
     * Returns the name of the file or directory denoted by this abstract
     * pathname. This is just the last name in the pathname's HTTP name
     * sequence, ignoring trailing '/' chars. If the HTTP name sequence is
     * empty, returns "/".
     */
    public String getName() {
        // getFile includes any query string, so for "/x?a=/b" the name is taken from the query.
        String httpPath = url.getFile();
        StringBuffer tempHttpPath = new StringBuffer(httpPath.trim());
        if (tempHttpPath.length() > 0) {
            char toAnalyze = tempHttpPath.charAt(tempHttpPath.length() - 1);
            while (toAnalyze == '/') {
                tempHttpPath.deleteCharAt(tempHttpPath.length() - 1);
                if (tempHttpPath.length() <= 0) {
                    break;
                }
                toAnalyze = tempHttpPath.charAt(tempHttpPath.length() - 1);
            }
            int finPos = tempHttpPath.length();
            int initPos = tempHttpPath.toString().lastIndexOf("/");
            if ((initPos > -1) && (initPos + 1 < finPos)) {
                // The substring indices come from the trimmed copy but are applied to the
                // untrimmed path. If the path had leading whitespace, they no longer line up.
                return httpPath.substring(initPos + 1, finPos);
            } else {
                return "/";
            }
        } else {
            return "/";
        }
    }

    /**
     * Returns always null.
     */
    public ICEURLReader getParentFile() {
        return null;
    }

    /**
     * Returns always false.
     */
    public boolean isDirectory() {
        return false;
    }

    /**
     * Returns always true.
     */
    public boolean isFile() {
        // isDirectory always returns false, so this is always true.
        return true;
    }

    /**
     * Returns always an empty array.
     */
    public ICEURLReader[] listFiles() {
        return (new ICEURLReader[0]);
    }

    /**
     * @return url the url used to create this object.
     */
    public URL toURL() throws MalformedURLException {
        return url;
    }

    public String toString() {
        return url.toExternalForm();
    }
}
