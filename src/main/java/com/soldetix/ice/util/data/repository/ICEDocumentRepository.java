package com.soldetix.ice.util.data.repository;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Store of named documents that may be added as temporary or permanent, retrieved by file name,
 * and cleaned of temporary ones.
 */
public interface ICEDocumentRepository 
{
    /**
     * Add a document.
     * 
     * @param fileName
     *            the {@link String} representation of the file name (including
     *            extension);
     * @param data
     *            the document data.
     * @return the corresponding {@link ICEDocument} instance if everything was ok <br>
     *         <code>null</code> otherwise.
     * @throws ICEDocumentRepositoryException
     */
    public ICEDocument addDocument(String fileName, InputStream data) throws ICEDocumentRepositoryException;

    /**
     * Add a document.
     * 
     * @param fileName
     *            the {@link String} representation of the file name (including
     *            extension);
     * @param data
     *            the document data.
     * @param overwrite
     *            overwrite if exits.
     * @return the corresponding {@link ICEDocument} instance if everything was ok <br>
     *         <code>null</code> otherwise.
     * @throws ICEDocumentRepositoryException
     */
    public ICEDocument addDocument(String fileName, InputStream data, boolean overwrite) throws ICEDocumentRepositoryException;

    /**
     * Add a document.
     * 
     * @param document
     *            the document to be added.
     * @throws ICEDocumentRepositoryException
     */
    public void addDocument(ICEDocument document) throws ICEDocumentRepositoryException;

    /**
     * Add a document.
     * 
     * @param document
     *            the document to be added.
     * @param overwrite
     *            overwrite if exists.
     * @throws ICEDocumentRepositoryException
     */
    public void addDocument(ICEDocument document, boolean overwrite) throws ICEDocumentRepositoryException;

    /**
     * Retrieve a document.
     * 
     * @param fileName
     *            the file name to search for.
     * @return the {@link ICEDocument} if the search was successful <br>
     *         <code>null</code> otherwise.
     * @throws ICEDocumentRepositoryException
     */
    public ICEDocument getDocument(String fileName) throws ICEDocumentRepositoryException;

    /**
     * Retrieve a document.
     * 
     * @param fileName
     *            the file name to search for.
     * @param asEmptyDocument
     *            if <code>true</code> and the searched document is found return
     *            only an empty {@link ICEDocument}. <br>
     *            if <code>false</code> a full {@link ICEDocument} is returned.
     * @return the {@link ICEDocument} if the search was successful <br>
     *         <code>null</code> otherwise.
     * @throws ICEDocumentRepositoryException
     */
    public ICEDocument getDocument(String fileName, boolean asEmptyDocument) throws ICEDocumentRepositoryException;

    /**
     * Delete a document.
     * 
     * @param fileName
     *            the file name to search for.
     * @throws ICEDocumentRepositoryException
     */
    public void deleteDocument(String fileName) throws ICEDocumentRepositoryException;

    /**
     * Verify if a file has been added as temporary (through {@link #addDocument(String, InputStream)}
     * or through {@link #addDocument(ICEDocument)}) or as permanent document.
     * 
     * @param fileName
     *            the file name to search for.
     * @return <code>true</code> if the file is temporary <br>
     *          <code>false</code> otherwise.
     * @throws ICEDocumentRepositoryException
     */
    public boolean isTemporary(String fileName) throws ICEDocumentRepositoryException;
    
    /**
     * List all the documents.
     * 
     * @return an iterator containing all the documents found in the repository.
     */
    public Iterator<String> listDocuments();

    /**
     * List the {@link ICEDocument} names from the repository, selected by whether they
     * have been added as temporary.
     * 
     * @param onlyTemporary if <code>true</code> the temporary documents are listed.
     * @return an iterator containing all the desired documents found in the repository.
     */
    public Iterator<String> list(boolean onlyTemporary);
    
    /**
     * Close the repository instance.
     */
    public void close();
    
    /**
     * Check if the repository instance is live.
     * 
     * @return <code>true</code> if the repository is live.
     */
    public boolean isLive();
    
    /**
     * Refresh the repository instance.
     * 
     * @throws ICEDocumentRepositoryException 
     */
    public void refresh() throws ICEDocumentRepositoryException;
    
    /**
     * Remove the temporary documents added using {@link #addDocument(String, InputStream)} or
     * using {@link #addDocument(ICEDocument)}. The repository is left with only 
     * the permanent documents.
     */
    public void cleanUp();

    /**
     * @return a new document identifier.
     */
    public String getNextDocumentID();

}
