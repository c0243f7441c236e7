package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.stats.IObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class implements the MUSE Proxy Server cache
 */
public class Cache implements Cleanable {

	/** The number of files cached */
	long filesCached = 0;

	/** Number of bytes cached */
	long bytesCached = 0;

	/** The number of HITS */
	long hits = 0;

	/** The number of MISSES */
	long misses = 0;

	/** The file system structure base path */
	private String basePath = null;

	/** Cache Hashtable */
	Hashtable<String,Date> htable;

	/** Hashtable for objects being cached */
	Hashtable<String,Date> inProgressTable = new Hashtable<String,Date>();

  	/** Url queue where head => oldest element, tail => recently accessed */
	LinkedList<String> urlQueue;

	/** Name of the Cache-Control header */
	public static final String HEADER_CACHE_CONTROL = "Cache-Control";

	/** Bind IP address */
	private String bindAddress = null;

	/**
	 * constructor
	 *
	 * @param bindAddress String
	 */
	public Cache (String bindAddress) {
		// The bind address picks a per-address subdirectory under CACHE_DIR, so several proxy
		// listeners can keep separate caches side by side.
		this.bindAddress = bindAddress;
		htable = new Hashtable<String,Date>();
		urlQueue = new LinkedList<String>();

		// When caching is disabled, no directory is created, basePath stays null and the in-memory
		// tables stay empty.
		if (getEnabled()){
			File cd = new File(getCacheDir());
			cd.mkdirs();
			basePath = cd.getAbsolutePath();

			Date start = new Date();
			MuseProxy.log(ICELog.DEBUG, this, "Loading files found in cache ...");
			int i=0;

			// Each entry under the base path is one site directory. Its name is the host with ':'
			// replaced by '_', which is why the log lines swap '_' back to ':'.
			File file = new File(basePath);
			String[] files = file.list();
			filesCached = 0;
			bytesCached = 0;
			int inconsistent = 0;

			// Rebuilds the in-memory index from disk. Every cached object is a pair of files in
			// its site directory: "C" plus a digest holds the stored reply, and "U" plus the same
			// digest holds the raw URL.
			for (i=0; i<files.length; i++){
				try {
					File site = new File(basePath + File.separatorChar + files[i]);
					String[] filesForSite = site.list();

					// A plain file, an unreadable directory or an empty site directory lists as
					// null or empty; it is removed so it is not scanned again.
					if (filesForSite == null || filesForSite.length == 0){
						MuseProxy.log(ICELog.DEBUG, this, "Removing empty site: " + files[i].replace('_', ':') + ".");
						site.delete();
					}
					else {

						MuseProxy.log(ICELog.DEBUG, this, "Loading site : " + files[i].replace('_', ':') + ".");
						StringBuffer fileName = new StringBuffer(256);

						for (int j=0; j<filesForSite.length; j++) {
							fileName.setLength(0);
							// Builds the "C" partner path for whichever file was listed.
							// substring(1) drops the listed file's own one-letter prefix, so
							// "U1a2b" and "C1a2b" both give "<base>/<site>/C1a2b".
							fileName.append(basePath).append(File.separatorChar).append(files[i]).append(File.separator).append("C").append(filesForSite[j].substring(1));
							File contentFile = new File(fileName.toString());

							// This index is the prefix letter of the file name: base path,
							// separator, site name, separator. Overwriting it in place gives the
							// "U" partner path without rebuilding the string.
							fileName.setCharAt(basePath.length()+1+files[i].length()+1,'U');
							File urlFile = new File(fileName.toString());

							// Both partners are visited, once from the "C" file and once from the
							// "U" file. Only the "U" visit counts the pair, so an object is never
							// counted twice.
							if (contentFile.canRead() && urlFile.canRead()) {
								// The access date is set to the load time, because the original
								// access times are not kept on disk. The queue order is
								// directory-listing order, not real LRU order.
								if (filesForSite[j].startsWith("U")){
									String url = getURL(urlFile.getAbsolutePath());
									htable.put(url, new Date());
									urlQueue.addLast(url);
									increaseFilesCached();
									// Both files of the pair are counted here, so the loaded total
									// includes the size of the URL files.
									bytesCached += contentFile.length();
									bytesCached += urlFile.length();
								}
							}
							else {
								// A half pair cannot be served or evicted by URL, so both names
								// are deleted. The survivor of the pair is reached again from the
								// other listing entry, and that second pass counts it again in
								// inconsistent.
								inconsistent++;
								contentFile.delete();
								urlFile.delete();
							}

							contentFile = null;
							urlFile = null;
						}

						fileName = null;

						// Lists the site again because deleting inconsistent pairs may have
						// emptied it.
						filesForSite = site.list();
						if (filesForSite == null || filesForSite.length == 0) {
							MuseProxy.log(ICELog.DEBUG, this, "Removing empty site: " + files[i].replace('_', ':') + ".");
							site.delete();
						}
					}
				}
				catch (SecurityException e) {
					MuseProxy.log(ICELog.WARNING, this, e.getMessage());
				}
			}

			Date end = new Date();

			// The pattern "s:S" prints seconds and milliseconds of the elapsed time only, so the
			// logged duration wraps once loading takes a minute or more.
			SimpleDateFormat df = new SimpleDateFormat("s:S");
			MuseProxy.log(ICELog.NOTICE, this, "Loaded " + getFilesCached() + " files in " +
			df.format(new Date(end.getTime() - start.getTime())) + "s. " +
			"Inconsistent entries found : " + inconsistent + ".");
			MuseProxy.getStatistics().log(500, this, "591", bindAddress, ""+getFilesCached(), ""+getBytesCached());

			// Brings a cache that grew past the configured limits back within them before any
			// request is served.
			if (getFilesCached() > getCacheMaxObjects()) {
				MuseProxy.log(ICELog.NOTICE, this, "Making free cache slots.");
				MakeFreeSlots();
			}
			// Eviction by size needs both conditions: too little configured headroom and a total
			// above CACHE_MAX_SIZE.
			if (getBytesFree() < getCacheMinFreeSpace() && getBytesCached() > getCacheMaxSize()) {
				MuseProxy.log(ICELog.NOTICE, this, "Making free cache space.");
				MakeFreeSpace();
			}
		}
		// Hit and miss counters always start at zero; they are never restored from disk.
		hits = 0;
		misses = 0;
	}

	/**
	 * Utility method; convert bytes to megabytes and return aproximatively 6 digits of the integer part and at most 2 fraction digits
	 *
	 * @param bytes long
	 * @return String
	 */
	public static String bytesToMb(long bytes){
		// A new NumberFormat is made on each call because NumberFormat instances are not
		// thread-safe. The result follows the default locale; for example, 1572864 bytes gives
		// "1.5".
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMaximumIntegerDigits(6);
		// Only the six lowest integer digits are kept, so amounts of 1,000,000 MB or more lose
		// their leading digits.
		return nf.format(bytes/1048576.0f);
	}

	/**
	 * Utility method; convert bytes to kilobytes and return aproximatively 6 digits of the integer part and at most 2 fraction digits
	 *
	 * @param bytes long
	 * @return String
	 */
	public static String bytesToKb(long bytes){
		// Same rules as bytesToMb with a 1024 divisor; for example, 1536 bytes gives "1.5".
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMaximumIntegerDigits(6);
		return nf.format(bytes/1024.0f);
	}

	/**
	 * Deletes the files associated with the object from the given url.
	 *
	 * @param rawUrl The url of the resource saved in cache.
	 * @exception SecurityException The file cannot be deleted because of security restrictions.
	 * @return true if the files were deleted, false otherwise. This does not take into consideration if
	 * the entry is removed from memory data structures or not.
	 */
	private synchronized boolean deleteFiles(String rawUrl) throws SecurityException, FileNotFoundException {
		String contentFilename = getFileName(rawUrl);
		int pos = contentFilename.lastIndexOf(File.separatorChar);
		// Swaps the one-letter prefix of the last path part: ".../site/C1a2b" becomes
		// ".../site/U1a2b".
		String urlFilename = new String( contentFilename.substring(0, pos+1) + "U" + contentFilename.substring(pos+2) );
		File contentFile = new File(contentFilename);
		File urlFile = new File(urlFilename);

		// The URL file is deleted only if the content file was deleted, because && short-circuits.
		// A false result can therefore leave the "U" file behind.
		if (contentFile.delete() && urlFile.delete()) {
    		MuseProxy.getStatistics().log(500, this, "590", bindAddress, contentFilename);
			return true;
      	}

		return false;
	}

	/**
	 * Get the minimum free storage space to maintain
	 *
	 * @return long number of free bytes the cache must have
	 */
	public long getCacheMinFreeSpace() {
		return MuseProxy.getOptions().getLong("CACHE_MIN_FREE_SPACE");
	}

	/**
	 * Get the minimum free slots to maintain for object cache limitation
	 *
	 * @return long The minimum number of free slots for object(files/urls) caching
	 */
	public long getCacheMinFreeSlots() {
		return MuseProxy.getOptions().getLong("CACHE_MIN_FREE_SLOTS");
	}

	/**
	 * Get the maximum size of a object(file) that can be cached
	 *
	 * @return long
	 */
	public long getCacheMaxObjectSize() {
		return MuseProxy.getOptions().getLong("CACHE_MAX_OBJECT_SIZE");
	}

	/**
	 * Get the minimum size of a object(file) that can be cached
	 *
	 * @return long
	 */
	public long getCacheMinObjectSize() {
		return MuseProxy.getOptions().getLong("CACHE_MIN_OBJECT_SIZE");
	}

	/**
	 * Get the cache maximum size
	 *
	 * @return long
	 */
	public long getCacheMaxSize() {
		return MuseProxy.getOptions().getLong("CACHE_MAX_SIZE");
	}

	/**
	 * Get the maximum number of object(files + urls)
	 *
	 * @return long
	 */
	public long getCacheMaxObjects() {
		return MuseProxy.getOptions().getLong("CACHE_MAX_OBJECTS");
	}

	/**
	 * Verify if the request resource can be cached
	 *
	 * @param request Request being processed
	 * @param reply Request's associated reply
	 * @return boolean
	 */
	public boolean IsCacheable(Request request, Reply reply) {

		// Only GET replies are stored, because the cache key is the URL alone and other methods
		// may change server state.
		if (! request.getCommand().equals("GET")) {
			MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : method " + request.getCommand());
			return false;
		}

		// These are the status codes that HTTP/1.1 lets a cache store by default; every other
		// status is refused without a log line.
		if (reply.getStatusCode() != 200
         		&& reply.getStatusCode() != 203
         		&& reply.getStatusCode() != 300
         		&& reply.getStatusCode() != 301
         		&& reply.getStatusCode() != 410)
		     return false;


    	if (reply.getHeaderField(HEADER_CACHE_CONTROL) != null)
    	{
			// "no-cache" is matched as a case-insensitive substring, so it also matches inside a
			// longer directive list.
			if (reply.getHeaderField(HEADER_CACHE_CONTROL).toLowerCase().indexOf("no-cache") != -1)
			{
				MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : doesn't want to be cached (Cache-control: no-cache)");
				return false;
			}
			else if (reply.getHeaderField(HEADER_CACHE_CONTROL).equals("max-age=0"))
			{
				MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : doesn't want to be cached (Cache-control: max-age=0)");
				return false;
			}
		}

    	if (reply.containsHeaderField("Pragma") && reply.getHeaderField("Pragma").toLowerCase().indexOf("no-cache") != -1)
    	{
    		MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : doesn't want to be cached (Pragma: no-cache)");
			return false;
		}

    // "no-store" counts only when it is the entire header value, ignoring case; inside a directive
    // list it is not detected here.
    if ((reply.getHeaderField("Pragma") != null &&
				 reply.getHeaderField("Pragma").equalsIgnoreCase("no-store")) ||
			  (reply.getHeaderField("Cache-Control") != null &&
				 reply.getHeaderField("Cache-Control").equalsIgnoreCase("no-store")))
    {
			MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : doesn't want to be stored (Pragma or Cache-control)");
      return false;
    }

    String theDate = reply.getHeaderField("Expires");
    if (theDate != null) {
  		HttpDate myDate = null;
  		try {
    		myDate = new HttpDate(theDate);
    	}
  		catch (ParseException e){
    		MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : could not parse Expires header ("+theDate+")");
   			return false;
  		}

  		// The formatter is used only for the log text; the expiry test itself compares Date
  		// objects.
  		Date now = new Date();
  		SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss z", Locale.UK);
  		df.setTimeZone(TimeZone.getTimeZone("GMT"));

  		if (myDate.before(now)) {
   			MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : it is already expired ("+theDate+"). now = " + df.format(now));
  			return false;
  		}
	  }

  	// only replies with a Last-Modified header are cached
   	if (!reply.containsHeaderField("Last-Modified")) return false;

   	//check RFC 2616 - 13.9 URI and no Expires
	if ((request.getURL().indexOf('?') != -1) && !reply.containsHeaderField("Expires")) {
		MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : RFC2616: 13.9 HTTP/1.0 with ? in the URI and no Expires should not be cached.");
		return false;
	}

    // Replies to authenticated requests may be user-specific and are never shared through the
    // cache.
    if (request.getHeaderField("Authorization") != null){
     	MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : The request contains an Authorization field.");
        return false;
    }

    if ((reply.getHeaderField("Pragma") != null  &&
		reply.getHeaderField("Pragma").equalsIgnoreCase("private")) ||
        (reply.getHeaderField("Cache-Control") != null  &&
   		 matchHeaderDirective(reply.getHeaderField("Cache-Control"), "private")))
    {
     	MuseProxy.log(ICELog.DEBUG, this, "URL NOT cached : " + request.getURL() + " : is private.");
        return false;

    }

  	return true;
  }

/**
 * match a header directive in a list of headers.
 *
 * @param headerValue the string with the comma separated list of values
 * @param directive the directive to search for in the string list.
 *
 * @return true if the directive was found, false otherwise.
 */
private boolean matchHeaderDirective(String headerValue, String directive)
{
	// Compares each comma-separated token after trimming, case-sensitively and without parameters.
	// For example, "public, private" matches "private", but "private=foo" and "Private" do not.
	boolean matches = false;
	if (headerValue != null)
	{
  		StringTokenizer tokens = new StringTokenizer(headerValue, ",");
  		while (!matches && tokens.hasMoreTokens())
		{
    		String token = tokens.nextToken();
    		token = token.trim();

    		if (token.equals(directive))
      			matches = true;
		}
	}

	return matches;
}

  /**
   * Check if a request associated object is cached
   *
   * @param request Request for a certain url
   * @return boolean True if the cache object is found and not expired
   */
	public synchronized boolean IsCached(Request request) {

		// A URL whose reply is still being written is treated as absent, so a partially written
		// file is never served.
		if (inProgressTable.get(request.getURL()) != null) return false;

		if ((request.getHeaderField("Pragma") != null &&
			request.getHeaderField("Pragma").toLowerCase().indexOf("no-cache") != -1) ||
	   		(request.getHeaderField("Cache-Control") != null &&
		   	(request.getHeaderField("Cache-Control").equalsIgnoreCase("no-cache") ||
		   	request.getHeaderField("Cache-Control").equalsIgnoreCase("max-age=0"))))
		{
			MuseProxy.log(ICELog.DEBUG, this, "NEED FRESH: " + request.getURL() + " : Client says 'no-cache'");
			return false;
		}
		if ((request.getHeaderField("Pragma") != null  &&
			request.getHeaderField("Pragma").equalsIgnoreCase("no-store")) ||
			(request.getHeaderField("Cache-Control") != null  &&
			request.getHeaderField("Cache-Control").equalsIgnoreCase("no-store")))
		{
      		MuseProxy.log(ICELog.DEBUG, this, "NEED FRESH: " + request.getURL() + " : Client says 'no-store'");
			return false;
		}

		if (urlIsCached(request.getURL())){
			// A stale entry is removed at once, so the fetch that follows can cache a fresh copy.
			if (! Expired(request)){
				return true;
			}
			else {
				try {
					deleteCacheEntry(request.getURL());
					MuseProxy.log(ICELog.DEBUG, this, "EXPIRED entry removed from cache: " + request.getURL());
				}
				catch(Throwable th) {
					MuseProxy.log(ICELog.ERROR, this, "Cannot delete cache files associated with " + request.getURL() + " url:" + MuseProxyServerUtils.getStackTrace(th));
				}
				return false;
			}
		}

		MuseProxy.log(ICELog.DEBUG, this, "MISS : " + request.getURL());
		return false;
	}


  	/**
 	 * Check if the object is expired or "fresh"
 	 *
 	 * @param request Request for a certain url
 	 * @return boolean True if it's expired false if it's still "fresh"
 	 */
  	public synchronized boolean Expired(Request request){
	    String url = request.getURL();
 	   	if (! urlIsCached(url))
 	   		return true;

 	   	// Opening the stream also marks the entry as recently used, so even this freshness check
 	   	// moves it to the queue tail.
 	   	FileInputStream fis = getFileInputStream(url);
 	   	if (fis == null){
 	   		return true;
 	   	}

 	   	Reply reply = null;
 	   	try {
 	   		reply = new Reply(fis);
 	   		reply.read();
    		fis.close();
 	   	}
 	   	catch(IOException e) {
			return true;
 	   	}

	    long age = computeAge(reply); //in seconds
	    long freshnessLifeTime = computeFreshnessLifetime(reply); // in seconds
	    // Fresh only while the age is strictly below the lifetime. A lifetime of 0, the default
	    // when headers are missing or malformed, always means expired.
	    if (age < freshnessLifeTime){
	    	return false;
		}
		return true;
  	}

  	/**
 	 * Get the cache directory
 	 *
 	 * @return String cache directory
 	 */
	public String getCacheDir(){

		String cacheDirName = bindAddress;

		// With no bind address, CACHE_DIR itself is the cache root.
		if (cacheDirName == null || cacheDirName.length() == 0){
			return MuseProxy.getOptions().getString("CACHE_DIR");
		}

		// ':' is replaced with '_' in the directory name
		if (MuseProxyServerUtils.indexOf(cacheDirName, ":", 0, false) > -1){
			cacheDirName = MuseProxyServerUtils.replace(cacheDirName, ":", "_");
		}

		return MuseProxy.getOptions().getString("CACHE_DIR") + File.separator + cacheDirName;
	}

  	/**
 	 * Access the file associated with the given url for reading. The url is supposed to be in the cache.
 	 *
 	 * @param rawUrl The url of the object to be retrieved.
 	 * @return A FileInputStream set to the specified file name. The position of the file is set at the begining.
 	 */
  	public synchronized FileInputStream getFileInputStream(String rawUrl){
    	FileInputStream in = null;
    	String filename = null;
    	try {
    		// getFileName creates the site directory when it is missing, so a lookup can leave an
    		// empty directory behind.
    		filename = getFileName(rawUrl);
    		htable.put(rawUrl, new Date());
			urlQueue.remove(rawUrl);
			urlQueue.addLast(rawUrl);
    		in = new FileInputStream(filename);
		}
		catch(FileNotFoundException fnf) {
	  		try {
	      		MuseProxy.log(ICELog.WARNING, this, "File Not Found:" + filename + " " + fnf);
	      		// A missing file means the index has drifted from the disk, so the URL is dropped
	      		// from both in-memory structures. filesCached and bytesCached are not changed on
	      		// this path.
	      		htable.remove(rawUrl);
	      		urlQueue.remove(rawUrl);

	        } catch (Exception e) { }
		}
		return in;
  	}

  	/**
 	 * Access the file associated with the given url for writing. Before calling this method a cache entry must be
 	 * created with a call to startCaching.
 	 *
 	 * @param rawUrl The url of the object to be put into the cache.
 	 * @return The FileOutputStream set to the file to write the object, or null if the url is not being cached or an error occured.
 	 */
  	public synchronized FileOutputStream getFileOutputStream(String rawUrl){
     	FileOutputStream out = null;
    	try {
      		if (inProgressTable.get(rawUrl) != null) {
				String filename = getFileName(rawUrl);
				if (filename != null) {
					// Opening the stream truncates any earlier content file for the same URL.
					out = new FileOutputStream(filename);
				}
			}
    	}
 		catch (IOException e){
  			MuseProxy.log(ICELog.NOTICE, this, e.toString());
 		}
 		return out;
  	}

  	/**
 	 * Get the cache maximum size minus the number of bytes cached
 	 *
 	 * @return long number of cache free space
 	 */
    public long getBytesFree(){
    	// Can be negative once bytesCached exceeds CACHE_MAX_SIZE.
    	return getCacheMaxSize() - bytesCached;
    }

    /**
     * Is the cache enabled ?
     *
     * @return boolean
     */
	public boolean getEnabled(){
		return MuseProxy.getOptions().getBoolean("CACHE_ENABLED");
	}

    /**
     * Increase the number of cached files
     */
   	public synchronized void increaseFilesCached(){
    	filesCached++;
    }

   	/**
   	 * Decrease the number of cached files
   	 */
   	public synchronized void decreaseFilesCached(){
    	filesCached--;
    }

    /**
     * Decrease the number of bytes cached
     *
     * @param size long The number of bytes to be subtracted by the current number of cache bytes
     */
    public synchronized void decreaseBytesCached(long size) {
    	bytesCached = bytesCached - size;
    }

    /**
     * Increase the number of bytes cached
     *
     * @param size long The number of bytes to be added to the current number of cache bytes
     */
    public synchronized void increaseBytesCached(long size) {
    	bytesCached = bytesCached + size;
    }

    /**
     * Set the number of files cached
     *
     * @param number long
     */
    public synchronized void setFilesCached(long number) {
		filesCached = number;
    }

    /**
     * Number of files cached
     *
     * @return long
     */
    public long getFilesCached() {
    	return filesCached;
    }

   	/**
   	 * Number of bytes cached
   	 *
   	 * @return long
   	 */
   	public long getBytesCached() {
    	return bytesCached;
    }

   	/**
   	 * Set the number of bytes cached
   	 *
   	 * @param number long
   	 */
   	public synchronized void setBytesCached(long number) {
    	bytesCached = number;
    }

   	/**
   	 * Number of cache hits
   	 *
   	 * @return long
   	 */
	public long getHits(){
    	return hits;
    }

  	/**
  	 * Increase the number of cache hits
  	 */
    public synchronized void increaseHits() {
   		hits++;
    }

  	/**
  	 * Set the number of cache hits
  	 *
  	 * @param number long
  	 */
    public synchronized void setHits(long number) {
		hits = number;
  	}

    /**
     * Number of cache misses
     *
     * @return long
     */
	public long getMisses(){
		return misses;
    }

    /**
     * Increase the number of cache misses
     */
    public synchronized void increaseMisses() {
		misses++;
    }

    /**
     * Set the number of cache misses
     *
     * @param number long
     */
    public synchronized void setMisses(long number) {
		misses = number;
    }

    /**
     * Add to table
     *
     * @param rawUrl String The url to add
     */
    public synchronized void AddToTable(String rawUrl) {
		// Called by the transfer code after the content file has been written. The URL is indexed
		// only if that file exists on disk.
		String filename = getFileName(rawUrl);
		if (filename == null) return;
		File f = new File(filename);
		long fileLength = 0;
		boolean fileExists = false;

		if (fileExists = f.exists()) {
			fileLength = f.length();
		}
		// A URL that is already indexed is not counted again; only statistics event "520" is
		// logged for it.
		if (htable.get(rawUrl) == null) {
			if (fileExists) {
				try {
					int pos = filename.lastIndexOf(File.separatorChar);
					String urlFilename = new String( filename.substring(0, pos+1) + "U" + filename.substring(pos+2) );
					// Writes the raw URL to the "U" partner file, which the constructor reads back
					// on the next start to rebuild the index.
					FileOutputStream fos = new FileOutputStream(urlFilename);
			  		fos.write(rawUrl.getBytes());
			  		fos.close();
			  		fos = null;
			  		htable.put(rawUrl, new Date());

					urlQueue.addLast(rawUrl);
					increaseFilesCached();
			  		// Only the content file length is added here. The constructor and the eviction
			  		// methods also count the URL file.
			  		increaseBytesCached(fileLength);
			  		MuseProxy.getStatistics().log(500, this, "510", bindAddress, filename, ""+fileLength, ""+getFilesCached(), rawUrl);
				}
		    	catch(FileNotFoundException e){}
	      		catch(IOException e) {
	      			MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
	      		}
		  	}
		}
		else {
	   		MuseProxy.getStatistics().log(500, this, "520", bindAddress, filename, ""+fileLength);
		}
	}

    /**
     * Clean the cache
     *
     * @return boolean <code>true</code> if cache is cleand successfully
     * <code>false</code> otherwise.
     */
	public synchronized boolean emptyCache(){
		MuseProxy.log(ICELog.NOTICE, this, "Emptying the cache.");
		// Entries still being written are skipped by deleteCacheEntry and stay on disk and in
		// htable. Only the queue is cleared for them.
		Enumeration keys = htable.keys();

	  	while (keys.hasMoreElements()) {
	    	String url = (String) keys.nextElement();
	    	try {
		    	deleteCacheEntry(url);
			}
			catch(Throwable e) {
			}
	  	}

	  	urlQueue.clear();

	  	MuseProxy.log(ICELog.NOTICE, this, "Cache is empty.");
    	MuseProxy.getStatistics().log(500, this, "593", bindAddress);
	  	return true;
	}

    /**
     * Get free space
     */
	private synchronized void MakeFreeSpace(){

		int cleanedFiles = 0;
		// Evicts from the queue head, the least recently used entry, until either condition stops
		// holding.
		while (getBytesFree() < getCacheMinFreeSpace()
					&& getBytesCached() > getCacheMaxSize()) {
			String LRUfilename = null;

			// Stops when nothing is left to evict, which prevents an endless loop if the counters
			// disagree with the tables.
			if (htable.isEmpty() || urlQueue.isEmpty()){
				MuseProxy.log(ICELog.WARNING, this, "Could not make free space: Hash table empty...");
				return;
			}

			LRUfilename = urlQueue.removeFirst();

			String contentFilename= getFileName(LRUfilename);
			File contentLRUfile = new File(contentFilename);
			int pos = contentFilename.lastIndexOf(File.separatorChar);
			String urlFilename = new String( contentFilename.substring(0, pos+1) + "U" + contentFilename.substring(pos+2) );
			File urlFile = new File(urlFilename);

			// Sizes are read before deleting, because File.length() returns 0 once the file is
			// gone.
			long nbytes = contentLRUfile.length();
			nbytes += urlFile.length();
			boolean result = contentLRUfile.delete() && urlFile.delete();
			if (result) {
				htable.remove(LRUfilename);
				decreaseFilesCached();
				cleanedFiles++;
				decreaseBytesCached(nbytes);

				MuseProxy.getStatistics().log(500, this, "590", bindAddress, LRUfilename);
			}
			else {
				// Stops at the first entry that cannot be deleted instead of skipping it. That
				// entry has already left the queue but stays in htable.
				MuseProxy.log(ICELog.DEBUG, this, "File " + LRUfilename + " could not be deleted...");
				return;
			}
		}

		if (cleanedFiles > 0) {
			StringBuilder message = new StringBuilder("Cleaned ");

			if (cleanedFiles == 1) {
				message.append("1 cache file.");
			}
			else {
				message.append(cleanedFiles);
				message.append(" cache files.");
			}
			message.append(" Remained ");

			long remainedFiles = getFilesCached();
			if (remainedFiles == 1) {
				message.append("1 cache file.");
			}
			else {
				message.append(remainedFiles);
				message.append(" cache files.");
			}
			MuseProxy.log(ICELog.NOTICE, this, message.toString());
		}
	}

    /**
     * Make free slots
     */
	private synchronized void MakeFreeSlots(){

		long initialFiles = 0;
		// Kept to report how many entries this run evicted.
		initialFiles = getFilesCached();

		// Evicts until more than CACHE_MIN_FREE_SLOTS slots are free. For example, with a maximum
		// of 1000 objects and 50 minimum free slots, it stops at 949 files.
		while ( (getCacheMaxObjects()-getFilesCached()) <= getCacheMinFreeSlots()) {
			String LRUfilename = null;
			if (htable.isEmpty() || urlQueue.isEmpty()){
				MuseProxy.log(ICELog.WARNING, this, "Could not make free space: Hash table empty...");
				break;
			}

			LRUfilename = urlQueue.removeFirst();
			// The queue can hold null only if someone added it; such an element is skipped without
			// counting as an eviction.
			if (LRUfilename == null)
				continue;

			String contentFilename = getFileName(LRUfilename);
			File contentFile = new File(contentFilename);
			int pos = contentFilename.lastIndexOf(File.separatorChar);
			String urlFilename = new String( contentFilename.substring(0, pos+1) + "U" + contentFilename.substring(pos+2) );
			File urlFile = new File(urlFilename);

			long size = contentFile.length();
			size += urlFile.length();

			boolean result = contentFile.delete() && urlFile.delete();
			if (!result) {
				MuseProxy.log(ICELog.DEBUG, this, "File " + LRUfilename + " could not be deleted...");
				// Stops on the first failure so a stuck file cannot make the loop spin. The failed
				// URL has already left the queue.
				break;
			}
			htable.remove(LRUfilename);
			decreaseFilesCached();
			decreaseBytesCached(size);

			MuseProxy.getStatistics().log(500, this, "590", bindAddress, LRUfilename);
		}

		long cleanedFiles = initialFiles - getFilesCached();

		if (cleanedFiles > 0) {
			StringBuilder message = new StringBuilder("Cleaned ");
			if (cleanedFiles == 1) {
				message.append("1 cache file.");
			}
			else {
				message.append(cleanedFiles);
				message.append(" cache files.");
			}
			message.append(" Remained ");
			long remainedFiles = getFilesCached();
			if (remainedFiles == 1) {
				message.append("1 cache file.");
			}
			else {
				message.append(remainedFiles);
				message.append(" cache files.");
			}
			MuseProxy.log(ICELog.NOTICE, this, message.toString());
    	}
	}

	/**
	 * Get a filename (full path) for the specified URL. The "http://" and "https://" prefixes are removed;
   	 * other urls are used as they are.
   	 *
	 * @param rawUrl The url of the cached resource.
	 */
	private synchronized String getFileName(String rawUrl) {
	    if (rawUrl == null) return null;
	    String siteStart = null;

	    if (MuseProxyUtils.startsWith(rawUrl, "http://", 0, true)) {
	    	siteStart = rawUrl.substring(7);
	    }
	    else if (MuseProxyUtils.startsWith(rawUrl, "https://", 0, true)) {
	    	siteStart = rawUrl.substring(8);
    	}
    	else
    		siteStart = rawUrl;

	    String fileStart = null;
	    int pos = 0;
	    if ( (pos = siteStart.indexOf('/')) != -1) {
	    	fileStart = siteStart.substring(pos);
	    	// The port colon becomes '_' because ':' cannot appear in Windows directory names.
	    	siteStart = siteStart.substring(0, pos).replace(':', '_');
	    }

	    File dir = new File(basePath + File.separator + siteStart);
	    // The site part comes from the request URL, so a value such as ".." would leave the cache
	    // root. Canonical paths are compared so such a URL gets no file name at all.
	    if (basePath != null && !isInsideBase(dir)) {
	    	MuseProxy.log(ICELog.WARNING, this, "ERROR : Site directory outside of the cache directory " + siteStart);
	    	return null;
	    }
	    // Creates the site directory on demand, which lets a later FileOutputStream open without a
	    // separate mkdirs.
	    if (! dir.isDirectory()) {
	    	try {
	    		// File.mkdirs reports most failures by returning false rather than throwing, so
	    		// this branch handles only the SecurityException case.
	    		dir.mkdirs();
	      	}
			catch (SecurityException e){
	  			MuseProxy.log(ICELog.WARNING, this, "ERROR : Cannot create directory " + siteStart);
	  			return null;
			}
	  	}

	    String filename = basePath + File.separator + siteStart + File.separator + "C" +
	  		MuseProxyServerUtils.md5sum(fileStart != null ? fileStart : "");

	    return filename;
  	}

	/**
	 * Checks that the given file resolves to a location inside the cache base directory.
	 *
	 * @param file The file to check.
	 * @return true if the file is located inside the cache base directory, false otherwise.
	 */
	private boolean isInsideBase(File file) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator is appended before the prefix test so that "/cache2" is not accepted
			// as lying inside "/cache".
			return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Verifies if the resource corresponding to the specified url is in the cache array.
	 *
	 * @param rawUrl The url of the resource we are looking for.
	 * @return true if the url is in the cache array, false otherwise.
	 */
	private synchronized boolean urlIsCached(String rawUrl) {
		if (htable.get(rawUrl) != null)
			return true;
		return false;
	}

	/**
	 * Read the URL from cache.
	 *
	 * @param filename The filename of the content<br>
   	 * There must be an "U" file having the same "filename" mapped to obtain
   	 * the url
   	 *
   	 * @return String The url feteched from cache
	 */
	private synchronized String getURL(String filename) {
		StringBuffer url = new StringBuffer(256);
  		try {
    		FileInputStream fis = new FileInputStream(filename);
    		byte[] urlBuf = new byte[256];
    		int bytesRead = -1;
    		while ((bytesRead = fis.read(urlBuf)) != -1) {
      			url.append(new String(urlBuf, 0, bytesRead));
    		}
    		fis.close();
    		fis = null;
    		urlBuf = null;
  		}
    	catch(FileNotFoundException e) {
      		MuseProxy.log(ICELog.DEBUG, this, "getURL(" + filename + ") : file not found");
		}
    	catch(IOException e) {
      		MuseProxy.log(ICELog.DEBUG, this, "getURL(" + filename + ") : IO Error");
    	}

    	return url.toString();
  	}

	/**
	 * Generates the Cache specific statistics
	 *
	 * @param doc The XML document
	 * @return An XMLNode containing the current Cache state displayed Statistics
	 */
  	public Node specificStatistics(Document doc) {
		Node statNode = doc.createElement("CACHE-STATUS");

        statNode.appendChild(ProxyUtil.createXmlNode( doc, "filesCached", ""+getFilesCached()));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "cacheMaxObjects", ""+getCacheMaxObjects()));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "cacheMinObjectSize", ""+getCacheMinObjectSize()));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "cacheMaxObjectSize", ""+getCacheMaxObjectSize()));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "cacheMaxSize", ""+getCacheMaxSize()));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "cacheMinFreeSpace", ""+getCacheMinFreeSpace()));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "cacheMinFreeSlots", ""+getCacheMinFreeSlots()));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "bytesCached", ""+getBytesCached()));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "hits", String.valueOf(getHits())));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "misses", String.valueOf(getMisses())));
        statNode.appendChild(ProxyUtil.createXmlNode( doc, "enabled", String.valueOf(getEnabled())));

		return statNode;
	}

	/**
	 * Generates and returns a XML node containing a list of files in cache in the form url; size; date of last access.
	 *
	 * @param filter HashTable containing the filter parameters. If null, no filter rules are applied
	 * possible filter parameters:
	 * 	- String url 					- must be contained in the url
	 *  - String lastAccessedTimeFrom	- last access date has to be >= value
     *  - String lastAccessedTimeUntil	- last access date has to be <= value
	 *  - String sizeMin				- size has to be >= value
	 *  - String sizeMax				- size has to be <= value
	 * @param start - integer containing the position (index) of the url in the list of matching files from which to show results.
	 * @param perPage - dimension of the portion of cache to be returned via this data node
	 * @param doc - The XML document on which we create the node
	 * @param sortOrder - String: Ascending or Descending
	 * @param sortParameter - String: url / size / access
	 * @return XML node
	 */
	public synchronized Node generateFilesStatistics(Hashtable<String,String> filter, int start, int perPage, Document doc, String sortOrder, String sortParameter) {
  		long startTime = System.currentTimeMillis();

		Node cacheFilesNode = doc.createElement("CACHE-FILES");

		String url = null;
		String lastAccessedTimeFrom = null;
		String lastAccessedTimeUntil = null;
		String sizeMinString = null;
		String sizeMaxString = null;
		// -1 means no size limit, and it is also the value kept when a limit cannot be parsed as
		// an int.
		int sizeMin = -1;
		int sizeMax = -1;

		if (filter != null) {
			url = filter.get("url");
			lastAccessedTimeFrom = filter.get("lastAccessedTimeFrom");
			lastAccessedTimeUntil = filter.get("lastAccessedTimeUntil");
			sizeMinString = filter.get("sizeMin");
			sizeMaxString = filter.get("sizeMax");
		 }

		 // the size is specified in bytes
		if (sizeMinString != null) {
			try {
				sizeMin = Integer.parseInt (sizeMinString);
			}
			catch (NumberFormatException e) {
			}
		}
		if (sizeMaxString != null) {
			try {
				sizeMax = Integer.parseInt (sizeMaxString);
			}
			catch (NumberFormatException e) {
			}
        }

		long totalSize = 0;
		// totalSize sums content files of all entries, filtered or not, and is measured fresh from
		// disk. It can therefore differ from bytesCached.
		Enumeration keys = htable.keys();

		// operations on the urls: filtering and sorting
		List<String> collectedCache = new ArrayList<String>();

		while (keys.hasMoreElements()) {
			String el = (String) keys.nextElement();
			File currentFile = new File(getFileName(el));
			long thisSize = currentFile.length();
			totalSize += thisSize;

			// Access-date filters compare ISO 8601 strings lexically. This orders correctly only
			// when the filter values use the same format and time zone as formatDateToISO8601.
			String date = MuseProxyServerUtils.formatDateToISO8601 (htable.get(el));

			boolean toBeAdded = true;
				if (url != null && url.length() > 0 && el.toLowerCase().indexOf(url.toLowerCase()) == -1) {
					toBeAdded = false;
				}
				if (sizeMin != -1 && thisSize < sizeMin) {
  					toBeAdded = false;
				}
				if (sizeMax != -1 && thisSize > sizeMax) {
					toBeAdded = false;
				}
				if ((lastAccessedTimeFrom != null) && (lastAccessedTimeFrom.length() > 0) && (date.compareToIgnoreCase (lastAccessedTimeFrom) < 0)) {
					toBeAdded = false;
				}
				if ( (lastAccessedTimeUntil != null) && (lastAccessedTimeUntil.length() > 0) && (date.compareToIgnoreCase (lastAccessedTimeUntil) > 0)) {
					toBeAdded = false;
				}
				if (toBeAdded) {
					collectedCache.add(el);
				}
  			}
			sortCacheFiles (collectedCache, sortOrder, sortParameter);

		Iterator<String> collectedCacheIterator = collectedCache.iterator();
		String el = null;

		// i counts matched entries from 1, so start is 1-based. For example, with start=11 and
		// perPage=10 the page shows matches 11 to 20, and with start=0 only matches 1 to 9 appear.
		int i = 0;
		while (collectedCacheIterator.hasNext()) {
			el = collectedCacheIterator.next();

			i++;

			// ignore the portion of the results not corresponding to the current page
			if (i < start || i >= (start + perPage)) {
				continue;
			}
			File currentFile = new File(getFileName(el));
			long thisSize = currentFile.length();

			String date = MuseProxyServerUtils.formatDateToISO8601 (htable.get(el));

			Node fileNode = doc.createElement("file");

			fileNode.appendChild(ProxyUtil.createXmlNode( doc, "url", el));
			fileNode.appendChild(ProxyUtil.createXmlNode( doc, "lastAccessedTime", date));
			fileNode.appendChild(ProxyUtil.createXmlNode( doc, "size", String.valueOf(thisSize)));
			cacheFilesNode.appendChild(fileNode);
  		}

		cacheFilesNode.appendChild(ProxyUtil.createXmlNode( doc, "bytesCached",String.valueOf(totalSize)));

		// Measures the memory of the whole Cache object graph; this runs while the cache lock is
		// held.
		IObjectProfileNode profiler = ObjectProfiler.profile(this);
		int totalMem = profiler.size();

		long endTime = System.currentTimeMillis();

	  	cacheFilesNode.appendChild(ProxyUtil.createXmlNode( doc, "TOTAL_MEM", totalMem + ""));
	  	cacheFilesNode.appendChild(ProxyUtil.createXmlNode( doc, "timeToCompute", (endTime-startTime) + ""));
	  	cacheFilesNode.appendChild(ProxyUtil.createXmlNode( doc, "enabled",String.valueOf(getEnabled())));
	  	// After the loop, i equals the total number of matches, which the caller needs for page
	  	// navigation.
	  	cacheFilesNode.appendChild(ProxyUtil.createXmlNode( doc, "URL_NUM", i + ""));
	  	cacheFilesNode.appendChild(ProxyUtil.createXmlNode( doc, "PER_PAGE", perPage + ""));
	  	cacheFilesNode.appendChild(ProxyUtil.createXmlNode( doc, "START", start + ""));

	  	return cacheFilesNode;
	}

	/**
	 * Verifies if caching is in progress for a certain URL.<br>
 	 * This is needed so only one reply will cache the object.<br>
 	 *
 	 * @param request Request
 	 * @param reply Reply
 	 * @return boolean The object is being cached in another stream(reply).
 	 */
	public synchronized boolean isInProgress(Request request, Reply reply) {
		return inProgressTable.get(request.getURL()) != null;
	}

  	/**
  	 * Creates the reply from a stream in the cache
  	 *
  	 * @param request The request directed toward the server.
  	 * @return Reply A valid reply fetched from cache
  	 */
    public synchronized Reply constructReply(Request request) {

	    InputStream is = getFileInputStream(request.getURL());
	    if (is == null) {
	    	// A missing file at this point counts as a miss, and the caller must fetch from the
	    	// origin.
	    	increaseMisses();
			return null;
		}
	    Reply reply = new Reply(is);
	    reply.setCacheFileInputStream(is);

	    try {
	      reply.read();
	    }
	    catch (IOException e){
		    return null;
		}


	    increaseHits();

	    // 13.2.3 / 13.2.4
	    long age = computeAge(reply); //in seconds
	    long freshnessLifetime = computeFreshnessLifetime(reply); // in seconds
	    // Adds Warning 113 for heuristic freshness, as HTTP/1.1 asks when an object served on a
	    // heuristic lifetime is over 24 hours old.
	    if (!reply.containsHeaderField("Expires")                       /* Heuristic expiration allowed */
    		&& reply.containsHeaderField("Last-Modified")               /* Heuristic expiration allowed */
    		&& (freshnessLifetime > 86400) /* Freshness greater than 24 hours */
    		&& (age > 86400))              /* Age greater than 24 hours */
		{
	      reply.addHeaderField("Warning", "113 " + MuseProxy.getMuseProxyHost() + " Object is older than 24 hours.");
	    }

	    // 13.2.5 / 13.2.6: See if the object has been modified since the available copy was cached
	    if(notModified(request, reply)) {
	      // 10.3.5 304 Not Modified
	      String statusLine = "HTTP/1.0 " + String.valueOf(304) + " Not Modified";
	      reply.setStatusLine(statusLine);
	      reply.setStatusCode(304);
	      reply.setContent(null);

	      MuseProxy.log(ICELog.DEBUG, this, "NOT_MODIFIED: " + request.getURL());
    } else {
      // The body of a reply read from a cache file is assumed to be the underlying
      // FileInputStream; this cast depends on that.
      FileInputStream fis = (FileInputStream) reply.getContent();
      /* If Content-Length is missing, add it on the fly */
      if (fis != null){
	    if (! reply.containsHeaderField("Content-Length")) {
		  try {
		    // available() on a file stream gives the bytes left after the headers, so it equals
		    // the body length. The int limits this to bodies under 2 GB.
		    int length = fis.available();
	        reply.setHeaderField("Content-Length", "" + length);
		  }
		  catch (IOException e) { }
	   	}
      }

	    /* Force HTTP/1.0 in the status line */
	    String statusLine = "HTTP/1.0" + reply.getStatusLine().substring(8);
	    reply.setStatusLine(statusLine);
	    // Age is sent in whole seconds since the origin's Date header, as computed above.
	    reply.setHeaderField("Age", "" + age);

	      MuseProxy.log(ICELog.DEBUG, this, "Served from cache: " + request.getURL());
	      MuseProxy.getStatistics().log(500, this, "530", bindAddress, getFileName(request.getURL()), request.getURL());
    }

    return reply;
  }

  	/**
  	 * Checks if the request has the If-Modified-Since field and compares it with the Last-Modified field of the Reply object (which was cached).
  	 * If the dates are equal it returns true otherwise false
  	 * @param request - the request to be served
  	 * @param reply - the already cached stale object
  	 * @return true if the 2 dates coincide or cannot be parsed, false otherwise or if one of the fields is missing
  	 */
  	public boolean notModified (Request request, Reply reply){
	    boolean notModified = false;
	    if(request.containsHeaderField("If-Modified-Since")) {
    	  if (reply.containsHeaderField("Last-Modified")){
	      	/* Original reply */
	      	String dateString = reply.getHeaderField("Last-Modified");

			/* Request reply */
	      	String lastModifiedDateString = request.getHeaderField("If-Modified-Since");
	      	HttpDate date = null;
	      	HttpDate lastModifiedDate = null;
	      	try {
			    date = new HttpDate(dateString);
			    lastModifiedDate = new HttpDate(lastModifiedDateString);
			}
			catch (ParseException e){
				return true;
			}
	      	// Requires exact equality. An If-Modified-Since later than Last-Modified still gets
	      	// the full reply.
	      	if (date.equals(lastModifiedDate)) {
			    notModified = true;
			}
	      	else {
	        	notModified = false;
	    	}
      	}
      	else { //the field is missing
        	notModified = false;
      	}
	    }

	    return notModified;
  	}

  	/**
  	 * Implementation of the <code>clean</code><br>
   	 * For feching the objects to be removed is being used the implementation of the LRU algorithm<br>
   	 *
   	 * @see com.soldetix.muse.proxy.util.Cleanable
   	 */
	public void  clean() {
		// Runs on the cleaner's schedule. The methods it calls are synchronized, so eviction still
		// holds the cache lock.
		long initialNumberOfFiles = getFilesCached();

	  	// This trigger uses < while MakeFreeSlots loops on <=. Once started, eviction therefore
	  	// goes one slot beyond the threshold.
	  	if ((getCacheMaxObjects()-getFilesCached()) < getCacheMinFreeSlots()) {
	  		//clean cache until the number of objects is under specified value
	  		MakeFreeSlots();
	      }

	  	if ((getBytesFree() < getCacheMinFreeSpace())
					&& getBytesCached() > getCacheMaxSize()) {
	  		//clean cache until the cache size is under abs maximum: CACHE_MAX_SIZE
	  		MakeFreeSpace();
	      }

	  	long numberOfCleanedFiles = initialNumberOfFiles-getFilesCached();
	  	if (numberOfCleanedFiles > 0) {
	  		MuseProxy.getStatistics().log(500, this, "592",
							bindAddress, "" + numberOfCleanedFiles, "" + getFilesCached(), "" + getBytesCached());
	  	}
	}

  	/**
  	 * 13.2.4 Expiration Calculations
  	 * The time-to-live of a cache entry = freshness_lifetime - age
  	 *
  	 * @param reply
  	 * @return long The freshness time for a certain stale object
  	 */
 	public long computeFreshnessLifetime(Reply reply) {

	    long freshnessLifetime = 0;

	    if (reply.containsHeaderField("Date")
			&& reply.containsHeaderField("Expires")) {
			// malformed dates are treated as absent arguments //RFC 2616

			try{
		  		HttpDate replyDate = null;
		    	replyDate = new HttpDate(reply.getHeaderField("Date"));
		    	HttpDate expiresDate = null;
		    	expiresDate = new HttpDate(reply.getHeaderField("Expires"));
		      	freshnessLifetime = (expiresDate.getTime() - replyDate.getTime()) / 1000;
		    }
			catch (ParseException e){
				freshnessLifetime = 0;
			}
	     }
	     else if (reply.containsHeaderField("Last-Modified") &&
		   reply.containsHeaderField("Date")) {
			// Get the age from the Last-Modified & Date headers
	      	String lmDate =  reply.getHeaderField("Last-Modified");
	      	HttpDate lastModifDate = null;
		  	HttpDate replyDate = null;
	      	try{
		    	lastModifDate = new HttpDate(lmDate);
		    	replyDate = new HttpDate(reply.getHeaderField("Date"));
			}
			catch (ParseException e){
				return 0l;
			}

		    // With a Last-Modified later than Date, the heuristic below would give a negative
		    // value, so 0 is used instead.
		    if(lastModifDate.after(replyDate)) {
			    // Last-Modified time is in the future, the freshness lifetime is 0
			    return 0;
			}

		    long theTime = lastModifDate.getTime();
	      	// Convert from milliseconds to seconds and take 10% of that time
	      	long plus = (replyDate.getTime() - theTime) / 10; // in milliseconds
	      	freshnessLifetime = plus / 1000;  // in seconds
	    }

    	return freshnessLifetime; // in seconds
  	}

  	/**
  	 * 13.2.3 Age Calculations (in seconds ...)
  	 * The best we can do in our case is assume apparent_age = corrected_received_age
  	 *
  	 * @param reply
  	 * @return long The age of the Reply in seconds
  	 */
  	public long computeAge(Reply reply) {
    	long age = 0;
    	if (reply.containsHeaderField("Date")) {
      		try{
				HttpDate date = null;
				date = new HttpDate(reply.getHeaderField("Date"));
				Date now = new Date();
				age = (now.getTime() - date.getTime())/1000;
				if(age < 0) {
		  			age = 0;
				}
			}
			catch (ParseException e){
				age = 0;
			}
    	}
	    return age; // in seconds
  	}

    /**
     * Lock the in cache reply while serving/caching it
     *
     * @param request
     * @param reply
     * @return <code>true</code> if it is set in progress
     *         <code>false</code> if it is not
     */
    public synchronized boolean startCaching(Request request, Reply reply) {
		// Only one writer per URL: a second caller gets false and must not write the file.
		if (inProgressTable.get(request.getURL()) != null) return false;

    	if(! IsCacheable(request, reply))
      		return false;

    	// we don't know yet if the url will be cached, we move the responsability for this to the transferer
    	// and that class has to call AddToTable when it arrives to save the file ...
    	inProgressTable.put(request.getURL(), new Date());
    	// Every accepted caching attempt counts as a miss, because the reply had to come from the
    	// origin.
    	increaseMisses();

    	return true;
 	}

 	/**
 	 * Unlock the in cache reply after serving/caching it
 	 *
 	 * @param request
 	 * @param reply
 	 * @return <code>true</code>
 	 */
 	public synchronized boolean stopCaching(Request request, Reply reply) {
    	// Must be called even when the transfer fails, or the URL stays locked and can never be
    	// served or deleted.
    	inProgressTable.remove(request.getURL());
    	//will have been added by transferer
    	return true;
    }

    /**
     * Extract the site from url path
     * 
     * @param url
     * @return the site url
     */
    public static String getSite (String url) {
        String siteStart = null;
        if (MuseProxyUtils.startsWith(url, "http://", 0, true)) 
            siteStart = url.substring(7);
        else if (MuseProxyUtils.startsWith(url, "https://", 0, true)) 
            siteStart = url.substring(8);
        else
            siteStart = url;
        int pos = 0;
        if ( (pos = siteStart.indexOf('/')) != -1)
            siteStart = siteStart.substring(0, pos);  
        return siteStart;
    }    

    /**
     * Get the cache direcotyr as a string
     *
     * @return String
     */
    public String toString() {
    	String cacheDir = getCacheDir();
    	if (cacheDir != null) {
    		return "Cache [" + cacheDir + "]";
    	}

    	return super.toString();
    }

    /**
     * Delete cache entry from the given url.
     * This method also deletes the associated resources with the given url and not just the memory entries.
     *
     * @param rawUrl The url of the resource.
     * @exception Exception
     */
    public synchronized boolean deleteCacheEntry(String rawUrl) throws Exception {
        if (inProgressTable.get(rawUrl) != null)
            return false;

        boolean deletedFileFromDisk = false;
        long deletedFileSize = 0;
        
	    String fileName = getFileName(rawUrl);
        boolean fileToDeleteExists = false;
        File fileToDelete = null;

        if (fileName == null || (fileToDelete=new File (fileName)) == null || (! fileToDelete.exists()) || fileToDelete.isDirectory()) {
            // this error does not imply inconsistency
        }
        else {
            // Only the content file length is subtracted, matching what AddToTable added for it.
            deletedFileSize=fileToDelete.length();
            fileToDeleteExists = true;
        }

        if (fileToDeleteExists){

            try {
                deletedFileFromDisk = deleteFiles (rawUrl);
            }
            catch(FileNotFoundException e){
                deletedFileFromDisk = true; // the cache entry (the provided url) has in fact been found and deleted in memory structures
            }

            if (deletedFileFromDisk) {
                String site = getSite(rawUrl).replace(':', '_');
                File siteDir = new File (basePath+File.separatorChar+site);
                // Removes the site directory once its last pair is gone, so empty site directories
                // do not pile up.
                if (siteDir.list().length == 0) siteDir.delete();
            }

            // The counters drop whenever a content file existed, even if the disk delete failed,
            // because the URL leaves the index either way.
            decreaseFilesCached();
            decreaseBytesCached(deletedFileSize);
        }

        htable.remove(rawUrl);

        urlQueue.remove(rawUrl);

        return deletedFileFromDisk;
    }

    /**
     * Sort files
     *
     * @param list List
     * @param sortOrder String
     * @param sortColumn String
     */
    void sortCacheFiles(List<String> list, String sortOrder, String sortColumn) {
        if (sortColumn == null) {
            return;
        }

		if (sortOrder != null && sortColumn != null) {

			if (sortColumn.equals("url")) {
				class ComparatorUrl implements Comparator<String> {
					public int compare (String firstFile, String secondFile){
						return firstFile.compareTo(secondFile);
					}
				}

				ComparatorUrl comparator = new ComparatorUrl();
				Collections.sort(list, comparator);
				if (sortOrder.equals("Descending")) {
					Collections.reverse(list);
				}
			}
			else if (sortColumn.equals("size")) {
				class ComparatorSize implements Comparator<String> {
					Cache cache;
					ComparatorSize(Cache c){
						this.cache = c;
					}

					public int compare (String firstFileName, String secondFileName){
						// Size sorting reads each file's length on every comparison, so sorting n
						// entries touches the disk about n log n times.
						File firstFile = new File(cache.getFileName(firstFileName));
						Long firstSize = firstFile.length();

						File secondFile = new File(cache.getFileName(secondFileName));
						Long secondSize = secondFile.length();
						return firstSize.compareTo (secondSize);
					}
				}

				ComparatorSize comparator = new ComparatorSize(this);
				Collections.sort(list, comparator);

				if (sortOrder.equals("Descending")) {
					Collections.reverse(list);
				}
			}
			else if (sortColumn.equals("access")) {
				class ComparatorAccess implements Comparator<String> {
					Hashtable<String,Date> htable;
					ComparatorAccess(Hashtable<String,Date> htable){
						this.htable = htable;
					}

					public int compare (String firstFileName, String secondFileName){
						// Access dates sort as ISO 8601 strings, which match time order only when
						// every date is formatted in the same zone and format.
						String firstDate =  MuseProxyServerUtils.formatDateToISO8601(htable.get(firstFileName));
						String secondDate =  MuseProxyServerUtils.formatDateToISO8601(htable.get(secondFileName));

						return firstDate.compareTo(secondDate);
					}
				}
				ComparatorAccess comparator = new ComparatorAccess(htable);
				Collections.sort(list, comparator);

				if (sortOrder.equals("Descending")) {
					Collections.reverse(list);
				}
			}
		}
    }
}
