/*
 * Holds a named document's data stream with its MIME type, timestamp, encoding and origin. The
 * constructor requires both a name and a stream and guesses the MIME type from the name.
 */
package com.soldetix.ice.util.data.repository;

import java.io.InputStream;
import java.net.URLConnection;

public class ICEDocument
{
    private String documentName = null;
    private String mimeType = null;
    /**
     * Stays 0 until setLastModified is called.
     */
    private long lastModified = 0;
    
    /**
     * Stored as given and returned by getData, so reading it once consumes it for every later
     * reader.
     */
    private InputStream dataIS = null;
    private String encoding = null;
    
    private String fullPath = null;
    private String repositoryName = null; // the repository from which the document originates
    

    public ICEDocument(String docName, InputStream data) 
        throws ICEDocumentException
    {
        if (docName == null)
        {
            throw new ICEDocumentException("Every document must have a proper name, extension included."); 
        }
        
        if (data == null)
        {
            throw new ICEDocumentException("Unable to create document. No data provided.");
        }
        
        this.documentName = docName;
        this.dataIS = data;
        
        // The guess uses the file extension, for example "page.html" gives "text/html"; an unknown
        // or missing extension yields null, handled below.
        this.mimeType = URLConnection.guessContentTypeFromName(docName);
        if (this.mimeType == null)
        {
            this.mimeType = "application/octet-stream";
        }
    }
    
    final public String getDocumentName()
    {
        return documentName;
    }
    
    final public String getMimeType()
    {
        return mimeType;
    }
    
    final public void setMimeType(String _mimeType)
    {
        mimeType = _mimeType;
    }
    
    final public long getLastModified()
    {
        return lastModified;
    }
    
    final public void setLastModified(long timestamp)
    {
        lastModified = timestamp;
    }
    
    final public InputStream getData()
    {
        return dataIS;
    }
    
    final public String getEncoding()
    {
        return this.encoding;
    }
    
    final public void setEncoding(String _encoding)
    {
        this.encoding = _encoding;
    }
    
    final public String getFullPath()
    {
        return this.fullPath;
    }
    
    /**
     * Package-private, so only classes in this repository package can set where the document
     * lives.
     */
    final void setFullPath(String _fullPath)
    {
        this.fullPath = _fullPath;
    }       

    final public String getRepositoryName()
    {
        return repositoryName;
    }
    
    final void setRepositoryName(String _repositoryName)
    {
        this.repositoryName = _repositoryName;
    }       
    
}
