/*
 * A repository that stores nothing. Each item operation writes a debug log line made of the
 * configured message and the operation name, then returns an empty or negative result. The list
 * operations do nothing and do not log.
 */
package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.xml.ListNotFoundException;
import com.soldetix.ice.util.log.ICELog;

import java.io.IOException;

public class ICERepositoryStub extends ICEWorkroomItemRepository {

  private final static String MESSAGE = "Licensing Access Denied";

  /**
   * Prefix of every debug line. The constructor always replaces the default, and a null argument
   * makes the lines start with "null".
   */
  private String message = MESSAGE;

  public ICERepositoryStub(String message) {
    this.message = message;
  }

  /**
   * Properties are ignored, so configuring this repository changes nothing.
   */
  @Override
  public void setProperty(String propertyName, String propertyValue) {
  }

  @Override
  public void save(String itemName, ICEWorkroomItem item) throws IOException{
    log(ICELog.DEBUG, message + " - save.");
  }

  @Override
  public void delete(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException, IOException {
    log(ICELog.DEBUG, message + " - resource type delete.");
  }

	@Override
	public ICEWorkroomItem load(ICEWorkroomItemTypes resourceType, String itemName) throws IOException, ICEDataException {
    log(ICELog.DEBUG, message + " - resourceType load.");
    // No item is ever loaded, so callers get null here.
    return null;
  }

  @Override
  public ICEResultSetMetaData[] list(boolean visible, boolean temporary) {
    log(ICELog.DEBUG, message + " - list.");
    // A zero-length array rather than null, so a loop over the result simply runs zero times.
    return new ICEResultSetMetaData[0];
  }
  
	@Override
	public ICEWorkroomItemMetaData[] list(ICEWorkroomItemTypes resourceType, boolean visible, boolean temporary) {
    log(ICELog.DEBUG, message + " - list. resourceType");
    return new ICEWorkroomItemMetaData[0];
  }

  @Override
  public ICEWorkroomItemMetaData[] listAll(boolean visible, boolean temporary) {
    log(ICELog.DEBUG, message + " - listAll.");
    return new ICEWorkroomItemMetaData[0];
  }

  @Override
  public boolean exists(ICEWorkroomItemTypes resourceType, String itemName) {
    log(ICELog.DEBUG, message + " - exists.");
    // Reports false for every name, which matches load returning null.
    return false;
  }

  @Override
  public void cleanUp() throws IOException{
    log(ICELog.DEBUG, message + " - cleanUp.");
  }

  @Override
  public void flushIndex(ICEWorkroomItemTypes resourceType) throws IOException{
    log(ICELog.DEBUG, message + " - flushIndexUp.");
  }

  @Override
  public boolean deleteTemporaryLocation() throws IOException {
    log(ICELog.DEBUG, message + " - deleteTemporaryLocationUp.");
    // Returns true although no location is removed.
    return true;
  }

	/**
	 * None of the list operations log or throw the declared ListNotFoundException.
	 */
	@Override
	public void deleteList(String listID) throws ListNotFoundException {
				
	}

	@Override
	public void deleteList(String resultSetID, String listID)
			throws ListNotFoundException {
			
	}

	@Override
	public ICEList loadList(String listID) throws ListNotFoundException {
		// Both loadList variants return null for any id.
		return null;
	}

	@Override
	public ICEList loadList(String resultSetID, String listID)
			throws ListNotFoundException {
		return null;
	}

	@Override
	public void saveList(ICEList list) throws ListNotFoundException {
		
	}

	@Override
	public void saveList(String parentName, ICEList list)
			throws ListNotFoundException {
		
	}
}
