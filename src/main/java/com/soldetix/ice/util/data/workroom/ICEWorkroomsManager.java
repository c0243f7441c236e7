package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.core.ICESession;
import com.soldetix.ice.util.log.ICELog;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches one workroom implementation per personal ID and counts how many callers hold it. Each
 * caller gets its own wrapper around the shared implementation.
 */
public class ICEWorkroomsManager{

	private ICELog log = null;
	private Hashtable<String,ICEWorkroomReference> pool = null;

	/** Default constructor	 */
	public ICEWorkroomsManager(){
		this.pool = new Hashtable<String,ICEWorkroomReference> ();
	}

	public ICEWorkroomsManager(ICELog log){
		this.log = log;
		this.pool = new Hashtable<String,ICEWorkroomReference> ();
	}

	/** Get a workroom for a client with the supplied <code>personalID</code>.
	 *
	 * @param properties the properties used for creating personal and temporary workroom implementations
	 * @param personalID a <code>String</code> the personal ID of the client requesting the workroom.
	 * @param base a reference to the base workroom
	 * @param session the session of the ICE transformation
	 * @return an <code>ICEWorkroom</code> that is unique for the specified
	 * personal ID.
	 */
	public synchronized ICEWorkroom getWorkroom(Hashtable properties, String personalID, ICEWorkroom base, ICESession session){
		log(ICELog.DEBUG, "Getting workroom [ personalID: " + personalID + " ].");
		// A null ID is refused without touching the pool. An empty ID is accepted, but it never
		// gets a persistent repository.
		if(personalID == null){
			return null;
		}
		ICEWorkroomImplementation workroom = null;
		ICEWorkroomItemRepository fileRepository = null;
		ICEWorkroomItemRepository xmlDBRepository = null;
		ICEWorkroomReference workroomReference = pool.get(personalID);
		if(workroomReference != null){
			log(ICELog.DEBUG, "Workroom already cached. Returning cache reference.");
			// Every cache hit adds one reference. Each one must be matched by a freeWorkroom or
			// removeWorkroom call, or the workroom stays pooled.
			workroomReference.incrementReferences();
			workroom = workroomReference.getWorkroom();
			if(workroom != null){
				// A stub here means setup failed earlier, so a real repository is tried again on
				// each hit. The retry may produce another stub. Old temporary items are deleted
				// and the new repository is cleaned up before use.
				if(workroom.getTemporaryRepository() instanceof ICERepositoryStub){
					workroom.setTemporaryRepository(createTemporaryRepository(properties, personalID));
					workroom.deleteTemporary();
					try{ workroom.getTemporaryRepository().cleanUp(); }catch(IOException e){}
				}
				// The persistent side gets the same retry, but its contents are not deleted, only
				// cleaned up.
				if(workroom.getPersistentRepository() instanceof ICERepositoryStub){
					workroom.setPersistentRepository(createPersistentRepository(properties, personalID));
					try{ workroom.getPersistentRepository().cleanUp(); }catch(IOException e){}
				}
			}
			// A new wrapper is built for each call, so the session and base are per caller while
			// the implementation stays shared.
			ICEWorkroom workroomWrapper = new ICEWorkroom(workroom, session);
			if(base != null){
				workroomWrapper.setBase(base);
			}
			return workroomWrapper;
		}else{
			// Neither factory returns null; a failed setup yields an ICERepositoryStub instead.
			fileRepository = createTemporaryRepository(properties, personalID);
			xmlDBRepository = createPersistentRepository(properties, personalID);

			log(ICELog.DEBUG, "Creating new workroom.");
			if(base == null){
				workroom = new ICEWorkroomImplementation(xmlDBRepository, fileRepository, null);
			}else{
				workroom = new ICEWorkroomImplementation(xmlDBRepository, fileRepository, base.getImplementation());
			}
			workroom.setLog(log);
			workroomReference = new ICEWorkroomReference(workroom);
			log(ICELog.DEBUG, "Add workroom to cache [ personalID: " + personalID + " ].");
			// The reference starts at one, which counts this caller.
			pool.put(personalID, workroomReference);
			ICEWorkroom workroomWrapper = new ICEWorkroom(workroom, session);
			if(base != null){
				workroomWrapper.setBase(base);
			}
			return workroomWrapper;
		}
	}

	/** Creates the file based temporary repository, or a stub if it cannot be initialized. */
	private ICEWorkroomItemRepository createTemporaryRepository(Hashtable properties, String personalID){
		// Property values are cast to String, so a non-String value throws ClassCastException.
		String userName = (String)properties.get("userName");
		String tempLocation = (String)properties.get("temporary.location");
		String workroomLevels = (String)properties.get("temporary.workroomLevels");
		ICEWorkroomItemRepository fileRepository = null;
		fileRepository = new ICEFileRepository();
		fileRepository.setProperty("userName", userName);
		fileRepository.setProperty("location", tempLocation);
		fileRepository.setProperty("personalID", personalID);
		fileRepository.setProperty("workroomLevels", workroomLevels);
		try{
			fileRepository.init();
		}catch(Exception e){
			log(ICELog.WARNING, "Temporary Workroom will not be used because it could not be initialized. Probably its location is not properly set or does not exist. [" + e.getMessage() + "]");
			fileRepository = new ICERepositoryStub("Temporary Workroom will not be used because it could not be initialized.");
		}
		fileRepository.setLog(this.log);
		return fileRepository;
    }

	/** Creates the XML DB persistent repository, or a stub if it is not available. */
	private ICEWorkroomItemRepository createPersistentRepository(Hashtable properties, String personalID){
		String userName = (String)properties.get("userName");
		String persLocation = (String)properties.get("personal.location");
		ICEWorkroomItemRepository xmlDBRepository = null;
		// A persistent repository is attempted only when a location is configured and the ID is
		// non-empty. In every other case a stub is returned.
		if (persLocation !=null && personalID.length() > 0){
		    try{
			    // The class is loaded by name. Any Throwable from loading or instantiation, such
			    // as a missing class, leads to the stub in the outer catch.
			    xmlDBRepository = (ICEWorkroomItemRepository)Class.forName("com.soldetix.muse.xmldb.pwms.XMLDBRepository").newInstance();
			    xmlDBRepository.setProperty("userName", userName);
			    xmlDBRepository.setProperty("location", persLocation);
			    xmlDBRepository.setProperty("personalID", personalID);
		        try{
			       xmlDBRepository.init();
		        }catch(Exception e){
			       log(ICELog.WARNING, "Personal Workroom Management System will not be used because it could not be initialized. Probably xmldb location is not properly set. [" + e.getMessage() + "]");
			       xmlDBRepository = new ICERepositoryStub("Personal Workroom Management System will not be used because it could not be initialized.");
		        }
		    }catch (Throwable t){
		        log(4, "Licensing Access Denied for using Personal Workroom Management System. It will not be used.");
		        xmlDBRepository = new ICERepositoryStub("Licensing Access Denied for using Personal Workroom Management System");
		    }
		} else if(persLocation !=null){
	        log(ICELog.NOTICE, "Personal Workroom Management System will not be used because personalID is void.");
	        xmlDBRepository = new ICERepositoryStub("Personal Workroom Management System is not used because personalID is void");
		}else{
		    xmlDBRepository = new ICERepositoryStub("Personal Workroom Management System is not used for the default workroom.");
		}
		xmlDBRepository.setLog(this.log);
		return xmlDBRepository;
	}

	/** Removes the specified workroom from pool.
	 * @param workroom the workroom to free
	 */
	public synchronized void removeWorkroom(ICEWorkroom workroom){
		if(workroom == null){
			return;
		}
		ICEWorkroomImplementation workroomImplementation = workroom.getImplementation();
		log(ICELog.DEBUG, "Removing workroom: " + workroomImplementation + " from the pool.");
		if(workroomImplementation == null){
			return;
		}
		// This is a linear scan that matches by implementation equality. Only the first matching
		// ID is freed, and only once per call.
		Enumeration<String> keys = pool.keys();
		while(keys.hasMoreElements()){
			String current = keys.nextElement();
			ICEWorkroomReference workroomReference = pool.get(current);
			if(workroomImplementation.equals(workroomReference.getWorkroom())){
				freeWorkroom(current);
				return;
			}
		}
	}

	/** Free the workroom corresponding to the specified
	 * <code>personalID</code>.
	 * @param personalID the personal ID of the workroom to free
	 */
	public synchronized void freeWorkroom(String personalID){
		log(ICELog.DEBUG, "Freeing workroom [ personalID: " + personalID + " ].");
		ICEWorkroomReference workroomReference = pool.get(personalID);
		if(workroomReference == null) {
		    log(ICELog.WARNING, "No such workroom.");
			return;
		}
		// This also locks on the reference, in addition to the manager lock that this method
		// holds.
		synchronized(workroomReference){
			workroomReference.decrementReferences();
			// At zero or below, cleanup and temporary-directory deletion are attempted in that
			// order. Failures are only logged, and the entry is removed from the pool anyway.
			if(workroomReference.getReferences() <= 0){
                try{
                    log(ICELog.DEBUG, "Workroom is no longer referenced by other objects. Cleaning up temporary files.");
                    workroomReference.getWorkroom().cleanUp();
                }catch(Exception e){
                    log(ICELog.WARNING, "Cannot cleanup workroom for the personalID: " + personalID + " [" + e.getMessage() + "]");
                }
                try{
                    if(!workroomReference.getWorkroom().deleteTemporaryLocation()){
                        log(ICELog.ERROR, "Cannot delete the temporary directory for the personalID:" + personalID);
                    }
                }catch(Exception e){
                    log(ICELog.WARNING, "Cannot delete the temporary directory for the personalID: " + personalID + " [" + e.getMessage() + "]");
                }
				log(ICELog.DEBUG, "Removing workroom from the cache [ personalID: " + personalID + " ].");
				pool.remove(personalID);
			}else{
				log(ICELog.DEBUG, "Workroom referenced by " + workroomReference.getReferences() + " sessions. Cannot remove.");
			}
		}
	}

	/** Internal class that masks a workroom with a reference counter. */
	class ICEWorkroomReference{

		public ICEWorkroomImplementation workroom = null;
		public int references = 0;

		/** Creates a new workroom reference. */
		public ICEWorkroomReference(ICEWorkroomImplementation workroom){
			this.workroom = workroom;
			this.references = 1;
		}

		/** Returns the masked workroom.
		 * @return the masked workroom.
		 */
		public ICEWorkroomImplementation getWorkroom(){
			return this.workroom;
		}

		/** Increments the reference counter. */
		public void incrementReferences(){
			this.references ++;
		}

		/** Decrements the reference counter. */
		public void decrementReferences(){
			this.references --;
		}

		/** Returns the number of references.
		 * @return the number of references that still use this workroom.
		 */
		public int getReferences(){
			return references;
		}
	}

	/**
	 *
	 * @param level see the levels in ICELog
	 * @param message the message to log
	 */

	public void log(final int level, final String message) {
		if (log != null) {
		    // Copies into finals so the anonymous action can use them. The string is taken outside
		    // the privileged block.
		    final ICELog finalLog = log;
		    final String thisString = this.toString();
			// The logger runs with this class's permissions, regardless of the permissions of the
			// calling code.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {

				@Override
				public Object run() {
					finalLog.log(level, thisString, message);
					return null;
				}
			});
		}
	}

}
