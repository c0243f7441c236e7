package com.soldetix.muse.factory.infobase.views;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  
 * @see MetaData
 * @see MetaDataField
 */
public class MetaDataFieldXML extends MetaDataField  implements MetaData {
  
	static private String FIELD_METADATA_TAG_NAME = "FIELD";
  
	public MetaDataFieldXML() {
	}
	
	/**
	 * Builds a meta data from the specifications in a DOM element.  
	 * The element must comply with the xml representation of a MetaData of type field.
	 */
  public MetaDataFieldXML( Element element) throws MuseInfoBaseException {
    load( element);
  }

  /**
   * Loads the meta data from the specifications in a DOM element.
   * 
   * @param fieldElement is the root of a DOM MetaData of type field.
   * @throws MuseInfoBaseException
   *  <ul>
   *  <li> if the tag at the root of the DOM is not "FIELD_METADATA_TAG_NAME".
   *  </ul>
   */
  public void load(Element fieldElement) throws MuseInfoBaseException {
    load( fieldElement, FIELD_METADATA_TAG_NAME);
  }
  
  /**
   * Loads the meta data from the specifications in a DOM element.
   * 
   * @param fieldElement is the root of a DOM MetaData of type field.
   * @throws MuseInfoBaseException
   *  <ul>
   *  <li> if the tag at the root of the DOM is not "metaDataTagName".
   *  </ul>
   */
  public void load(Element fieldElement, String metaDataTagName) throws MuseInfoBaseException {
    try  {
      
      
      // Both load paths share this body, so the expected root tag is passed in rather than fixed
      // here.
      if (fieldElement.getNodeName().compareTo(metaDataTagName) != 0)
        throw new MuseInfoBaseException("Not an MetaData Field format.");
      
      NodeList childs = fieldElement.getChildNodes();
      // save the possible field names of the user interface
      int childsLen = childs.getLength();
      for (int i = 0; i < childsLen; i++) {
        Node n = childs.item(i);
        String nodeName = n.getNodeName();
        // Child elements are matched by name; any child that is not a known tag, PROPERTY
        // included, is kept as a custom field and copied back out unchanged by toXMLNode.
        if (nodeName.equals("PATH")) {
          path = ICEXmlUtil.getNodeValue(n);
        } else if (nodeName.equals("DISPLAY_NAME")) {
          name = ICEXmlUtil.getNodeValue(n);
        } else if (nodeName.equals("DESCRIPTION")) {
          description = ICEXmlUtil.getNodeValue(n);
        } else if (nodeName.equals("PARAM_ID")) {
          parameterID = ICEXmlUtil.getNodeValue(n);
        } else if (nodeName.equals("VALUES")) {
          loadValues((Element)n);
        } else if( !nodeName.equals("PROPERTY")) {
         if(customFields == null ) customFields = new ArrayList();
         customFields.add(n);
       }
      }
      
      // getElementsByTagName searches all descendants, so PROPERTY elements nested deeper inside
      // custom children are also picked up as properties.
      NodeList propertiesNodeList = fieldElement.getElementsByTagName("PROPERTY");
      int length = propertiesNodeList.getLength();
      
      for (int k = 0; k < length; k++) {
        Node node = propertiesNodeList.item(k);
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("PROPERTY") ) {
          Element propertyElement = (Element)node;
          String propertyName = propertyElement.getAttribute("name");
          if (propertyName != null) {
            String propertyValue = ICEXmlUtil.getNodeValue(propertyElement);
            this.setProperty(propertyName,propertyValue);
          }
        }
      }
      
      // DOM getAttribute returns an empty string for a missing attribute, so a blank group is
      // stored as null and toXMLNode then leaves the attribute out.
      group = fieldElement.getAttribute("group");
      if( group != null && group.trim().length() == 0 ) {
        group = null;
      }
      
      String editableAttr = fieldElement.getAttribute("edit");
      // Editing is off unless edit is "yes", in any case.
      editable = editableAttr != null && editableAttr.equalsIgnoreCase("yes") ;
      
      String displayAttr = fieldElement.getAttribute("display");
      // Display defaults to on: only a non-empty value other than "yes" turns it off.
      display = displayAttr == null || displayAttr.length() == 0 || displayAttr.equalsIgnoreCase("yes");
      
      String multipleAttr = fieldElement.getAttribute("select");
      multipleValues = multipleAttr != null && multipleAttr.equalsIgnoreCase("multiple") ;
      
      String positionAttr = fieldElement.getAttribute("position");
      if (positionAttr != null && positionAttr.length() != 0) position = Integer.parseInt(positionAttr);
      
      NamedNodeMap nodes = fieldElement.getAttributes();
      int nodesLen = nodes.getLength();
      // Every attribute except edit, display and select, group and position included, is also kept
      // as a custom attribute and written back verbatim on output.
      for ( int i = 0; i < nodesLen; i++) {
        Node n = nodes.item(i);
        String attrname = n.getNodeName();
        if( attrname.equals("edit")); // nothing is done here, this tag si processed above (just a few lines from here)
        else if( attrname.equals("display")); // nothing is done here, this tag si processed above (just a few lines from here)
        else if( attrname.equals("select")); // nothing is done here, this tag si processed above (just a few lines from here)
        else {
          if( customAttributes == null) {
            customAttributes = new HashMap();
          }
          customAttributes.put( attrname, n.getNodeValue());
        }
      }
    
  } catch(NullPointerException e) {
    e.printStackTrace();
    throw new MuseInfoBaseException("Not an MetaData Field format. Null pointer supplied.");
  }
 }
 
 /**
   * Produces the values that the user is allowed to assign to the meta data.
   * <br>(values of a meta data field) <br>
   * Reads the values from a DOM element and poopulates the "this" meta data object with them.
   * <br>
   * DOM tree structure for the values:<br>
   * <div style="margin-left:40px;">
   * &lt;VALUES><br>
   * &nbsp;&nbsp; &lt;VALUE id=...>  value &lt;/VALUE>
   * <br> ...
   * &nbsp;&nbsp; &lt;VALUE id=....> value &lt;/VALUE> <br>
   * &lt;/VALUES>
   * </div>
   * <br>
   * In the above structure, <code>value</code> is the symbolic desciption of the value created by the 
   * user (at the creation of the user's view).
   * Each value has associated a unique id.
   * 
   * @param valuesElement is the parent element for the above structure.
   */
  public void loadValues(Element valuesElement) {
    if (valuesElement != null) {
      NodeList valuesList = valuesElement.getElementsByTagName("VALUE");
      // A TreeMap keeps the values sorted by key, so they are written back in key order, not
      // document order.
      values = new TreeMap();
      int length = valuesList.getLength();
      
      for (int k = 0; k < length; k++) {
        Element valueElement = (Element)valuesList.item(k);
        String valueId = valueElement.getAttribute("id");
        
        // Only the first child node is read, so a value split across several nodes keeps just its
        // first part.
        String value = (valueElement.hasChildNodes()) ? valueElement.getFirstChild().getNodeValue() :
          null;
        if( valueId != null && !valueId.equals("")) {
          values.put(valueId, value);
        } else values.put( value, value);
      }
    }
  }
 
  
 /**
  * @return a DOM representation of the meta data.
  * View is needed to obtain the type info
  */
 public Element toXMLNode(Document doc, UserViewsManager viewsManager) {
   return toXMLNode( doc, viewsManager, FIELD_METADATA_TAG_NAME);
 }
 
 /**
  * @return a DOM representation of the meta data.
  * View is needed to obtain the type info
  */
 protected Element toXMLNode(Document doc, UserViewsManager viewsManager, String metaDataTagName) {
   Element fieldElement = doc.createElement( metaDataTagName);
   
   // edit and display are always written explicitly, so a field that had no display attribute
   // gains display="yes".
   fieldElement.setAttribute("edit", isEditable() ? "yes" : "no");
   fieldElement.setAttribute("display", isDisplay() ? "yes" : "no");
   if( group != null) {
     fieldElement.setAttribute("group", group);
   }
   if( isMultipleValues()) {
    fieldElement.setAttribute("select", "multiple"); 
   }
   
   if( customAttributes != null) {
     Iterator it = customAttributes.keySet().iterator();
     while( it.hasNext()) {
       String attrname = (String)it.next();
       // Custom attributes are written after the standard ones and override them if they share a
       // name, such as group.
       fieldElement.setAttribute( attrname, (String)customAttributes.get(attrname));
     }
   } 
   // position is always written, even when it was never set.
   fieldElement.setAttribute( "position", position + "");
   if (getPath() != null) {
     Element pathElement = ICEXmlUtil.createNode(doc, "PATH",
         getPath());
     fieldElement.appendChild(pathElement);
   }
   Element nameElement = ICEXmlUtil.createNode(doc, "DISPLAY_NAME",
       getName());
   fieldElement.appendChild(nameElement);
   
   if (description != null && description.trim().length() != 0) {
     Element descriptionElement = ICEXmlUtil.createNode(doc, "DESCRIPTION",
         getDescription());
     fieldElement.appendChild(descriptionElement);
   }
   
   if (parameterID != null) {
     Element parameterIDElement = ICEXmlUtil.createNode(doc, "PARAM_ID",
         getParameterID());
     fieldElement.appendChild(parameterIDElement);
   }
  
   if( views != null && views.size() != 0) {
     Element viewsElement = doc.createElement("VIEWS");
     fieldElement.appendChild( viewsElement);
    
     Iterator it = views.iterator();
     while ( it.hasNext()) {
       String viewId = (String)it.next();
       Element viewElement = ICEXmlUtil.createNode( doc, "ID", viewId);
       if( viewsManager != null){
         // The view type is added only when a manager is supplied and knows the view; otherwise
         // the ID element has no type.
         String type = viewsManager.getViewType(viewId);
         if(type != null) viewElement.setAttribute("type",type);
       }
       viewsElement.appendChild( viewElement);
     }
   }
   
   if( values != null) {
    Element valuesElement = doc.createElement("VALUES");
    fieldElement.appendChild( valuesElement);

    Iterator it = values.keySet().iterator();
    while( it.hasNext()) {
      String valueId = (String)it.next();
      String value = (String)values.get( valueId);
      Element valueElement = ICEXmlUtil.createNode( doc, "VALUE", value);
      valueElement.setAttribute( "id", valueId);
      valuesElement.appendChild( valueElement);
    }
  }
   
  if (properties != null) {
    // PROPERTIES
    if (properties.size() != 0) {
      Iterator it = properties.keySet().iterator();
      while (it.hasNext()) {
        String propertyName = (String)it.next();
        String propertyValue = (String)properties.get(propertyName);
        Element propertyElement = ICEXmlUtil.createNode(doc, "PROPERTY", propertyValue);
        propertyElement.setAttribute("name",propertyName);
        fieldElement.appendChild(propertyElement);
      }
    }
  }
  
  if( customFields != null) {
    Iterator it = customFields.iterator();
    // Custom fields come from the source document, so they are imported into the target document
    // before they are appended.
    Document owner = fieldElement.getOwnerDocument();
    while( it.hasNext()) {
      fieldElement.appendChild( owner.importNode( (Node)it.next(), true));
    }
  }
  return fieldElement;
 }
  
  public static void main(String[] args)
  {

  }
}
