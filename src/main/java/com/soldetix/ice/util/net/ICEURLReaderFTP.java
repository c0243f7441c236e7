package com.soldetix.ice.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * The <code>ICEURLReaderFTP</code> provides a uniform interface so that
 * the handling of reading, from the different types of objects, to be consistant.
 *
 */
public class ICEURLReaderFTP implements ICEURLReader {

	private boolean connected;
	private ICEURLReaderFTPConnection connection;
	private String userName;
	private String password;
	private URL url;

	ICEURLReaderFTP (String address, ICEURLReaderFTPConnection connection) throws MalformedURLException {

		url = new URL (address);
		String userInfo  = url.getUserInfo ();
		
		// A URL with no user info gives null here and fails, so FTP addresses must contain a user
		// name.
		int indexOfColumn = userInfo.indexOf (":");
		if (indexOfColumn != -1) {
			
			userName = userInfo.substring (0, indexOfColumn);
			password = userInfo.substring (indexOfColumn + 1);

		} else {
			
			userName = userInfo;
			// A user name with no colon logs in with an empty password.
			password = "";
		}
		if (connection == null) {
			this.connection = new ICEURLReaderFTPConnection ();
			connected = false;
		} else {
			this.connection = connection;
			// A connection passed in is taken as already logged in and shared; parent and child
			// readers use the same connection.
			connected = true;
		}
	}

   /**
	* Check the current connection. 
	* 
	* @return <code>true</code> if the connection is active
	*/
	public boolean checkConnection () {

        // All readers that share a connection lock on it, so their commands never interleave.
        synchronized (connection) {
		
			try {
				if (connected) {
					// NOOP tests whether the session is alive; any failure marks it as
					// disconnected.
					connection.executeCommand ("NOOP");
				}
			} catch (Exception ex) {
				connected = false;
			}
			return (connected);
		}
	}
	
   /**
	* Connect to the server and log in.
	* 
	* @return <code>true</code> if the connection and the login succeeded
	*/
	private boolean connectLogin () { 

        synchronized (connection) {
		
			try {
				connected = false;
				if (connection.connect (url.getHost ())) {
					if (connection.login (userName, password)) {
						connected = true;
					}
				}
				return (connected);
			} catch (Exception ioe) {
				return (false);
			}
		}
	}
	
	/**
	 * Create a new input stream.
	 * @return a new input stream
	 */
	public InputStream createInputStream () throws IOException {

        synchronized (connection) {
		
			// A dead session is reconnected and logged in again before each operation.
			if (checkConnection () || connectLogin ()) {
				
					return (connection.createInputStream (url.getHost (), userName, password, url.getFile ()));
					
			} else {
				
					throw (new IOException ("The connection cannot be established."));
			}
		}
	}

	/**
	 * Compare the URLs.
	 *
	 * @param urlReader the url to be compared 
	 * @return <code>true</code>, if the URL name specified to a similar one
	 */
	public boolean equals (ICEURLReader urlReader)throws MalformedURLException  {
		return urlReader.toURL ().equals (url);
	}
	
   
	/**
	 * Check if the ftp object exists.
	 *
	 * @return <code>true</code>, if the ftp URL name specified represents a file or an directory
	 */
	public boolean exists () throws IOException {

        synchronized (connection) {
		
			if (checkConnection () || connectLogin ()) {
				
					return (connection.exists (url.getFile ()));
					
			} else {
				
					throw (new IOException ("The connection cannot be established."));
			}
		}
	}

	/**
	 * Get the absolute pathname string of this ftp address.
	 * @return the absolute pathname string of this ftp address
	 */
	public String getAbsolutePath () {
		return (new String ("ftp://" + url.getAuthority () + url.getFile ()));
	}

	/**
	 * Get the name of the ftp file.
	 * @return the name of the ftp file
	 */
	public String getName () {
		
		String ftpPath = new String (url.getFile ());
		StringBuffer tempFtpPath = new StringBuffer (ftpPath.trim ());
		int finPos;
		if (tempFtpPath.length () > 0) {
			char c = tempFtpPath.charAt (tempFtpPath.length () - 1);
			// Trailing slashes are stripped, so "/a/b/" gives the name "b".
			while (c == '/' && tempFtpPath.length () > 0) {
				tempFtpPath.deleteCharAt (tempFtpPath.length () - 1);
				if (tempFtpPath.length () > 0) {
					c = tempFtpPath.charAt (tempFtpPath.length () -1);
				} else {
					break;
				}
			}

			finPos = tempFtpPath.length ();
			int initPos = tempFtpPath.toString ().lastIndexOf ("/");
			if (initPos > -1 && (initPos + 1) < finPos) {
				return (ftpPath.substring (initPos + 1, finPos));
			} else {
				// An empty path or a path made only of slashes counts as the root, "/".
				return "/";
			}
		} else {
			return "/";
		}
	}

	/**
	 * Gets the parent object, that this ftp url lies in.
	 * @return the parent ftp object, or <code>null</code> for the root
	 */
	public ICEURLReader getParentFile () throws MalformedURLException, IOException {

        synchronized (connection) {

			if (checkConnection () || connectLogin ()) {
				
				String parentAddress = "";
				String parentName = "";
				String fileName = getName ();
				String fullFtpFileName = url.getFile ();
				if (fileName.equals ("/")) {
					
					// The root has no parent.
					return (null);
					
				} else {
	
					// lastIndexOf finds the name at the end, since the trailing slashes are past
					// it; the loop then skips the slashes before it. With "/a/b", parentName
					// becomes "/a".
					int fileIndex = url.getFile().lastIndexOf (fileName) - 1;
					while (fileIndex >= 0) {
						
						if (fullFtpFileName.charAt (fileIndex) == '/') {
							
							fileIndex--;
							
						} else {
							
							break;
						}
					}
					if (fileIndex < 0) {
						parentName = "/";
					} else {
						parentName = fullFtpFileName.substring (0, fileIndex +1);
					}
					parentAddress = "ftp://" + url.getAuthority () + parentName;
					return (new ICEURLReaderFTP (parentAddress, connection));
				}
			} else {
				throw (new IOException ("The connection cannot be established."));
			}
		}
	}

	/**
	 * Check if the ftp object denotes a directory.
	 * @return <code>true</code>, if the ftp URL name specified represents an directory
	 */
	public boolean isDirectory () throws IOException {

        synchronized (connection) {
		
			if (checkConnection () || connectLogin ()) {
				
					return (connection.isDirectory (url.getFile ()));
					
			} else {
				
					throw (new IOException ("The connection cannot be established."));
			}
		}
	}

	/**
	 * Check if the ftp object denotes a file.
	 * @return <code>true</code>, if the ftp URL name specified represents an file
	 */
	public boolean isFile () throws IOException {

        synchronized (connection) {
		
			if (checkConnection () || connectLogin ()) {
				
					return (connection.isFile (url.getFile ()));
					
			} else {
				
					throw (new IOException ("The connection cannot be established."));
			}
		}
	}

	/**
	 * Lists the files of the ftp directory.
	 * @return an array containing all the files from a directory designated by the ftp abstract path
	 */
	public ICEURLReader [] listFiles () throws IOException, MalformedURLException {

        synchronized (connection) {
		
			if (checkConnection () || connectLogin ()) {
				
				if (isDirectory ())	{
					
					//
					// eliminate the trailing '/'
					//	
					StringBuffer directoryName = new StringBuffer (url.getFile ());
					if (directoryName.length () > 0) {
						char c = directoryName.charAt (directoryName.length () - 1);
						while (c == '/' && directoryName.length () > 0) {
							directoryName.deleteCharAt (directoryName.length () - 1);
							if (directoryName.length () == 0) {
								break;
							}
							c = directoryName.charAt (directoryName.length () -1);
						}
					}

					//
					// create the ICEURLReader array.
					//
					Vector filesNames = connection.namesList (directoryName.toString ());
					ICEURLReader [] result = new ICEURLReader [filesNames.size ()];
					for (int i = 0; i < result.length; i++) {
						String fileName = (String) filesNames.elementAt (i);
						// The stripped directory and a single "/" are joined so that child paths
						// contain no double slashes.
						result [i] = new ICEURLReaderFTP ("ftp://" + url.getAuthority () + directoryName.toString () + "/" + fileName,
						connection);
					}

					return (result);

				} else {
					
						throw (new IOException("The current pathname does not name an directory."));
				}
			} else {
				
					throw (new IOException ("The connection cannot be established."));
			}
		}
	}

	/**
	 * Creates the URL of the object which accesses this FTP URL.
	 * @return the URL of the object which accesses this FTP URL
	 */
	public URL toURL () throws MalformedURLException {
		return (url);
	}

	/**
	 * Get the ftp absolute pathname string of this ftp url.
	 * @return the absolute pathname string of this ftp url
	 */
	public String toString () {
		
		return (getAbsolutePath ());
	}
}
