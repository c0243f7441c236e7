package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents metaData information for saved searches from the workroom area.
 */
public class ICESavedSearchMetaData extends ICEWorkroomItemMetaData {

  /**
   * Creates an empty <code>ICESavedSearchMetaData</code> object.
   */
  public ICESavedSearchMetaData() {
    super(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE);
  }

  /**
   * No creation date, description or query is kept; position stays at the base default.
   */
  public ICESavedSearchMetaData(String identifier, String name, boolean visible, boolean temporary) {
    super(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, identifier, null, visible, temporary, name, null, null);
  }

  public ICESavedSearchMetaData(String identifier, String name, int position, boolean visible, boolean temporary) {
    super(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, identifier, null, visible, temporary, name, null, null);
    this.position = position;
  }

  @Override
  public void setIdentifier(String id) {
    this.identifier = id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Return the corresponding element representation of the object for a given document.
   *
   * @param doc the document to be used as a base for the element creation.
   * @return the corresponding element representation of the object for the given document.
   */
  @Override
  public Element toElement(Document doc) {

      if(doc == null) doc = ICEXmlUtil.createXmlDocument();

      Element savedSearchElement = doc.createElement(ICEWorkroomItemFactory.getMetaDataTag(resourceType));

      savedSearchElement.setAttribute("identifier", getIdentifier());
      savedSearchElement.setAttribute("name", getName());
      // Position is always written, so parse normally finds a number here.
      savedSearchElement.setAttribute("position", Integer.toString(position));
      savedSearchElement.setAttribute("visible", Boolean.toString(visible));
      savedSearchElement.setAttribute("temporary", Boolean.toString(temporary));
      return savedSearchElement;
  }

  /**
   * Parses the provided document and returns an array of objects of the corresponding results.
   *
   * @param indexDocument the document to be parsed.
   * @return an array of objects of the corresponding results.
   */
    @Override
    public ICEWorkroomItemMetaData[] parse(Document indexDocument) {
      Vector<ICEWorkroomItemMetaData> results = new Vector<ICEWorkroomItemMetaData>();

      Element root = indexDocument.getDocumentElement();

      NodeList savedSearchesList = root.getElementsByTagName(ICEWorkroomItemFactory.getMetaDataTag(resourceType));
      int ssNum = savedSearchesList.getLength();

      // Position is declared outside the loop on purpose, so a missing value carries on from the
      // previous element.
      String id, name, positionStr;
      // Starting at 0 makes the first entry without a position get 1.
      int position = 0;
      boolean visible, temporary;

      for (int i=0; i<ssNum; i++){
        try{
          Element currentElement = (Element)savedSearchesList.item(i);

          id = currentElement.getAttribute("identifier");
          name = currentElement.getAttribute("name");
          positionStr = currentElement.getAttribute("position");
          visible = Boolean.valueOf(currentElement.getAttribute("visible"));
          temporary = Boolean.valueOf(currentElement.getAttribute("temporary"));

          // Without a usable stored position, continue from the previous one
          if (positionStr != null && positionStr.trim().length() != 0){
            try{
              position = Integer.parseInt(positionStr);
            }catch (NumberFormatException nfe) {
              position++;
            }
          }else{
            position++;
          }
          ICEWorkroomItemMetaData ss = new ICESavedSearchMetaData(id, name, position, visible, temporary);
          results.add(ss);
        }catch (Exception e){
          // A malformed element is skipped, and the position counter does not advance for it.
          continue;
        }
      }
      ICEWorkroomItemMetaData[] meta = null;

      if (results.size() > 0) {
          meta = new ICEWorkroomItemMetaData[results.size()];
          results.copyInto(meta);
      } else {
          meta = new ICEWorkroomItemMetaData[0];
      }
      return meta;
    }

}
