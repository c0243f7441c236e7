package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEConstants;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidRecordException;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordMetadata;
import com.soldetix.ice.util.data.ICERecordSection;
import com.soldetix.ice.util.data.xml.path.ICEPathStringTokenizer;
import com.soldetix.ice.util.data.xml.path.ICEPathStringValidator;
import com.soldetix.ice.util.data.xml.path.ICEPathToken;
import com.soldetix.ice.util.data.xml.path.ICEPathUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Implements ICERecord interface. Wrapper class for the XML DOM object to
 * manage and retrieve fields from XML.
 * <p>
 * An XML document has the following structure: <br>
 * &lt;RECORD version="" identifier="" created="" hit="" marked="" source=""
 * class=""&gt;<br>
 * &nbsp;&lt;DATA&gt;<br>
 * </p>
 * <p>
 * &nbsp; SGML TAGS (FULL NAME) or<br>
 * &nbsp; UNSTRUCTURED TAGS<br>
 * &nbsp;&lt;/DATA&gt;<br>
 * &nbsp;&lt;DEDUPE&gt;<br>
 * &nbsp;&lt;/DEDUPE&gt;<br>
 * &nbsp;&lt;RAWDATA syntax=""&gt;<br>
 * &nbsp; RAW DATA<br>
 * &nbsp;&lt;/RAWDATA&gt;<br>
 * &lt;/RECORD&gt;<br>
 * </p>
 */
public class ICEXmlRecord implements ICERecord {

  /**
   * Version used to keep track of the record structure.
   */
  public static final String VERSION = "1.1";

  /**
   * SimpleDateFormat is not thread-safe, and this instance is shared by every method of the
   * record.
   */
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

  /** Wrapper XML DOM object */
  private Document record = null;
  
  /**
   * Seeded from the clock at class load and then incremented atomically, so identifiers are unique
   * within one JVM only.
   */
  private static AtomicLong recordID = new AtomicLong(System.currentTimeMillis());
  
  /** specify to what models the record complies - the first model in the vector is the default one */
  private Vector<String> dataModels = new Vector<String>();

  ////////////////////////////////////////////////////////////////////////////////////
  // //
  // C O N S T R U C T O R S //
  // //
  ////////////////////////////////////////////////////////////////////////////////////

  /** 
   * Create a new ICEXmlRecord wrapper from an existing XML DOM document object.
   * 
   * @param xmlDocument
   *        existing XML document packed into the wrapper
   */
  ICEXmlRecord(Document xmlDocument) {
    dataModels.add("default");
    sdf.setTimeZone(ICEConstants.timeZoneGMT);
    record = xmlDocument;
    if (xmlDocument != null) {
      Element root = xmlDocument.getDocumentElement();
      // A non-empty "models" attribute replaces the "default" entry; an empty or absent one keeps
      // it.
      if ((root != null) && root.hasAttribute("models")) {
        String dataModelsStr = root.getAttribute("models");
        // Both comma and space act as delimiters, so "a, b" gives two models.
        StringTokenizer tokenizer = new StringTokenizer(dataModelsStr, ", ");
        if (tokenizer.hasMoreElements()) {
          dataModels.clear();
          while (tokenizer.hasMoreElements()) {
            dataModels.add(tokenizer.nextToken());
          }
        }
      }
    }
  }

  /** Create a new empty ICEXmlRecord wrapper. */
  ICEXmlRecord() {
    // create record
    record = ICEXmlUtil.createXmlDocument();
    Element root = record.createElement("RECORD");
    record.appendChild(root);
    // set attributes to record root
    Attr recordID = record.createAttribute("identifier");
    // Each new empty record uses up one id from the shared counter.
    recordID.setNodeValue(getRecordID());
    root.setAttributeNode(recordID);

    Attr createdDate = record.createAttribute("created");
    root.setAttributeNode(createdDate);
    sdf.setTimeZone(ICEConstants.timeZoneGMT);
    root.setAttribute("created", sdf.format(Calendar.getInstance(ICEConstants.timeZoneGMT).getTime()));

    Attr hit = record.createAttribute("hit");
    root.setAttributeNode(hit);
    root.setAttribute("hit", "0");

    Attr source = record.createAttribute("source");
    root.setAttributeNode(source);
    root.setAttribute("source", "unavailable");

    Attr sourceID = record.createAttribute("sourceID");
    root.setAttributeNode(sourceID);
    root.setAttribute("sourceID", "unavailable");

    Attr version = record.createAttribute("version");
    root.setAttributeNode(version);
    root.setAttribute("version", ICEXmlRecord.VERSION);

    dataModels.add("default");
    // Keeps the attribute in step with the dataModels list; every change to the list must call
    // setDataModelsAttribute.
    root.setAttribute("models", dataModelsToString(dataModels));
    Element data = record.createElement("DATA");
    root.appendChild(data);
    Element rawData = record.createElement("RAWDATA");
    root.appendChild(rawData);
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // //
  // P U B L I C M E T H O D S //
  // //
  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Add a new field to the record using the given name and value. From the given
   * name is extracted the section the field is added to. The value is the string
   * representation of data to be stored in the field.
   * 
   * @param fieldName
   *        name of the field to be added
   * @param fieldValue
   *        value of the field to be added
   */
  @Override
  public void addField(String fieldName, String fieldValue) {

    if (fieldValue == null || fieldName == null)
      return;
    // Invalid XML characters become spaces before the text goes into the DOM.
    fieldValue = toUTF8(fieldValue);

    String section = getFieldSection(fieldName);
    if (section == null)
      return;

    String extendedFieldName = fieldName;
    fieldName = getFieldName(fieldName);
    if (fieldName == null)
      return;

    Element field = record.createElement(fieldName);
    // An empty value gives an element with no text child.
    if (fieldValue.length() > 0) {
      Text fieldText = record.createTextNode(fieldValue);
      field.appendChild(fieldText);
    }
    addAttributeConstraints(field, getAttributeConstraints(extendedFieldName));

    Element root = record.getDocumentElement();
    Element data = null;
    if (section.startsWith("DATA/") || section.equals("DATA")) {
      // DATA paths are created on demand without index padding; other sections must already exist,
      // except IDR, which is created below.
      data = assureSection(section, root, false);
    } else {
      data = ICEXmlUtil.goToSection(section, root);
    }
    if (data == null) {
      if ("IDR".equals(section)) {
        data = record.createElement("IDR");
        root.appendChild(data);
      }
    }
    if (data != null) {
      data.appendChild(field);
    }
  }
  
  /**
   * Remove the field from the record. If no index is given the first field with
   * the given name is removed.
   * 
   * @param fieldName
   *        name of the field to be removed
   */  
  @Override
  public void removeField(String fieldName) {
    if (fieldName == null)
      return;
    // Builds section/name(attrs)[index], so only the first match is removed when no index is
    // given.
    fieldName = makeAccessPathFromField(fieldName);
    Element fieldElement = ICEXmlUtil.goToSection(fieldName, record.getDocumentElement());
    if (fieldElement == null) return;
    Node data = fieldElement.getParentNode();
    if (data == null) return;
    data.removeChild(fieldElement);
  }

  /**
   * Set the value of the field. If there are more fields with the same names only
   * the first one is taking into account for setting the value.<br>
   * The field mutually exclusive with field attributes
   * (e.g. field name "XXX" and "XXX(attribute="xyz")" are two different fields)
   * 
   * @param fieldName
   *        name of the field
   * @param fieldValue
   *        value of the field
   */
  @Override
  public void setField(String fieldName, String fieldValue) {

    if (fieldValue == null || fieldName == null) return;

    // This returns the first index in the name, or 0 when there is none.
    int index = getFieldIndex(fieldName);
    if (index == -1) return;

    if ( index > -1){
      setField(fieldName, fieldValue, index);
    }

  }

  /**
   * Set the value of the indexed field. The field mutually exclusive with field
   * attributes ( e.g. field name "XXX" and "XXX(attribute="xyz")" are two
   * different fields)
   * 
   * @param fieldName
   *        name of the field
   * @param fieldValue
   *        value of the field
   * @param fieldPos
   *        position in the field occurrences group
   */
  @Override
  public void setField(String fieldName, String fieldValue, int fieldPos) {

    if (fieldValue == null || fieldName == null) return;

    int index = getFieldIndex(fieldName);
    if (index == -1) return;

    // An explicit index inside the name wins over the fieldPos argument.
    if ( (index != fieldPos) && hasFieldIndex(fieldName) ){
      fieldPos = index;
    }

    fieldValue = toUTF8(fieldValue);

    String section = getFieldSection(fieldName);
    if (section == null) return;

    String extendedFieldName = fieldName;
    fieldName = getFieldName(fieldName);
    if (fieldName == null) return;

    Element root = record.getDocumentElement();

    Element data = null;
    if (section.startsWith("DATA/") || section.equals("DATA")) {
      data = assureSection(section, root, true);
    } else {
      data = ICEXmlUtil.goToSection(section, root);
    }
    if (data == null) {
      if ("IDR".equals(section)) {
        data = record.createElement("IDR");
        root.appendChild(data);
      }
    }
    if (data == null) {
      return;
    }

    String attributeConstraints = getAttributeConstraints(extendedFieldName);
    // No section prefix here, because the lookup below starts from the section element itself.
    String FieldSectionName = makeFieldNameWithAttributeAndIndex(fieldName, attributeConstraints, fieldPos);
    if (FieldSectionName == null) return;

    Element field = ICEXmlUtil.goToSection(FieldSectionName, data);
    if (field == null) //if there is no field with such index then create it
    {
      int number = getNumberOfFields(fieldName, attributeConstraints, data);
      // Pads with empty elements so the new field lands at the requested position. Example: index
      // 3 with 1 existing match adds 2 empty siblings, then the new element below becomes the
      // fourth.
      for (int i = 0; i < fieldPos - number; i++) {
        field = record.createElement(fieldName);
        Text fieldText = record.createTextNode("");
        field.appendChild(fieldText);
        data.appendChild(field);
      }
      field = record.createElement(fieldName);
    } else {
      // remove all field childs
      Node child = field.getFirstChild();
      Node tmpChild = null;
      while (child != null) {
        tmpChild = child;
        child = child.getNextSibling();
        field.removeChild(tmpChild);
      }
    }

    //prevent <![CDATA[]]> tag -> transform in a text node  
    Text fieldText = record.createTextNode(fieldValue);
    field.appendChild(fieldText);
    addAttributeConstraints(field, attributeConstraints);
    // Only a newly created field is appended; an existing field is kept in place.
    if (field.getParentNode() == null) {
      data.appendChild(field);
    }
  }

  /**
   * set the value of the field attribute
   * 
   * @param fieldName
   *        name of the field
   * @param attributeName
   *        name of the attribute
   * @param attributeValue
   *        value of the attribute
   */
  @Override
  public void setFieldAttribute(String fieldName, String attributeName, String attributeValue) {
    if (fieldName == null) return;
    int index = getFieldIndex(fieldName);
    if (index == -1) return;
    
    String section = getFieldSection(fieldName);
    if (section == null) return;

    String extendedFieldName = fieldName;
    String attributeConstraints = getAttributeConstraints(extendedFieldName);
    fieldName = getFieldName(fieldName); 
    if (fieldName == null) return;
    // The attribute is also set on every later sibling with the same node name, whatever their
    // attributes or index.
    String fullFieldName = makeFieldNameWithAttributeAndIndex(section, fieldName, attributeConstraints, index);
    if (fullFieldName == null) return;

    Element field = ICEXmlUtil.goToSection(fullFieldName, record.getDocumentElement());
    if (field == null) return;
    while (field != null) {
      Attr attr = field.getAttributeNode(attributeName);
      if (attr == null) {
        attr = record.createAttribute(attributeName);
        field.setAttributeNode(attr);
      }
      field.setAttribute(attributeName, attributeValue);
      // This loop runs over those same-named siblings.
      field = ICEXmlUtil.getNextSiblingElement(field, field.getNodeName());
    }
  }

  /**
   * Returns the value of the field. If there are more fields with the same name
   * only the value of the first one is returned.
   * 
   * @return value of the field
   * @param fieldName
   *        name of the field
   */
  @Override
  public String getField(String fieldName) {

    if (fieldName == null)
      return null;

    int index = getFieldIndex(fieldName);
    if (index == -1) return null;

    String section = getFieldSection(fieldName);
    if (section == null) return null;
    String extendedFieldName = fieldName;
    String attributeConstraints = getAttributeConstraints(extendedFieldName);
    fieldName = getFieldName(fieldName);
    if (fieldName == null) return null;
    String fullFieldName = makeFieldNameWithAttributeAndIndex(section, fieldName, attributeConstraints, index);
    if (fullFieldName == null) return null;

    Element field = ICEXmlUtil.goToSection(fullFieldName, record.getDocumentElement());
    if (field == null) return null;

    String fieldValue = "";
    // Concatenates all child node values; a child with a null node value adds the text "null".
    for (Node child = field.getFirstChild(); child != null; child = child.getNextSibling()) {
      fieldValue += child.getNodeValue();
    }
    return fieldValue;
  }

  /**
   * get the value of the field attribute
   * 
   * @param fieldName
   *        name of the field
   * @param attributeName
   *        name of the attribute
   * @return value of the attribute
   */
  @Override
  public String getFieldAttribute(String fieldName, String attributeName) {
    if (fieldName == null)
      return null;

    int index = getFieldIndex(fieldName);
    if (index == -1) return null;

    String section = getFieldSection(fieldName);
    if (section == null) return null;
    String extendedFieldName = fieldName;
    String attributeConstraints = getAttributeConstraints(extendedFieldName);
    fieldName = getFieldName(fieldName);
    if (fieldName == null) return null;
    String fullFieldName = makeFieldNameWithAttributeAndIndex(section, fieldName, attributeConstraints, index);
    if (fullFieldName == null) return null;

    Element field = ICEXmlUtil.goToSection(fullFieldName, record.getDocumentElement());
    if (field == null)
      return null;
    return field.getAttribute(attributeName);
  }

  /**
   * Return an array containing all the values of the given field or null if no
   * such field exists in the record.
   * 
   * @return array of all values of the given field or null if no such field exists
   *         in the record
   * @param fieldName
   *        name of the given field
   */
  @Override
  public String[] getFields(String fieldName) {

    if (fieldName == null)
      return null;

    String section = getFieldSection(fieldName);
    if (section == null) return null;
    String extendedFieldName = fieldName;
    fieldName = getFieldName(fieldName);
    if (fieldName == null) return null;
    boolean hasIndex = hasFieldIndex(extendedFieldName);
    int index = -1;
    if (hasIndex){
      index = getFieldIndex(extendedFieldName);
      // Index 0 gives an XPath predicate [0], which matches no node in XPath's one-based indexing.
      if (index < 0) return new String[0];
    }

    // With index -1, no predicate is added and all matches are returned.
    String fullName = makeFieldNameWithAttributeAndIndex(section, fieldName, getAttributeConstraints(extendedFieldName), index);

    Element[] nodes = null;
    try{
      nodes = ICEXmlUtil.getXPathNodes(fullName, record.getDocumentElement());
    }catch(Exception e){
        return null;
    }
    if (nodes == null)
      return null;
    Vector<String> fieldValues = new Vector<String>();// values
    for (int i = 0; i < nodes.length; i++) {
      Element field = nodes[i];
      String fieldValue = "";
      // Locks on the Document, but other methods in this class do not take the same lock.
      synchronized (record) {
        for (Node child = field.getFirstChild(); child != null; child = child.getNextSibling()) {
          fieldValue += child.getNodeValue();
        }
      }
      //to enable fields with empty values.
      fieldValues.add(fieldValue);
    }
    String[] result = new String[fieldValues.size()];
    fieldValues.copyInto(result);
    return result;
  }

  /**
   * Returns an array containing the names of the fields from the DATA section
   * and, recursively, from its subsections. The method is used with the
   * getField() method to access the fields.
   * 
   * @return array containing the names of the fields from the record or null
   */
  @Override
  public String[] getFieldNames() {
    return getFieldNames("DATA", true);
  }

  /**
   * Returns an array containing the names of the fields from the specified data
   * section or null if the specified section is inexistent.
   * 
   * @return array containing the names of the fields from the record or null
   * @param section
   *        name of the section
   */
  @Override
  public String[] getFieldNames(String section) {
    return getFieldNames(section, false);
  }

  /**
   * Returns an array containing the names of the fields from the specified data
   * section or null if the specified section is inexistent. If recursive is true,
   * the method will return unique names of all the fields from the specified
   * section and, recursively, from all its subsections. Field names will not be
   * repeated.
   * 
   * @param section
   *        the name of the section
   * @param recursive
   *        specifies if the method will be recursively called for its
   *        subsections
   * @return array contining the names of the fields from the specified data
   *         section or null if the specified section is inexistent
   */

  @Override
  public String[] getFieldNames(String section, boolean recursive) {
    Element data = ICEXmlUtil.goToSection(section, record.getDocumentElement());
    Vector<String> fieldNames = new Vector<String>();
    if (data == null) {
      return null;
    }

    int level = -1;
    if (recursive) {
      level = Integer.MAX_VALUE;
    } else {
      level = 0;
    }
    getFieldNamesRec(data, fieldNames, level);
    String[] result = new String[fieldNames.size()];
    fieldNames.copyInto(result);
    return result;

  }

  /**
   * Recursive method to get the field names of all the direct subsections of a
   * subsection node.
   * 
   * @param node -
   *        a DOM section node
   * @param fieldNames
   *        a Vector to receive the names of the fields contained by the section
   *        node
   * @param level
   *        an int that specifies if the method must be recursively applied on the
   *        node subsections
   */
  private void getFieldNamesRec(Node node, Vector<String> fieldNames, int level) {
    String fieldName;
    Node fieldNode;
    if (node == null || fieldNames == null || level == -1) {
      return;
    }
    for (fieldNode = node.getFirstChild(); fieldNode != null; fieldNode = fieldNode.getNextSibling()) {
      if (fieldNode.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      if (ICEXmlUtil.isLeaf((Element) fieldNode)) {
        fieldName = fieldNode.getNodeName();
        if (!fieldNames.contains(fieldName)) {
          fieldNames.addElement(fieldName);
        }
      } else {
        getFieldNamesRec(fieldNode, fieldNames, level - 1);
      }
    }
  }

  /**
   * Returns all field names from the specified data section, including the fields
   * from its direct or indirect subsections (up to four levels deep). Each field is
   * qualified using the same syntax that getField(fieldName) method uses as a
   * parameter.
   * 
   * @param section
   *        names of the sections from which the method will return the qualified
   *        field names
   * @return an array containing all field names or null if no field was found
   */

  @Override
  public String[] getQualifiedFieldNames(String section) {
    Vector<String> fieldNames = new Vector<String>();
    try {
      // Exceptions are swallowed, so a failure midway returns whatever names were gathered so far.
      getQualifiedFieldNames(section, fieldNames, 4);
    } catch (Exception e) {
    }

    String[] result = null;
    if (fieldNames.size() > 0) {
      result = new String[fieldNames.size()];
      fieldNames.copyInto(result);
    }
    // Returns null, not an empty array, when nothing was found.
    return result;
  }
  
  ///////////////////////////////////////////// KEYS SUPPORT ///////////////////////////////////////////////
  
 /**
   * Add the key to the record with the given name and value. Add key will put
   * the key in the default table ( DEDUPE ).
   * 
   * <i>Examples : <br>
   *  addKey("50:cluster", "sample.value"); <br>
   *  Result: <br>
   * &nbsp;&lt;KEY class="50:cluster"&gt;<br>
   * &nbsp;&nbsp;&lt;VALUE&gt; sample.value &lt;/VALUE&gt;<br>
   * &nbsp;&lt;/KEY&gt;</i>
   * 
   * @param keyName
   *        name of the dedup field key
   * @param keyValue
   *        value of the dedup field key
   */
  @Override
  public void addKey(String keyName, String keyValue) {
    addKey(keyName, keyValue, null);
  }

  /**
   * Add the key to the record with the given name, value and source. Add key
   * will put the key in the default table ( DEDUPE ).
   * 
   * @param keyName
   *        name of the dedup field key
   * @param keyValue
   *        value of the dedup field key
   * @param keySource
   *        source of the dedup field key
   */
  @Override
  public void addKey(String keyName, String keyValue, String keySource) {
    if (keyValue == null || keyName == null) return;

    // Keys default to the DEDUPE section instead of DATA.
    String section = getFieldSection(keyName, "DEDUPE");
    keyName = getFieldName(keyName);
    addKey(section, keyName, keyValue, keySource);
  }

  /**
   * Add the key to the record with the given name, value and source in the given
   * section. The section is created if it doesn't exist.
   * 
   * @param keySection
   *        the name of the section
   * @param keyName
   *        name of the dedup field key
   * @param keyValue
   *        value of the dedup field key
   * @param keySource
   *        source of the dedup field key
   */
  @Override
  public void addKey(String keySection, String keyName, String keyValue, String keySource) {
    if (keySection == null || keyValue == null || keyName == null) {
      return;
    }

    Element keyElement = record.createElement("KEY");
    Attr attr = record.createAttribute("class");
    keyElement.setAttributeNode(attr);
    keyElement.setAttribute("class", keyName);

    attr = record.createAttribute("time");
    keyElement.setAttributeNode(attr);
    // Every add or set stamps a GMT time.
    keyElement.setAttribute("time", sdf.format(Calendar.getInstance(ICEConstants.timeZoneGMT).getTime()));
    
    if (keySource != null) {
      attr = record.createAttribute("source");
      keyElement.setAttributeNode(attr);
      keyElement.setAttribute("source", keySource);
    }

    // create value element and text node
    Element valueElement = record.createElement("VALUE");
    keyElement.appendChild(valueElement);

    Text valueText = record.createTextNode(keyValue);
    valueElement.appendChild(valueText);

    Element element = ICEXmlUtil.goToSection(keySection, record.getDocumentElement());
    if (element == null) {
      // A missing key section is created directly under the root, with the path string used as the
      // element name.
      element = record.createElement(keySection);
      record.getDocumentElement().appendChild(element);
    }
    if (element != null) {
      element.appendChild(keyElement);
    }
  }

  /**
   * Remove the first key with the specified name. If the key doesn't exist nothing
   * will happen.
   * 
   * @param keyName
   *        name of the dedup key to be removed
   */
  @Override
  public void removeKey(String keyName) {
    if (keyName == null)
      return;

    String section = getFieldSection(keyName, "DEDUPE");
    if (section == null) return;
    keyName = getFieldName(keyName);
    if (keyName == null) return;
    
    Element element = ICEXmlUtil.goToSection(section, record.getDocumentElement());
    if (element == null)
      return;

    // Searches descendants at any depth, but removeChild only works on direct children; a nested
    // match throws a DOMException.
    NodeList nodelist = element.getElementsByTagName("KEY");
    for (int i = 0; i < nodelist.getLength(); i++) {
      Element fieldElement = (Element) nodelist.item(i);

      if (keyName.equals(fieldElement.getAttribute("class"))) {
        element.removeChild(fieldElement);
        return;
      }
    }
  }

  /**
   * Set the key with the given name to the given value in the first group of keys
   * ( first DEDUPE element ). If no such key exists, a new one is created.
   * 
   * @param keyName
   *        key name
   * @param keyValue
   *        new value of the key
   */
  @Override
  public void setKey(String keyName, String keyValue) {
    if (keyValue == null || keyName == null) return;

    // A key that is missing is added. It is looked up in the default section, while the set below
    // may use a different section.
    if (getKey(keyName) == null) {
      addKey(keyName, keyValue);
      return;
    }

    String section = getFieldSection(keyName, "DEDUPE");
    keyName = getFieldName(keyName);
    setKey(section, keyName, keyValue);
  }

  /**
   * Set the key with the given name to the given value in the given section. If
   * no such key exists, a new one is created.
   * 
   * @param keySection
   *        the name of the section
   * @param keyName
   *        key name
   * @param keyValue
   *        new value of the key
   */
  @Override
  public void setKey(String keySection, String keyName, String keyValue) {
    setKey(keySection, keyName, keyValue, null);
  }

  /**
   * Set the key with the given name and source to the given value in the given
   * section. If no such key exists, a new one is created.
   * 
   * @param keySection
   *        the name of the section
   * @param keyName
   *        key name
   * @param keyValue
   *        new value of the key
   * @param keySource
   *        source of the key
   */
  @Override
  public void setKey(String keySection, String keyName, String keyValue, String keySource) {
    if (keySection == null || keyValue == null || keyName == null) return;

    // When a source is given, lookup is exact on it; a matching class with another source causes a
    // new key to be added.
    if (getKey(keySection, keyName, keySource) == null) {
      addKey(keySection, keyName, keyValue, keySource);
      return;
    }

    // Names and sources are put into the path unescaped, so embedded quotes change its meaning.
    String path = keySection + "/KEY[@class=\"" + keyName + "\"]"; 
    if (keySource != null && keySource.trim().length() > 0){
      path += ("[@source=\"" + keySource + "\"]");
    }

    Element keyElement = ICEXmlUtil.goToSection(path, record.getDocumentElement());
    if (keyElement == null)
      return;

    // Removes the old VALUE and anything else under KEY before writing the new value.
    Node child = keyElement.getFirstChild();
    Node tmpChild = null;
    while (child != null) {
      tmpChild = child;
      child = child.getNextSibling();
      keyElement.removeChild(tmpChild);
    }

    keyElement.setAttribute("time", sdf.format(Calendar.getInstance(ICEConstants.timeZoneGMT).getTime()));

    // create value element and text node
    Element valueElement = record.createElement("VALUE");
    keyElement.appendChild(valueElement);
    Text valueText = record.createTextNode(keyValue);
    valueElement.appendChild(valueText);
  }

  /**
   * Get the first key's value with the given name. If no such key exists null is
   * returned.
   * 
   * @param keyName
   *        name of the key
   * @return key's value or null
   */
  @Override
  public String getKey(String keyName) {
    if (keyName == null)
      return null;

    String section = getFieldSection(keyName, "DEDUPE");
    keyName = getFieldName(keyName);

    return getKey(section, keyName);
  }

  /**
   * Get the first key's value with the given name. If no such key exists null is
   * returned.
   * 
   * @param keySection
   *        the name of the section
   * @param keyName
   *        name of the key
   * @return key's value or null
   */
  @Override
  public String getKey(String keySection, String keyName) {
    return getKey(keySection, keyName, null);
  }

  /**
   * Get the first key's value with the given name. If no such key exists null is
   * returned.
   * 
   * @param keySection
   *        the name of the section
   * @param keyName
   *        name of the key
   * @param keySource
   *        the source of the key
   * @return key's value or null
   */
  @Override
  public String getKey(String keySection, String keyName, String keySource) {
    if (keyName == null || keySection == null)
      return null;

    Element element = ICEXmlUtil.goToSection(keySection, record.getDocumentElement());
    if (element == null)
      return null;

    String keyPath = "KEY[@class=\"" + keyName + "\"]";
    if (keySource != null && keySource.trim().length() > 0){
      keyPath += ("[@source=\"" + keySource + "\"]");
    }
    keyPath += "/VALUE";

    Element valueElement = ICEXmlUtil.goToSection(keyPath, element);
    if (valueElement != null) {
      String fieldValue = "";
      for (Node child = valueElement.getFirstChild(); child != null; child = child.getNextSibling()) {
        fieldValue += child.getNodeValue();
      }

      return fieldValue;
    }

    return null;
  }
  
   /**
   * Returns an array containing all keys in the specified keys section or null if the
   * section doesn't exist.
   * @param section the name of the section
   * @return array containing all keys in the specified keys section or null if the
   * section doesn't exist.
   */
  @Override
  public String[] getKeyNames(String section) {
    if (section == null || section.trim().length() == 0){
      section = "DEDUPE";
    }
    Element element = ICEXmlUtil.goToSection(section, record.getDocumentElement());
    if (element != null){
      NodeList nl = element.getChildNodes();
      Vector<String> vector = new Vector<String>();
      int length = nl.getLength();
      for (int i = 0; i < length; i++) {
        Node node = nl.item(i);
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE && "KEY".equals(node.getNodeName())) {
          String attribute = ( (Element) node).getAttribute("class");
          if (attribute != null) {
            vector.add(attribute);
          }
        }
      }
      return vector.toArray(new String[vector.size()]);
    }
    return null;
  }

  /**
   * Get the unique record identification.
   * 
   * @return id of the record or null
   */
  @Override
  public synchronized String getIdentifier() {
    Element root = record.getDocumentElement();
    return root.getAttribute("identifier");
  }

  /**
   * Set the hit number of the record. The hit number represents the position of the
   * record in the array of groups of title.
   * 
   * @param hit
   *        hit number
   */
  @Override
  public synchronized void setHit(int hit) {
    Element root = record.getDocumentElement();
    String hitString = Integer.toString(hit);
    root.setAttribute("hit", hitString);
  }

  /**
   * Get the hit number of the record. The hit number represents the position of the
   * record in the array of groups of title.
   * 
   * @return hit number
   */
  @Override
  public int getHit() {
    Element root = record.getDocumentElement();
    String hitString = root.getAttribute("hit");
    // Throws NumberFormatException if "hit" is missing or not numeric, for example in a wrapped
    // document.
    return Integer.parseInt(hitString);
  }

  /**
   * Set the source of the record. Source is the name of the database from which the
   * data comes into the system.
   * 
   * @param source
   *        the source of the record
   */
  @Override
  public synchronized void setSource(String source) {
    Element root = record.getDocumentElement();
    root.setAttribute("source", source);
  }

  /**
   * Get the source of the record. Source is the name of the database from which the
   * data comes into the system.
   * 
   * @return the source of the record
   */
  @Override
  public String getSource() {
    Element root = record.getDocumentElement();
    return root.getAttribute("source");
  }

  /**
   * Set the sourceID of the record. SourceID is the string that identify the group
   * of identical records recived in the system from the same database source.
   * 
   * @param sourceID
   *        the sourceID of the record
   */
  @Override
  public synchronized void setSourceID(String sourceID) {
    Element root = record.getDocumentElement();
    root.setAttribute("sourceID", sourceID);
  }

  /**
   * Get the sourceID of the record. SourceID is the string that identify the group
   * of identical records recived in the system from the same database source.
   * 
   * @return the source ID of the record
   */
  @Override
  public String getSourceID() {
    Element root = record.getDocumentElement();
    return root.getAttribute("sourceID");
  }

  /**
   * Set creator class name of the record.
   * 
   * @param creatingClass
   *        creator class name of the record
   */
  @Override
  public synchronized void setCreatingClass(String creatingClass) {
    Element root = record.getDocumentElement();
    root.setAttribute("class", creatingClass);
  }

  /**
   * Return the creation class name of the record.
   * 
   * @return creation class name of the record
   */
  @Override
  public String getCreatingClass() {
    Element root = record.getDocumentElement();
    return root.getAttribute("class");
  }

  /**
   * Set the given date as date of the record creation.
   * 
   * @param date
   *        the creation date
   */
  @Override
  public synchronized void setDateCreated(String date) {
    Element root = record.getDocumentElement();
    root.setAttribute("created", date);
  }

  /**
   * Return the date when the record was created.
   * 
   * @return date when the record was created
   */
  @Override
  public String getDateCreated() {
    Element root = record.getDocumentElement();
    return root.getAttribute("created");
  }

  /**
   * Set the raw data of the record. If there is already raw data in the record it
   * is overridden.
   * 
   * @param rawdata
   *        new value of raw data
   * @param syntax
   *        syntax of raw data
   */
  @Override
  public synchronized void setRawData(String rawdata, String syntax) {
    // A null rawdata throws NullPointerException here.
    rawdata = toUTF8(rawdata);
    // CDATA keeps the raw data verbatim. A value containing "]]>" is split across CDATA sections
    // when it is serialised.
    setTag("RAWDATA", rawdata, true);
    setAttribute("RAWDATA", "syntax", syntax);
  }

  /**
   * Set the raw data of the record. If there is already raw data in the record it
   * is overridden.
   * 
   * @param rawData
   *        new value of raw data
   * @param syntax
   *        syntax of raw data
   * @param encoding
   *        encoding used when storing the raw data
   */
  @Override
  public synchronized void setRawData(String rawData, String syntax, String encoding) {
    setRawData(rawData, syntax);
    setAttribute("RAWDATA", "encoding", encoding);
  }

  /***
   * Return the data from the raw data field.
   * 
   * @return data from the raw data field
   ***/
  @Override
  public String getRawData() {
    Element rawData = ICEXmlUtil.goToSection("RAWDATA", record.getDocumentElement());
    if (rawData == null) {
      return null;
    }
    StringBuilder fieldValue = new StringBuilder();
    for (Node child = rawData.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
        CDATASection cDataSection = (CDATASection) child;
        fieldValue.append(cDataSection.getData());
      } else {
        fieldValue.append(child.getNodeValue());
      }
    }

    return fieldValue.toString();
  }

  /***
   * Set the encoding of the raw data field.
   * 
   * @param encoding
   *        new value of encoding attribute
   ***/
  @Override
  public synchronized void setEncoding(String encoding) {
    setAttribute("RAWDATA", "encoding", encoding);
  }

  /**
   * Return the encoding of the raw data field.
   * 
   * @return encoding of the raw data field
   */
  @Override
  public String getEncoding() {
    Element tagElement;

    if ((tagElement = ICEXmlUtil.goToSection("RAWDATA", record.getDocumentElement())) != null) {
      return tagElement.getAttribute("encoding");
    }
    return null;
  }

  /**
   * Set the syntax of the raw data of the record.
   * 
   * @param syntax
   *        syntax of raw data
   */
  @Override
  public synchronized void setSyntax(String syntax) {
    setAttribute("RAWDATA", "syntax", syntax);
  }

  /**
   * Return the syntax of the raw data field.
   * 
   * @return syntax of raw data
   */
  @Override
  public String getSyntax() {
    Element tagElement;

    if ((tagElement = ICEXmlUtil.goToSection("RAWDATA", record.getDocumentElement())) != null) {
      return tagElement.getAttribute("syntax");
    }
    return null;
  }

  /**
   * Set the mark attribute of the record.
   * 
   * @param mark
   *        new value of mark attribute
   */
  @Override
  public synchronized void setMark(String mark) {
    if (mark != null) {
      Element root = record.getDocumentElement();
      root.setAttribute("marked", mark);
    }
  }

  /**
   * Return the mark attribute of the record.
   * 
   * @return mark attribute of the record
   */
  @Override
  public String getMark() {
    Element root = record.getDocumentElement();
    return root.getAttribute("marked");
  }

  /**
   * Creates the intermediate data record (IDR) by transforming the record with the
   * given stylesheet (or with the stylesheet named after the raw data syntax) and
   * replaces the record with the result.
   * 
   * @param userString
   *        the stylesheet name or null to use the syntax stylesheet
   */
  @Override
  public synchronized void addIDR(String userString) throws ICEDataException {

    String syntax = getSyntax();

    if (userString == null && syntax == null) {
      throw new IllegalStateException("Syntax field not set. Use com.soldetix.ice.util.data.ICERecord.setSyntax method.");
    }

    Element root = record.getDocumentElement();
    // An empty IDR is ensured before serialising, so the stylesheet always sees one.
    Element idr = ICEXmlUtil.goToSection("IDR", root);
    if (idr == null) {
      idr = record.createElement("IDR");
      root.appendChild(idr);
    }

    try {
      Writer out = new StringWriter();

      String styleSheetName = null;

      if (userString != null) {
        styleSheetName = userString;
      } else {
        styleSheetName = syntax + ".xsl";
      }
      ICEXmlUtil.serialize(record, new StreamResult(out));
      // The stylesheet output replaces the whole document. The record's data models list is not
      // re-read from the new root.
      out = ICEXslUtil.renderXmlDocument(new StringReader(out.toString()), styleSheetName, null);

      // get the document element
      record = ICEXmlUtil.createXmlDocument(new InputSource(new StringReader(out.toString())), false);
      // Merges adjacent text nodes produced by parsing.
      record.getDocumentElement().normalize();

    } catch (IOException e) {
      throw new ICEDataException(e.getMessage());
    } catch (SAXException e) {
      throw new ICEDataException(e.getMessage());
    } catch (TransformerException e) {
      throw new ICEDataException(e.getMessage());
    }
  }
  
  @Override
  public synchronized void addIDR(String userString, Object userObject) throws ICEDataException {

    String syntax = getSyntax();

    if (userString == null && syntax == null) {
      throw new IllegalStateException("Syntax field not set. Use com.soldetix.ice.util.data.ICERecord.setSyntax method.");
    }

    Element root = record.getDocumentElement();
    Element idr = ICEXmlUtil.goToSection("IDR", root);
    if (idr == null) {
      idr = record.createElement("IDR");
      root.appendChild(idr);
    }

    try {
      Writer out = new StringWriter();

      String styleSheetName = null;

      if (userString != null) {
        styleSheetName = userString;
      } else {
        styleSheetName = syntax + ".xsl";
      }
      ICEXmlUtil.serialize(record, new StreamResult(out));
      // A ClassLoader, if given, is used to resolve the stylesheet; any other object is ignored.
      if (userObject instanceof ClassLoader){
        ClassLoader classLoader = (ClassLoader)userObject;
        out = ICEXslUtil.renderXmlDocument(new StringReader(out.toString()), styleSheetName, null, classLoader);
      } else {
        out = ICEXslUtil.renderXmlDocument(new StringReader(out.toString()), styleSheetName, null);
      }

      // get the document element
      record = ICEXmlUtil.createXmlDocument(new InputSource(new StringReader(out.toString())), false);
      record.getDocumentElement().normalize();

    } catch (IOException e) {
      throw new ICEDataException(e.getMessage());
    } catch (SAXException e) {
      throw new ICEDataException(e.getMessage());
    } catch (TransformerException e) {
      throw new ICEDataException(e.getMessage());
    }
  }

  /**
   * Returns the XML DOM representation of the record.
   * 
   * @return the XML DOM object
   */
  public Document getXmlDocument() {
    return record;
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // //
  // P R I V A T E M E T H O D S //
  // //
  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Create the record id. The method not insure that the new id string is a unique
   * id accross administrations.
   * 
   * @return new id string
   */
  private String getRecordID() {
    return Long.toString(recordID.incrementAndGet());
  }

  /**
   * Set the value of the attribute of the RAWDATA tag.
   */
  private void setAttribute(String tag, String attribute, String value) {
    // The tag parameter is ignored; only RAWDATA is ever targeted, and nothing happens if it is
    // absent.
    Element tagElement = ICEXmlUtil.goToSection("RAWDATA", record.getDocumentElement());
    if (tagElement != null) {
      Attr attr = tagElement.getAttributeNode(attribute);
      if (attr == null) { // the attribute does not exist
        attr = record.createAttribute(attribute);
        tagElement.setAttributeNode(attr);
      }
      tagElement.setAttribute(attribute, value);
    }
  }

  /**
   * Set text or CDATA to a tag
   * 
   * @param tag
   *        tag name to set
   * @param value
   *        new data for the tag
   * @param useCDATA
   *        if true then use CDATA, else add text
   */
  private void setTag(String tag, String value, boolean useCDATA) {
    Element root = record.getDocumentElement();
    if (root == null) {
      return;
    }

    Element tagElement = null;
    // Matches the first RAWDATA at any depth, not only under the root; nothing happens if none
    // exists.
    NodeList nl = root.getElementsByTagName(tag);
    if (nl.getLength() > 0) {
      tagElement = (Element) nl.item(0);
    }
    if (tagElement == null) {
      return;
    }

    // the tag is already in the xml;
    // remove anything from the element
    while (tagElement.hasChildNodes()) {
      Node child = tagElement.getFirstChild();
      tagElement.removeChild(child);
    }

    if (useCDATA) {
      CDATASection tagCdata = record.createCDATASection(toUTF8(value));
      tagElement.appendChild(tagCdata);
    } else {
      Text tagText = record.createTextNode(toUTF8(value));
      tagElement.appendChild(tagText);
    }
  }

  @Override
  public String toString() {
    if (record == null){
      return null;
    }
    return ICEXmlUtil.documentToString(record);
  }
  
  /**
   * Check if the attributes of the fieldElement correspond to the attributeConstraints.
   * The attributeConstraints is a string as the one returned by getAttributeConstraints(String).
   * @param fieldElement the field element
   * @param attributeConstraints
   * @return true if the attrbiutes of the field correspond to the specified constraints.
   */
  private boolean checkAttributeConstraints(Element fieldElement, String attributeConstraints) {
    
    // A null element is treated as matching.
    if (fieldElement == null) return true;
    
    if (fieldElement.hasAttributes() == false 
        &&
        (attributeConstraints == null || attributeConstraints.length() == 0) 
       ) 
      return true;
    
    if (fieldElement != null 
        && 
        (attributeConstraints != null && attributeConstraints.length() != 0)
       ) {

      try {
        ICEPathStringTokenizer tokenizer = new ICEPathStringTokenizer(attributeConstraints);
        ICEPathToken token = null;
        String attributeName = null;

        while (tokenizer.hasMoreElements()) {
          token = tokenizer.nextToken();
          switch (token.getType()) {
            // Each attribute value is compared against the last attribute name seen.
            case ICEPathToken.TOKEN_ATTRIBUTE_NAME :
              attributeName = token.getValue();
              break;
            case ICEPathToken.TOKEN_ATTRIBUTE_VALUE :
              if ((attributeName != null) && (attributeName.trim().length() > 0)) {
                if (!token.getValue().equals(fieldElement.getAttribute(attributeName)))
                  return false;
              }
              break;
          }
        }
      } catch (IndexOutOfBoundsException e) {
        return false;
      }
    }

    return true;
  }

  /**
   * Add attributes to the field.
   * @param field
   * @param attributeConstraints
   */
  private void addAttributeConstraints(Element field, String attributeConstraints) {
    if (attributeConstraints != null && attributeConstraints.length() != 0) {

      try {
        ICEPathStringTokenizer tokenizer = new ICEPathStringTokenizer(attributeConstraints);
        ICEPathToken token = null;
        String attributeName = null;

        while (tokenizer.hasMoreElements()) {
          token = tokenizer.nextToken();
          switch (token.getType()) {
            case ICEPathToken.TOKEN_ATTRIBUTE_NAME :
              attributeName = token.getValue();
              break;
            case ICEPathToken.TOKEN_ATTRIBUTE_VALUE :
              if ((attributeName != null) && (attributeName.trim().length() > 0)) {
                field.setAttribute(attributeName, token.getValue());
              }
              break;
          }
        }
      } catch (IndexOutOfBoundsException e) {
      }
    }
  }

  /**
   * Replaces the characters that are not allowed in XML with spaces.
   * @param value
   *        string to transform
   * @return the cleaned string
   */
  static String toUTF8(String value) {
    // Works per UTF-16 char, so a char can never exceed 0xFFFF and the last range test never
    // matches; a valid surrogate pair is kept, while a lone surrogate half is replaced with a space.
    char[] chars = value.toCharArray();
    char p = 0;
    for (int i = 0; i < chars.length; i++) {
      p = chars[i];
      if ((p >= 0x20) && (p <= 0xD7FF) || (p >= 0xE000) && (p <= 0xFFFD) || (p == 0x9) || (p == 0xA) || (p == 0xD) || (p > 0x00010000) && (p < 0x0010FFFF))
        continue;
      if (Character.isHighSurrogate(p) && (i + 1 < chars.length) && Character.isLowSurrogate(chars[i + 1])) {
        i++;
        continue;
      }
      chars[i] = 0x20;
    }
    
    return new String(chars);
  }

  /**
   * Goes down the given section path starting from current and creates the
   * missing elements of the path.
   * 
   * @param section
   * @param current
   * @param withBeforeIndexes
   *        if true, empty elements are added before a created element so that it
   *        gets the index from the path
   * @return the last element of the section path or null
   */
  private Element assureSection(String section, Element current, boolean withBeforeIndexes) {

    if (current == null || section == null || section.equals(""))
        return null;

    String currentNodeFullName = null;
    String currentNodeName = null;
    Element nextNode = null;

    Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();

    //validate the section path 
    try {
      // The validator fills tokens as a side effect; the slices below depend on it.
      if (!ICEPathStringValidator.isValid(section, tokens))
        return null;
    } catch (Exception e) {
      return null;
    }

    String[] sectionSlices = getSeparatedFieldSections(tokens);

    if (sectionSlices == null)
      return null;
    
    // Once one step is missing, every later step must be created too, so goToSection is no longer
    // tried.
    boolean buildPath = false; //if true after this point we get only null nodes
    
    for (int k = 0; k < sectionSlices.length; k++) {

      currentNodeFullName = sectionSlices[k];
      currentNodeName = getFieldName(currentNodeFullName);
      
      if (!buildPath) {
        nextNode = null;
        nextNode = ICEXmlUtil.goToSection(currentNodeFullName, current);
        if (nextNode != null) {
          current = nextNode;
          //remove all text nodes
          Node child = current.getFirstChild();
          synchronized (record) {
            Vector<Node> nodesToRemove = new Vector<Node>();
            while (child != null) {
              // Existing sections along the path lose their direct text children, keeping them
              // element-only containers.
              if (child.getNodeType() == Node.TEXT_NODE) {
                nodesToRemove.add(child);
              }
              child = child.getNextSibling();
            }
            for (int i = 0; i < nodesToRemove.size(); i++) {
              current.removeChild(nodesToRemove.elementAt(i));
            }
            nodesToRemove.clear();
          }

        } else {
          buildPath = true;
        }
      }
      if (buildPath) {
        //construct the path
        String attributeConstraints = getAttributeConstraints(currentNodeFullName);
        int index = 0;

        index = getFieldIndex(currentNodeFullName);
        // Unreachable with the static getFieldIndex, which never returns -1.
        if (index == -1)
          return null;

        //insert empty nodes up to the requested index
        if (withBeforeIndexes) {
          int number = getNumberOfFields(currentNodeName, attributeConstraints, current);
          Node field = null;
          for (int i = 0; i < index - number; i++) {
            field = record.createElement(currentNodeName);
            Text fieldText = record.createTextNode("");
            field.appendChild(fieldText);
            current.appendChild(field);
          }
        }
        //add the node to path
        nextNode = record.createElement(currentNodeName);
        addAttributeConstraints(nextNode, attributeConstraints);
        current.appendChild(nextNode);

        //current is now the new node
        current = nextNode;
      }
    }

    // The final node is stripped of text only when it is not a record level tag such as DATA, so
    // text under those tags is left alone.
    if (!startsWithAnAcceptedTagAtRecordLevel(current.getNodeName())) {
      //ensure the lack of text nodes for the new section
      synchronized (record) {
        Node child = current.getFirstChild();
        Vector<Node> nodesToRemove = new Vector<Node>();
        while (child != null) {
          if (child.getNodeType() == Node.TEXT_NODE) {
            nodesToRemove.add(child);
          }
          child = child.getNextSibling();
        }
        for (int i = 0; i < nodesToRemove.size(); i++) {
          current.removeChild(nodesToRemove.elementAt(i));
        }
        nodesToRemove.clear();
      }
    }

    return current;
  }

  /**
   * Constructs the access path to a field from a string containing the field
   * name ( e.g. DATA:47:APPLICANT(attr=value) )
   * 
   * @param fieldName
   * @return field access path
   */
  private static String makeAccessPathFromField(String fieldName) {
    String accessPath = "";

    String section = getFieldSection(fieldName);
    String name = getFieldName(fieldName);
    String attribute = getAttributeConstraints(fieldName);
    int index = getFieldIndex(fieldName);
    
    if (section != null) {
      accessPath = accessPath.concat(section);
      if (name != null) {
        accessPath = accessPath.concat("/").concat(name);
        if (attribute != null) accessPath = accessPath.concat(attribute);
        if (index != -1) accessPath = accessPath.concat("[" + Integer.toString(index) + "]");
        if (accessPath.equals("")) return null; 
        return accessPath;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Verifies if a section starts with an accepted tag at record level (DATA, IDR,
   * RAWDATA, DEDUPE, RANKING, JITTERBUG or DISTILL).
   * 
   * @param section
   *        section path
   * @return true if the section path starts with an accepted tag at record level
   */
  private static boolean startsWithAnAcceptedTagAtRecordLevel(String section) {
    if (section == null) {
      return false;
    }

    // Strips one leading slash, then keeps the first step without any ":" suffix before comparing
    // it to the known record level tags.
    int bracketIndex = section.indexOf("/");
    String firstNode = null;
    if (bracketIndex == 0) {
      section = section.substring(1);
      bracketIndex = section.indexOf("/");
    }
    if (bracketIndex != -1) {
      firstNode = section.substring(0, bracketIndex);
    } else {
      firstNode = section;
    }

    bracketIndex = firstNode.indexOf(":");
    if (bracketIndex != -1) {
      firstNode = firstNode.substring(0, bracketIndex);
    }

    // check if the root section exists
    if (firstNode.equals("DATA") || firstNode.equals("IDR") || firstNode.equals("RAWDATA") || firstNode.equals("DEDUPE") || firstNode.equals("RANKING") || firstNode.equals("JITTERBUG") || firstNode.equals("DISTILL")) {
      return true;
    }

    return false;
  }

  /**
   * Makes the field name optionally with attributes and with index ( e.g. "key(attr1=val1)[index]").
   * @param fieldName the given field name
   * @param attributes string representing field attributes constraints
   * @param fieldPos field index
   * @return the reconstructed field name
   */
  private String makeFieldNameWithAttributeAndIndex(String fieldName, String attributes, int fieldPos) {
    return makeFieldNameWithAttributeAndIndex(null, fieldName, attributes, fieldPos);
  }

  /**
   * Makes the field name optionally with section, attributes and index ( e.g. "DATA/key(attr1=val1)[index]").
   * @param fieldSection the field section path
   * @param fieldName the given field name
   * @param attributes string representing field attributes constraints
   * @param fieldPos field index
   * @return the reconstructed field name
   */
  private String makeFieldNameWithAttributeAndIndex(String fieldSection, String fieldName, String attributes, int fieldPos) {
    
    String path = "";
    
    if (fieldSection != null) {
      path = path.concat(fieldSection);
      path = path.concat("/");
    }
    if (fieldName != null) {
      path = path.concat(fieldName);
      if (attributes != null) path = path.concat(attributes);
      // fieldPos -1 means no index predicate.
      if (fieldPos > -1) path = path.concat("[" + Integer.toString(fieldPos) + "]");
      if (path.equals("")) return null; 
      return path;
    } else {
      return null;
    }
    
  }

  /**
   * Returns the number of the childs with the given field name and given
   * attributes.
   * 
   * @param fieldName
   *        name of field
   * @param attributeConstraints
   *        attributes constraints
   * @param current
   *        Element whose child are searched.
   * @return number of childs
   */
  public int getNumberOfFields(String fieldName, String attributeConstraints, Element current) {
    int number = 0;
    try {

      if (current == null || fieldName == null) {
        // Returns -1 on null input, and with the padding loops subtracting it, this adds one extra
        // empty element.
        return -1;
      }

      Node node = current.getFirstChild();
      while (node != null) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
          node = node.getNextSibling();
          continue;
        }
        if (node.getNodeName().equals(fieldName) && checkAttributeConstraints((Element) node, attributeConstraints)) {
          number++;
        }
        node = node.getNextSibling();
      }
    } catch (Exception e) {
      return -1;
    }
    return number;
  }

  /**
   * Recursive sub-method of getQualifiedFieldNames() which appends in the
   * destination Vector the qualified field names from the given section.
   * 
   * @param section
   *        the name of the section
   * @param fieldNamesDestination
   *        a Vector to recive the qualified name of the fields contained in the
   *        specified section
   * @param level
   *        depth to search for field names in direct or indirect subsections
   */
  private void getQualifiedFieldNames(String section, Vector<String> fieldNamesDestination, int level) {
    Element data = ICEXmlUtil.goToSection(section, record.getDocumentElement());
    if (data == null || fieldNamesDestination == null || level <= 0) {
      return;
    }

    int counter;
    String sectionTail = null;
    int indexSlash = section.indexOf("/");
    if (indexSlash != -1) {
      sectionTail = section.substring(indexSlash + 1);
    }
    Vector<String> fieldNames = new Vector<String>();
    Vector<Vector<String>> fieldAttributes = new Vector<Vector<String>>();
    String fieldName;
    Node fieldNode;
    for (fieldNode = data.getFirstChild(); fieldNode != null; fieldNode = fieldNode.getNextSibling()) {
      if (fieldNode.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      fieldName = fieldNode.getNodeName();

      NamedNodeMap attribs = fieldNode.getAttributes();
      Vector<String> attributes = new Vector<String>();
      String attrStr = "";
      if (attribs != null) {
        for (int i = 0; i < attribs.getLength(); i++) {
          String name = attribs.item(i).getNodeName();
          String value = attribs.item(i).getNodeValue();
          if (name != null && value != null) {
            String attrText = "[@" + name + "=\"" + value + "\"]";
            attributes.add(attrText);
            attrStr += attrText;
          }
        }
      }
      fieldAttributes.add(attributes);

      counter = 0;
      fieldNames.add(fieldName);
      // Counts earlier siblings with the same name whose attributes match, giving this element its
      // position. The size() - 1 bound skips the entry just added for the current node.
      for (int i = 0; i < (fieldAttributes.size() - 1); i++) {
        if (fieldName.equals(fieldNames.elementAt(i))) {
          // count the previous tags with the same name and matching attributes
          boolean isMathc = matchAttr(attributes, fieldAttributes.elementAt(i));
          if (isMathc) {
            counter++;
          }
        }
      }

      // Example: the third matching "AU" with lang="en" yields AU[@lang="en"][2].
      String tagName = fieldName + attrStr + "[" + counter + "]";

      if (ICEXmlUtil.isLeaf((Element) fieldNode)) {
        fieldName = tagName;
        if (sectionTail != null) {
          fieldName = sectionTail + ":" + fieldName;
        }
        fieldNamesDestination.add(fieldName);
      } else {
        // Non-leaf children recurse with their qualified step appended; level stops the descent at
        // four levels from the public entry.
        getQualifiedFieldNames(section + "/" + tagName, fieldNamesDestination, level - 1);
      }
    }// loop

  }

  private boolean matchAttr(Vector<String> attr1, Vector<String> attr2) {

    boolean empty1 = true;
    boolean empty2 = true;
    if (attr1 != null && attr1.size() > 0) {
      empty1 = false;
    }
    if (attr2 != null && attr2.size() > 0) {
      empty2 = false;
    }

    if (empty1 && empty2) {
      return true;
    } else if (empty1 && !empty2) {
      // accept this!
      return true;
    } else if (!empty1 && empty2) {
      return false;
    }

    // for each attr in attr1 check if it is in attr2
    for (int i = 0; i < attr1.size(); i++) {
      String attr = attr1.elementAt(i);
      if (!attr2.contains(attr)) {
        return false;
      }
    }

    return true;

  }

  @Override
  public void isMultiLevel(Object object) {
    
  }
  
  static String getFieldName(String path) {
    Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();
    try {
        if (!ICEPathStringValidator.isValid(path, tokens))
            return null;
    } catch (Exception e) {
        return null;
    }
    return getFieldName(tokens);
  }

  static int getFieldIndex(String accessPath) {
    Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();
    try {
        if (!ICEPathStringValidator.isValid(accessPath, tokens))
            return 0;
    } catch (Exception e) {
        return 0;
    }
    return getFieldIndex(tokens);
  }

  static String getFieldSection(String path) {
    return getFieldSection(path, "DATA"); 
  }

  static String getFieldSection(String path, String defaultSection) {
    Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();
    try {
        if (!ICEPathStringValidator.isValid(path, tokens))
            return null;
    } catch (Exception e) {
        return null;
    }
    return getFieldSection(tokens, defaultSection);
  }

  static String getAttributeConstraints(String accessPath) {
    Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();
    try {
        if (!ICEPathStringValidator.isValid(accessPath, tokens))
            return null;
    } catch (Exception e) {
        return null;
    }
    return getAttributeConstraints(tokens);
  }

  public static boolean hasFieldIndex(String accessPath) {
    Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();
    try {
      if (!ICEPathStringValidator.isValid(accessPath, tokens))
        return false;
    } catch (Exception e) {
      return false;
    }
    return hasFieldIndex(tokens);
  }

  static String getFieldName(Vector<ICEPathToken> tokens) {
    if (tokens == null || tokens.size() == 0)
        return null;
    int index = 0;
    try {
        index = ICEPathUtil.getLastSeparatorIndex(tokens) + 1;
    } catch (Exception e) {
        index = 0;
    }
    ICEPathToken nextToken;
    if (index < tokens.size()) {
        nextToken = tokens.elementAt(index);
        if (nextToken.getType() == ICEPathToken.TOKEN_FIELD) // field name
            return nextToken.getValue().trim();
    }

    return null;
  }

  // The last index token after the last separator, or null if there is none; getFieldIndex and
  // hasFieldIndex both read the field index from it.
  private static ICEPathToken getFieldIndexToken(Vector<ICEPathToken> tokens) {

    int separatorIndex = 0;
    try {
        separatorIndex = ICEPathUtil.getLastSeparatorIndex(tokens) + 1;
    } catch (Exception e) {
        separatorIndex = 0;
    }

    for (int i = tokens.size() - 1; i >= separatorIndex; i--) {
        ICEPathToken token = tokens.elementAt(i);
        if (token.getType() == ICEPathToken.TOKEN_INDEX) return token; // index
    }
    return null;
  }

  static int getFieldIndex(Vector<ICEPathToken> tokens) {

    if (tokens == null || tokens.size() == 0) {

        //length is 0
        return 0;
    }

    ICEPathToken token = getFieldIndexToken(tokens);
    if (token == null) {
        //no field index
        return 0;
    }

    int value = -1;
    try
    {
        value = Integer.parseInt(token.getValue());
        // Negative or unparseable indexes clamp to 0, so this static variant never returns -1 and
        // callers' -1 checks only matter for other inputs.
        if (value < 0) value = 0;
    }
    catch (NumberFormatException e)
    {
       value = 0;
    }
    
    return value;
  }

  static String getFieldSection(Vector<ICEPathToken> tokens) {
      return getFieldSection(tokens, "DATA");
  }
  
  static String getFieldSection(Vector<ICEPathToken> tokens, String defaultSection) {

    if (tokens == null || tokens.size() == 0) {
        return null;
    }

    //the index of the separator placed before the last field name from the access path
    int sectionBorder = -1;

    ICEPathToken token = null;
    // Scans backwards from the second to last token for a separator directly
    // followed by a field name; everything before that separator is the section. With no
    // such separator, sectionBorder stays -1 and the section is empty.
    for (int i = tokens.size() - 2; i >= 0; i--) {
        token = tokens.elementAt(i);
        if (token.getType() == ICEPathToken.TOKEN_FIELD_SEPARATOR || token.getType() == ICEPathToken.TOKEN_SEPARATOR) {
            ICEPathToken nextToken = tokens.elementAt(i + 1);
            if (nextToken.getType() == ICEPathToken.TOKEN_FIELD) { // field name
                sectionBorder = i;
                break;
            }
        }
        
    }

    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < sectionBorder; i++) {
        token = tokens.elementAt(i);
        if (token.getType() == ICEPathToken.TOKEN_ATTRIBUTE_VALUE) { // attribute value
            buff.append('"');
            buff.append(token.getValue());
            buff.append('"');
        } else {
            buff.append(token.getValue());
        }

    }
    
    // add default section if section does not start with an accepted record level tag
    if (!startsWithAnAcceptedTagAtRecordLevel(buff.toString())) {
      if (buff.length() > 0) buff.insert(0, '/');
      buff.insert(0, defaultSection);
    } 
        
    return buff.toString().trim();
  }

  static String getAttributeConstraints(Vector<ICEPathToken> tokens) {

    if (tokens == null || tokens.size() == 0) {
        return null;
    }

    ICEPathToken token = null;
    StringBuffer buff = new StringBuffer();
    int start = 0;

    try {
        start = ICEPathUtil.getLastSeparatorIndex(tokens);
    } catch (Exception e) {
        start = 0;
    }

    // Collects only the tokens after the last separator, and stops at the next separator, so the
    // constraints belong to the final path step alone. Attribute values are re-quoted and escaped
    // and closed with "]".
    for (int i = start + 1; i < tokens.size(); i++) {
        token = tokens.elementAt(i);

        int type = token.getType();

        switch (type) {
        case ICEPathToken.TOKEN_ATTRIBUTE_NAME :
        case ICEPathToken.TOKEN_ATTRIBUTE_START :
        case ICEPathToken.TOKEN_ATTRIBUTE_EQUAL :
            buff.append(token.getValue());
            break;
        case ICEPathToken.TOKEN_SEPARATOR :
        case ICEPathToken.TOKEN_FIELD_SEPARATOR :
        case ICEPathToken.TOKEN_END :
            return buff.toString().trim();
        case ICEPathToken.TOKEN_ATTRIBUTE_VALUE :
            //escape double quotes
            buff.append("\"");
            buff.append(ICEPathStringTokenizer.escape(token.getValue()));
            buff.append("\"]");
            break;
        }
    }

    return buff.toString();

  }

  public static boolean hasFieldIndex(Vector<ICEPathToken> tokens) {
    
    
    if (tokens == null || tokens.size() == 0) {

        //length is 0
        return false;
    }

    ICEPathToken token = getFieldIndexToken(tokens);
    if (token == null) {
        //no field index
        return false;
    }

    int value = -1;
    try
    {
        value = Integer.parseInt(token.getValue());
        if (value < 0) value = 0;
    }
    catch (NumberFormatException e)
    {
       value = 0;
       // A non-numeric index token counts as no index.
       return false;
    }
    
    return true;
  }

  static String[] getSeparatedFieldSections(Vector<ICEPathToken> tokens) {

     if (tokens == null || tokens.size() == 0) {
         return null;
     }

     Vector<String> separatedFields = new Vector<String>();

     try {

         StringBuffer buff = new StringBuffer();
         ICEPathToken token = null;


         for (int i = 0; i < tokens.size(); i++) {

             token = tokens.elementAt(i);
             int type = token.getType();

             switch (type) {
             // Separators and the end token separate path steps; any text after the final separator is
             // never added, so the last step is dropped.
             case ICEPathToken.TOKEN_SEPARATOR :
             case ICEPathToken.TOKEN_FIELD_SEPARATOR :
             case ICEPathToken.TOKEN_END :
                 separatedFields.add(buff.toString());
                 buff.delete(0, buff.length());
                 break;
             case ICEPathToken.TOKEN_ATTRIBUTE_VALUE :
                  buff.append("\"");
                  buff.append(ICEPathStringTokenizer.escape(token.getValue()));
                  buff.append("\"");
                  break;
             default :
                 buff.append(token.getValue());
             }

         }
     } catch (Exception e) {
         return null;
     }

     return separatedFields.toArray(new String[separatedFields.size()]);
}
  
  /**
   * Return the value of the first field selected using the fieldSelector xpath expression. For example:
   * 
   *   getFieldBySelector("//*[@company_code='52607']") will return the value in the first leaf element NODE having
   * the attribute company_code set to 52607.<p> 
   * 
   * If the expression gives no value or is not a valid xpath expression, the value is get using the
   * getField(fieldSelector) method.
   * 
   * @return the value of the first field who match the xpath selector 
   */
  @Override
  public String getFieldBySelector( String fieldSelector ){
      try{
        XPath xPath = getXPath();
        XPathExpression xPathExpression = xPath.compile(fieldSelector);
        String value = xPathExpression.evaluate(record.getDocumentElement());
        // An empty or blank XPath result falls back to getField with the same string.
        if ( (value == null) || ((value != null) && (value.trim().length() == 0) ) ){
            value = getField(fieldSelector);
        }
        return value;
      } catch (Exception e){
          return getField(fieldSelector);
      }
  }
  
  
  /**
   * Return the value of the fields selected using the fieldSelector xpath expression. For example:
   * 
   *   getFieldsBySelector("//*[@company_code]")
   * 
   * @return an array containing the non empty values of the selected nodes if AT LEAST ONE is found,
   * otherwise the values returned by getFields(fieldSelector)
   */
  @Override
  public String[] getFieldsBySelector(String fieldSelector){
      try{
          XPath xPath = getXPath();
          XPathExpression xPathExpression = xPath.compile(fieldSelector);
          // Blank node values are skipped; if all are blank, it falls back to getFields.
          NodeList nodes = (NodeList)xPathExpression.evaluate(record.getDocumentElement(), XPathConstants.NODESET);
          Vector<String> values = new Vector<String>();
          int n = nodes.getLength();
          for (int i = 0; i < n; i++) {
            String value = ICEXmlUtil.getNodeValue(nodes.item(i));
            if ( value != null && value.trim().length() != 0) values.add(value);
          }
          if ( values.size() == 0 ) return getFields(fieldSelector);
          return values.toArray(new String[values.size()]);
      } catch (Exception e){
          return getFields(fieldSelector);
      }
  }

  /**
   * Private static method to return an XPath object.
   * @return XPath object.
   */
  private static XPath getXPath(){
    //get an instance of XPath using the XPathFactory
    XPathFactory factory = XPathFactory.newInstance();
    return factory.newXPath(); 
  }

//////////////////////////////////////////////////////////////////////////////////////////
//
// XML SPECIFIC METHODS
//
//////////////////////////////////////////////////////////////////////////////////////////
    
  /**
   * Creates a new section of the RECORD element.
   * @param section
   * @param namespace
   * @return the newly created section
   */
  @Override
  public ICERecordSection createSection(String section, String namespace){
    Element element = ICEXmlUtil.createElementNS(record, section, null, namespace);
    record.getDocumentElement().appendChild(element);
    return new ICEXmlRecordSection(element);
  }

  /**
   * Get the section specified by xpath.
   * @param xpath the xpath of the searched section
   * @param nameSpaceMap the mapping of namespaces for this given xpath
   * @return ICERecordSection the searched section. If no such section is found null is returnd.
   * @see #getSections(String, Hashtable)
   */
  @Override
  public ICERecordSection getSection(String xpath, Hashtable<String, String> nameSpaceMap){
    Element section = ICEXmlUtil.goToSectionNS(xpath, record.getDocumentElement(), nameSpaceMap);
    // The root is never returned as a section.
    if (section != null && !section.equals(record.getDocumentElement())){
      return new ICEXmlRecordSection(section);
    }
    return null;
  }

  /**
   * Get the sections specified by xpath.
   * @param xpath the xpath of the searched section
   * @param nameSpaceMap the mapping of namespaces for this given xpath
   * @return ICERecordSection array containing the searched sections. If no such sections are found null is returnd.
   * @see #getSection(String, Hashtable)
   */
  @Override
  public ICERecordSection[] getSections(String xpath, Hashtable<String, String> nameSpaceMap){
    
    try{
      Element[] elements = ICEXmlUtil.getXPathNodesNS(xpath, record.getDocumentElement(), nameSpaceMap);
      if (elements == null){
        return null;
      }
      int size = elements.length;
      // An empty result gives null, not an empty array.
      if (size <= 0){
        return null;
      }
      ICERecordSection[] sections = new ICERecordSection[size];
      for (int i = 0; i < elements.length; i++){
        sections[i] = new ICEXmlRecordSection(elements[i]);
      }
      return sections;
    }catch(Exception e){
      return null;
    }
  }

  /**
   * Get the default section DATA.
   * 
   * @return ICERecordSection the searched default section. If no such section is found null is returnd.
   */
  @Override
  public ICERecordSection getDefaultSection(){
    return getSection("DATA", null);
  }
  
  /**
   * Removes the section specified by xpath.
   * @param xpath the xpath of the section to be removed
   * @param nameSpaceMap the mapping of namespaces for this given xpath
   */
  @Override
  public void removeSection(String xpath, Hashtable<String, String> nameSpaceMap){
    Element section = ICEXmlUtil.goToSectionNS(xpath, record.getDocumentElement(), nameSpaceMap);
    if (section != null && section.getParentNode() != null){
      section.getParentNode().removeChild(section);
    }
  }
  
  ////////////////////////////////////////////////////
  // version attribute methods
  /**
   * Get the version of the record.
   * @return the version attribute of the record
   */
  @Override
  public String getVersion(){
    return record.getDocumentElement().getAttribute("version");
  }
  
  ////////////////////////////////////////////////////
  // data models methods

  /**
   *  Add a data model to the list of models to which this record complies to. If there is no data model 
   *  the given data model will be also the default data model.
   *  
   * @param dataModel the model name.
   */
  @Override
  public void addDataModel(String dataModel){
    if (dataModel == null) return;
    if (! dataModels.contains(dataModel)){
      dataModels.add(dataModel);
      setDataModelsAttribute();
    }
  }

  /**
   * Remove the specified data model from the list of models to which this record complies to. 
   * Cannot remove the default data model of the record.  
   * 
   * @param dataModel the model name to remove 
   */
  @Override
  public void removeDataModel(String dataModel) throws ICEInvalidRecordException{
    if (dataModel == null) return;
    int index = dataModels.indexOf(dataModel);
    if (index == -1) return;
    // At least one model must remain.
    if (dataModels.size() == 1) throw new ICEInvalidRecordException("The record must have at least one data model!");
    // The default model is the first entry and cannot be removed directly.
    if (index == 0) throw new ICEInvalidRecordException("Cannot remove the default data model. Set another default data model and then remove the currrent data model.");
    dataModels.remove(index);
    setDataModelsAttribute();
  }
  
  /**
   * Checks if the record complies to the given data model.
   * 
   * @param dataModel the model name  
   * @return true if the dataModel is a data model to which this record complies to. False otherwise.
   */
  @Override
  public boolean hasDataModel(String dataModel){
    return (dataModel != null && dataModels.contains(dataModel));
  }

  /**
   * Get the list of data models the record is compliant with.
   * @return the list of data models the record is compliant with.
   */
  @Override
  public String[] getDataModels(){
    return dataModels.toArray(new String[dataModels.size()]);
  }

  /**
   * Get the default data model of this record. If there is no data model, this will return null.
   * @return the default data model of this record
   */
  @Override
  public String getDefaultDataModel(){
    if (dataModels.size() == 0) return null;
    return dataModels.get(0);
  }
  
  /**
   * Set the default data model of the record.
   * @param dataModel the default data model
   */
  @Override
  public void setDefaultDataModel(String dataModel){
    if (dataModel == null) return;
    // Moves an existing model to the front, or inserts a new one, with no duplicate.
    dataModels.remove(dataModel);
    dataModels.add(0, dataModel);
    setDataModelsAttribute();
  }
  
  private String dataModelsToString(Vector<String> dataModels){
    String value = "";
    for (int i = 0; i < dataModels.size(); i++){
      // Joined with commas and no spaces, which the constructor's tokenizer reads back.
      if (value.length() > 0) value += ",";
      value += dataModels.get(i);
    }
    return value;
  }

  private void setDataModelsAttribute(){
    if (record != null){
      Element root = record.getDocumentElement();
      if (root != null){
        root.setAttribute("models", dataModelsToString(dataModels));
      }
    }

  }
  
  /**
   * Returns an ICERecordMetadata object containing the metadata of the record.
   * @return an ICERecordMetadata object containing the metadata of the record.
   */
  @Override
  public ICERecordMetadata getMetadata(){
    // Calls getHit, so an unparsable "hit" makes this throw.
    return new ICERecordMetadata(getIdentifier(), getDateCreated(), getHit(), getSourceID(), getDataModels(), getVersion());
  }
  
  public static void main(String[] args) {
    ICEXmlRecord record = new ICEXmlRecord();
    record = new ICEXmlRecord();
    Document lexs = null;
    try {
      lexs = ICEXmlUtil.createXmlDocument(new File("c:\\muse\\lexs\\www\\fullRecord.xml"), false);
    } catch (IOException e1) {
      e1.printStackTrace();
    } catch (SAXException e1) {
      e1.printStackTrace();
    }
    
    Hashtable<String, String> nsm = new Hashtable<String, String>();
    nsm.put("ns1", "http://usdoj.gov/leisp/lexs/searchretrieve/3.1");
    nsm.put("ns2", "http://usdoj.gov/leisp/lexs/3.1");
    nsm.put("lexsdigest", "http://usdoj.gov/leisp/lexs/digest/3.1");
    nsm.put("nc", "http://niem.gov/niem/niem-core/2.0");

    String xpath = "/ns1:doSearchResponse/ns2:SearchResponseMessage/ns2:SearchResultPackage/ns2:Digest/lexsdigest:EntityPerson/lexsdigest:Metadata/nc:ReportedDate";
    Element lexsDigestNode = ICEXmlUtil.goToSectionNS(xpath, lexs.getDocumentElement(), nsm);
    
    ICERecordSection dataSection = record.getSection("DATA", null);
    if (dataSection == null) {
      System.out.println("null data section");
      return;
    } 
    dataSection.importSection(new ICEXmlRecordSection (lexsDigestNode));
    System.out.println(dataSection.getSection("nc:ReportedDate/nc:Date", nsm).getValue());
    
    dataSection.addField("KALO", "Valoarea nemo");
    dataSection.addFieldNS("muse:JORDAN", "Jordan Sample", "http://www.sample-ns.example"); 
    ICERecordSection repoSection = dataSection.getSection("nc:ReportedDate", nsm);
    
    repoSection.addFieldNS("muse:Test", "test value", "http://www.sample-ns.example");
    ICERecordSection testSection = repoSection.addField("Test", "test value");
    testSection.setAttributeNS("muse:scheme", "URL", "http://www.sample-ns.example");
    testSection.setAttribute("kalo", "Tarvo");
    
    // chained
    repoSection.addField("Test", "test value").setAttributeNS("muse:scheme", "URL", "http://www.sample-ns.example").setAttribute("kalo", "Tarvo");
    
    repoSection.addSection("muse:TestSection", "http://www.sample-ns.example").addField("test2", "value2");
    
    try {
      record.record.normalizeDocument();
      record.record.normalize();
      ICEXmlUtil.serialize(record.record, new StreamResult(System.out));
    } catch (TransformerException e) {
      e.printStackTrace();
    }

    System.out.println(record);

    try {
      ICEXmlUtil.serialize(record.record, new StreamResult(System.out));
    } catch (TransformerException e) {
      e.printStackTrace();
    }
    System.out.println(record.toString());
    record.addDataModel("JXDM");
    System.out.println(record.toString());
    System.out.println(record.getDefaultDataModel());
    record.setDefaultDataModel("JXDM");
    System.out.println(record.getDefaultDataModel());
    System.out.println(record.toString());
    System.out.println("-------------------------------------");
  }
}
