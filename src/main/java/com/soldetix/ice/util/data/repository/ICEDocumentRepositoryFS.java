package com.soldetix.ice.util.data.repository;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * File-system repository whose documents live in a per-user directory below the configured
 * location.
 */
public class ICEDocumentRepositoryFS implements ICEDocumentRepository
{

    /**
     * Copy buffer size in bytes, 8192.
     */
    public static final int BUFFER_SIZE = 8 * 1024;
    
    private File rootNode = null;
    
    private ICELog log = null;

    /**
     * Shared by all instances and seeded with the start time, so IDs stay unique within the
     * process and increase.
     */
    private static AtomicLong id = new AtomicLong(System.currentTimeMillis());
    
    public ICEDocumentRepositoryFS(String repositoryName, Map<String, String> initParams, ICELog iceLog) 
        throws ICEDocumentRepositoryException
    {
        log = iceLog;
        
        // A missing "location" parameter gives a null path, and new File(null) throws
        // NullPointerException.
        String location = initParams.get("location");
        log(ICELog.DEBUG, "Repository location: " + location);

        File rootLocation = new File(location);
        
        if (!rootLocation.exists() ||
            !rootLocation.isDirectory())
        {
            throw new ICEDocumentRepositoryException("Repository rooted at: " + location + " does not exist.");
        }
        
        rootNode = new File(rootLocation, repositoryName);
        
        // Only the exact value "true", in any case, enables creating the repository directory.
        boolean create = Boolean.valueOf(initParams.get("createRepository"));
        
        if (!create &&
            !rootNode.exists())
        {
            throw new ICEDocumentRepositoryException("Repository not found: " + rootNode.getAbsolutePath());
        }
        
        log(ICELog.DEBUG, "Trying to create repository...");
        if (!rootNode.exists() &&
            !rootNode.mkdir())
        {
            throw new ICEDocumentRepositoryException("Unable to create directory: " + rootNode.getAbsolutePath());
        }
       
        Hashtable<String, String> personalIDParams = new Hashtable<String, String>();
        
        personalIDParams.put("userName", repositoryName);
       
        // The final root is a per-user subdirectory named by the computed personal ID; all
        // documents resolve under it.
        String personalID = PersonalProfileManager.computePersonalID(personalIDParams);
        
        rootNode = new File(rootNode, personalID);

        log(ICELog.DEBUG, "Trying to create personal repository...");
        // mkdir creates only one level, so the parent made just above must exist first.
        if (!rootNode.exists() &&
            !rootNode.mkdir())
        {
            throw new ICEDocumentRepositoryException("Unable to create personal repository: " + rootNode.getAbsolutePath());
        }        
    }

    /**
     * Add a document.
     * 
     * @param fileName
     *            the {@link String} representation of the file name (including
     *            extension);
     * @param in
     *            the document data.
     * @return the corresponding {@link ICEDocument} instance.
     * @throws ICEDocumentRepositoryException
     */
    @Override
    final public ICEDocument addDocument(String fileName, InputStream in) throws ICEDocumentRepositoryException
    {
        return addDocument(fileName, in, false);
    }

    /**
     * Add a document.
     * 
     * @param fileName
     *            the {@link String} representation of the file name (including
     *            extension);
     * @param in
     *            the document data.
     * @param overwrite
     *            not used; an existing file is always overwritten.
     * @return the corresponding {@link ICEDocument} instance.
     * @throws ICEDocumentRepositoryException
     */
    @Override
    final public ICEDocument addDocument(String fileName, InputStream in, boolean overwrite) throws ICEDocumentRepositoryException
    {
        try
        {
            // Opening the file truncates any existing one; the overwrite flag is never consulted.
            FileOutputStream out = new FileOutputStream(resolveDocument(fileName));
            byte [] b = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(b)) != -1)
            {
                out.write(b, 0, read);
            }
            out.close();

            // The returned document wraps the input stream, which has already been read to its
            // end.
            return new ICEDocument(fileName, in);
        }
        catch (IOException e)
        {
            throw new ICEDocumentRepositoryException(e);
        }
        catch (ICEDocumentException e)
        {
            throw new ICEDocumentRepositoryException(e);
        }
    }

    @Override
    final public void addDocument(ICEDocument document) throws ICEDocumentRepositoryException
    {
        addDocument(document, false);
    }

    /**
     * @see com.soldetix.ice.util.data.repository.ICEDocumentRepository#addDocument(com.soldetix.ice.util.data.repository.ICEDocument,boolean)
     */
    @Override
    final public void addDocument(ICEDocument document, boolean overwrite) throws ICEDocumentRepositoryException
    {
        try
        {
            // Consumes the document's stream; reading it again afterwards yields nothing.
            FileOutputStream out = new FileOutputStream(resolveDocument(document.getDocumentName()));
            byte [] b = new byte[BUFFER_SIZE];
            int read;
            while ((read = document.getData().read(b)) != -1)
            {
                out.write(b, 0, read);
            }
            out.close();
        }
        catch (IOException e)
        {
            throw new ICEDocumentRepositoryException(e);
        }
    }

   @Override
   public void deleteDocument(String documentName) throws ICEDocumentRepositoryException
   {}

   /**
     * Verify if a file has been added as temporary or as permanent document.
     * 
     * @param fileName
     *            the file name to search for.
     * @return always <code>false</code>.
     * @throws ICEDocumentRepositoryException
     */
    @Override
    final public boolean isTemporary(String fileName) throws ICEDocumentRepositoryException
    {
        //TODO implement ICEDocumentRepositoryFS.isTemporary
        return false;
    }

    /**
     * Retrieve a document.
     * 
     * @param fileName
     *            the file name to search for.
     * @return the {@link ICEDocument} if the search was successful <br>
     *         <code>null</code> otherwise.
     * @throws ICEDocumentRepositoryException
     */
    @Override
    final public ICEDocument getDocument(String fileName) throws ICEDocumentRepositoryException
    {
        File f = resolveDocument(fileName);
        
        if (!f.exists()) 
        {
            return null;
        }
        
        ICEDocument doc = null;
        try
        {
            InputStream data = new FileInputStream(f);
            
            // The stream stays open in the returned document; its reader owns closing it.
            doc = new ICEDocument(fileName, data);
            
            doc.setLastModified(f.lastModified());
        }
        catch (IOException e)
        {
            throw new ICEDocumentRepositoryException(e);
        }
        catch (ICEDocumentException e)
        {
            throw new ICEDocumentRepositoryException(e);
        }
        
        
        return doc;
    }

    @Override
    final public ICEDocument getDocument(String fileName, boolean asEmptyDocument) throws ICEDocumentRepositoryException
    {
        // The asEmptyDocument flag is ignored and the full document is returned.
        return getDocument(fileName);
    }

    /**
     * Listing is not supported by this repository.
     * 
     * @return always <code>null</code>.
     */
    @Override
    final public Iterator<String> listDocuments()
    {
        // TODO implement ICEDocumentRepositoryFS.listDocuments
        return null;
    }

    /**
     * Listing is not supported by this repository.
     * 
     * @param onlyTemporary not used.
     * @return always <code>null</code>.
     */
    @Override
    final public Iterator<String> list(boolean onlyTemporary)
    {
        // TODO implement ICEDocumentRepositoryFS.list
        return null;
    }

    /**
     * Close the repository instance.
     */
    @Override
    public void close()
    {
    	// TODO implement ICEDocumentRepositoryFS.close
    }

    /**
     * Check if the repository instance is live.
     * 
     * @return always <code>false</code>.
     */
    @Override
    final public boolean isLive()
    {
    	// TODO implement ICEDocumentRepositoryFS.isLive
        return false;
    }

    /**
     * Refresh the repository instance.
     * 
     * @throws ICEDocumentRepositoryException 
     */
    @Override
    public void refresh() throws ICEDocumentRepositoryException
    {
    	// TODO implement ICEDocumentRepositoryFS.refresh
    }

    /**
     * Remove the temporary documents added using {@link #addDocument(String, InputStream)} or
     * using {@link #addDocument(ICEDocument)}. The repository is left with only 
     * the permanent documents.
     */
    @Override
    public void cleanUp()
    {
    	// TODO implement ICEDocumentRepositoryFS.cleanUp
    }

    @Override
    final public String getNextDocumentID()
    {
        // Pre-increment, so the first ID is the seed plus one.
        return Long.toString(id.incrementAndGet());
    }
    
    private File resolveDocument(String fileName) throws ICEDocumentRepositoryException
    {
        File f = new File(rootNode, fileName);
        try
        {
            String rootPath = rootNode.getCanonicalPath();
            // Comparing canonical paths rejects names such as "../x" that escape the root;
            // appending the separator also rejects a sibling directory whose name merely begins
            // with the root's name.
            if (!f.getCanonicalPath().startsWith(rootPath + File.separator))
            {
                throw new ICEDocumentRepositoryException("Document name resolves outside the repository: " + fileName);
            }
        }
        catch (IOException e)
        {
            throw new ICEDocumentRepositoryException(e);
        }
        return f;
    }

    private void log(int logLevel, String message)
    {
        // Logging is skipped when no log was supplied.
        if (this.log != null)
        {
            this.log.log(logLevel, this, message);
        }
    }
}
