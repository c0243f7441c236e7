package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidResultSetException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICEResultSetFactory;
import com.soldetix.ice.util.data.ICEResultSetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An extension of the ICEResultSetManager factory that implements all the abstract methods.
 * Was especially designed to manage ICEResultSet objects that hold and XML Document as resources but
 * it can be extended to manage other type of objects. All
 * ICE code should use this class when ever an ICEResultSet should be manipulated on the disk and the
 * best way to do this is using the allocate method which will test if the file is not already
 * in use and will return the manager of that file instead of creating a new one.
 */

public class ICEXmlResultSetManager extends ICEResultSetManager
{
    /**
     * Returns the shared manager for this file, keyed by this class name, so every caller of the
     * same file works on one in-memory result set. Each allocate should be paired with a free.
     */
    public synchronized static ICEResultSetManager allocate(File resultSetFile)
    {
      return allocate("com.soldetix.ice.util.data.xml.ICEXmlResultSetManager", resultSetFile);
    }

    /**
     * Releases the shared manager for this file that allocate handed out under this class name.
     */
    public synchronized static void free(File resultSetFile)
    {
      free("com.soldetix.ice.util.data.xml.ICEXmlResultSetManager",resultSetFile);
    }


    /**
     * Cached copy of the file contents. Null means nothing has been loaded or built yet.
     */
    protected ICEResultSet resultSet = null;

    /**
     * Set when the cached result set holds changes that have not been written to the file yet.
     */
    protected boolean dirtyFlag = false;

    /**
     * @see ICEResultSetManager#save(String)
     */

    public synchronized void save(String content) throws ICEDataException,FileNotFoundException,IOException
    {
        try
        {
            // The content is parsed before the cache is touched, so malformed content leaves both
            // the cache and the file unchanged.
            ICEResultSet contentResultSet = new ICEXmlResultSetFactory().createResultSet(content,false);

            this.resultSet = contentResultSet;

            // The whole cached result set is written out, replacing the file, not added to it.
            saveToDisk();

            this.dirtyFlag = false;

            return;
        }
        catch (ICEInvalidResultSetException iEx)
        {
            throw new ICEDataException(iEx.getMessage());
        }
    }

    /**
     * @see ICEResultSetManager#save(ICEResultSet)
     */
    public synchronized void save(ICEResultSet content) throws ICEDataException,FileNotFoundException,IOException
    {
        this.resultSet = content;

        saveToDisk();

        this.dirtyFlag = false;
    }

    /**
     * @see ICEResultSetManager#load()
     */

    public synchronized String load()  throws ICEDataException,FileNotFoundException,IOException
    {
        if (resultSet == null)
        {
            // Throws only when nothing is cached and the file is missing. Content appended or
            // updated in memory is still returned even if it was never saved.
            if (!file.exists()) throw new FileNotFoundException(file.getAbsolutePath());

            resultSet = loadFromDisk();

        }
        return resultSet.toString();
    }

    /**
     * @see ICEResultSetManager#append(String)
     */
    public synchronized void append(String content) throws ICEDataException,FileNotFoundException,IOException
    {
        // Existing file contents are loaded first, so appended lists are added after them instead
        // of replacing them.
        if ( resultSet == null && file.exists() )
        {
            resultSet = loadFromDisk();
        }

        try
        {
            ICEResultSet contentResultSet = new ICEXmlResultSetFactory().createResultSet(content,false);

            // Appends stay in memory only. They reach the disk on save or when notifyBeforeRemove
            // runs.
            dirtyFlag = true;

            if (resultSet == null)
            {
                resultSet = contentResultSet;
            }
            else
            {
                int lists = contentResultSet.getLists();
                // Lists are numbered from 1, so the loop goes from 1 to getLists() inclusive.
                for (int i = 1;i <= lists; i++) resultSet.addList(contentResultSet.getList(i));
            }
            return;
        }
        catch (ICEInvalidResultSetException iEx)
        {
            throw new ICEDataException(iEx.getMessage());
        }
    }

    /**
     * @see ICEResultSetManager#append(ICEResultSet)
     */

    public synchronized void append(ICEResultSet content) throws ICEDataException,FileNotFoundException,IOException
    {
         if ( resultSet == null && file.exists() )
        {
            resultSet = loadFromDisk();
        }

        try
        {
            dirtyFlag = true;

            if (resultSet == null)
            {
                resultSet = content;
            }
            else
            {
                int lists = content.getLists();

                for (int i = 1;i <= lists; i++) resultSet.addList(content.getList(i));
            }
            return;
        }
        catch (ICEInvalidResultSetException iEx)
        {
            throw new ICEDataException(iEx.getMessage());
        }
    }

    /**
     * Reads the whole file as UTF-8 and parses it into a new result set. The cache is not changed
     * here.
     */
    protected synchronized ICEResultSet loadFromDisk() throws ICEDataException,FileNotFoundException,IOException
    {

        InputStream loadFile = new BufferedInputStream( new FileInputStream(this.file) );

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int n;

        byte buffer[] = new byte[4096];

        // Reading stops once available() reports 0.
        while(loadFile.available() > 0)
        {
            n = loadFile.read(buffer);
            baos.write(buffer,0,n);
        }

        loadFile.close();

        ICEResultSet resultSet=null;

        try
        {
            String data = new String(baos.toByteArray(), "UTF-8");

            resultSet = new ICEXmlResultSetFactory().createResultSet(data,false);

            return resultSet;
        }
        catch (ICEInvalidResultSetException iEx)
        {
            throw new ICEDataException(iEx.getMessage());
        }
    }

    /**
     * Truncates the file and writes the cached result set as UTF-8.
     */
    protected synchronized void saveToDisk() throws FileNotFoundException,IOException
    {
        OutputStream saveFile = new BufferedOutputStream( new FileOutputStream(this.file.getAbsolutePath(),false) );

        saveFile.write(resultSet.toString().getBytes("UTF-8"));

        saveFile.flush();

        saveFile.close();
    }

    /**
     * Updates the attached result set using the given list object and marks it as modified
     */
    public synchronized void update(ICEList list) throws ICEInvalidResultSetException,ICEDataException,IOException
    {
        // Updating with nothing cached starts from an empty result set, not from the file
        // contents.
        if (this.resultSet == null) this.resultSet = new ICEXmlResultSetFactory().createEmptyResultSet();

        this.resultSet.update(list);

        dirtyFlag = true;

    }

    /**
     * Updates the attached result set using the given record object and marks it as modified
     */
    public synchronized void update(ICERecord record) throws ICEInvalidResultSetException,ICEDataException,IOException
    {
        if (this.resultSet == null) this.resultSet = new ICEXmlResultSetFactory().createEmptyResultSet();

        this.resultSet.update(record);

        dirtyFlag = true;
    }

    /**
     * Writes pending changes before the manager is released. A failed write is rethrown to the
     * caller of free as an IllegalStateException carrying only the message; the manager then
     * stays registered with its changes, so a later allocate and free can write them again.
     */
    protected void notifyBeforeRemove()
    {
        if (this.resultSet != null && dirtyFlag)
        {
            try
            {
                saveToDisk();
            }
            catch (IOException iEx)
            {
                throw new IllegalStateException(iEx.getMessage());
            }
        }
    }

    /**
     * Loads the file as soon as the manager is bound to it. A missing or unreadable file leaves
     * the cache null without raising an error.
     */
    protected void setFile(File file)
    {
        super.setFile(file);

        try
        {
            this.resultSet = loadFromDisk();
        }
        catch (Exception iEx)
        {
            this.resultSet = null;
        }
        dirtyFlag = false;
    }

    /**
     * Deletes the result set file when visible is true, or when the stored result set is not
     * marked visible. Load and delete errors are ignored, and the manager is always freed.
     */
    public static void delete(File rsFile, boolean visible) throws IOException
    {
        ICEResultSetFactory resultSetFactory;
        ICEResultSetManager rsm;
        ICEResultSet resultSet;

        resultSetFactory = new ICEXmlResultSetFactory();

        rsm = allocate(rsFile);
        try
        {
            resultSet = resultSetFactory.createResultSet(rsm.load());
            if(visible || !resultSet.isVisible())
                rsm.delete();
        }
        catch(ICEDataException e)
        {
            // ignore
        }
        catch(IOException e)
        {
            // ignore
        }
        free(rsFile);
    }
}
