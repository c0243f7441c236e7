package com.soldetix.ice.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The <code>ICEURLReader</code> provides a uniform interface so that
 * the handling of reading, from the different types of objects, to be consistant.
 *
 */
public interface ICEURLReader {

	/**
	 * Create a new input stream.
	 * @return a new input stream
	 */
	public InputStream createInputStream () throws IOException;


	/**
	 * Compare the URLs.
	 * @param urlReader the url to be compared 
	 * @return <code>true</code>, if the URL name specified to a similar one
	 */
	public boolean equals (ICEURLReader urlReader) throws MalformedURLException;

	/**
	 * Check if file exists.
	 * @return <code>true</code>, if the specified object exists
	 */
	public boolean exists () throws IOException;

	/**
	 * Gets the absolute path of the file.
	 * @return the absolute path of the file
	 */
	public String getAbsolutePath ();

	/**
	 * Gets the name of the file.
	 * @return the name of the file
	 */
	public String getName ();

	/**
	 * Gets the parent object, that this object lies in.
	 * @return the parent object, that this object lies in
	 */
	public ICEURLReader getParentFile () throws MalformedURLException, IOException;
	
	/**
	 * Check if the specified object denotes a directory.
	 * @return <code>true</code>, if the specified object denotes a file containg files
	 */
	public boolean isDirectory () throws IOException;

	/**
	 * Check if the specified object denotes a file.
	 * @return <code>true</code>, if the specified object is a file
	 */
	public boolean isFile () throws IOException;

	/**
	 * Lists the objects contained in the specified directory.
	 * @return an array containing all the files from a directory designated by the abstract path
	 */
	public ICEURLReader [] listFiles () throws IOException, MalformedURLException;
	
	/**
	 * Creates the URL of the object which accesses the specified object.
	 * @return the URL of the object which accesses the specified object
	 */
	public URL toURL ()throws MalformedURLException;
}
