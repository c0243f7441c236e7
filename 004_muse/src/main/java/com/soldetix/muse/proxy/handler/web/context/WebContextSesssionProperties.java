package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class will hold the web context properties
 */
public class WebContextSesssionProperties{

  //Hashtable to store the web context properties
  private Hashtable<String, String> sessionProperties = null;

  /**
   * Initializes the current WebContextSesssionProperties instance
   */
  public WebContextSesssionProperties(){

    this.sessionProperties = new Hashtable<String, String>();

  }

  /**
   * Set properties in session
   * @param parametersDocString - XML representation of parameters to be set into session: <PROPERTIES> <PROPERTY> <NAME>p1</NAME><VALUE>v1</VALUE> </PROPERTY>...<PROPERTIES>
   */
  public void setInSession(String parametersDocString) throws Exception{

    // A null or blank document is a no-op, not an error.
    if(parametersDocString == null || parametersDocString.trim().length() == 0)
      return;

    Document parametersDoc = null;
    try{
      parametersDoc = ICEXmlUtil.createXmlDocument(parametersDocString, false);
    }catch(Exception e){
      // Parse errors are rethrown as IOException with the whole input string in the message.
      throw new IOException("The session properties XML parameter value:  \"" + parametersDocString + "\" is invalid: " + e.getMessage());
    }

    // getElementsByTagName searches the whole document, so PROPERTY elements at any depth are
    // read, not only direct children of PROPERTIES.
    NodeList propertyNodes = parametersDoc.getElementsByTagName("PROPERTY");
    int n = propertyNodes.getLength();

    for(int i=0; i<n; i++){

      Node currentPropertyNode = propertyNodes.item(i);
      NodeList propertyChildNodes = currentPropertyNode.getChildNodes();
      int iM = propertyChildNodes.getLength();

      String propertyName = null;
      String propertyValue = null;

      for(int i1=0; i1<iM; i1++){

        Node currentPropertyChildNode = propertyChildNodes.item(i1);
        if(Node.ELEMENT_NODE == currentPropertyChildNode.getNodeType()){

          // If NAME or VALUE repeats inside one PROPERTY, the last one wins.
          if("NAME".equals(currentPropertyChildNode.getNodeName()))
            propertyName = ICEXmlUtil.getNodeValue(currentPropertyChildNode);
          else if("VALUE".equals(currentPropertyChildNode.getNodeName()))
            propertyValue = ICEXmlUtil.getNodeValue(currentPropertyChildNode);

        }

      }

      // Properties with a blank name or no VALUE element are dropped quietly; an existing key is
      // overwritten.
      if(propertyName != null && propertyValue != null && propertyName.trim().length() != 0)
        this.sessionProperties.put(propertyName, propertyValue);

    }

  }

  /**
   * Deletes properties into session
   * @param parametersDocString - XML representation of parameters to be deleted from session:  <PROPERTIES> <PROPERTY> <NAME>p1</NAME></PROPERTY>... <PROPERTIES>
   */
  public void deleteFromSession(String parametersDocString) throws Exception{

    if(parametersDocString == null || parametersDocString.trim().length() == 0)
      return;

    Document parametersDoc = null;
    try{
      parametersDoc = ICEXmlUtil.createXmlDocument(parametersDocString, false);
    }catch(Exception e){
      throw new IOException("The session properties XML parameter value:  \"" + parametersDocString + "\" is invalid: " + e.getMessage());
    }

    NodeList propertyNodes = parametersDoc.getElementsByTagName("PROPERTY");
    int n = propertyNodes.getLength();

    for(int i=0; i<n; i++){

      Node currentPropertyNode = propertyNodes.item(i);
      NodeList propertyChildNodes = currentPropertyNode.getChildNodes();
      int iM = propertyChildNodes.getLength();

      String propertyName = null;

      for(int i1=0; i1<iM; i1++){

        Node currentPropertyChildNode = propertyChildNodes.item(i1);
        if(Node.ELEMENT_NODE == currentPropertyChildNode.getNodeType()){

          if("NAME".equals(currentPropertyChildNode.getNodeName()))
            propertyName = ICEXmlUtil.getNodeValue(currentPropertyChildNode);

        }

      }

      // VALUE elements are ignored here; a property is removed by name alone.
      if(propertyName != null && propertyName.trim().length() != 0)
        this.sessionProperties.remove(propertyName);

    }

  }

  /**
   * Returns the value for the specific property stored in session
   * @param propertyName - the property name/key used in session storage
   * @return String - the session property corresponding to 'propertyName'
   */
  public String getSessionProperty(String propertyName){

    if(propertyName == null)
      return null;

    // The null check is needed because Hashtable.get throws on a null key.
    return this.sessionProperties.get(propertyName);

  }

  /**
   * Returns the session properties
   * @return Hashtable - current session properties
   */
  public Hashtable<String, String> getSessionProperties(){

    // This returns the live table, so changes made by callers affect the session directly.
    return this.sessionProperties;

  }

}
