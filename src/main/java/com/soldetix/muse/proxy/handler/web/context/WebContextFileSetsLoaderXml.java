/*
 * Reads a FILE_SETS element into a WebContextFileSets. Each FILE_SET child becomes a new file set,
 * appended in document order and loaded by its own loader. A PRE_PROCESSING child is loaded the
 * same way into a single pre-processing set. setConfigurationElement must be called before load.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebContextFileSetsLoaderXml
{
  private WebContextFileSets webContextFileSets = null;
  
  private Element configurationElement = null;
  
  
  public WebContextFileSetsLoaderXml(WebContextFileSets webContextFileSets)
  {
    super();
    
    this.webContextFileSets = webContextFileSets;
  }
  
  
  public void load() throws Exception
  {
    if (configurationElement == null)
    {
      throw (new IOException("Invalid configuration element 'null'."));
    }
    
    for (Node currentNode=configurationElement.getFirstChild(); 
      currentNode!=null; 
        currentNode=currentNode.getNextSibling())
    {
      if (currentNode.getNodeType()==Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        
        if ("FILE_SET".equals(currentNodeName))
        {
          WebContextFileSet webContextFileSet = new WebContextFileSet();
          // The set is appended before its loader runs, so list order, which decides the first
          // match in getFileSetTypeForPath, follows the document.
          webContextFileSets.addWebContextFileSetToList(webContextFileSet);
          
          webContextFileSet.getWebContextFileSetLoaderXml().setConfigurationElement((Element) currentNode);
          webContextFileSet.getWebContextFileSetLoaderXml().load();
        } else if( "PRE_PROCESSING".equals(currentNodeName) ) {
          PreProcessingFileSet ppfs = new PreProcessingFileSet();
          ppfs.getWebContextFileSetLoaderXml().setConfigurationElement((Element) currentNode);
          ppfs.getWebContextFileSetLoaderXml().load();
          // getAttribute returns an empty string when ext is absent, so the extensions stay at the
          // set's own default.
          String ext = ((Element)currentNode).getAttribute("ext");
          if( !ext.isEmpty() ) {
            ppfs.setExtensions( ext );
          }

          // Only one pre-processing set is kept; a later PRE_PROCESSING element replaces an
          // earlier one.
          webContextFileSets.setPreProcessing( ppfs );
        }
      }
    }
  }
  
  
  public void setConfigurationElement(Element configurationElement)
  {
    this.configurationElement = configurationElement;
  }
}
