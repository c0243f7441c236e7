package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered file sets. The first set that includes a path decides that path's type.
 */
public class WebContextFileSets
{

    /**
     * The default type of a Web Context file set used if a path is not included in any of the specified file set rules.
     */
    public static WebContextFileSetType DEFAULT_FILE_SET_TYPE = WebContextFileSetType.PRIVATE;

    private List<WebContextFileSet> fileSetsList = null;

    private WebContextFileSetsLoaderXml webContextFileSetsLoaderXml = new WebContextFileSetsLoaderXml(this);
    private WebContextFileSetsSaverXml webContextFileSetsSaverXml = new WebContextFileSetsSaverXml(this);

    WebContextFileSets()
    {
        fileSetsList = new ArrayList<WebContextFileSet>();
    }

    /**
     * 
     * @param webContextFileSetToAdd
     */
    public void addWebContextFileSetToList(WebContextFileSet webContextFileSetToAdd)
    {
        fileSetsList.add(webContextFileSetToAdd);
    }

    /**
     * Checks if a file should not be shared because it belongs to a file set marked as private.
     * 
     * @param filePath
     * @return True if the file should not be shared.
     */
    public boolean isPrivateFile(String filePath)
    {
        WebContextFileSetType fileSetType = getFileSetTypeForPath(filePath);
        return (WebContextFileSetType.PRIVATE.equals(fileSetType));
    }

    /**
     * 
     * @param path
     * @return The type of the first file set including the path, or the default type.
     */
    public WebContextFileSetType getFileSetTypeForPath(String path)
    {
        if (path == null || path.length() == 0)
            return DEFAULT_FILE_SET_TYPE;

        List<WebContextFileSet> clonedFileSetsList = new ArrayList<WebContextFileSet>();
        // The list is copied under its lock and then searched without holding it. This works only
        // if writers synchronize on the same list; add and the loader do not.
        synchronized (fileSetsList)
        {
            clonedFileSetsList.addAll(fileSetsList);
        }

        WebContextFileSetType resultFileSetType = DEFAULT_FILE_SET_TYPE;

        WebContextFileSet currentFileSet = null;
        Iterator<WebContextFileSet> iterator = clonedFileSetsList.iterator();
        while (iterator.hasNext())
        {
            currentFileSet = iterator.next();
            // The first including set wins, so the order of FILE_SET elements matters.
            if (currentFileSet.includesFilePath(path))
            {
                resultFileSetType = currentFileSet.getType();
                break;
            }
        }

        clonedFileSetsList.clear();
        clonedFileSetsList = null;

        return resultFileSetType;
    }

    /**
     * @return Returns the webContextFileSetsList.
     */
    public List<WebContextFileSet> getWebContextFileSetsList()
    {
        return fileSetsList;
    }

    /**
     * @return Returns the webContextFileSetsLoaderXml.
     */
    public WebContextFileSetsLoaderXml getWebContextFileSetsLoaderXml()
    {
        return webContextFileSetsLoaderXml;
    }

    /**
     * @return Returns the webContextFileSetsSaverXml.
     */
    public WebContextFileSetsSaverXml getWebContextFileSetsSaverXml()
    {
        return webContextFileSetsSaverXml;
    }

}
