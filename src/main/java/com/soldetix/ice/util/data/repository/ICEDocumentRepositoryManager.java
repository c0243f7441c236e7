package com.soldetix.ice.util.data.repository;

import com.soldetix.ice.util.log.ICELog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to enable access to the repository services. To extend the default
 * behavior define a repository class which implements
 * <code>ICEDocumentRepository</code>
 * 
 */
public class ICEDocumentRepositoryManager {

	/**
	 * The default name of the class to be used.
	 */
	public static final String DEFAULT_REPOSITORY_CLASS = "com.soldetix.ice.util.data.repository.ICEDocumentRepositoryStub";

	private ICELog log = null;

	private String repositoryClass = null;

	private Map<String, String> parameters = null;

	/**
	 *
	 * @param implementation
	 * @param initParams
	 * @param iceLog
	 */
	public ICEDocumentRepositoryManager(String implementation, Map<String, String> initParams, ICELog iceLog) {
		this.log = iceLog;
		this.repositoryClass = implementation;
		this.parameters = initParams;
	}

	/**
	 * Returns the instance of the repository class used.
	 *
	 * @param repositoryName
	 * @param personalID
	 * @return a document repository
	 * @throws ICEDocumentRepositoryException 
	 */
	public final ICEDocumentRepository getRepository(String repositoryName, String personalID) throws ICEDocumentRepositoryException {
		return getRepository(repositoryName, personalID, false, false);
	}

	/**
	 * Returns the instance of the repository class used.
	 *
	 * @param repositoryName
	 * @param personalID
	 * @param create
	 * @param write
	 * @return a document repository
	 * @throws ICEDocumentRepositoryException 
	 */
	public final ICEDocumentRepository getRepository(String repositoryName, String personalID, boolean create, boolean write) throws ICEDocumentRepositoryException {
		return getRepository(repositoryName, personalID, create, write, this.repositoryClass);
	}

	/**
	 * Returns the instance of the repository class used.
	 *
	 * @param repositoryName
	 * @param personalID
	 * @param create
	 * @param write
	 * @param documentRepositoryClass
	 * @return a document repository
	 * @throws ICEDocumentRepositoryException 
	 */
	public final ICEDocumentRepository getRepository(String repositoryName, String personalID, boolean create, boolean write, String documentRepositoryClass) throws ICEDocumentRepositoryException {
		log(ICELog.DEBUG, "Trying to get repository: " + repositoryName);

		// The implementation class is loaded through the manager's own class loader, so it must be
		// visible there.
		ClassLoader cl = this.getClass().getClassLoader();
		try {
			// A copy is used so the per-call personalID and createRepository never leak into the
			// shared parameters.
			Map<String, String> newParams = new HashMap<String, String>();
			newParams.putAll(this.parameters);
			newParams.put("personalID", personalID);
			newParams.put("createRepository", Boolean.toString(create));
			return makeRepository(repositoryName, cl, newParams, documentRepositoryClass);
		} catch (Throwable e) {
			log(ICELog.ERROR, "Unable to create repository: " + repositoryName + " [" + e.getMessage() + "]. Using stub.");
		}

		// if not successful return stub
		return new ICEDocumentRepositoryStub(repositoryName, this.parameters, log);
	}

	private void log(int level, String message) {
		if (log != null) {
			log.log(level, this, message);
		}
	}

	@SuppressWarnings("unchecked")
	private ICEDocumentRepository makeRepository(String repositoryName, ClassLoader cl, Map<String, String> params, String documentRepositoryClass) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		// Implementations need a public (String, Map, ICELog) constructor; without one
		// NoSuchMethodException ends in the stub fallback.
		Constructor<ICEDocumentRepository> c = (Constructor<ICEDocumentRepository>) cl.loadClass(documentRepositoryClass).getConstructor(String.class, Map.class, ICELog.class);
		return c.newInstance(repositoryName, params, this.log);
	}

}
