package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds name/value session properties; Hashtable keeps single put, get and remove calls
 * synchronized.
 */
public class WebContextSesssionProperties implements Serializable
{
  
  private static final long serialVersionUID = 1L;
  private Hashtable<String, String> sessionProperties = null;
    
  public WebContextSesssionProperties()
  {
    sessionProperties = new Hashtable<String, String>();
  }
  
  /**
   * The parameter is a string like:
   * <LIST>
   *  <PROPERTY>
   *    <NAME>property_name_1</NAME>
   *    <VALUE>property_value_1</VALUE>
   *  </PROPERTY>
   *  <PROPERTY>
   *    <NAME>property_name_2</NAME>
   *    <VALUE>property_value_2</VALUE>
   *  </PROPERTY>
   * </LIST>
   * This means that the session property with the name equal with: "property_name_1"
   * (and the value "property_value_1") will be added to WebContextSesssionProperties
   * and also the session property with the name equal with: "property_name_2"
   * (and the value "property_value_2")
   * The rest of property elements will be ignored.
   * 
   * @param parametersDocString the properties that will be added to webContextSesssionProperties
   * with the format described above
   * @throws Exception if the parameter is not a valid XML document
   */
  public void setInSession(String parametersDocString) throws Exception
  {
    Document parametersDoc = null;
    
    // Null or blank input is a no-op rather than an error.
    if ((parametersDocString == null) || (parametersDocString.trim().length() == 0)) return;
    
    try
    {
      parametersDoc = ICEXmlUtil.createXmlDocument(parametersDocString, false);
    }
    catch (Exception e)
    {
      // Any parse failure is rethrown as IOException with the full input text and the parser
      // message.
      throw new IOException("The session properties XML parameter value:  \"" + parametersDocString + "\" is invalid: " + e.getMessage());
    }

    // Finds PROPERTY elements at any depth, not only direct children of LIST.
    NodeList propertyNodes = parametersDoc.getElementsByTagName("PROPERTY");
    int n = propertyNodes.getLength();
    for ( int i=0; i<n; i++ )
    {
      Node currentPropertyNode = propertyNodes.item(i);
      NodeList propertyChildNodes = currentPropertyNode.getChildNodes();
      int m = propertyChildNodes.getLength();

      String propertyName = null;
      String propertyValue = null;

      // Only direct NAME and VALUE element children count; if one repeats, the last wins.
      for (int j = 0; j < m; j++)
      {
        Node currentPropertyChildNode = propertyChildNodes.item(j);
        
        if (Node.ELEMENT_NODE == currentPropertyChildNode.getNodeType())
        {
          if ("NAME".equals(currentPropertyChildNode.getNodeName()))
          {
            propertyName = ICEXmlUtil.getNodeValue(currentPropertyChildNode);
          }
          else if ("VALUE".equals(currentPropertyChildNode.getNodeName()))
          {
            propertyValue = ICEXmlUtil.getNodeValue(currentPropertyChildNode);
          }
        }
      }
      
      // A property needs a non-blank name and a VALUE element; an empty value is still stored, and
      // an existing name is overwritten.
      if ((propertyName != null) &&
          (propertyValue != null) &&
          (propertyName.trim().length() != 0))
      {
        sessionProperties.put(propertyName, propertyValue);
      }
    }    
  }
  
  
  /**
   * The parameter is a string like:
   *  <LIST>
   *   <PROPERTY>
   *     <NAME>property_name_1</NAME>
   *   </PROPERTY>
   *   <PROPERTY>
   *     <NAME>property_name_2</NAME>
   *   </PROPERTY>
   *  </LIST>
   * This means that the session property with the name equal with: "property_name_1" (if exists)
   * will be removed from WebContextSesssionProperties and also the session property with the
   * name equal with: "property_name_2" (if exists) 
   * The rest of property elements will be ignored.
   *  
   * @param parametersDocString the properties that will be removed from webContextSesssionProperties
   * with the format described above
   * @throws Exception if the parameter is not a valid XML document
   */
  public void deleteFromSession(String parametersDocString) throws Exception
  {
    Document parametersDoc = null;
    
    // Same parsing rules as setInSession, but only NAME is read and any VALUE is ignored.
    if ((parametersDocString == null) || (parametersDocString.trim().length() == 0)) return;
    
    try
    {
      parametersDoc = ICEXmlUtil.createXmlDocument(parametersDocString, false);
    }
    catch (Exception e)
    {
      throw new IOException("The session properties XML parameter value:  \"" + parametersDocString + "\" is invalid: " + e.getMessage());
    }

    NodeList propertyNodes = parametersDoc.getElementsByTagName("PROPERTY");
    int n = propertyNodes.getLength();
    for ( int i=0; i<n; i++ )
    {
      Node currentPropertyNode = propertyNodes.item(i);
      NodeList propertyChildNodes = currentPropertyNode.getChildNodes();
      int m = propertyChildNodes.getLength();

      String propertyName = null;

      for (int j = 0; j < m; j++)
      {
        Node currentPropertyChildNode = propertyChildNodes.item(j);
        
        if ((Node.ELEMENT_NODE == currentPropertyChildNode.getNodeType()) &&
            ("NAME".equals(currentPropertyChildNode.getNodeName())))
        {
          propertyName = ICEXmlUtil.getNodeValue(currentPropertyChildNode);
        }
      }
      
      // Blank names are skipped; removing an absent name does nothing.
      if (propertyName != null &&
          (propertyName.trim().length() != 0))
      {
        sessionProperties.remove(propertyName);
      }
    }    
  }
  
  /**
   * Get one session property value
   * 
   * @param propertyName property name
   * @return the session property value
   */
  public String getSessionProperty(String propertyName)
  {
    // Guards the Hashtable, which throws on null keys.
    if (propertyName == null) return null;
    return sessionProperties.get(propertyName);
  }
  
  /**
   * Get all session properties
   * 
   * @return return all properties
   */
  public Hashtable<String, String> getSessionProperties()
  {
    // Returns the live table, so callers' changes affect this session.
    return sessionProperties;
  }
}
