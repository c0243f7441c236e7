package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.List;

public class WebContextFileSets
{
  /**
   * The File Set Type used for paths that are not included in any of the configured File Sets.
   */
  public static WebContextFileSetType DEFAULT_FILE_SET_TYPE = WebContextFileSetType.PRIVATE;
  
  
  private List<WebContextFileSet> fileSetsList  = null;
  
  private WebContextFileSetsLoaderXml webContextFileSetsLoaderXml = new WebContextFileSetsLoaderXml(this);
  
  private WebContextFileSetsSaverXml webContextFileSetsSaverXml = new WebContextFileSetsSaverXml(this);

  private PreProcessingFileSet preProcessing = null;
  
  WebContextFileSets()
  {
    super();
    
    fileSetsList = new ArrayList<WebContextFileSet>();
  }
  
  
  public void addWebContextFileSetToList(WebContextFileSet webContextFileSetToAdd)
  {
    fileSetsList.add(webContextFileSetToAdd);
  }
  
  
  public boolean isPrivateFile(String filePath)
  {
    WebContextFileSetType fileSetType = getFileSetTypeForPath(filePath);
    return (WebContextFileSetType.PRIVATE.equals(fileSetType));
  }
  
  
  /**
   * Return the FileSetType of this file
   * @param path the file path
   * @return the type of the first File Set including the path, or the default type
   */
  public WebContextFileSetType getFileSetTypeForPath(final String path)
  {
    // An empty or null path is given the default PRIVATE type without checking any file set.
    if (path == null || path.length() == 0)
    {
      return (DEFAULT_FILE_SET_TYPE);
    }
    
    // clone the File Set List in order to not allow modifications while looking for appropriate
    // file sets
    List<WebContextFileSet> clonedFileSetsList = new ArrayList<WebContextFileSet>();
    // The list is copied under its own lock so the scan below is not disturbed by concurrent adds.
    // addWebContextFileSetToList does not take this lock, though.
    synchronized (fileSetsList)
    {
      clonedFileSetsList.addAll(fileSetsList);
    }
    
    WebContextFileSetType resultFileSetType = DEFAULT_FILE_SET_TYPE;
    for (WebContextFileSet fileSet : clonedFileSetsList)
    {
      // The first matching file set wins, so the order of FILE_SET elements sets the precedence.
      if (fileSet.includesFilePath(path))
      {
        resultFileSetType = fileSet.getType();
        break;
      }
    }
    
    clonedFileSetsList.clear();
    clonedFileSetsList = null;
    
    return (resultFileSetType);
  }

  public void setPreProcessing(PreProcessingFileSet ppFileSet) {
    preProcessing = ppFileSet;
  }
  
  /**
   * Returns null when no PRE_PROCESSING element was configured, so callers can tell "not
   * configured" apart from false. With no rules, matching the extension alone is enough.
   */
  public Boolean isPreProcessingForResource( String path ) {
    if( this.preProcessing==null ) {
      return null;
    }
    return preProcessing.matchExtension(path) && ( preProcessing.getFileSetRulesList().isEmpty() || preProcessing.includesFilePath(path) );
  }
  
  
  /**
   * @return the fileSetsList
   */
  public List<WebContextFileSet> getWebContextFileSetsList()
  {
    return (fileSetsList);
  }
  
  
  public WebContextFileSetsLoaderXml getWebContextFileSetsLoaderXml()
  {
    return (webContextFileSetsLoaderXml);
  }
  
  
  public WebContextFileSetsSaverXml getWebContextFileSetsSaverXml()
  {
    return (webContextFileSetsSaverXml);
  }
}
