package com.soldetix.ice.util.net;

import java.net.MalformedURLException;

/**
 * The <code>ICEURLReaderFactory</code> creates an <code>ICEURLReader</code> object according to the
 * pathaname provided.
 *
 */
public class ICEURLReaderFactory {


	private ICEURLReaderFactory () {
	}

	/**
	 * Create an <code>ICEURLReader</code> object according to the pathaname provided.
	 * @param path the pathname provided
	 * @return an <code>ICEURLReader</code> object according to the pathaname provided
	 */
	public static ICEURLReader makeURLReader (String path)  throws MalformedURLException {

    	String tempPath = path.toLowerCase ();
    	if (tempPath.indexOf ("http://") != -1 || tempPath.indexOf ("https://") != -1)	{
    		
    		return (new ICEURLReaderHTTP (path));
    		
    	} else {
    		
    		if (tempPath.indexOf ("ftp://") != -1) {
    			
    			return (new ICEURLReaderFTP (path, null));
    			
    		} else {
    			
    			if (tempPath.indexOf ("file://") != -1) {
    				
    				int position = tempPath.indexOf ("file://");
    				String filepath = path.substring (position + "file://".length ());
    				return (new ICEURLReaderFile (filepath));
    				
    			} else {
    				
    				// Any path without a known scheme is treated as a local file path.
    				return (new ICEURLReaderFile (path));
    			}
    		}
    	}
	}
}
