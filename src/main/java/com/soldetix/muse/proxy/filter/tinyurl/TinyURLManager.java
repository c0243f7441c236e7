/*
 * Keeps short links that stand in for long or POST-carrying URLs, plus an admin listing of them.
 * createTinyURL parses posted records, builds for each a short URL that carries a random hashed ID
 * and selected parameters of the original, writes the context to disk and stores it by ID for
 * getURL and getURLContext. getTinyURLsInfo filters the two context lists while holding mutex,
 * sorts the matches, pages them and renders XML with totals. The last sort choice and a disk cache
 * byte counter are kept as state. init() must run before createTinyURL, also after
 * deserialization, because the context factory is transient.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.uid.UIDInfo;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.stats.IObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfiler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  Class TinyURLManager
 *
 */
public class TinyURLManager implements Serializable{
    private static final long	serialVersionUID	= 1L;
    /**
     * Maps each hashed ID string to its TinyURLContext; createTinyURL fills it and getURL and
     * getURLContext read it, while the admin listing reads the two lists below instead.
     */
    private Hashtable tinyURLs = new Hashtable();
    
    
    /**
     * getTinyURLsInfo walks this LinkedList with an iterator while holding mutex, so code that
     * changes it at the same time needs the same lock or the fail-fast iterator can throw
     * ConcurrentModificationException.
     */
    private List <TinyURLContextWithoutUID> tinyURLsWithoutUIDList = new LinkedList <TinyURLContextWithoutUID>();    
    
    /**
     * Each UIDInfo carries its own list of contexts; the admin listing walks all of them under
     * mutex, just like the list above.
     */
    private List <UIDInfo> uidInfosList = new LinkedList <UIDInfo>();
    
    /**
     * Mixed into every new ID before hashing, so two IDs never come from the same input string,
     * even if the random parts repeat.
     */
    private AtomicLong index = new AtomicLong(0);

    private static final SecureRandom ID_RANDOM = new SecureRandom();

    /**
     * Transient, so deserialization leaves it null; readObject recreates it, since synchronized on
     * a null lock would throw NullPointerException.
     */
    transient Object mutex = new Object();
    
    /**
     * Running total reported as CACHE_SIZE; the compound assignments below narrow the long
     * argument to int.
     */
    private int diskCacheSize = 0;
    
    /**
     * Null after construction and after deserialization until init() runs; createTinyURL
     * dereferences it for each URL line, so any record handled before init fails and yields an
     * empty line.
     */
    transient TinyURLContextFactory tinyURLContextFactory = null;
    
    /**
     * Last sort order and column given with a request; they are not transient, so they survive
     * serialization and get reused when a later request gives neither.
     */
    String globalSortOrder = null;
    String globalSortColumn = null;

    /**
     * Created by init(); transient, so it is null again after deserialization.
     */
    transient TinyURLCacheCleaner tinyURLCacheCleaner = null;

    /**
     * Default deserialization does not run this class's field initializers, so transient fields
     * come back null and mutex must be set here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        mutex = new Object(); 
    }
    
    /**
     * method init
     */
    public void init() {
        // Both helpers are transient, so this call is needed after construction and again after
        // deserialization.
        tinyURLCacheCleaner = new TinyURLCacheCleaner();
        tinyURLContextFactory = new TinyURLContextFactory();
    }

    /**
     * Adds the file size to the counter; a later onRemoveCacheFile with the same size cancels it
     * out.
     */
    public void onCreateCacheFile (long size) {
            diskCacheSize += size;      
    }

    public void onRemoveCacheFile (long size) {
            diskCacheSize -= size;      
    }

    /**
     * method parseRequest
     *
     *@param request Request
     */
    public String parseRequest(Request request) throws Exception {
        // The request body holds the records in the format built by createTinyURLPostString.
        String postData = request.getData();

        // The fallback host is the result of getProxyHost plus the local port the client connected
        // to, giving "host:port"; if getProxyHost returns null it stays null.
        String nonProxyHost = MuseProxyUtils.getProxyHost("localhost");
        if (nonProxyHost != null)
           nonProxyHost += ":" + request.getClient().getSocket().getLocalPort();

       // The scheme of the current request is used only for the fallback short URL, when the
       // original URL has no usable cut point.
       return createTinyURL (postData, nonProxyHost, MuseProxyServerUtils.getProtocolForRequest (request));
    }
    
    
    
    /**
     * method createTinyURL
     *
     *@param nonProxyHost String
     */
    public String createTinyURL(String postData, String nonProxyHost, String protocol) throws Exception {
        // Passes retOnlyID false, so each output line is a full short URL, not a bare ID.
        return createTinyURL (postData, nonProxyHost, protocol, false);
    }
    
    /**
     * method createTinyURL
     *
     *@param postData String
     *@param nonProxyHost String
     *@param protocol String
     *
     *@return String
     */
    public String createTinyURL(String postData, String nonProxyHost, String protocol, boolean retOnlyID) throws Exception {
	    // Output has one line per non-empty record: the short URL, or only the hashed ID when
	    // retOnlyID is true.
	    StringBuffer result = new StringBuffer();

		if (postData != null && postData.length() > 0) {
			// Splitting on "-" plus CRLF leaves an empty first piece for input that starts with
			// that separator, as createTinyURLPostString output does; the length check below skips
			// it, and two concatenated such strings give two records.
			String requestURLs[] = postData.split("-" + Constants.CRLF);
			int records = 0;
			for (int i = 0; i < requestURLs.length; i++) {
				if (requestURLs[i].length() != 0) {
					// Each line is split at its first '=', so values may contain '='; lines with
					// no '=' are ignored.
					String params[] = requestURLs[i].split(Constants.CRLF);
					int pos = 0;
					StringBuffer tinyURL = new StringBuffer();
					String uniqueID = "";
					try {                
						// Counter, two random 64-bit values in hex and fixed text are joined, then
						// hashed below; the hash is what gets stored, returned and placed in the
						// link.
						uniqueID = "TinyURL" + "" + index.incrementAndGet()
								+ Long.toHexString(ID_RANDOM.nextLong())
								+ Long.toHexString(ID_RANDOM.nextLong()) + "Generated";
						uniqueID = MuseProxyServerUtils.encodeMessageMD5(uniqueID);

						TinyURLContext urlContext = null;

						for (int j = 0; j < params.length; j++) {
							// Lines are handled in order, so a POST_PARAMETERS line only counts if
							// a URL line came before it in the same record.
							pos = params[j].indexOf("=");
							
							if (pos != -1) {
								String paramName = params[j].substring(0, pos);
								String paramValue = params[j].substring(pos + 1);
								if (paramName.equals("URL")) {
									String originalURL = paramValue;
									int first = -1;
									int protocolPos = -1;// the index in the url where the protocol ends
									
									// protocolPos stays -1 when neither scheme matches; indexOf
									// treats -1 as 0, but substring(-1) at the last-slash step
									// throws, so such a URL with no '?' or '/&' ends in the catch
									// and yields an empty line.
									String[] supportedProtocols = {"http://", "https://"};
									
									// check if the protocol is among the supported protocols
									// and find out the position where the rest of the url begins
									for (int k = 0; k < supportedProtocols.length; k++) {
										String currentSupportedProtocol = supportedProtocols[k];
										if (MuseProxyUtils.startsWith(originalURL, currentSupportedProtocol, 0, true)) {
											protocolPos = currentSupportedProtocol.length();
											break;
										} // if (...startsWith(...))
									} // for ...
									
									HashMap parameters = new HashMap();

									// Fills parameters with the values that the rewritten URL
									// carries; they are copied into the short URL below.
									MuseProxyServerUtils.unrewriteURLFromType1(originalURL, parameters, null);
									
									// The cut point is the first '?' after the scheme, else the
									// first "/&", else the last '/' after the scheme.
									first = originalURL.indexOf("?", protocolPos);

									if (first == -1) {
										first = originalURL.indexOf("/&", protocolPos);
									}

									if (first == -1) {
										first = originalURL.substring(protocolPos).lastIndexOf("/");

										if (first != -1) {
											first += protocolPos;
										}
									}

									if (first != -1) {
										// The original text up to the cut point is kept and a new
										// query string starts, so the original query is dropped
										// from the short link and the full URL lives only in the
										// context.
										tinyURL.append(originalURL.substring(0, first) + "?");
									} else {
										// With no cut point the link points at this proxy's own
										// host and port.
										tinyURL.append(protocol + "://" + nonProxyHost + "?");
									}

									// The ID parameter always comes first, and the others follow
									// only when they were found in the original URL.
									tinyURL.append(Constants.getProperty("TINYURL_ID_PARAMETER") + "=" + uniqueID);
									
									// This value, and the ID, session UID and token values below,
									// are appended without URL-encoding.
									String museHost = (String)parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
									
									if (museHost != null && museHost.length() != 0) {
										tinyURL.append("&");
										tinyURL.append(Constants.getProperty("MUSE_HOST_KEYWORD"));
										tinyURL.append("=");
										tinyURL.append(museHost);
									} 
									
									String appRoot = (String)parameters.get(Constants.getProperty("APPLICATION_ROOT_PARAMETER"));
									if (appRoot != null && appRoot.length() != 0) {
										tinyURL.append("&");
										tinyURL.append(Constants.getProperty("APPLICATION_ROOT_PARAMETER"));
										tinyURL.append("=");

										// Encoding is skipped when only the ID is returned,
										// because the built text is then thrown away; if encoding
										// fails, the raw value is used.
										if (!retOnlyID) {
											try {
												appRoot = URLEncoder.encode(appRoot, MuseProxyServerUtils.DEFAULT_ENCODING);
											} catch (Throwable th) {
											}
										}
										
										tinyURL.append(appRoot);
									}



									String museId = (String)parameters.get(Constants.getProperty("ID_KEYWORD"));
									if (museId != null && museId.length() != 0) {
										tinyURL.append("&");
										tinyURL.append(Constants.getProperty("ID_KEYWORD"));
										tinyURL.append("=");
										tinyURL.append(museId);
									}


									String currentUID = (String)parameters.get(Constants.getProperty("SESSION_UID_PARAMETER"));
									if (currentUID != null && currentUID.length() != 0) {
										tinyURL.append("&");
										tinyURL.append(Constants.getProperty("SESSION_UID_PARAMETER"));
										tinyURL.append("=");
										tinyURL.append(currentUID);
									}
	
									String currentAuthenticationTokenID = (String)parameters.get(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));
									if (currentAuthenticationTokenID != null && currentAuthenticationTokenID.length() != 0) {
										tinyURL.append("&");
										tinyURL.append(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));
										tinyURL.append("=");
										tinyURL.append(currentAuthenticationTokenID);
									}
	
									String musePath = (String)parameters.get(Constants.getProperty("MUSE_PATH_KEYWORD"));
									if (musePath != null && musePath.length() != 0) {
										tinyURL.append("&");
										tinyURL.append(Constants.getProperty("MUSE_PATH_KEYWORD"));
										tinyURL.append("=");


										// Same rule as for the application root: encode only when
										// the full short URL is returned, and keep the raw value
										// on failure.
										if (!retOnlyID) {
											try {
												musePath = URLEncoder.encode(musePath, MuseProxyServerUtils.DEFAULT_ENCODING);
											} catch (Throwable th) {
											}
										}

										tinyURL.append(musePath);
									}
									// currentUID may be null when the URL has no session UID
									// parameter. setURL stores the whole original URL, not the
									// short one. A second URL line in the same record appends more
									// text and replaces this context, so only the last one is
									// stored.
									urlContext = tinyURLContextFactory.getTinyURLContext(currentUID, uniqueID);
									urlContext.setURL(paramValue);
								} else if (paramName.equals("POST_PARAMETERS")
										&& urlContext != null) {
									// substring never returns null, so this check always passes
									// once a URL line has set urlContext.
									if (paramValue != null)
										urlContext.setPostData(paramValue);
								}
							}
						}

						
						// If no URL line was present, urlContext is null and this call throws. The
						// throw is caught below, nothing is stored, and an empty line is added to
						// the result for this record.
						urlContext.writeToDisk ();
						// The context is stored only after writeToDisk returns, so a record whose
						// write throws is not reachable by ID.
						tinyURLs.put(uniqueID, urlContext);

					} catch (Throwable th) {
						// Any failure in the record is logged, and the ID and text are cleared, so
						// the record still takes its line in the output, left empty.
						MuseProxy.log(ICELog.ERROR, "TinyURLManager", MuseProxyServerUtils.getStackTrace(th));
						uniqueID = "";
						tinyURL.setLength(0);
					}

					// Results are joined with CRLF in the same order as the input records, one
					// line per non-empty record, including records that failed, which get an
					// empty line.
					if (records++ > 0) {
						result.append(Constants.CRLF);
					}

					if (retOnlyID)
					    result.append(uniqueID);
					else					
						result.append(tinyURL);
				}
			}

		}

	    // Null or empty input gives an empty string.
	    return result.toString();
    }

    /**
     * method getURL
     * @param id String
     * @return String
     */
    public String getURL(String id) {
        // Returns null for an unknown ID as well as when no context was stored for it.
        TinyURLContext urlContext = (TinyURLContext)tinyURLs.get(id);

        if (urlContext != null) {
            return urlContext.getURL();
        } else {
            return null;
        }
    }
    
    /**
     * method getURLContext
     * @param id String
     * @return TinyURLContext
     */
    public TinyURLContext getURLContext(String id) {
       return (TinyURLContext)tinyURLs.get(id);
    }

    
    /**
     * method getTinyURLsInfo
     *
     *@return Document
     */
    public Document getTinyURLsInfo(Map <String, List <String> > requestParameters) {
        // Wraps the listing in a new document whose root is ADMIN, then fills it through the
        // element overload.
        Document document = ICEXmlUtil.createXmlDocument();
        Element adminElement = document.createElement("ADMIN");
        document.appendChild(adminElement);
        getTinyURLsInfo(requestParameters, adminElement);
        return document;
    }

    /**
     * method getTinyURLsInfo
     *
     *@param element Element
     */
    public void getTinyURLsInfo(Map <String, List <String> > requestParameters, Element element) {
        // Defaults: first page (from is 1-based) with ten rows.
        int from = 1;
        int num = 10;

        String startStr = null;
        String perPageStr = null;
        String sortOrder = null;
        String sortColumn = null;
        String tinyURLIDFilter = null;
        String creationTimeFrom = null;
        String creationTimeUntil = null;
        String lastAccessedTimeFrom = null;
        String lastAccessedTimeUntil = null;
        String urlFilter = null;
        String postDataFilter = null;


        // Only the first value of each multi-valued parameter is used; absent or empty lists leave
        // the filter off.
        if (requestParameters != null) {
            List <String> parameterValues = requestParameters.get("start");

            if (parameterValues != null && !parameterValues.isEmpty())
                startStr = parameterValues.get(0);

            parameterValues = requestParameters.get("perPage");

            if (parameterValues != null && !parameterValues.isEmpty())
                perPageStr = parameterValues.get(0);

            parameterValues = requestParameters.get("sortOrder");

            if (parameterValues != null && !parameterValues.isEmpty())
                sortOrder = parameterValues.get(0);

            parameterValues = requestParameters.get("sortColumn");

            if (parameterValues != null && !parameterValues.isEmpty())
                sortColumn = parameterValues.get(0);

            parameterValues = requestParameters.get("TinyURLID");

            if (parameterValues != null && !parameterValues.isEmpty())
                tinyURLIDFilter = parameterValues.get(0);


            parameterValues = requestParameters.get("creationTimeFrom");

            if (parameterValues != null && !parameterValues.isEmpty())
                creationTimeFrom = parameterValues.get(0);

            parameterValues = requestParameters.get("creationTimeUntil");

            if (parameterValues != null && !parameterValues.isEmpty())
                creationTimeUntil = parameterValues.get(0);

            parameterValues = requestParameters.get("lastAccessedTimeFrom");

            if (parameterValues != null && !parameterValues.isEmpty()) 
                lastAccessedTimeFrom = parameterValues.get(0);

            parameterValues = requestParameters.get("lastAccessedTimeUntil");

            if (parameterValues != null && !parameterValues.isEmpty())
                lastAccessedTimeUntil = parameterValues.get(0);

            parameterValues = requestParameters.get("url");

            if (parameterValues != null && !parameterValues.isEmpty())
                urlFilter = parameterValues.get(0);

            parameterValues = requestParameters.get("postData");
            if (parameterValues != null && !parameterValues.isEmpty())
                postDataFilter = parameterValues.get(0);
        }


        // A non-numeric start or perPage makes Integer.parseInt throw NumberFormatException before
        // any lock is taken.
        if (startStr != null)
            from = Integer.parseInt(startStr);

        if (perPageStr != null)
            num = Integer.parseInt(perPageStr);

        // Start time used for COMPUTATION_TIME, which covers collecting, sorting and building the
        // XML.
        long start = System.currentTimeMillis();


        TinyURLContext currentTinyURLContextValue = null;
        UIDInfo currentUIDInfo = null;

        // contains the ID of the current tiny URL obtained from the
        // TinyURLContext.getID() function
        String currentTinyURLID = null;

        // contains the URL of the current tiny URL obtained from the
        // TinyURLContext.getURL() function
        String url = null;

        // contains the POST data of the current tiny URL obtained from the
        // TinyURLContext.getPostData() function
        String postData = null;

        // contains the date of the last access obtained from the
        // TinyURLContext.getLastAccessedTime() function
        long lastAccessedTime = 0;

        // contains the formated time from the lastAccessedTime parameter in ISO-8601
        String lastAccessedTimeFormattedISO88591 = null;

        // a Date object that contains the time obtained from the
        // TinyURLContext.getCreationTime() function
        Date created = null;

        // contains the string representation of the created date object in ISO-8601
        String createdDate = null;

        List<TinyURLContext> collectedTinyURLContexts = new ArrayList<TinyURLContext>();

        // The lock is held only while collecting matches; sorting and XML building work on the
        // copied list afterwards.
        synchronized (mutex) {

            Iterator<TinyURLContextWithoutUID> tinyURLsWithoutUIDIterator = tinyURLsWithoutUIDList.iterator();
            while(tinyURLsWithoutUIDIterator.hasNext()) {
                currentTinyURLContextValue = tinyURLsWithoutUIDIterator.next();
                currentTinyURLID = currentTinyURLContextValue.getID();
                lastAccessedTime = currentTinyURLContextValue.getLastAccessedTime();
                // Dates are formatted as strings here because the date filters compare text, not
                // numbers.
                lastAccessedTimeFormattedISO88591 = MuseProxyServerUtils.formatDateToISO8601(new Date(lastAccessedTime));
                created = new Date(currentTinyURLContextValue.getCreationTime());
                createdDate = MuseProxyServerUtils.formatDateToISO8601 (created);
                url = currentTinyURLContextValue.getURL(false);
                postData = currentTinyURLContextValue.getPostData();
                
                // if the row should be added to the list
                boolean toBeAdded = true;
                
                // Filters combine with AND, and each may only clear toBeAdded; the ID, URL and
                // POST data filters are case-sensitive substring matches.
                if (tinyURLIDFilter != null && tinyURLIDFilter.length() > 0) {
                    if (currentTinyURLID.indexOf(tinyURLIDFilter) == -1) {
                        toBeAdded = false;
                    }
                }
                
                // Bounds are compared as text, case-insensitively, and are inclusive, so a bound
                // only orders correctly when it uses the same layout as formatDateToISO8601
                // output.
                if (creationTimeFrom != null && creationTimeFrom.length() > 0) {
                    if (createdDate.compareToIgnoreCase(creationTimeFrom) < 0) {
                        toBeAdded = false;
                    }
                }
                
                if (creationTimeUntil != null && creationTimeUntil.length() > 0) {
                    if (createdDate.compareToIgnoreCase(creationTimeUntil) > 0) {
                        toBeAdded = false;
                    }
                }
                
                if (lastAccessedTimeFrom != null && lastAccessedTimeFrom.length() > 0) {
                    if (lastAccessedTimeFormattedISO88591.compareToIgnoreCase(lastAccessedTimeFrom) < 0) {
                        toBeAdded = false;
                    }
                }
                
                if (lastAccessedTimeUntil != null && lastAccessedTimeUntil.length() > 0) {
                    if (lastAccessedTimeFormattedISO88591.compareToIgnoreCase(lastAccessedTimeUntil) > 0) {
                        toBeAdded = false;
                    }
                }
                
                if (urlFilter != null && urlFilter.length() > 0) {
                    if (url.indexOf(urlFilter) == -1) {
                        toBeAdded = false;
                    }
                }
                
                // When a POST data filter is set, contexts without POST data never match.
                if (postDataFilter != null && postDataFilter.length() > 0) {
                    if (postData == null) {
                        toBeAdded = false;
                    } else if (postData.indexOf(postDataFilter) == -1) {
                        toBeAdded = false;
                    }
                }
                
                // adds the row to the list if appropriate
                if (toBeAdded) {
                    collectedTinyURLContexts.add(currentTinyURLContextValue);
                }
            }
            tinyURLsWithoutUIDIterator = null;


            // Second pass applies the same filters to every context held by each UIDInfo; matches
            // are appended after those from the first list, before sorting.
            Iterator<UIDInfo> uidInfosIterator = uidInfosList.iterator();
            while(uidInfosIterator.hasNext()) {
                currentUIDInfo = uidInfosIterator.next();
       
                // go through all tiny URLs for the current UIDInfo getting the ones matching the criteria 
                for (int i = 0; i < currentUIDInfo.getTinyURLContextWithUID().size(); i++) {
                    // The list elements are cast to TinyURLContext, so every entry must be one.
                    currentTinyURLContextValue = (TinyURLContext)currentUIDInfo.getTinyURLContextWithUID().get(i);

                    currentTinyURLID = currentTinyURLContextValue.getID();
                    lastAccessedTime = currentTinyURLContextValue.getLastAccessedTime();
                    lastAccessedTimeFormattedISO88591 = MuseProxyServerUtils.formatDateToISO8601 (new Date(lastAccessedTime));
                    created = new Date(currentTinyURLContextValue.getCreationTime());
                    createdDate = MuseProxyServerUtils.formatDateToISO8601 (created);
                    url = currentTinyURLContextValue.getURL(false);
                    postData = currentTinyURLContextValue.getPostData();
            
                    // if the row should be added to the list
                    boolean toBeAdded = true;
                

                    if (tinyURLIDFilter != null && tinyURLIDFilter.length() > 0) {
                        if (currentTinyURLID.indexOf(tinyURLIDFilter) == -1) {
                            toBeAdded = false;
                        }
                    }
                

                    if (creationTimeFrom != null && creationTimeFrom.length() > 0) {
                        if (createdDate.compareToIgnoreCase(creationTimeFrom) < 0) {
                            toBeAdded = false;
                        }
                    }
                

                    if (creationTimeUntil != null && creationTimeUntil.length() > 0) {
                        if (createdDate.compareToIgnoreCase(creationTimeUntil) > 0) {
                            toBeAdded = false;
                        }
                    }
                

                    if (lastAccessedTimeFrom != null && lastAccessedTimeFrom.length() > 0) {
                        if (lastAccessedTimeFormattedISO88591.compareToIgnoreCase(lastAccessedTimeFrom) < 0) {
                            toBeAdded = false;
                        }
                    }
                

                    if (lastAccessedTimeUntil != null && lastAccessedTimeUntil.length() > 0) {
                        if (lastAccessedTimeFormattedISO88591.compareToIgnoreCase(lastAccessedTimeUntil) > 0) {
                            toBeAdded = false;
                        }
                    }
                

                    if (urlFilter != null && urlFilter.length() > 0) {
                        if (url.indexOf(urlFilter) == -1) {
                            toBeAdded = false;
                        }
                    }
                    
    	            if (postDataFilter != null && postDataFilter.length() > 0) {
                        if (postData == null) {
                            toBeAdded = false;
                        } else if (postData.indexOf(postDataFilter) == -1) {
                            toBeAdded = false;
                        }
                    }

                    // adds the row to the list if appropriate
                    if (toBeAdded) {
                        collectedTinyURLContexts.add(currentTinyURLContextValue);
                    }
                }
            }
            uidInfosIterator = null;

        }
        
        // With no sort parameters in the request, the order and column remembered from an earlier
        // request are applied.
        sortTinyURLList(collectedTinyURLContexts, sortOrder, sortColumn);

        // informational data
        // total number of tiny URLs
        int totalUrls = 0;

        // total memory used by the tiny URLs and the list of the collected tiny URLs
        int totalMem = 0;

        // contains the time when the current tiny URL will expire 
        // (in seconds or the string "EXPIRED" in case that the time
        // has already passed)
        long expirationPeriod = 0;
        

        // a Date object that contains the time obtained from the
        // TinyURLContext.getLastAccessedTime() function
        Date lastAccessed = null;
        
        // Row and summary nodes go under a new TINY_URL_INFO child of the given element; the sort
        // echoes go directly under the element.
        Document doc = element.getOwnerDocument();
        Node parent = doc.createElement("TINY_URL_INFO");
        element.appendChild(parent);

        Node tinyURLsNode = parent.appendChild(doc.createElement("URL_LIST"));

        
        

        // iterates through the collected tiny URLs and adds
        // the wanted to the resulting XML document
        Iterator<TinyURLContext> collectedTinyURLContextsIterator = collectedTinyURLContexts.iterator();

        // position of the current tiny URL in the list
        int tinyURLCurrentPosition  = 0;

        // if the current tiny URL info should be added to the document
        boolean showTinyURL = true;
               
        // the timeout of the cache in milliseconds
        long timeout = getTinyURLsTimeout();    

        // Positions are 1-based: with from=11 and num=10, rows 11 to 20 are written and the loop
        // stops after position 20, since 20 >= 11 - 1 + 10. With num <= 0, the row at position
        // from is still written before the loop stops.
        while(showTinyURL && collectedTinyURLContextsIterator.hasNext()) {
            currentTinyURLContextValue = collectedTinyURLContextsIterator.next();

            currentTinyURLID = currentTinyURLContextValue.getID();

            tinyURLCurrentPosition++;

            if (tinyURLCurrentPosition >= from - 1 + num) {
                showTinyURL = false;
            }

            if (tinyURLCurrentPosition >= from) {
                url = currentTinyURLContextValue.getURL(false);
                postData = currentTinyURLContextValue.getPostData();
                lastAccessedTime = currentTinyURLContextValue.getLastAccessedTime();
                // Seconds left are the timeout minus the time since last access; with a 3600000 ms
                // timeout and access 600000 ms ago that is 3000 s, giving 0 h, 50 min, 0 s, so
                // "00:50:00". Zero or less gives "EXPIRED".
                expirationPeriod = (timeout-(System.currentTimeMillis() - lastAccessedTime))/1000;
                String expiresString = "EXPIRED";

                if (expirationPeriod > 0) {
                    long hh = expirationPeriod/3600;
                    expirationPeriod%=3600;
                    long mm = expirationPeriod/60;
                    long ss = expirationPeriod%60;

                    expiresString = (hh < 10 ? "0" + hh : "" + hh) + ":" + (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
                }

                lastAccessed = new Date(lastAccessedTime);
                created = new Date(currentTinyURLContextValue.getCreationTime());

                Node filterNode = doc.createElement("TINY_URL");
                filterNode.appendChild(ProxyUtil.createXmlNode(doc, "ID", currentTinyURLID));
                filterNode.appendChild(ProxyUtil.createXmlNode(doc, "LAST_ACCESSED", MuseProxyServerUtils.formatDateToISO8601 (lastAccessed)));
                filterNode.appendChild(ProxyUtil.createXmlNode(doc, "CREATED", MuseProxyServerUtils.formatDateToISO8601 (created)));
                filterNode.appendChild(ProxyUtil.createXmlNode(doc, "EXPIRES", expiresString));
                filterNode.appendChild(ProxyUtil.createXmlNode(doc, "URL", url));
                if (postData != null) {
                    filterNode.appendChild(ProxyUtil.createXmlNode(doc, "POST_DATA", postData));
                }

                tinyURLsNode.appendChild(filterNode);
            }
        }
        collectedTinyURLContextsIterator = null;
        
        // TOTAL_MEM is the profiled size of the list of matches and what it references, not of the
        // whole store.
        IObjectProfileNode profiler = ObjectProfiler.profile(collectedTinyURLContexts);
        totalMem = profiler.size();
        profiler = null;
        
        parent.appendChild(ProxyUtil.createXmlNode(doc, "TOTAL_MEM", totalMem + ""));

        // Reports the counter kept by onCreateCacheFile and onRemoveCacheFile.
        parent.appendChild(ProxyUtil.createXmlNode(doc, "CACHE_SIZE", diskCacheSize + ""));

        parent.appendChild(ProxyUtil.createXmlNode(doc, "COMPUTATION_TIME", (System.currentTimeMillis() - start) + ""));

        // URL_NUM counts all matches after filtering, not just the page written above.
        totalUrls = collectedTinyURLContexts.size();

        parent.appendChild(ProxyUtil.createXmlNode(doc, "URL_NUM", totalUrls + ""));

        parent.appendChild(ProxyUtil.createXmlNode(doc, "PER_PAGE", num + ""));

        parent.appendChild(ProxyUtil.createXmlNode(doc, "START", from + ""));    

        // free memory
        collectedTinyURLContexts = null;

        // free memory
        parent = null;

        // free memory
        tinyURLsNode = null;


        // Only values sent with this request are echoed; remembered global values are used for
        // sorting but not written here.
        if (sortOrder != null && sortOrder.length() > 0) {
            element.appendChild(ProxyUtil.createXmlNode(doc, "SORT_ORDER", sortOrder));
        }

        if (sortColumn != null && sortColumn.length() > 0) {
            element.appendChild(ProxyUtil.createXmlNode(doc, "SORT_COLUMN", sortColumn));
        }
    }

    /**
     * Method sortTinyURLList is sorting the tiny URLs information displayed into the admin interface
     * by pressing a link under a different table column header
     * 
     * @param list the list of the TinyURLContext objects to be sorted
     * @param sortOrder a string containing info for the sort order
     * @param sortColumn a string containing info for the table column to be sorted 
     */
    void sortTinyURLList(List <TinyURLContext> list, String sortOrder, String sortColumn) {	
        // if sortOrder == null and sortColumn == null then
        // set the old values from the globals globalSortOrder and 
        // globalSortColumn
        if ((sortOrder == null) && (sortColumn == null)) {
            // Both must be absent to fall back; if only one is given, the check below fails and
            // nothing is sorted or remembered.
            sortOrder = globalSortOrder;
            sortColumn = globalSortColumn;
        }

        // An unrecognised column is still remembered, but the list keeps its collected order.
        if ((sortOrder != null) && (sortColumn != null)) {
            // save the arguments to the globals globalSortOrder and 
            // globalSortColumn for future use
            globalSortOrder = sortOrder;
            globalSortColumn = sortColumn;


            // IDs are hex hash strings, so this orders them by text.
            if (sortColumn.equals("TinyURL")) {
                class ComparatorID implements Comparator<TinyURLContext> {
                    public int compare(TinyURLContext o1, TinyURLContext o2) {
                        String firstID = o1.getID();
                        String secondID = o2.getID();
                        return firstID.compareTo(secondID);
                    }
                }

                ComparatorID comparator = new ComparatorID();
                Collections.sort(list, comparator);
                // Only the exact string "Descending" reverses the stable ascending sort; any other
                // order value sorts ascending.
                if(sortOrder.equals("Descending"))
                    Collections.reverse(list);
            } else if (sortColumn.equals("Created")) {
                class ComparatorCreated implements Comparator<TinyURLContext> {
                    public int compare(TinyURLContext o1, TinyURLContext o2) {
                        // The long times are boxed so that Long.compareTo can be used.
                        Long firstCreationTime = o1.getCreationTime();
                        Long secondCreationTime = o2.getCreationTime();
                        return firstCreationTime.compareTo(secondCreationTime);
                    }
                }

                ComparatorCreated comparator = new ComparatorCreated();
                Collections.sort(list, comparator);
                if(sortOrder.equals("Descending"))
                    Collections.reverse(list);
            } else if (sortColumn.equals("Accessed")) {
                class ComparatorAccessed implements Comparator<TinyURLContext> {
                    public int compare(TinyURLContext o1, TinyURLContext o2) {
                        Long firstLastAccessedTime = o1.getLastAccessedTime();
                        Long secondLastAccessedTime = o2.getLastAccessedTime();
                        return firstLastAccessedTime.compareTo(secondLastAccessedTime);
                    }
                }

                ComparatorAccessed comparator = new ComparatorAccessed();
                Collections.sort(list, comparator);
                if(sortOrder.equals("Descending"))
                    Collections.reverse(list);
            } else if (sortColumn.equals("Expires")) {
                // Each compare rebuilds the same "hh:mm:ss" or "EXPIRED" text that the listing
                // shows and orders by that text.
                class ComparatorExpires implements Comparator<TinyURLContext> {
                    public int compare(TinyURLContext o1, TinyURLContext o2) {
                        long lastAccessedTime = o1.getLastAccessedTime();
                        long timeout = getTinyURLsTimeout();
                        long expirationPeriod = (timeout-(System.currentTimeMillis() - lastAccessedTime))/1000;
                        String expiresString = "EXPIRED";
                        if (expirationPeriod > 0) {
                            long hh = expirationPeriod/3600;
                            expirationPeriod%=3600;
                            long mm = expirationPeriod/60;
                            long ss = expirationPeriod%60;
                            expiresString = (hh < 10 ? "0" + hh : "" + hh) + ":" + (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
                        }
                        String firstExpires = expiresString;
                        lastAccessedTime = o2.getLastAccessedTime();
                        expirationPeriod = (timeout-(System.currentTimeMillis() - lastAccessedTime))/1000;
                        expiresString = "EXPIRED";
                        if (expirationPeriod > 0) {
                            long hh = expirationPeriod/3600;
                            expirationPeriod%=3600;
                            long mm = expirationPeriod/60;
                            long ss = expirationPeriod%60;
                            expiresString = (hh < 10 ? "0" + hh : "" + hh) + ":" + (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
                        }
                        String secondExpires = expiresString;
                        // Digits sort below 'E', so ascending puts live links before expired ones;
                        // times order correctly while their hour fields have the same width.
                        return firstExpires.compareTo(secondExpires);
                    }
                }

                ComparatorExpires comparator = new ComparatorExpires();
                Collections.sort(list, comparator);
                if(sortOrder.equals("Descending"))
                    Collections.reverse(list);
            }
        }
    }


    /**
     * method getTinyURLs
     *
     *@return Hashtable
     */
    public Hashtable getTinyURLs() {
        // Returns the live table, not a copy, so changes through it affect lookups.
        return tinyURLs;
    }
    
     /**
     * method getTinyURLsWithoutUIDList
     *
     * @return List
     */
    public List <TinyURLContextWithoutUID> getTinyURLsWithoutUIDList() {
        return tinyURLsWithoutUIDList;
    }
    
    /**
     * method getUIDInfosList
     *
     * @return List
     */
    public List <UIDInfo> getUIDInfosList() {
        return uidInfosList;
    }


    long getTinyURLsTimeout() {
        // Read on each call, in milliseconds as used by the expiry math; both the listing and the
        // Expires comparator use it.
        return MuseProxy.getOptions().getLong("WEB_TINY_URLS_TIMEOUT");
    }

    /**
     * method isTinyURLSuitable
     *
     * checks if tiny URL should be created for the given url and post parameters 
     * 
     *@param url String
     *@param postParameters String
     *
     *@return boolean
     */
    public static boolean isTinyURLSuitable (String url, String postParameters) {
        // A tiny URL is suggested when the URL is longer than MAX_URL_SIZE characters or when there are
        // POST parameters at all, even an empty string. A null url throws.
        if (url.length() > MuseProxyUtils.MAX_URL_SIZE) {
            return true;
        }           
        if (postParameters != null) {
            return true;
        }
        
        return false;
    }
    
    /**
     * method createTinyURLPostString
     *
     *@param url String
     *@param postParameters String
     *
     *@return StringBuffer
     */
    public static StringBuffer createTinyURLPostString (String url, String postParameters) {
        // Builds one record for createTinyURL: "-" CRLF "URL=" url, then CRLF "POST_PARAMETERS="
        // data when present; the leading "-" CRLF is the record separator that createTinyURL
        // splits on.
        StringBuffer tinyURLsPostString = new StringBuffer ("-");
        
        tinyURLsPostString.append(Constants.CRLF + "URL=" + url);
        if (postParameters != null) {
            tinyURLsPostString.append(Constants.CRLF + "POST_PARAMETERS=" + postParameters);
        }
        
        return tinyURLsPostString;
    }
    

    // main method
    public static void main(String[] args) {}
}
