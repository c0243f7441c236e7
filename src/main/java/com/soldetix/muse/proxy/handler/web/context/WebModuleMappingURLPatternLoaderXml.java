package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used as a loader for loading XML configurations
 * for a certain Web Module URL pattern Mapping.
 *
 */
public class WebModuleMappingURLPatternLoaderXml extends WebModuleMappingLoaderXml
{
  /**
   * Kept with its concrete type so URL patterns can be added without casting the base mapping.
   */
  private WebModuleMappingURLPattern currentRequestMapping = null;

  /**
   * A mandatory constructor, which initializes the class structure.
   *
   * @param  requestMapping  the WebModuleMapping to be set up.
   */
  public WebModuleMappingURLPatternLoaderXml(WebModuleMappingURLPattern requestMapping)
  {
    super(requestMapping);
    currentRequestMapping = requestMapping;
  } // end of WebModuleMappingURLPatternLoaderXml()

  /**
   * This method is used to load the Web module mapping URL pattern configuration from the XML configuration object.
   */
  @Override
  public void load() throws Exception
  {
    // Base settings are loaded first; the custom parameters are read from the same configuration
    // element afterwards.
    super.load();
    // load the custom parameters
    loadCustomParameters(configurationElement);
  } // end of load()

  /**
   * This method is used to load the Web module mapping URL pattern custom parameters from the XML configuration object.
   */
  private void loadCustomParameters(Element customParametersElement)
  {
    // Every PARAMETERS child is read, so patterns from several PARAMETERS blocks are merged in
    // document order.
    Node currentNode = customParametersElement.getFirstChild();
    String currentNodeName = null;
    while(currentNode != null)
    {
      // Text, comment and other non-element nodes are skipped.
      if(currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();
        if("PARAMETERS".equals(currentNodeName))
        {
          loadCustomRequestMappingWebURLPatternParametersElement((Element)currentNode);
        } // end if parameters
      } // end if element type
      currentNode = currentNode.getNextSibling();
    }// end while
  } // end of loadCustomParameters()

  /**
   * This method loads a CustomRequestMappingWebURLPattern from the parameters Element.
   *
   * @param customParametersElement the parameters Element
   */
  private void loadCustomRequestMappingWebURLPatternParametersElement(Element customParametersElement)
  {
    // for each child element of the parameters element
    Node currentNode = customParametersElement.getFirstChild();
    // Only URL_PATTERN children count; other parameter names are ignored here.
    String currentNodeName = null;
    while(currentNode != null)
    {
      if(currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();
        if("URL_PATTERN".equals(currentNodeName))
        {
          // Patterns are added in document order, and that order is the order in which they are
          // tried.
          currentRequestMapping.addUrlPatternToList(ICEXmlUtil.getNodeValue(currentNode));
        } // end if URL pattern
      } // end if element type
      currentNode = currentNode.getNextSibling();
    }// end while
  } // end of loadCustomRequestMappingWebURLPatternParametersElement()

} // end of class WebModuleMappingURLPatternLoaderXml
