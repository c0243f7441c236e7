/*
 * Tests ICEWorkroomsManager and ICEWorkroom. Every test shares one server ICESession built on a
 * loopback socket pair, and gets a fresh manager and a fresh temporary location. A workroom is
 * obtained from properties naming the user, the location and the workroom levels, and the same
 * user name yields workrooms that share items. Items follow newItem or allocate, then update, save
 * and free, with loadItem reading them back; saving an item that was never allocated throws.
 * Directories are deleted asynchronously by the static ICEWorkroom.cleaner, so tests wait on it.
 * The ICESession locations are static, so they are saved before the class runs and restored after.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICESession;
import com.soldetix.ice.util.data.ICEInvalidResultSetException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICESavedSearch;
import com.soldetix.ice.util.data.workroom.ICEFileRepository;
import com.soldetix.ice.util.data.workroom.ICESavedSearchMetaData;
import com.soldetix.ice.util.data.workroom.ICEWorkroom;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemRepositoryIndex;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemTypes;
import com.soldetix.ice.util.data.workroom.ICEWorkroomsManager;
import com.soldetix.ice.util.data.xml.ICEBigResultSet;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.data.xml.ICEXmlSavedSearch;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Per-user workrooms from ICEWorkroomsManager, kept on the file system under the temporary
 * location (one directory per personal ID), and the cleaner that deletes them. The session they
 * belong to is a server session on a loopback connection.
 */
public class WorkroomTest {

  /**
   * The folder is a class rule because the session built from it lives for the whole class.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static ServerSocket server;
  private static Socket client;
  private static Socket accepted;
  /**
   * These are the static session locations saved before the tests and restored after them.
   */
  private static final String[] LOCATIONS = {"stylesheets", "scripts", "profiles", "modules", "packages", "workroom", "xmldb"};
  private static final String[] savedLocations = new String[LOCATIONS.length];
  private static ICESession session;

  private ICEWorkroomsManager manager;
  private File location;

  @BeforeClass
  public static void session() throws Exception {
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // The connection completes into the listen backlog, so accept below returns at once on the
    // same thread.
    client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    accepted = server.accept();
    // the session's own locations are shared by all sessions of the JVM: put them back afterwards
    for (int i = 0; i < LOCATIONS.length; i++) {
      savedLocations[i] = ICESession.getLocation(LOCATIONS[i]);
    }
    // The workroom location must point at the temporary folder before the session is created.
    ICESession.setLocation("workroom", folder.newFolder("session").getPath());
    // The session is built on the accepted end, so it is the server side of the connection.
    session = new ICESession(accepted, ICECore.log, "workroom-test");
  }

  @AfterClass
  public static void close() throws Exception {
    // Locations are restored before the sockets close, so later tests in the JVM see the earlier
    // values.
    for (int i = 0; i < LOCATIONS.length; i++) {
      ICESession.setLocation(LOCATIONS[i], savedLocations[i]);
    }
    client.close();
    accepted.close();
    server.close();
  }

  @Before
  public void newManager() throws Exception {
    // A new manager forgets workrooms from earlier tests. A new folder keeps each test's user
    // directories apart.
    manager = new ICEWorkroomsManager();
    location = folder.newFolder();
  }

  private ICEWorkroom workroom(String personalID) {
    Hashtable<String, Object> properties = new Hashtable<String, Object>();
    properties.put("userName", personalID);
    // Per-user directories are created under this location.
    properties.put("temporary.location", location.getPath());
    properties.put("temporary.workroomLevels", "2");
    // Asking again with the same personalID gives a workroom over the same items.
    return manager.getWorkroom(properties, personalID, null, session);
  }

  /** A visible result set with one record, made in the workroom under name and saved there. */
  private static void saveResultSet(ICEWorkroom workroom, String name, String title) throws Exception {
    ICERecord record = new ICEXmlRecordFactory().createEmptyRecord();
    record.addField("IDR:TITLE", title);
    ICEList list = new ICEXmlListFactory().createEmptyList();
    list.addRecord(record);
    // newItem allocates the name as a temporary item and returns the new result set.
    ICEBigResultSet resultSet = (ICEBigResultSet) workroom.newItem(name, ICEWorkroomItemTypes.RESULT_SET_TYPE, ICEWorkroom.TEMPORARY);
    resultSet.setVisible(true);
    resultSet.setQuery(title);
    resultSet.addList(list);
    // The order here is: update stores the object, save writes it to disk, and free releases this
    // reference.
    workroom.update(name, resultSet);
    workroom.save(name);
    workroom.free(name);
  }

  @Test
  public void eachUserHasOneWorkroomUntilItsLastReferenceIsFreed() throws Exception {
    ICEWorkroom alice = workroom("alice");
    ICEWorkroom aliceAgain = workroom("alice");
    ICEWorkroom bob = workroom("bob");
    saveResultSet(alice, "rs1", "whales");
    // The item saved through one reference is listed through the other, while bob's workroom stays
    // empty.
    assertEquals(1, aliceAgain.list(ICEWorkroom.TEMPORARY).length);
    assertEquals(0, bob.list(ICEWorkroom.TEMPORARY).length);
    File aliceDir = new File(location, "alice");
    assertTrue(aliceDir.isDirectory());

    // Removing one of alice's two workrooms leaves her directory in place.
    manager.removeWorkroom(alice);
    assertTrue(aliceDir.isDirectory());
    manager.removeWorkroom(aliceAgain);
    // the last reference hands the user's directory to the cleaner
    assertTrue(ICEWorkroom.cleaner.isCleanupFinalizedWithWait(aliceDir, 10000));
    assertFalse(aliceDir.exists());
    assertTrue(new File(location, "bob").isDirectory());
    // With no personalID the manager returns no workroom.
    assertNull(manager.getWorkroom(new Hashtable<String, Object>(), null, null, session));
  }

  @Test
  public void savedResultSetIsReadBackAndDeletedWithItsLastReference() throws Exception {
    ICEWorkroom workroom = workroom("carol");
    saveResultSet(workroom, "rs1", "whales");
    // flag 3: wherever it exists
    assertEquals(ICEWorkroom.TEMPORARY, workroom.allocate("rs1", 3));
    assertTrue(workroom.exists("rs1"));
    // result sets stay big: their lists are stored apart and read on demand
    ICEResultSet loaded = (ICEResultSet) workroom.loadItem("rs1");
    assertEquals("whales", loaded.getList(1).getFirstRecord().getField("IDR:TITLE"));
    assertEquals("whales", workroom.getQuery("rs1"));
    // The one record added counts as one hit.
    assertEquals(1, workroom.getHits("rs1"));
    // Deleting and then freeing the last reference removes the item from the listing.
    workroom.delete("rs1");
    workroom.free("rs1");
    assertEquals(0, workroom.list(ICEWorkroom.TEMPORARY).length);
  }

  @Test(expected = ICEInvalidResultSetException.class)
  public void itemMustBeAllocatedBeforeUse() throws Exception {
    // save on a name never passed to newItem or allocate throws.
    workroom("dave").save("never-allocated");
  }

  @Test
  public void newWorkroomClearsTheTemporaryItemsItFinds() throws Exception {
    ICEWorkroom erin = workroom("erin");
    saveResultSet(erin, "rs1", "whales");
    // The new manager does not know erin's earlier workroom, so the next call builds a new one
    // over the same directory, and that one clears the temporary items.
    manager = new ICEWorkroomsManager();
    assertEquals(0, workroom("erin").list(ICEWorkroom.TEMPORARY).length);
  }

  @Test
  public void cleanUpRemovesFilesTheIndexDoesNotName() throws Exception {
    // The repository is configured by properties and init is called before it is used.
    ICEFileRepository repository = new ICEFileRepository();
    repository.setProperty("location", location.getPath());
    repository.setProperty("personalID", "frank");
    repository.setProperty("workroomLevels", "2");
    repository.init();
    // result sets live in the subcollections rs00, rs01
    File stray = new File(location, "frank/rs01/stray");
    // The index does not name this directory.
    assertTrue(stray.mkdirs());
    repository.cleanUp();
    File marker = folder.newFolder();
    ICEWorkroom.cleaner.markForCleanup(marker);
    // cleanUp queues the stray for the cleaner. The test relies on the stray being gone once the
    // later marker's cleanup is finished.
    ICEWorkroom.cleaner.deleteFile(marker);
    assertTrue(ICEWorkroom.cleaner.isCleanupFinalizedWithWait(marker, 10000));
    assertFalse(stray.exists());
  }

  @Test
  public void unsavedChangesSurviveAFailedWriteAtTheLastFree() throws Exception {
    ICEWorkroom workroom = workroom("gina");
    ICERecord record = new ICEXmlRecordFactory().createEmptyRecord();
    record.addField("IDR:TITLE", "whales");
    ICEList list = new ICEXmlListFactory().createEmptyList();
    list.addRecord(record);
    ICEBigResultSet resultSet = (ICEBigResultSet) workroom.newItem("rs1", ICEWorkroomItemTypes.RESULT_SET_TYPE, ICEWorkroom.TEMPORARY);
    resultSet.setVisible(true);
    resultSet.addList(list);
    workroom.update("rs1", resultSet);
    // the user's directory is briefly not writable: a file stands where it was
    File dir = new File(location, "gina");
    File away = new File(location, "gina.away");
    assertTrue(dir.renameTo(away));
    assertTrue(new File(location, "gina").createNewFile());
    try {
      // The last free writes the unsaved changes, and the failure surfaces as an IOException.
      workroom.free("rs1");
      fail("the failed write is reported");
    } catch (IOException expected) {
    }
    // Once the directory is back, a second free succeeds, which shows the item was still held
    // after the failed one.
    assertTrue(dir.delete());
    assertTrue(away.renameTo(dir));
    workroom.free("rs1");
    // The item is allocated again and read back to confirm the record was written.
    workroom.allocate("rs1", 3);
    ICEResultSet loaded = (ICEResultSet) workroom.loadItem("rs1");
    assertEquals("whales", loaded.getList(1).getFirstRecord().getField("IDR:TITLE"));
    workroom.free("rs1");
  }

  @Test
  public void repositoryNotYetInitializedListsTheSavedSearchesOnDisk() throws Exception {
    ICEXmlSavedSearch search = new ICEXmlSavedSearch();
    search.setName("whales");
    search.setQuery(":TITLE whale");
    // Two separate repositories are used and neither has run init, so the second one must find the
    // saved search on disk.
    repository("hank").addSavedSearch(search);
    ICESavedSearch[] listed = repository("hank").listSavedSearches();
    assertEquals(1, listed.length);
    assertEquals("whales", listed[0].getName());
  }

  @Test
  public void indexWithoutStoredEntriesTakesNewOnes() throws Exception {
    ICEWorkroomItemRepositoryIndex index = new ICEWorkroomItemRepositoryIndex(null, ICEWorkroomItemTypes.SAVED_SEARCH_TYPE);
    index.put("ss1", new ICESavedSearchMetaData("ss1", "whales", true, false));
    // The one ID put is the only ID listed.
    assertArrayEquals(new String[] {"ss1"}, index.getIDs());
  }

  private ICEFileRepository repository(String personalID) {
    ICEFileRepository repository = new ICEFileRepository();
    repository.setProperty("location", location.getPath());
    repository.setProperty("personalID", personalID);
    return repository;
  }

  @Test
  public void savedListKeepsKeyValuesWithColons() throws Exception {
    ICEWorkroom workroom = workroom("grace");
    ICERecord record = new ICEXmlRecordFactory().createEmptyRecord();
    record.addField("IDR:TITLE", "whales");
    ICEList list = new ICEXmlListFactory().createEmptyList();
    list.addRecord(record);
    // Both the key name and its value contain colons.
    list.addKey("DEDUPE:time", "12:30");
    ICEBigResultSet resultSet = (ICEBigResultSet) workroom.newItem("rs1", ICEWorkroomItemTypes.RESULT_SET_TYPE, ICEWorkroom.TEMPORARY);
    resultSet.addList(list);
    workroom.update("rs1", resultSet);
    workroom.save("rs1");
    workroom.free("rs1");
    workroom.allocate("rs1", 3);
    ICEList loaded = ((ICEResultSet) workroom.loadItem("rs1")).getList(1);
    assertEquals("whales", loaded.getFirstRecord().getField("IDR:TITLE"));
    // The value comes back whole after the save and reload.
    assertEquals("12:30", loaded.getKey("DEDUPE:time"));
  }
}
