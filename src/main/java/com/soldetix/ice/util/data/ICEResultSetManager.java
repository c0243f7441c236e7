/*
 * Keeps one shared, reference-counted manager per absolute file path, creates it by reflection
 * from a class name, and declares the storage operations that subclasses override. Callers get an
 * instance through allocate and give it back through free, and both lock on the class so the
 * shared map and the counts change together. When a path's count falls to zero or below,
 * notifyBeforeRemove runs and the entry is dropped, so the next allocate for that path builds a
 * fresh instance. Here save, append, load, update and the static delete throw ICEDataException
 * until a subclass overrides them.
 */
package com.soldetix.ice.util.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

  /********************************************************************/
 /*         ICE Result Set Manager Class     */
/********************************************************************/

/**
 *  Generic result set manager meant to be extended by concrete storage implementations.
 *  <br>
 *
 *  @see           com.soldetix.ice.util.data.ICEResultSet
 */
public class ICEResultSetManager {
    /**
     * Maps each file's absolute path to its live manager, and is read and written only inside the
     * two synchronized static methods.
     */
    private static HashMap managers = new HashMap();

    protected File file = null;
    /**
     * Number of allocate calls not yet matched by free for this path.
     */
    private long counter = 0;

    private void ICEResultSetManager() {}

    protected static synchronized ICEResultSetManager allocate(String rsmClass, File file) {
        ICEResultSetManager result = null;
        // Paths are compared in absolute form, so a relative and an absolute File naming the same
        // place share one instance; a repeat allocate reuses the stored manager and raises its
        // count, e.g. from 1 to 2.
        if (managers.containsKey(file.getAbsolutePath())) {
            result = (ICEResultSetManager)managers.get(file.getAbsolutePath());
            result.counter ++;
        }
        else {
            try {
                // The named class needs a no-argument constructor that can be reached; a missing
                // class, a failed instantiation or a failed cast each become an
                // IllegalStateException with the original message.
                Class cls = Class.forName(rsmClass);
                result = (ICEResultSetManager)cls.newInstance();
            }
            catch(LinkageError e) {
                throw new IllegalStateException(e.getMessage());
            }
            catch(Exception e) {
                throw new IllegalStateException(e.getMessage());
            }
            // The file and a count of 1 are set before the instance is put in the map.
            result.setFile(file);
            result.counter ++;
            managers.put(file.getAbsolutePath(), result);
        }

        return result;
    }

    /**
     * A path with no registered manager is ignored, so extra free calls do nothing once the entry
     * is gone.
     */
    protected static synchronized void free(String rsmClass, File file) {
        if (managers.containsKey(file.getAbsolutePath())) {
            ICEResultSetManager result = (ICEResultSetManager)managers.get(file.getAbsolutePath());
            result.counter --;
            // The hook runs before removal and still under the class lock, so no allocate can pick
            // up the instance while a subclass releases its resources.
            if (result.counter <= 0) {
                result.notifyBeforeRemove();
                managers.remove(file.getAbsolutePath());
            }
        }
    }

    protected void setFile(File file){
        this.file = file;
    }

    /**
     * Hook for subclasses that runs just before the shared entry is dropped; empty here.
     */
    protected void notifyBeforeRemove() {}

    public synchronized void save(String rsSchema) throws ICEDataException, FileNotFoundException, IOException {
        throw new ICEDataException("Method not implemented.");
    }

    public synchronized void save(ICEResultSet res) throws ICEDataException, FileNotFoundException, IOException {
        throw new ICEDataException("Method not implemented.");
    }

    public synchronized void append(String rsSchema) throws ICEDataException, FileNotFoundException, IOException {
        throw new ICEDataException("Method not implemented.");
    }

    public synchronized void append(ICEResultSet res) throws ICEDataException, FileNotFoundException, IOException {
        throw new ICEDataException("Method not implemented.");
    }

    public synchronized String load() throws ICEDataException, FileNotFoundException, IOException {
        throw new ICEDataException("Method not implemented.");
    }

    public synchronized void update(ICEList record) throws ICEInvalidResultSetException, ICEDataException, IOException {
        throw new ICEDataException("Method not implemented.");
    }

    public synchronized void update(ICERecord record) throws ICEInvalidResultSetException, ICEDataException, IOException {
        throw new ICEDataException("Method not implemented.");
    }

    public synchronized void delete() throws ICEInvalidResultSetException, ICEDataException, IOException {
        // Deletion is refused while more than one allocation is open; at a count of 1 or less the
        // file is removed from disk, but the manager stays registered until freed.
        if (counter > 1) {
            throw new ICEInvalidResultSetException("Cannot delete " + file.getAbsolutePath() + ". It is still in use.");
        }
        file.delete();
    }

    public static void delete(File file, boolean lock) throws ICEDataException, IOException {
        throw new ICEDataException("Method not implemented.");
    }
}
