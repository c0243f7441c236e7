/*
 * Implements every repository operation without storing anything: methods that return a document,
 * list or ID return null, isTemporary returns false, isLive returns true, and the void methods do
 * nothing. The manager returns this class when building the configured repository class fails. For
 * that reason its constructor has the (String, Map, ICELog) shape the manager looks up by
 * reflection.
 */
package com.soldetix.ice.util.data.repository;

import com.soldetix.ice.util.log.ICELog;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Stub for a repository.
 *
 */
public class ICEDocumentRepositoryStub implements ICEDocumentRepository {

	/**
	 * Constructor has no effect on the repository but is required by the
	 * ICEDocumentRepositoryManager
	 *
	 * @param repositoryName
	 * @param parameters
	 * @param log
	 */
	public ICEDocumentRepositoryStub(String repositoryName, Map<String, String> parameters, ICELog log) throws ICEDocumentRepositoryException {
		// All arguments are ignored; the constructor never throws despite its declaration.
		return;
	}

	@Override
	public final ICEDocument addDocument(String documentName, InputStream in) throws ICEDocumentRepositoryException {
		return null;
	}

	@Override
	public final void addDocument(ICEDocument document) throws ICEDocumentRepositoryException {
		return;
	}

	@Override
	public final ICEDocument getDocument(String documentName) throws ICEDocumentRepositoryException {
		return getDocument(documentName, false);
	}

	@Override
	public final ICEDocument getDocument(String documentName, boolean refresh) throws ICEDocumentRepositoryException {
		return null;
	}

	@Override
	public void deleteDocument(String documentName) throws ICEDocumentRepositoryException {
		return;
	}

	@Override
	public final boolean isTemporary(String fileName) throws ICEDocumentRepositoryException {
		return false;
	}

	@Override
	public final Iterator<String> listDocuments() {
		// Returns null rather than an empty iterator, so callers iterating the result must check
		// for null first.
		return null;
	}

	@Override
	public void close() {
		return;
	}

	@Override
	public final boolean isLive() {
		// Reports live, so callers checking isLive treat the stub as an open repository.
		return true;
	}

	@Override
	public void refresh() throws ICEDocumentRepositoryException {
		return;
	}

	@Override
	public final ICEDocument addDocument(String documentName, InputStream in, boolean overwrite) throws ICEDocumentRepositoryException {
		return null;
	}

	@Override
	public final void addDocument(ICEDocument document, boolean overwrite) throws ICEDocumentRepositoryException {
		return;
	}

	@Override
	public final Iterator<String> list(boolean temporary) {
		return null;
	}

	@Override
	public void cleanUp() {
		return;
	}

	@Override
	public final String getNextDocumentID() {
		// No ID is generated; callers get null.
		return null;
	}

}
