package com.soldetix.ice.util.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The <code>ICEURLReaderFile</code> provides a uniform interface so that
 * the handling of reading, from the different types of objects, to be consistant.
 *
 */
public class ICEURLReaderFile implements ICEURLReader {

	// the file descriptor
    private File file;

	/**
	 * Create a file URL handler.
	 */
    ICEURLReaderFile (String fileName) throws NullPointerException {
	    // A null name throws NullPointerException from File.
	    file = new File (fileName);
    }

	/**
	 * Create a new input stream.
	 * @return a new input stream
	 */
	public InputStream createInputStream () throws IOException {

		return (new FileInputStream (file));
	}

	/**
	 * Check if the URL names the same file.
	 * @param urlReader the reader whose URL is compared with this file's URL
	 */
	public boolean equals (ICEURLReader urlReader) throws MalformedURLException {

		URL url = file.toURL ();
		return (url.equals (urlReader.toURL ()));
 	}

	/**
	 * Check if the file exists.
	 * @return <code>true</code>, if the specified file exists
	 */
	public boolean exists () {

		return (file.exists ());
	}

	/**
	 * Gets the absolute path of the file.
	 * @return the absolute path of the file
	 */
	public String getAbsolutePath () {
		
		return (file.getAbsolutePath());
	}

	/**
	 * Gets the name of the file.
	 * @return the name of the file
	 */
	public String getName () {
		
		return (file.getName ());
	}

	/**
	 * Gets the parent file this file lies in.
	 * @return the parent file this file lies in
	 */
	public ICEURLReader getParentFile () throws MalformedURLException {
		
		// The root has no parent, so null is returned there.
		File parent = file.getAbsoluteFile ().getParentFile ();
		return (parent == null ? null : new ICEURLReaderFile (parent.getAbsolutePath ()));
	}

	/**
	 * Check if the file denotes a directory.
	 * @return <code>true</code>, if the specified file denotes a file containg files
	 */
	public boolean isDirectory () {
		
		return (file.isDirectory ());
	}

	/**
	 * Check if the file denotes a plain file.
	 * @return <code>true</code>, if the specified file is a file
	 */
	public boolean isFile () {
		
		return (file.isFile ());
	}

	/**
	 * Lists the files of the directory.
	 * @return an array containing all the files from a directory designated by the abstract path
	 */
	public ICEURLReader [] listFiles () throws IOException {

		if (file.isDirectory ()) {
			
			// listFiles can return null if the directory cannot be read, for example after an I/O
			// error.
			File [] childs = file.listFiles ();
			ICEURLReader [] result = new ICEURLReader [childs.length];
			for (int i = 0; i < childs.length; i++) {
				result [i] = new ICEURLReaderFile (childs [i].getAbsolutePath ());
			}
			return (result);
			
		} else {
		
    		throw (new IOException ("A file cannot have subfiles."));
		}
	}

	/**
	 * Creates the URL of the object which accesses the specified object.
	 * @return the URL of the object which accesses the specified object
	 */
	public URL toURL () throws MalformedURLException {

		return (file.toURL ());
    }
    
   /**
	 * Get the abstract pathname string of this file.
	 * @return the abstract pathname string of this file
	 */
	public String toString () {
		
		return (file.getAbsolutePath ());
	}
}
