/*
 * Stores documents as nt:file nodes in a JCR workspace, below a per-user node that the constructor
 * finds or creates under the workspace root. The constructor picks a repository from the
 * RepositoryFactory services and logs in, creating the workspace if asked to. It keeps one
 * session, which every later call uses. Each added document is flagged temporary in an "index"
 * child node and queued in memory; cleanUp deletes the queued documents, and close runs cleanUp
 * before logging out once. Document IDs come from a counter shared by all instances.
 */
package com.soldetix.ice.util.data.repository;

import com.soldetix.ice.util.log.ICELog;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.jcr.AccessDeniedException;
import javax.jcr.Binary;
import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.RepositoryFactory;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;

/**
 * Implements the functionalities needed by a repository of documents. All the
 * administration functions are performed through a session obtained when
 * instantiating.
 * 
 */
public class ICEDocumentRepositoryJCR implements ICEDocumentRepository {

	private Repository repository = null;
	/**
	 * The one session opened by the constructor; every read, write and save goes through it until
	 * close logs it out.
	 */
	private Session session = null;
	private Workspace ws = null;
	/**
	 * After construction this points at the personalID child of the workspace root, not the root
	 * itself, so all document and "index" nodes are resolved relative to it.
	 */
	private Node rootNode = null;
	private ICELog log = null;
	/**
	 * Set once by close; login and cleanUp refuse to work after it is set, and compareAndSet in
	 * close keeps logout to a single call.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * Static, so all instances share one sequence, seeded with the clock when the class loads; a
	 * seed of 1700 gives "1701", then "1702".
	 */
	private static AtomicLong id = new AtomicLong(System.currentTimeMillis());
	/**
	 * Names added through this instance, in insertion order, which cleanUp deletes; the list lives
	 * only in memory, so only documents added during this instance's lifetime are queued.
	 */
	private LinkedList<String> temporaryDocuments = new LinkedList<String>();
	private String repositoryName = null;

	public ICEDocumentRepositoryJCR(String repositoryName, Map<String, String> parameters, ICELog log) throws ICEDocumentRepositoryException {
		this.log = log;
		this.repositoryName = repositoryName;

		log(ICELog.DEBUG, "Searching for repository factory ...");
		// Factories are tried in ServiceLoader order; a factory that throws is logged and skipped,
		// and the first one returning a non-null repository is used.
		for (RepositoryFactory factory : ServiceLoader.load(RepositoryFactory.class)) {
			log(ICELog.NOTICE, "Try to get repository using factory: " + factory);
			try {
				repository = factory.getRepository(parameters);
			} catch (RepositoryException e) {
				log(ICELog.NOTICE, "Unable to get repository using factory: " + factory + "[" + e.getMessage() + "].");
			}
			if (repository != null) {
				log(ICELog.NOTICE, "Using repository implementation: " + repository);
				break;
			}
		}
		if (repository == null) {
			throw new ICEDocumentRepositoryException("Unable to create repository.");
		}

		// Credentials and the createRepository flag come from the same map as the factory
		// parameters; a missing or non-"true" createRepository value gives false through
		// Boolean.valueOf.
		String user = parameters.get("userID");
		String password = parameters.get("userPwd");
		boolean create = Boolean.valueOf(parameters.get("createRepository"));
		session = login(repositoryName, user, password, create);
		if (session == null) {
			throw new ICEDocumentRepositoryException("Unable to perform authentication for repository: " + repositoryName + ".");
		}

		// Without a personalID construction fails; with one, the node is added on first use, so
		// later instances reuse the same subtree.
		String personalID = parameters.get("personalID");
		if (session != null && personalID != null) {
			ws = session.getWorkspace();
			try {
				rootNode = session.getRootNode();
				Node n = null;
				if (!rootNode.hasNode(personalID)) {
					n = rootNode.addNode(personalID);
				} else {
					n = rootNode.getNode(personalID);
				}
				rootNode = n;
			} catch (RepositoryException e) {
				throw new ICEDocumentRepositoryException("Unable to retrieve root node.", e);
			}
			try {
				// Saves so the newly added personalID node is persisted before documents are
				// stored under it.
				session.save();
			} catch (RepositoryException e) {
				throw new ICEDocumentRepositoryException(e.getMessage(), e);
			}
		} else {
			throw new ICEDocumentRepositoryException("Unable to instantiate the repository without a session.");
		}
	}

	@Override
	public final ICEDocument addDocument(String documentName, InputStream in, boolean overwrite) throws ICEDocumentRepositoryException {
		ICEDocument doc = null;
		try {
			doc = new ICEDocument(documentName, in);
		} catch (ICEDocumentException e) {
			throw new ICEDocumentRepositoryException(e.getMessage(), e);
		}
		addDocument(doc, overwrite);
		return doc;
	}

	@Override
	public final ICEDocument addDocument(String documentName, InputStream in) throws ICEDocumentRepositoryException {
		return addDocument(documentName, in, true);
	}

	@Override
	public final void addDocument(ICEDocument document) throws ICEDocumentRepositoryException {
		addDocument(document, true);
	}

	@Override
	public final void addDocument(ICEDocument document, boolean overwrite) throws ICEDocumentRepositoryException {
		// The document name is used directly as the child node name under the per-user node.
		String fileName = document.getDocumentName();
		try {
			Node fileNode = null;
			// With overwrite true an existing node of that name is removed first; with overwrite
			// false it is left in place and a new nt:file node of the same name is still added,
			// since fileNode is always null at the next check.
			if (rootNode.hasNode(fileName) && overwrite) {
				fileNode = rootNode.getNode(fileName);
				fileNode.remove();
				fileNode = null;
			}
			if (fileNode == null) {
				fileNode = rootNode.addNode(fileName, "nt:file");
			}

			// Path and repository name are set on the caller's document object only after the node
			// exists, because the path comes from the node.
			document.setFullPath(fileNode.getPath());
			document.setRepositoryName(this.repositoryName);

			// For a freshly added nt:file node this check always passes, so the nt:resource child
			// is written with the MIME type, an empty encoding, the binary data and the current
			// time as last-modified.
			if (!fileNode.hasNode("jcr:content")) {
				Node resNode = fileNode.addNode("jcr:content", "nt:resource");
				resNode.setProperty("jcr:mimeType", document.getMimeType());
				resNode.setProperty("jcr:encoding", "");
				ValueFactory valueFactory = session.getValueFactory();

				resNode.setProperty("jcr:data", valueFactory.createBinary(document.getData()));
				Calendar lastModified = Calendar.getInstance();
				lastModified.setTimeInMillis(System.currentTimeMillis());
				resNode.setProperty("jcr:lastModified", lastModified);
			}
			// Marks the name temporary and saves the session, which also persists the node written
			// above; without this save the new document would stay pending in the session.
			setTemporary(fileName);
		} catch (RepositoryException e) {
			throw new ICEDocumentRepositoryException("Error adding document to repository.", e);
		}
	}

	@Override
	public final ICEDocument getDocument(String documentName) throws ICEDocumentRepositoryException {
		return getDocument(documentName, false);
	}

	@Override
	public final ICEDocument getDocument(String documentName, boolean refresh) throws ICEDocumentRepositoryException {
		try {
			// A missing name, or an error while checking for it, gives null rather than an
			// exception.
			if (!rootNode.hasNode(documentName)) {
				return null;
			}
		} catch (RepositoryException e) {
			log(ICELog.ERROR, e.getMessage());
			return null;
		}

		// Refresh runs only after the name is known to exist; refresh keeps pending session
		// changes because it calls refresh(true).
		if (refresh) {
			refresh();
		}

		ICEDocument document = null;
		try {
			Node fileNode = rootNode.getNode(documentName);
			Node resNode = fileNode.getNode("jcr:content");

			// Read failures such as a missing jcr:content node or property are logged and leave
			// document null; only a failure to build the ICEDocument itself is rethrown.
			Property lastMod = resNode.getProperty("jcr:lastModified");
			Property encoding = resNode.getProperty("jcr:encoding");

			Property p = resNode.getProperty("jcr:data");
			Binary b = p.getBinary();

			document = new ICEDocument(documentName, b.getStream());
			document.setLastModified(lastMod.getLong());
			document.setEncoding(encoding.getString());
			document.setFullPath(fileNode.getPath());
			document.setRepositoryName(this.repositoryName);

		} catch (ICEDocumentException e) {
			throw new ICEDocumentRepositoryException(e.getMessage(), e);
		} catch (PathNotFoundException e) {
			log(ICELog.ERROR, e.getMessage());
		} catch (RepositoryException e) {
			log(ICELog.ERROR, e.getMessage());
		}

		return document;
	}

	@Override
	public final void deleteDocument(String documentName) throws ICEDocumentRepositoryException {
		try {
			if (!rootNode.hasNode(documentName)) {
				return;
			}
			Node fileNode = rootNode.getNode(documentName);
			// The removal and the clearing of the flag below are persisted together by the single
			// save.
			fileNode.remove();

			// clear the temporary flag
			Node indexNode = null;
			if (rootNode.hasNode("index")) {
				indexNode = rootNode.getNode("index");
			}

			if (indexNode != null) {
				// Setting a null Value removes the flag property rather than storing false.
				indexNode.setProperty(documentName + "-temporary", (Value) null);
			}
			session.save();
		} catch (RepositoryException e) {
			throw new ICEDocumentRepositoryException(e);
		}

	}

	@Override
	public final boolean isTemporary(String fileName) throws ICEDocumentRepositoryException {
		try {
			Node indexNode = null;
			if (rootNode.hasNode("index")) {
				indexNode = rootNode.getNode("index");
			}

			if (indexNode == null) {
				return false;
			}

			// Returns false only when no index node exists; a name with no flag property makes
			// getProperty throw, and that error is rethrown wrapped.
			return indexNode.getProperty(fileName + "-temporary").getBoolean();
		} catch (RepositoryException e) {
			throw new ICEDocumentRepositoryException(e);
		}
	}

	@Override
	public final Iterator<String> listDocuments() {
		Vector<String> v = new Vector<String>();

		try {
			// Only child names matching the JCR name pattern "*.pdf" are collected; a repository
			// error ends the listing and returns the names gathered so far.
			NodeIterator ni = rootNode.getNodes("*.pdf");
			while (ni.hasNext()) {
				Node n = ni.nextNode();
				v.add(n.getName());
			}
		} catch (RepositoryException e) {
			return v.iterator();
		}

		return v.iterator();
	}

	@Override
	public final Iterator<String> list(boolean temporary) {
		return null;
	}

	@Override
	public final void close() {
		// cleanUp must run before the flag is set, because it returns without deleting anything
		// once closed is true.
		cleanUp();

		// compareAndSet lets only the first close log out; later calls still run cleanUp, which
		// then does nothing.
		if (closed.compareAndSet(false, true)) {
			try {
				log(ICELog.NOTICE, "Logging out of repository: " + this.repositoryName);
				session.logout();
			} catch (Exception e) {
				log(ICELog.WARNING, "An error occured while trying to logout from the repository: " + e.getMessage());
			}
		}
	}

	@Override
	public final boolean isLive() {
		return session.isLive();
	}

	@Override
	public final void refresh() throws ICEDocumentRepositoryException {
		try {
			// Skips the refresh when the session is no longer live, so calling it after logout
			// does nothing.
			if (isLive()) {
				session.refresh(true);
			}
		} catch (RepositoryException e) {
			throw new ICEDocumentRepositoryException(e);
		}
	}

	private void log(int level, String message) {
		if (log != null) {
			this.log.log(level, this, message);
		}
	}

	private Session login(String repositoryName, String user, String password, boolean create) {
		// A closed instance never logs in again; the null return makes the constructor throw.
		if (closed.get()) {
			log(ICELog.ERROR, "Session already closed. Unable to login again.");
			return null;
		}
		if (repository == null) {
			log(ICELog.ERROR, "Repository not instantiated. Unable to get session.");
			return null;
		}
		SimpleCredentials credentials = new SimpleCredentials(user, password.toCharArray());
		Session s = null;
		try {
			log(ICELog.NOTICE, "Logging in to repository: " + repositoryName);
			s = repository.login(credentials, repositoryName);
		} catch (NoSuchWorkspaceException e) {
			if (!create) {
				log(ICELog.WARNING, "Repository " + repositoryName + " does not exist. Authentication failed.");
				return null;
			}
			// workspace does not exist
			log(ICELog.WARNING, "Repository " + repositoryName + " does not exist. Trying to create it.");
			if (createWorkspace(repositoryName)) {
				log(ICELog.DEBUG, "Repository " + repositoryName + " successfully created.");
				try {
					s = repository.login(credentials, repositoryName);
				} catch (RepositoryException e1) {
					log(ICELog.ERROR, "An error has occured while trying to retrieve workspace: " + e1.getMessage());
				}
			}
		} catch (RepositoryException e) {
			log(ICELog.ERROR, "An error has occured while trying to retrieve workspace: " + e.getMessage());
		}
		return s;
	}

	private boolean createWorkspace(String repositoryName) {
		boolean success = false;
		// Each failure type is logged and reported as false, so login returns null and
		// construction fails.
		log(ICELog.WARNING, "Workspace " + repositoryName + " not available. Attempting to create one...");
		try {
			log(ICELog.DEBUG, "Logging in with no credentials");
			Session s = repository.login(); // we have a problem here. If no anonymous login is enabled, then we cannot connect
			log(ICELog.DEBUG, "Trying to create workspace: " + repositoryName);
			s.getWorkspace().createWorkspace(repositoryName);
			success = true;
		} catch (AccessDeniedException e1) {
			log(ICELog.ERROR, "Unable to connect to workspace: " + repositoryName + " [" + e1.getMessage() + "].");
		} catch (UnsupportedRepositoryOperationException e1) {
			log(ICELog.ERROR, "Unable to create workspace:" + repositoryName + " [" + e1.getMessage() + "].");
		} catch (LoginException e1) {
			log(ICELog.ERROR, "Unable to login with no credentials. ");
		} catch (RepositoryException e1) {
			log(ICELog.ERROR, "An error has occured while trying to retrieve workspace: " + e1.getMessage());
		}
		return success;
	}

	/**
	 * The flag is a boolean property named "<fileName>-temporary" on the index node, which is
	 * created on first use; report.pdf gets "report.pdf-temporary" set to true.
	 */
	private void setTemporary(String fileName) throws RepositoryException {
		if (!rootNode.hasNode("index")) {
			rootNode.addNode("index");
		}

		Node indexNode = rootNode.getNode("index");
		indexNode.setProperty(fileName + "-temporary", true);

		// Names are not checked for duplicates, so a name added twice is queued twice; the second
		// delete finds no node and returns.
		temporaryDocuments.add(fileName);

		session.save();
	}

	@Override
	public final void cleanUp() {
		log(ICELog.DEBUG, "Cleaning up...");
		if (closed.get()) {
			log(ICELog.DEBUG, "This repository is already closed. Cannot cleanup...");
			return;
		}

		String docName = null;

		int i = 0;

		try {
			// removeFirst throws NoSuchElementException once the queue is empty, and that is what
			// ends this loop; each name is taken off the queue before its delete, and failed
			// deletes are skipped.
			while ((docName = temporaryDocuments.removeFirst()) != null) {
				try {
					i++;
					deleteDocument(docName);
				} catch (ICEDocumentRepositoryException e) {
					// ignore
				}
			} 
		} catch (NoSuchElementException e) {
			log(ICELog.DEBUG, "No temporary documents to cleanup.");
			return;
		}
		log(ICELog.DEBUG, "Deleted " + i + " temporary documents from the repository.");

	}

	@Override
	public final String getNextDocumentID() {
		// Uses the shared static counter, so IDs are unique across instances in this JVM and rise
		// by one per call.
		return Long.toString(ICEDocumentRepositoryJCR.id.incrementAndGet());
	}

}
