package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.application.sources.model.AlphabeticView;
import com.soldetix.muse.proxy.application.sources.model.Area;
import com.soldetix.muse.proxy.application.sources.model.Category;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides the functionality for filter the Sources Configuration Data from a Configuration file. The Configuration file is a XML file.
 * <p>
 * Only the data about the requested list of sources is returned.
 * </p>
 */
public class SourcesFilterXml 
{
  /** This constant specify the name of the Sources Identifiers 
   * List Action Parameters in the Action Paramters HashMap object.
   * */
  public final static String SOURCES_IDENTIFIERS_LIST_ACTION_PARAMETER="SOURCES_IDENTIFIERS_LIST";
  
  /** A reference to the parent object of type SourcesHandlerXml. */
  private SourcesHandlerXml parent = null;

  /** The list of sources indentifiers for which the data is requested. */
  private List<String> sourcesIdentifiersList = null;


  /**
   * Creates a new SourcesFilterXml instance.
   * 
   * @param parent the parent class.
   */
  public SourcesFilterXml(SourcesHandlerXml parent)
  {
    this.parent = parent;
  }

  /**
   * This method permits the filtering of the Sources data from a XML configuration file.
   * @param configurationFilePath the configuration file full path
   * @exception Exception thrown when the configuration file cannot be found or parsed
   */
  public void filter(String configurationFilePath) throws Exception
  {
    if(parent.getActionParameters()!=null)
    {
      // A missing action parameter leaves the list null, and then parseSources loads no sources at
      // all.
      sourcesIdentifiersList=(List<String>)parent.getActionParameters().get(SOURCES_IDENTIFIERS_LIST_ACTION_PARAMETER);
    }
    if(configurationFilePath==null)
    {
      throw new IOException("Invalid Sources configuration file: \"null\".");
    }
    String configurationFileFullPath= parent.getParentWebContext().resolveVariables(configurationFilePath);
    File configurationFile= new File(configurationFileFullPath);
        
    if(configurationFile==null || !configurationFile.exists()) 
    {
      throw new IOException("The Sources configuration file: \""+configurationFileFullPath+"\" cannot be found.");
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
    Element documentRootElement = configurationDocument.getDocumentElement();
    // The unresolved path is passed on, so log messages show the path as it was configured and
    // findDuplicates resolves it again.
    parseRootElement(documentRootElement,configurationFilePath);
  }

  
  /**
   * Parses the elements from the ICE-CONFIG root of the configuration document.
   * @param rootElement the ICE-CONFIG root of the configuration document.
   * @param configurationFilePath the configuration file full path
   * @exception Exception thrown when cannot filter
   */
  private void parseRootElement(Element rootElement, String configurationFilePath) throws Exception
  {
      
    // AREAS is only remembered here and parsed after the loop, because areas look up sources that
    // parseSources fills, and SOURCES may come after AREAS in the file.
    Element areasElement = null;
    for(Node currentNode=rootElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
    {
      if(currentNode.getNodeType()==1)
      {
        String currentNodeName= currentNode.getNodeName();
        if("SOURCES".equals(currentNodeName)) 
        {
            parseSources((Element)currentNode,configurationFilePath);
        }
        else
            if("AREAS".equals(currentNodeName)) 
            {
                areasElement = (Element) currentNode;
            }
            else
                if("CATEGORY_FORM".equals(currentNodeName)) 
                {
                    parent.getSourcesData().setCategoryForm(ICEXmlUtil.getNodeValue(currentNode));
                }
                else
                    if("MAIN_FORM".equals(currentNodeName)) 
                    {
                        parent.getSourcesData().setMainForm(ICEXmlUtil.getNodeValue(currentNode));
                    }

      }
    }

        if ( areasElement != null ) {
            List<Area> areas = parseAreas(areasElement, configurationFilePath);
            // With no requested identifiers parseAreas returns null, which is then stored as the
            // areas list.
            if ( areas != null ) findDuplicates(areas, configurationFilePath);
            parent.getSourcesData().setAreas(areas);
            String defaultArea = areasElement.getAttribute("default");
            // getAttribute gives an empty string when the attribute is absent, and the current
            // default area is left as it was.
            if ( defaultArea!=null && !defaultArea.isEmpty()) parent.getSourcesData().setDefaultArea(defaultArea);
        }
  }

    /**
     * Parser for the <AREAS>
     *
     * <AREAS>
     *     <AREA/>
     * </AREAS/>
     * ...
     *
     * @param areasElement the areas section, containing areas
     * @param configurationFilePath the configuration file full path
     *
     * @return list of areas defined in the configuration file
     * @exception Exception thrown when cannot parse the area
     */
    private List<Area> parseAreas(Element areasElement, String configurationFilePath) throws Exception
    {
        // An empty or absent request produces no areas at all, not an empty list.
        if ( sourcesIdentifiersList==null || (sourcesIdentifiersList.size() == 0))
        return null;
  
        List<Area> areas = new ArrayList<Area>();
        for(Node currentNode=areasElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
        {
            if(currentNode.getNodeType()==1)
            {
                String currentNodeName= currentNode.getNodeName();
                if("AREA".equals(currentNodeName))
                {
                    if ( ((Element)currentNode).getAttribute("type").equals("alphabetic")) {

                        String unCat = ((Element)currentNode).getAttribute("unCategorized");

                        /* get sources */
                        List<SourceData> sources = new ArrayList<SourceData>( parent.getSourcesData().getSourcesList());
                        /* removes the hiden element */
                        for ( int i = 0; i < sources.size(); i ++) {
                            if ( sources.get(i).isHide()) {
                                sources.remove(i);
                                // The index steps back after a removal so the element moved into
                                // slot i is checked too.
                                i--;
                            }
                        }

                        Area alpha = AlphabeticView.getAlphabeticArea(Boolean.valueOf(((Element)currentNode).getAttribute("index")),
                                                  ((Element)currentNode).getAttribute("id"),
                                                  ((Element)currentNode).getAttribute("name"),
                                                  ((Element)currentNode).getAttribute("image"),
                                                   sources,
                                                   unCat);

                        // An alphabetic area with no categories is dropped; plain areas are always
                        // kept, even when they are empty.
                        if ( alpha.getCategories().size() > 0) areas.add(alpha);
                    } else {

                        Area area = new Area();
                        area.setId(((Element)currentNode).getAttribute("id"));
                        area.setName(((Element)currentNode).getAttribute("name"));
                        area.setImage(((Element)currentNode).getAttribute("image"));
                        area.setIndex(Boolean.valueOf(((Element)currentNode).getAttribute("index")));
                        area.setForm(Boolean.valueOf(((Element)currentNode).getAttribute("form")));
                        area.setCategories(parseCategories((Element)currentNode));

                        areas.add(area);
                    }
                }
            }
        }
        return areas;
    }

    /**
     * Parser for <CATEGORY>
     *
     * <CATEGORY>
     *
     *     <CATEGORY/>
     *</CATEGORY>
     * <CATEGORY/>
     * and other values
     *
     * {@see Area}
     *
     * @param areaElement the current area that contains the category
     * @return list of <CATEGORY> defined <CATEGORY/>
     * @throws Exception thrown when cannot parse the category
     */
    private List<Category> parseCategories(Element areaElement) throws Exception
    {
        List<Category> categories = new ArrayList<Category>();

        for(Node currentNode=areaElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
        {
            if(currentNode.getNodeType()==1)
            {
                String currentNodeName= currentNode.getNodeName();
                if("CATEGORY".equals(currentNodeName))
                {
                    Category ctg = parseCategory((Element)currentNode);
                    /* keep only categories that have sources or subcategories */
                    if ( (ctg.getSources() != null && ctg.getSources().size() > 0) || (ctg.getCategories() != null && ctg.getCategories().size() > 0)) {

                        categories.add(ctg);
                    }
                }
            }
        }

        return categories;
    }

    /**
     * Parser for the <CATEGORY>
     *
     * @param categoryElement the current category to parse
     * @return the parsed category
     * @throws Exception thrown when cannot parse the category
     */
    private Category parseCategory(Element categoryElement) throws Exception
    {
        Category ctg = new Category();
        ctg.setId(categoryElement.getAttribute("id"));
        ctg.setName(categoryElement.getAttribute("name"));
        ctg.setImage(categoryElement.getAttribute("image"));

        List<SourceData> sources = new ArrayList<SourceData>();
        List<Category> categories = new ArrayList<Category>();

        for(Node currentNode=categoryElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
        {
            if(currentNode.getNodeType()==1)
            {
                String currentNodeName= currentNode.getNodeName();
                if("LINK".equals(currentNodeName))
                {
                    SourceData srcDt= null;

                    // A LINK whose identifier is not among the loaded, non-hidden sources is
                    // silently ignored.
                    if ((srcDt = getSourceDataById(ICEXmlUtil.getNodeValue(currentNode).trim())) != null) {
                        /* if source not hide */ if ( !srcDt.isHide())  sources.add(srcDt);
                    }

                }  else
                if("CATEGORY".equals(currentNodeName))
                {
                    categories.add(parseCategory((Element)currentNode));
                }
            }
        }

        ctg.setSources(sources);

        // Categories is left null when there are no subcategories, which is why callers check
        // getCategories for null.
        if ( categories.size() > 0) {

            ctg.setCategories(categories);
        }

        return ctg;
    }

    private SourceData getSourceDataById(String id) {

        // Only sources already loaded by parseSources can match, so links to unrequested sources
        // resolve to null.
        for ( SourceData sourceData : parent.getSourcesData().getSourcesList()) {
            /* the first matching source that is not hidden */
            if ( sourceData.getIdentifier().equals(id) && !sourceData.isHide()) {
                return sourceData;
            }
        }
        return null;
    }

  /**
   * Parse the <SOURCES> tag for configuration elements.
   * @param sourcesElement the <SOURCES> that will be parsed.
   * @param configurationFilePath the configuration file full path
   * @exception Exception thrown when cannot Parse
   */
  private void parseSources(Element sourcesElement, String configurationFilePath) throws Exception
  {
    // With a null identifiers list this stays the immutable empty set, so the first SOURCE element
    // breaks the loop and no source is parsed.
    Set<String> sourcesIdentifiers = Collections.EMPTY_SET;
    // restrict parsing to the requested sources
    if (sourcesIdentifiersList != null)
    {
      // A copy is taken because parseSource removes each identifier once it is matched, so the
      // caller's list is never changed.
      sourcesIdentifiers = new HashSet(sourcesIdentifiersList);
    }

    Map<String, SourceData> sourceDataList = new HashMap<String, SourceData>();

    int pos = 0;
    for(Node currentNode=sourcesElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
    {
      if(currentNode.getNodeType()==1)
      {
        String currentNodeName= currentNode.getNodeName();
        if("SOURCE".equals(currentNodeName)) 
        {
          // Every requested identifier has already been found and removed, so any SOURCE elements
          // that follow are skipped.
          if (sourcesIdentifiers.isEmpty())
          {
              break; // stop processing when finished
          }
          parseSource((Element)currentNode,configurationFilePath,sourceDataList,sourcesIdentifiers,pos);

          // pos counts every SOURCE element reached, skipped ones included, so a default code
          // follows the element's position in the file and not its rank among the matches.
          pos ++;
        }
      }
    }

    // Only reachable with a null list, where nothing was parsed; the early return leaves the
    // sources list untouched.
    if (sourcesIdentifiersList == null)
    {
        return;
    }

    // adds the sources in the order of the requested identifiers list

    for (int i=0, j=sourcesIdentifiersList.size();i<j;i++)
    {
        // Requested identifiers missing from the file are skipped; listing an identifier twice
        // adds the same SourceData twice.
        SourceData sd = sourceDataList.get(sourcesIdentifiersList.get(i));
        if ( sd != null )
        {
            parent.getSourcesData().addSource(sd);
        }
    }

  }

  /**
   * Parse a <SOURCE> tag for configuration elements.
   * @param sourceElement the <SOURCE> that will be parsed.
   * @param configurationFilePath the configuration file full path
   * @exception Exception thrown when cannot Parse
   */
  private void parseSource(Element sourceElement,String configurationFilePath, Map<String, SourceData> sourceDataList, Set<String> sourcesIdentifiers, int pos) throws Exception
  {
    SourceData currentSource= new SourceData();
    SourceModuleData sourceModule = new SourceModuleData();
    Map<String, String> parameters = null;
    for(Node currentNode=sourceElement.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
    {
      if(currentNode.getNodeType()==1)
      {
        String currentNodeName= currentNode.getNodeName();
        if("IDENTIFIER".equals(currentNodeName)) 
        {
          String identifier= ICEXmlUtil.getNodeValue(currentNode).trim();
          if(identifier.length()==0) 
          {
            MuseProxy.getLog().log(ICELog.ERROR,this,"The \"/ICE-CONFIG/SOURCES/SOURCE/IDENTIFIER\" field value is empty in the \""+configurationFilePath+"\" configuration file.");
          }
          // An identifier that is not requested, or is requested but was already matched and
          // removed, ends parsing of this SOURCE, so only the first SOURCE with a given identifier
          // is kept.
          if(!sourcesIdentifiers.contains(identifier))
          {
            return; // not interested
          }
          else
          {
            // The code defaults to the element position; for example, the third SOURCE element in
            // the file gets code 2 when "code" is absent or not an integer.
            int code = pos;
            String codeStr = ((Element)currentNode).getAttribute("code");
            // getAttribute returns an empty string for an absent attribute, which Integer.valueOf
            // rejects, so the fallback to pos is handled in the catch.
            if (codeStr != null )
            {
                try
                {
                    code =  Integer.valueOf(codeStr);
                }
                catch (NumberFormatException e)
                {
                    code = pos;
                }

            }
            // Removing the identifier shrinks the shared set, which parseSources checks to stop
            // the scan early.
            sourcesIdentifiers.remove(identifier);
            currentSource.setIdentifier(identifier);
            currentSource.setCode(code);
          }

        }
        else
          if("NAME".equals(currentNodeName)) 
          {
            String name= ICEXmlUtil.getNodeValue(currentNode).trim();
            currentSource.setName(name);
          }
          else
            if("DESCRIPTION".equals(currentNodeName)) 
            {
              String description= ICEXmlUtil.getNodeValue(currentNode).trim();
              currentSource.setDescription(description);
            }

            else
              if("MODULE".equals(currentNodeName)) 
              {
                parseModule(sourceModule, (Element)currentNode,configurationFilePath);
                // The same SourceModuleData instance is reused, so several MODULE elements merge
                // into one module, with later values overwriting earlier ones.
                currentSource.setModule(sourceModule);
              } 
              else
                if("IMAGE".equals(currentNodeName)) 
                {
                  String image= ICEXmlUtil.getNodeValue(currentNode).trim();
                  currentSource.setImage(image);
                } else
                      if("HIDE".equals(currentNodeName))
                {
                  currentSource.setHide(Boolean.valueOf(ICEXmlUtil.getNodeValue(currentNode).trim()));
                }
                else
                if("ATTRIBUTE".equals(currentNodeName))
                {
                    currentSource.setAttribute(((Element)currentNode).getAttribute("name"), ICEXmlUtil.getNodeValue(currentNode).trim());
                }
                else
                if("PARAMETER".equals(currentNodeName))
                {
                    // Parameters are kept in document order; a repeated name keeps its first
                    // position but takes the last value.
                    if (parameters == null) parameters = new LinkedHashMap<String, String>();
                    parameters.put(((Element)currentNode).getAttribute("name"),ICEXmlUtil.getNodeValue(currentNode).trim());

                }
      }
    } 

    // A SOURCE without an IDENTIFIER element is logged but never stored.
    if ( currentSource.getIdentifier() != null )
    {
        sourceDataList.put(currentSource.getIdentifier(),currentSource);
    }
    if ( currentSource.getName() == null )
    {
      currentSource.setName("");
      MuseProxy.getLog().log(ICELog.ERROR,this,"The \"/ICE-CONFIG/SOURCES/SOURCE/NAME\" field is missing from the \""+configurationFilePath+"\" configuration file.");
    }
    if ( currentSource.getIdentifier() == null )
    {
      MuseProxy.getLog().log(ICELog.ERROR,this,"The \"/ICE-CONFIG/SOURCES/SOURCE/IDENTIFIER\" field is missing from the \""+configurationFilePath+"\" configuration file.");
    }
    if ( currentSource.getModule() == null )
    {
      MuseProxy.getLog().log(ICELog.ERROR,this,"The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE\" field is missing from the \""+configurationFilePath+"\" configuration file.");
    }

    if ( parameters != null )
    {
        // Parameters are set after the loop, so PARAMETER elements apply even when they come
        // before MODULE, and even when no MODULE element exists.
        sourceModule.setParameters(parameters);
    }      
  }
    
  /**
   * Parse a <SOURCE><MODULE> tag for configuration elements.
   * @param sourceModule the <MODULE> that will be parsed.
   * @param moduleNode the <MODULE> node that will be parsed.
   * @param configurationFilePath the configuration file full path
   * @exception Exception thrown when cannot Parse
   */
  private void parseModule(SourceModuleData sourceModule, Element moduleNode,String configurationFilePath) throws Exception
  {
    for(Node currentNode=moduleNode.getFirstChild();currentNode!=null;currentNode=currentNode.getNextSibling())
    {
      if(currentNode.getNodeType()==1)
      {
        String currentNodeName= currentNode.getNodeName();
        if("CLASS".equals(currentNodeName)) 
        {
          String className= ICEXmlUtil.getNodeValue(currentNode).trim();
          if(className.length()==0) 
          {
            MuseProxy.getLog().log(ICELog.ERROR,this,"The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CLASS\" field value is empty in the \""+configurationFilePath+"\" configuration file.");
          }
          sourceModule.setModuleClassName(className);
        }
        else
          if("CONFIGURATION_FILE".equals(currentNodeName)) 
          {
            String moduleConfigurationFilePath = ICEXmlUtil.getNodeValue(currentNode).trim();
            if(moduleConfigurationFilePath.length()==0) 
            {
              MuseProxy.getLog().log(ICELog.ERROR,this,"The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CONFIGURATION_FILE\" field value is empty in the \""+configurationFilePath+"\" configuration file.");
            }    
            // resolve the configuration file path
            moduleConfigurationFilePath = parent.getParentWebContext().resolveVariables(moduleConfigurationFilePath);  
            sourceModule.setConfigurationFilePath(moduleConfigurationFilePath);
          }
      }
    }
    if ( sourceModule.getModuleClassName() == null )
    {
      MuseProxy.getLog().log(ICELog.ERROR,this,"The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CLASS\" field is missing from the \""+configurationFilePath+"\" configuration file.");
    }
    if ( sourceModule.getConfigurationFilePath() == null )
    {
      MuseProxy.getLog().log(ICELog.ERROR,this,"The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CONFIGURATION_FILE\" field is missing from the \""+configurationFilePath+"\" configuration file.");
    }    

  }

    /**
     * Check if ids for areas and categories aren't duplicates.
     *
     * @param areas the list of areas to check
     * @param configurationFilePath the path to configuration file
     */
    public void findDuplicates(List<Area> areas, String configurationFilePath) {
        // One set holds both area and category ids, so an area sharing an id with a category is
        // reported too. Nested categories are not checked, and duplicates are only reported, never
        // removed.
        Set<String> set = new HashSet<String>();
        for (Area area : areas) {
            if (!set.add(area.getId())) {
                String error = "In AREAS section, the id " + area.getId() + " is duplicated in " +
                        parent.getParentWebContext().resolveVariables(configurationFilePath) + " configuration file.";
                 MuseProxy.getLog().log(ICELog.WARNING, this, error);
                 System.err.println(error);
            }

            List<Category> categories = area.getCategories();
            for (Category category : categories) {
                if(!set.add(category.getId())) {
                     String error = "In AREAS section, the id " + category.getId() + " is duplicated in " +
                             parent.getParentWebContext().resolveVariables(configurationFilePath) + " configuration file.";
                    MuseProxy.getLog().log(ICELog.WARNING, this, error);
                    System.err.println(error);
                }
            }
        }
    }
}
