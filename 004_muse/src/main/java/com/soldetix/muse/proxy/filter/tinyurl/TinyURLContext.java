package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A tiny URL whose target URL and post data are stored in a file on disk.
 */
public abstract class TinyURLContext
{
    private String id = null;
    private String url = null;
    private String postData = null;
    private long created = System.currentTimeMillis();

    public TinyURLContext(String id) {
        this.id = id;
    }

    /**
     * Returns the default ID used for this URLContext.
     *
     * @return a <code>String</code>
     */
    public String getID() {
        return id;
    }


    /**
     * Sets the URL prefix.
     *
     * @param url the url
     */
    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Returns the URL prefix.
     *
     * @return the url
     */
    public String getURL() {
        return getURL(true);
    }

    abstract public String getURL(boolean updateLastAccessedTime);

    /**
     * Returns the post data if any.
     *
     * @return a <code>String</code>.
     */
    public String getPostData() {
        //postData is not kept in memory as written to disk
        return readFromDisk("POST_DATA");
    }

    /**
     * Sets the post data if any.
     *
     * @param postData
     */
    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void writeToDisk() throws IOException {
        // Files are grouped into buckets by creation time / 100000 ms, about 100 seconds; for
        // example, created=1700000123456 goes in bucket 17000001. readFromDisk and cleanup must
        // build the same path.
        File d = new File(getTinyURLDirectory() + "/" + (created / 100000));
        if (!d.exists()) {
            d.mkdirs();
        }

        File file = new File(d + "/" + id);
        FileWriter output = null;

        output = new FileWriter(file);

        //posData is not a part of URL
        if (postData != null && postData.length() > 0 && url.indexOf(postData) != -1) {
            int first = url.indexOf(postData);

            url = url.substring(0, first) + url.substring(first + postData.length());
        }

        //drop a trailing '?'
        if (url.endsWith("?")) {
            url = url.substring(0, url.length() - 1);
        }

        // The file holds URL=... and, after it, an optional POST_DATA=... line. A value containing
        // CR/LF would break the line-based format that readFromDisk expects.
        output.write("URL" + "=" + url);

        if (postData != null && postData.length() > 0) {
            output.write(Constants.CRLF + "POST_DATA" + "=" + postData);
        }

        output.flush();
        output.close();
        // Both values are cleared from memory after writing; from then on the getters read them
        // back from the file.
        url = null;
        postData = null;

        // The manager's cache size is increased by the file length; cleanup subtracts the same
        // amount.
        MuseProxy.getTinyURLManager().onCreateCacheFile(file.length());
    }


    String readFromDisk(String param) {
        String value = null;

        try {
            BufferedReader input = new BufferedReader(new FileReader(getTinyURLDirectory() + "/" +
                    (created / 100000) + "/" + id));
            String line = null;
            int pos = -1;
            String paramName = null;
            String paramValue = null;
            boolean mustStop = false;

            // The file is split at the first '=' only, so values may contain '='; the first
            // matching line wins.
            while (!mustStop && (line = input.readLine()) != null) {
                pos = line.indexOf("=");
                if (pos != -1) {
                    paramName = line.substring(0, pos);
                    paramValue = line.substring(pos + 1);
                    if (paramName.equals(param)) {
                        value = paramValue;
                        mustStop = true;
                    }
                }
            }

            // When readLine throws, this close is skipped and the reader stays open.
            input.close();
        } catch (IOException e) {
            MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
        }

        return value;
    }

    public boolean cleanup() {
        //support data and file are removed from disk

        String directory = getTinyURLDirectory();
        File f = new File(directory + "/" + (created / 100000) + "/" + id);
        boolean ret = false;

        if (f.exists()) {
            MuseProxy.getTinyURLManager().onRemoveCacheFile(f.length());

            ret = f.delete();
            f = new File(directory + "/" + (created / 100000));
            // Deleting the bucket directory succeeds only once it is empty, so buckets still
            // holding files are kept.
            f.delete();
        }

        // After cleanup the id is null, so the context must not be used again.
        id = null;
        return ret;
    }


    public long getCreationTime() {
        return created;
    }

    public abstract long getLastAccessedTime();

    String getTinyURLDirectory() {
        return MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY");
    }
}
