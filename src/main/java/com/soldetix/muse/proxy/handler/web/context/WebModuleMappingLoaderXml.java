package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Will load a WebModuleMapping in a generic way using all of the other RequestMappingLoaderXml methods
 * <p/>
 * In addition a new PARAMETERS section can hold particular configuration for each RequestMapping.
 * <pre>
 *     &lt;MAPPINGS&gt;
 *     ...
 *     &lt;MAPPING&gt;
 *         &lt;RULE&gt;
 *         ...
 *         &lt;/RULE&gt;
 *         &lt;ACTION&gt;
 *         ...
 *         &lt;/ACTION&gt;
 *         &lt;PARAMETERS&gt;
 *              &lt;WEB_MODULE_IDENTIFIER&gt;CLASS&lt;/WEB_MODULE_IDENTIFIER&gt;
 *         &lt;/PARAMETERS&gt;
 *     &lt;/MAPPING&gt;
 *     ...
 *     &lt;/MAPPINGS&gt;
 * </pre>
 */

public class WebModuleMappingLoaderXml extends RequestMappingLoaderXml
{
  private WebModuleMapping currentRequestMapping = null;

  public WebModuleMappingLoaderXml(WebModuleMapping requestMapping)
  {
    super(requestMapping);
    this.currentRequestMapping = requestMapping;
  }

  @Override
  public void load() throws Exception
  {
    // The base class loads RULE and ACTION first; then the same configuration element is scanned
    // again for the PARAMETERS children.
    super.load();

    for (Node currentNode = this.configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();

        if ("PARAMETERS".equals(currentNodeName))
        {
          loadCustomWebModuleMappingParametersElement((Element) currentNode);
        }
      }
    }
  }

  /**
   * Only WEB_MODULE_IDENTIFIER inside PARAMETERS is read, and other elements are ignored. If it
   * repeats or several PARAMETERS blocks appear, the last value wins.
   */
  public void loadCustomWebModuleMappingParametersElement(Element customParametersElement)
  {
    for (Node currentNode = customParametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();

        if ("WEB_MODULE_IDENTIFIER".equals(currentNodeName))
        {
          this.currentRequestMapping.setWebModuleIdentifier(ICEXmlUtil.getNodeValue(currentNode));
        }
      }
    }
  }
}
