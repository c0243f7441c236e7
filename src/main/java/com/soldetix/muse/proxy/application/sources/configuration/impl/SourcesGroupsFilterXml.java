package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SourcesGroupsFilterXml
{
    public final static String SOURCES_GROUP_ID_ACTION_PARAMETER="SOURCES_GROUP_ID";
    public final static String SOURCE_ID_ACTION="SOURCE_ID";


  /** A reference to the parent object of type SourcesGroupsHandlerXml. */
  private SourcesGroupsHandlerXml parent = null;

  private String sourcesGroupIdentifier=null;

   /**
   * Creates a new SourcesGroupsFilterXml instance.
   * 
   * @param parent the parent class.
   */
  public SourcesGroupsFilterXml(SourcesGroupsHandlerXml parent)
  {
    this.parent = parent;
  }

  public void filter(String configurationFilePath) throws Exception
  {
     if(parent.getActionParameters()!=null)
    {
      // A missing or blank group id still gets the file checked and parsed, but nothing is read
      // from it.
      sourcesGroupIdentifier=(String)parent.getActionParameters().get(SOURCES_GROUP_ID_ACTION_PARAMETER);
    }
    if(configurationFilePath==null)
    {
      throw new IOException("Invalid Sources configuration file: \"null\".");
    }
    String configurationFileFullPath= parent.getParentWebContext().resolveVariables(configurationFilePath);
    File configurationFile= new File(configurationFileFullPath);

    if(configurationFile==null || !configurationFile.exists())
    {
      throw new IOException("The Sources Groups configuration file: \""+configurationFileFullPath+"\" cannot be found.");
    }



    Document configurationDocument = null;
    try
    {
      configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile,false);
    }
    catch (Exception e)
    {
      throw new IOException("Invalid \""+configurationFileFullPath+"\" XML Sources configuration file: "+e.getMessage());
    }
    // nothing is parsed when no Sources Group identifier was provided
    if(sourcesGroupIdentifier==null || sourcesGroupIdentifier.trim().length()==0)
    {
      return;
    }
    Element documentRootElement = configurationDocument.getDocumentElement();
   
    // Unlike SourcesFilterXml, this passes the resolved path, so error messages show the full
    // path.
    parseRootElement(documentRootElement,configurationFileFullPath);


  }

  /**
   * Parses the elements from the ICE-CONFIG root of the configuration document.
   * @param rootElement the ICE-CONFIG root of the configuration document.
   * @param configurationFilePath the configuration file full path
   * @exception Exception thrown when cannot filter
   */
  private void parseRootElement(Element rootElement, String configurationFilePath) throws Exception
  {
    for(Node currentNode=rootElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
    {
      if(currentNode.getNodeType()==1)
      {
        String currentNodeName= currentNode.getNodeName();
        if("SOURCES_GROUPS".equals(currentNodeName))
        {
            parseGroups((Element)currentNode,configurationFilePath);
        }
      }
    }
  }

  /**
   * Parse the <SOURCES_GROUPS> node to extract the sources groups list.
   * It is called from the parseRootElement method.
   * @param sourcesGroupsElement the <SOURCES_GROUPS> node
   * @param configurationFilePath the Sources configuration file
   * @exception Exception thrown when cannot parse groups
   */
  private void parseGroups(Element sourcesGroupsElement, String configurationFilePath) throws Exception
  {
    for(Node currentNode=sourcesGroupsElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
    {
      if(currentNode.getNodeType()==1)
      {
        String currentNodeName= currentNode.getNodeName();
        if("SOURCES_GROUP".equals(currentNodeName))
        {
          boolean foundGroup=parseGroup((Element)currentNode,configurationFilePath);
          if(foundGroup)
          {
            // Only the first group with the requested identifier is loaded; later groups are not
            // looked at.
            return;
          }
        }
      }
    }
  }
  /**
   * Parse the <SOURCES_GROUP> node to extract one source group.
   * It is called from the parseGroups method.
   * @param sourcesGroupElement the <SOURCES_GROUP> node
   * @param configurationFilePath the Sources configuration file
   * @return true if this is the requested sources group
   * @exception Exception thrown when cannot parse group
   */
  private boolean parseGroup(Element sourcesGroupElement, String configurationFilePath) throws Exception
  {
    boolean foundSourcesGroup=false;
    SourcesGroupData sourcesGroupData= new SourcesGroupData();
    for(Node currentNode=sourcesGroupElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
    {
      if(currentNode.getNodeType()==1)
      {
        String currentNodeName= currentNode.getNodeName();
        if("IDENTIFIER".equals(currentNodeName))
        {
          String identifier= ICEXmlUtil.getNodeValue(currentNode).trim();
          if(identifier.length()==0)
          {
            throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/IDENTIFIER\" field value is empty in the \""+configurationFilePath+"\" configuration file.");
          }
          // check to see if this is the source group you are
          // looking for, if it is not then ignore it.
          if(!sourcesGroupIdentifier.equals(identifier))
          {
              // A non-matching identifier ends parsing at once, so a group that is not wanted is
              // never checked for a missing NAME.
              return false;
          }
          sourcesGroupData.setIdentifier(identifier);
          foundSourcesGroup=true;
        }
        else if("NAME".equals(currentNodeName))
        {
          String name= ICEXmlUtil.getNodeValue(currentNode).trim();
          if(name.length()==0)
          {
            throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/NAME\" field value is empty in the \""+configurationFilePath+"\" configuration file.");
          }
          sourcesGroupData.setName(name);
        }
        else if("SOURCES".equals(currentNodeName))
        {
          parseSources((Element)currentNode,configurationFilePath, sourcesGroupData);
        }
      }
    }
    if(foundSourcesGroup)
    {
        // The group is added before the checks below, so a matching group with no NAME stays added
        // even though an exception is thrown afterwards.
        parent.getSourcesGroupsData().addGroup(sourcesGroupData);
    }
    if(sourcesGroupData.getIdentifier()== null)
    {
      throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/IDENTIFIER\" field is missing from the \""+configurationFilePath+"\" configuration file.");
    }
    if(sourcesGroupData.getName()== null)
    {
      throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/NAME\" field is missing from the \""+configurationFilePath+"\" configuration file.");
    }
    return foundSourcesGroup;
  }

  /**
   * Parse the <SOURCES> node to extract the sources list.
   * It is called from the parseGroup method.
   * @param sourcesNode the <SOURCES> node
   * @param configurationFilePath the Sources configuration file
   * @exception Exception thrown when cannot parse sources
   */
  private void parseSources(Element sourcesNode, String configurationFilePath, SourcesGroupData sourcesGroupData) throws Exception
  {
    List<String> sourcesIdentifiers= new ArrayList<String>();

    // With SOURCE_ID set, only that one identifier is kept, and only if it appears in the group.
    String givenSourceID= (String)parent.getActionParameters().get(SOURCE_ID_ACTION);

    for(Node currentNode=sourcesNode.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
    {
      if(currentNode.getNodeType()==1)
      {
        String currentNodeName= currentNode.getNodeName();


        if("IDENTIFIER".equals(currentNodeName))
        {
          String identifier= ICEXmlUtil.getNodeValue(currentNode).trim();
          if(identifier.length()==0)
          {
              throw new IOException("Invalid \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/SOURCES/IDENTIFIER\" field value is empty in the \""+configurationFilePath+"\" configuration file.");
          }
          if(givenSourceID ==null || givenSourceID.equals(identifier))
          {
            sourcesIdentifiers.add(identifier);
          } else continue;
          // The first match ends the scan, so a given SOURCE_ID gives at most one identifier.
          if ( givenSourceID != null ) break;
        }
      }
    }
    if(sourcesIdentifiers.size()==0)
    {
        return;
    }

    // A missing handler or class name leaves the group with no sources and raises no error.
    DataModuleMap selectedSourcesHandler = parent.getSourcesHandler();

    // check to see if sources handler is set, if not then return a blank sources list

    if ( selectedSourcesHandler == null )
    {
        return;
    }

    String className=selectedSourcesHandler.getClassName();

    if(className==null || className.trim().length()==0)
    {
        return;
    }

    SourcesData sources= new SourcesData();

    SourcesHandler sourcesHandler=null;
    Class<SourcesHandler> sourcesHandlerClass=null;



    try
    {
        // The handler class is loaded by name and must have a public constructor that takes a
        // single SourcesData argument.
        sourcesHandlerClass=(Class<SourcesHandler>)Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
        throw new Exception("Sources Handler class " + className + " cannot be loaded: " + e.getMessage());
    }
    try
    {
      Class<?>[] intArgsClass =  {SourcesData.class};
      Object[] initHandlerParameters = { sources };

      Constructor<?> intArgsConstructor = sourcesHandlerClass.getConstructor(intArgsClass);
      // The handler fills the sources object passed to its constructor, which is read after
      // filter() returns.
      sourcesHandler=(SourcesHandler)intArgsConstructor.newInstance(initHandlerParameters);
    }
    catch(Exception e)
    {
        throw new Exception("Sources Handler class " + className + " cannot be instantiated: " + e.getMessage());
    }

    // setting the configurationParameters into the module handler
    sourcesHandler.setConfigurationParameters(selectedSourcesHandler.getConfigurationParameters());
    // setting the parent web context into the handler
    sourcesHandler.setParentWebContext(parent.getParentWebContext());
    // adding the sources identifiers list action parameter
    sourcesHandler.getActionParameters().put(SourcesFilterXml.SOURCES_IDENTIFIERS_LIST_ACTION_PARAMETER,sourcesIdentifiers);
    // filter the sources and build the sources list
    sourcesHandler.filter();


    // When no requested source resolves, the group keeps no sources object.
    if(sources==null || sources.getSourcesList().size()==0)
    {
        return;
    }
    sourcesGroupData.setSources(sources);
  }
}
