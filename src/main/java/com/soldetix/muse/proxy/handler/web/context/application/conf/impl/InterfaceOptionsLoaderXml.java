/*
 * Reads interface options from an XML file into the data object held by the parent handler. load()
 * resolves variables in the path, checks that the file exists and parses it. It then walks the
 * root's direct children: DISPLAY_TYPE, PER_PAGE, SORT_BY and SORT_DIRECTION each may set a
 * default from their default attribute and append their VALUE children to the matching list. Other
 * elements are ignored. After the walk, all four lists must be non-empty, or loading fails.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InterfaceOptionsLoaderXml {

  private InterfaceOptionsHandlerXml parent = null;

  public InterfaceOptionsLoaderXml(InterfaceOptionsHandlerXml parent) {
    this.parent = parent;
  }

  /**
   * Throws IOException for a null path, a missing file or XML that cannot be parsed, carrying the
   * parser's message in the last case.
   */
  public void load(String configurationFilePath) throws Exception {
    if(configurationFilePath == null) throw new IOException("Invalid Interface Options configuration file: \"null\".");

    // Variables are resolved before the existence check, so error messages show the resolved path.
    configurationFilePath = parent.getParentWebContext().resolveVariables(configurationFilePath);
    File configurationFile = new File(configurationFilePath);

    if(configurationFile == null || !configurationFile.exists()) throw new IOException("Invalid Interface Options configuration file: \"" + configurationFilePath + "\".");

    Document configurationDocument = null;
    try {
      configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
    } catch (Exception e) {
       throw new IOException("Invalid \"" + configurationFilePath + "\" XML Interface Options configuration file: " + e.getMessage());
    }

    Element documentRootElement = configurationDocument.getDocumentElement();
    parseRootElement(documentRootElement,configurationFilePath);
  }

  /**
   * Lists are appended to, not cleared, so loading twice into the same data object adds each value
   * again. The getters for the four lists must return non-null lists, since values are added to
   * them directly.
   */
  private void parseRootElement(Element element,String configurationFilePath) throws Exception {
    Node currentNode = element.getFirstChild();
    while (currentNode != null) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();

        if ("DISPLAY_TYPE".equals(currentNodeName)) {
          // Without a default attribute the data object's existing default is kept; with one, it
          // is overwritten, and a later section of the same name overwrites it again.
          Node defautAttr = currentNode.getAttributes().getNamedItem("default");
          if (defautAttr!=null) parent.getInterfaceOptionsData().setDefaultDisplayType(defautAttr.getNodeValue());
          loadInterfaceOptionSection((Element)currentNode,parent.getInterfaceOptionsData().getDisplayTypes());

        } else if ("PER_PAGE".equals(currentNodeName)) {
           Node defautAttr = currentNode.getAttributes().getNamedItem("default");
          if (defautAttr!=null) parent.getInterfaceOptionsData().setDefaultPerPage(defautAttr.getNodeValue());
          loadInterfaceOptionSection((Element)currentNode,parent.getInterfaceOptionsData().getPerPages());

        } else if ("SORT_BY".equals(currentNodeName)) {

          Node defautAttr = currentNode.getAttributes().getNamedItem("default");
          if (defautAttr!=null) parent.getInterfaceOptionsData().setDefaultSortBy(defautAttr.getNodeValue());
          loadInterfaceOptionSection((Element)currentNode,parent.getInterfaceOptionsData().getSortBy());

        }else if ("SORT_DIRECTION".equals(currentNodeName)) {
          Node defautAttr = currentNode.getAttributes().getNamedItem("default");
          if (defautAttr!=null) parent.getInterfaceOptionsData().setDefaultSortDirection(defautAttr.getNodeValue());
          loadInterfaceOptionSection((Element)currentNode,parent.getInterfaceOptionsData().getSortDirections());

        }
      }
      currentNode = currentNode.getNextSibling();
    }

    // These checks run after the whole walk, so a section may appear in any order or more than
    // once; a section present but holding only blank VALUE elements fails just as a missing one
    // does.
    List<String> displayTypes = parent.getInterfaceOptionsData().getDisplayTypes();
    if (displayTypes==null || displayTypes.size()==0) throw new Exception("The '" + "ICE-CONFIG/DISPLAY-TYPE" + "' node is missing from the \"" + configurationFilePath + "\" configuration file.");

    List<String> perPages = parent.getInterfaceOptionsData().getPerPages();
    if (perPages==null || perPages.size()==0) throw new Exception("The '" + "ICE-CONFIG/PER-PAGE" + "' node is missing from the \"" + configurationFilePath + "\" configuration file.");

    List<String> sortBy = parent.getInterfaceOptionsData().getSortBy();
    if (sortBy==null || sortBy.size()==0) throw new Exception("The '" + "ICE-CONFIG/SORT-BY" + "' node is missing from the \"" + configurationFilePath + "\" configuration file.");

    List<String> sortDirections = parent.getInterfaceOptionsData().getSortDirections();
    if (sortDirections==null || sortDirections.size()==0) throw new Exception("The '" + "ICE-CONFIG/SORT-DIRECTION" + "' node is missing from the \"" + configurationFilePath + "\" configuration file.");
  }

  /**
   * Only direct VALUE children are read; text, comments and other element names are skipped.
   */
  private void loadInterfaceOptionSection(Element element,List<String> interfaceOptionSection) throws Exception {
    Node currentNode = element.getFirstChild();
    while (currentNode != null) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();
        if ("VALUE".equals(currentNodeName)) {
          String nodeValue = ICEXmlUtil.getNodeValue(currentNode).trim();
          // A VALUE whose text is empty after trimming is skipped; otherwise the text as read,
          // without trimming, is appended. For example, a VALUE of " 10 " adds " 10 " with its
          // spaces.
          if (nodeValue.length() > 0) interfaceOptionSection.add(ICEXmlUtil.getNodeValue(currentNode));
        }
      }
      currentNode = currentNode.getNextSibling();
    }
  }
}
