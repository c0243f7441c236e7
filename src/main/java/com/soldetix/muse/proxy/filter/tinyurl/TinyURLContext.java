/*
 * Holds one tiny URL's identity and creation time, with its target URL and POST data stored in a
 * small text file. writeToDisk() saves the pending URL and POST data as key=value lines and then
 * clears them from memory. After that, getURL() and getPostData() read the values back through
 * readFromDisk(). Subclasses decide how the last access time is tracked and how expiry is forced.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

public abstract class TinyURLContext implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id = null;

	private String url = null;

	private String postData = null;
	private long created = 0;

	public TinyURLContext(String id) {
		this.created = System.currentTimeMillis();
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return getURL(true);
	}

	public abstract String getURL(boolean updateLastAccessedTime);

	public String getPostData() {
		return readFromDisk("POST_DATA");
	}

	public void setPostData(String postData) {

		this.postData = postData;

	}

	public void writeToDisk() throws IOException {
		// files are grouped in subdirectories by creation time
		File dir = new File(getTinyURLDirectory() + "/" + (created / 100000));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir + "/" + id);
		FileWriter output = null;
		output = new FileWriter(file);

		if (this.postData != null && this.postData.length() > 0) {
			if (this.url.indexOf(this.postData) != -1) {
				int first = this.url.indexOf(this.postData);
				this.url = this.url.substring(0, first) + this.url.substring(first + postData.length());
			}
		}

		if (this.url.endsWith("?")) {
			this.url = this.url.substring(0, this.url.length() - 1);
		}

		output.write("URL=" + this.url);

		if (this.postData != null && this.postData.length() > 0) {
			output.write(com.soldetix.muse.proxy.Constants.CRLF + "POST_DATA=" + this.postData);
		}

		output.flush();
		output.close();

		// Clearing these fields makes the file the only copy of the data, so setURL and
		// setPostData affect only the next write.
		this.url = null;
		this.postData = null;

		// The written file size is reported to the manager, and cleanup() reports the same file's
		// size when it removes it.
		com.soldetix.muse.proxy.core.MuseProxy.getTinyURLManager().onCreateCacheFile(file.length());
	}

	/**
	 * Returns the value from the first line whose key equals param, or null if there is no such
	 * line or reading fails.
	 */
	String readFromDisk(String param) {
		String value = null;
		try {
			BufferedReader input = new BufferedReader(new FileReader(getTinyURLDirectory() + "/" + (created / 100000) + "/" + id));
			String line = null;

			boolean mustStop = false;
			while ((mustStop == false) && ((line = input.readLine()) != null)) {

				// The split happens at the first "=", so a value that contains "=" comes back
				// whole.
				int pos = line.indexOf("=");

				if (pos != -1) {
					String paramName = line.substring(0, pos);
					String paramValue = line.substring(pos + 1);

					if (paramName.equals(param)) {

						value = paramValue;
						mustStop = true;
					}
				}

			}

			input.close();
		} catch (IOException e) {
			com.soldetix.muse.proxy.core.MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
		}

		return value;
	}

	public boolean cleanup() {
		String directory = getTinyURLDirectory();
		File f = new File(directory + "/" + (created / 100000) + "/" + id);
		boolean ret = false;
		if (f.exists()) {

			com.soldetix.muse.proxy.core.MuseProxy.getTinyURLManager().onRemoveCacheFile(f.length());

			ret = f.delete();
			// Deleting the bucket directory succeeds only once it is empty, so a bucket that other
			// contexts still use survives.
			f = new File(directory + "/" + (created / 100000));
			f.delete();

		}
		// The ID is cleared even when no file existed, and the return value reports only whether
		// the file itself was deleted.
		id = null;
		return ret;
	}

	public long getCreationTime() {
		return created;
	}

	public abstract long getLastAccessedTime();

	public abstract void expire();

	String getTinyURLDirectory() {
		return com.soldetix.muse.proxy.core.MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY");
	}
}
