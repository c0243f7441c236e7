package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICERecordSection;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <code>ICEXmlRecordSection</code> implements <code>ICERecordSection</code> for XML records<p>
 *
 */
public class ICEXmlRecordSection implements ICERecordSection {
	
	/* the owner document */
	private Document ownerDoc = null;

	/* the XML element */
	private Element element = null;
    
	/* the namespace mappings */
	private Hashtable<String, String> namespaceMappings = null;
	
	/**
	 * Constructor
	 * @param element
	 */
	public ICEXmlRecordSection(Element element){
		this.element = element;
		this.ownerDoc = element.getOwnerDocument();
	}
	
	/**
	 * Constructor with a name space mapping
	 * @param element
	 * @param namespaceMappings
	 */
	public ICEXmlRecordSection(Element element, Hashtable<String, String> namespaceMappings){
		this.element = element;
		this.ownerDoc = element.getOwnerDocument();
		this.namespaceMappings = namespaceMappings;
	}
	
	/**
	 * Creates a new <code>ICEXmlRecordSection</code> based on its tag name<p>
	 */
	public ICEXmlRecordSection(Document recordDocument, String name){
		this.element = ICEXmlUtil.createElement(recordDocument, name, null);
		this.ownerDoc = recordDocument;
	}

	/**
	 * Creates a new <code>ICEXmlRecordSection</code>, based on its tag name and its namespace
	 */
	public ICEXmlRecordSection(Document recordDocument, String name, String namespace){
		this.element = ICEXmlUtil.createElementNS(recordDocument, name, null, namespace );
		this.ownerDoc = recordDocument;
	}
	
	/**
	 * @param namespaceMappings
	 * Mappings: &lt;key - prefix, value - namespace&gt;
	 */	
	public void setNSMappings(Hashtable<String, String> namespaceMappings){
		this.namespaceMappings = namespaceMappings;
	}
	
	public String getPrefix(){
		return element.getPrefix();
	}
	
	public void setPrefix(String prefix){
		element.setPrefix(prefix);
	}
	
	/** 
	 * @return the namespace associated to this XML element
	 */	
	public String getNamespace(){
		return element.getNamespaceURI();
	}

	/**
	 * @return the name of this element
	 */
	public String getName() {
		if ( element == null ) {
			return null;
		}
		return element.getNodeName();
	}

	/**
	  * @return the local name of this element
	  * The local name of a node is the node's name without the prefix<p>
	  * If the element is "&lt;ns:title>", getName() returns "ns:title"
	  * and getLocalName() returns "title". Both getName() and getLocalName() return "title"
	  * for the element "&lt;title>"
	  */
	public String getLocalName() {
		if ( element == null ) {
			return null;
		}
		return element.getLocalName();
	}
	
	/**
	 * The  value of this element<p>
	 * This methods returns the concatenated value of this element children<p>
	 * @return String value of this element
	 */
	public String getValue(){
		if ( element == null ) {
			return null;
		}
		return ICEXmlUtil.getNodeValue(element);
	}
	
	/**
	 * Sets the value to this XmlRecordSection <p>
	 * This method deletes the current content then it appends the value as a text node<p>
	 * The "&LT;", "&GT;", and "&AMP;" characters are translated into xml escape sequences
	 * @param value
	 * @return <code>ICERecordSection</code> this
	 */
	public ICERecordSection setValue(String value){
		if ( value == null ) {
			return this;
		}
		// The document root is read-only through this class: setValue on it does nothing, and most
		// other mutators below return null or do nothing.
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return this;
		}

		//delete content
		if ( element.hasChildNodes() ) {
			Node currentChild = element.getFirstChild();
			while ( currentChild != null ){
				Node nextChild = currentChild.getNextSibling();
				element.removeChild(currentChild);
				currentChild = nextChild;
			}
		}
		// A text node is created, so markup in value is stored as literal characters rather than
		// parsed.
		Text textNode = ownerDoc.createTextNode(value);
		element.appendChild(textNode);
		return this;
	}
	
	/**
	 * Creates a new <code>ICERecordSection</code> and appends it to this XML section<p>
	 * If the name of the child section contains a prefix, it is used the namespace mapping, which must be set in advance.
	 * If the name does not contain a prefix, the default namespace is used (if it exists).
	 * @return new <code>ICERecordSection</code> if operation succeded
	 * @return null if an error occurred
	 */
	public ICERecordSection addSection(String sectionName){
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return null;
		}
		String namespace = null;
		// A prefix with no mapping makes the lookup throw, and that is reported as a null result.
		try {
			namespace = getNamespaceForQName(sectionName);
		}
		catch (Exception e) {
			return null;
		}
		
		ICEXmlRecordSection section = null;
		if ( namespace == null ) {
			section = new ICEXmlRecordSection(ownerDoc, sectionName);
		}
		else {
			section = new ICEXmlRecordSection(ownerDoc, sectionName, namespace);
		}
		addSection(section);
		return section;
	}
	
	/** 
	 * Creates new <code>ICERecordSection</code> and the appends it to this XML section
	 * @return new <code>ICERecordSection</code> if success
	 * @return null if an error occurred
	 */
	public ICERecordSection addSection(String sectionName, String namespace){
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return null;
		}
		ICEXmlRecordSection section = new ICEXmlRecordSection(ownerDoc, sectionName, namespace);
		addSection(section);
		return section;
	}
	
	/**
	 * Appends a section to this XML section
	 */
	private void addSection(ICEXmlRecordSection section) {
		// The child shares this section's mapping table object, so a later change to that table is
		// seen by both sections.
		section.setNSMappings(this.namespaceMappings);
		element.appendChild(section.element);
	}
	
	/**
	 * Inserts a new section into this section<p>
	 * The new section is a deep copy of the given ICERecordSection
	 * @param section The <code>ICERecordSection</code> that should be inserted into this ICERecordSection.
	 * @return the new section or null if any error occurred
	 */
	public ICERecordSection importSection(ICERecordSection section) {
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return null;
		}
		// toXML builds a separate document, so the node must be imported into this document before
		// it is appended; the import is a deep copy, leaving the source section unchanged.
		Element importedSection = (Element)ownerDoc.importNode(section.toXML().getDocumentElement(), true);
		element.appendChild(importedSection);
		return new ICEXmlRecordSection(importedSection, namespaceMappings);
	}
	

	/**
	 * Sets an attribute to this element.<p>  
	 * Attribute value characters &lt;, ", &amp; are escaped into XML escape sequences
	 * @param attrName can contain a namespace prefix. In this case, the namespace prefix is fully qualified (via mapping) into the attribute namespace.
	 * @return this XML section where attribute was added if success
	 * @return null value if the operation did not succeded
	 */
	public ICERecordSection setAttribute(String attrName, String attrValue){
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return null;
		}

		String attrNamespace = null;
		// A prefixed name with no mapped namespace makes the call return null without setting
		// anything.
		try {
			attrNamespace = this.getNamespaceForQName(attrName);
		}
		catch (Exception e) {
			return null;
		}
		if ( attrNamespace == null ) {
			// With no mapping table, or with an unprefixed name and no default namespace, a
			// non-namespace attribute is set.
			element.setAttribute(attrName, attrValue);
		}
		else {
			element.setAttributeNS(attrNamespace, attrName, attrValue);
		}
		return this;
	}

	/**
	 * Sets an attribute to this element.<p>  
	 * Attribute value characters &lt;, ", &amp; are escaped into XML escape sequences<p>
	 * The attribute is fully qualified into the namespace given as the third parameter value
	 * @param attrName
	 * @param attrValue
	 * @param attrNamespace
	 * @return this XML section where attribute was added if success
	 * @return null value if the operation did not succeded
	 */
	public ICERecordSection setAttributeNS(String attrName, String attrValue, String attrNamespace){
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return null;
		}
        element.setAttributeNS(attrNamespace, attrName, attrValue);
        return this;
	}

    /** 
     * Gets an attribute value from this element<p>
     * @param attrName
     * @return attribute value
     */
    public String getAttribute(String attrName){
        String attrNamespace = null;
		try {
			// An unmapped prefix gives null here, not the empty string that DOM getAttribute
			// returns for a missing attribute.
			attrNamespace = this.getNamespaceForQName(attrName);
		}
		catch (Exception e) {
			return null;
		}
		if ( attrNamespace == null ) {
			return element.getAttribute(attrName);
		}
		else {
	        return element.getAttributeNS(attrNamespace, attrName.substring(attrName.indexOf(':') + 1));
	    }
    }

	/** 
	 * Gets an attribute from this element, based on its namespace<p>
	 * @param attrName
	 * @param namespace
	 * @return attribute value
	 */
	public String getAttributeNS(String attrName, String namespace){
	    return element.getAttributeNS(namespace, attrName);
	}

    /** 
     * Removes an attribute from this element<p>
     * @param attrName - can contain a namespace prefix. In this case, the namespace prefix is fully qualified (via mapping) into the attribute namespace.
     */
    public void removeAttribute(String attrName){
        if ( ownerDoc.getDocumentElement().equals(element) ) {
            return;
        }
        
        String attrNamespace = null;
		try {
			attrNamespace = this.getNamespaceForQName(attrName);
		}
		catch (Exception e) {
			return;
		}
		if ( attrNamespace == null ) {
			element.removeAttribute(attrName);
		}
		else {
		    element.removeAttributeNS(attrNamespace, attrName.substring(attrName.indexOf(':') + 1));
		}
    }
    
	/**
	 * Removes an attribute from this element, based on its namespace<p>
	 * @param attrName
	 * @param attrNamespace
	 */
	public void removeAttributeNS(String attrName, String attrNamespace){
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return;
		}

		element.removeAttributeNS(attrNamespace, attrName);
	}

    /**
	 * Creates and adds a child field to the current XML section.<p>
	 * If the field name contains a namespace prefix, is used the <code>namespaceMapping</code> to fully qualify this element. If namespace prefix is not set, the default namespace is used. <p>
	 * If the fieldValue contains xml markup (for ex "&lt;colonR/&gt;" as the value of "name" field:<p> 
	 * <code>field.addField("name", "&lt;colonR/&gt;")</code><p> 
	 * then this method creates a field with two children (<code>colonR</code> and a text node) and it sets <code>name</code> as its parent. <code>name, colon, R</code> will be XML elements (!)<p>
	 * If that markup should be treated as data, escape it.<p>
	 * If more fields must be added and only the last field must contain xml markup:
	 * <code>ICERecordSection field = ICERecordFactory ...;</code><br>    
	 * <code>field.addField("a", "a");</code><br> 
	 * <code>field.addField("b", "b");</code><br> 
	 * <code>field.addField("c", "&lt;TITLE2>&lt;colonR/>&lt;/TITLE2>");</code>
	 * <p>The characters &lt;, ", &amp; from the value are escaped into XML escape sequences 
	 * @return null if this section tried to add a field to a document 
	 * @param fieldValue may be null
	 * @return null if fieldValue is null
	 * @return the new field as ICERecordSection
	 */
	public ICERecordSection addField(String fieldName, String fieldValue){
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return null;
		}
		// A null value creates no element at all, so no empty field is ever added.
		if ( fieldValue == null ) {
			return null;
		}
		String namespace = null;
		try {
			namespace = this.getNamespaceForQName(fieldName);
		}
		catch (Exception e) {
			return null;
		}
		Element field = null;
		if ( namespace == null ) {
			// Invalid XML characters are replaced before the element is built. Per the method
			// documentation, markup in the value becomes child elements here, unlike in the
			// six-argument addFieldNS.
			field = ICEXmlUtil.createElement(ownerDoc, fieldName, toUTF8(fieldValue));			
		}
		else {
			field = ICEXmlUtil.createElementNS(ownerDoc, fieldName, toUTF8(fieldValue), namespace);
		}
		if ( field == null ) {
			return null;
		}
		element.appendChild(field);
		return new ICEXmlRecordSection(field, namespaceMappings);
	}

	/**
	 * Creates and adds a child field to the current XML section; 
	 * the field is fully qualified into the namespace given as the third parameter value.<p>
	 * If the fieldValue contains xml markup, then this method creates a field with two children and it sets <code>fieldName</code> as its parent. <code>fieldName, colon, R</code> will be XML elements (!)<p>
	 * If that markup should be treated as data, escape it <p>
	 * If more fields must be added and only the last field must contain xml markup:
	 * <code>ICERecordSection field = ICERecordFactory ...;</code><br>    
	 * <code>field.addField("a", "a");</code><br> 
	 * <code>field.addField("b", "b");</code><br> 
	 * <code>field.addField("c", "&lt;TITLE2>&lt;colonR/>&lt;/TITLE2>");</code>
	 * <p>The characters &lt;, ", &amp; from the value are escaped into XML escape sequences 
	 * @param fieldName
	 * @param fieldValue - may be null
	 * @param namespace - elements must be fully qualified to use namespaces
	 * @return null if fieldValue is null
	 * @return the new field as ICERecordSection
	 */
	public ICERecordSection addFieldNS(String fieldName, String fieldValue, String namespace){
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return null;
		}
		if ( fieldValue == null ) {
			return null;
		}
		Element field = ICEXmlUtil.createElementNS(ownerDoc, fieldName, toUTF8(fieldValue), namespace);
		if ( field == null ) {
			return null;
		}
		element.appendChild(field);
		return new ICEXmlRecordSection(field, namespaceMappings);
	}
	
	/**
	 * Creates and adds a namespace aware child field to the current record section.<p>
	 * The name of the created child element is <code>fieldName</code>. The namespace of the child element is <code>namespace</code>.<p>
	 * The value of the new created child will be the value of the entire parameter. If the value is "&lt;ns:br/>" then the
	 * content of this field will be the String "&lt;ns:br/>".<p>
	 * The child section also has one child, an attribute. Its name is <code>attrName</code>, its namespace is <code>attrNamespace</code>
	 * and its value is <code>attrValue</code>.
	 * @param attrNamespace
	 * @return the new field as <code>ICERecordSection</code>
	 */
	public ICERecordSection addFieldNS(String fieldName, String fieldValue, String fieldNamespace, String attrName, String attrValue, String attrNamespace){
		if ( ownerDoc.getDocumentElement().equals(element) ) {
			return null;
		}
		if ( fieldValue == null ) {
			return null;
		}
		// The value is added afterwards as a text node, so markup in it stays literal text, unlike
		// in the other addField methods.
		Element field = ICEXmlUtil.createElementNS(ownerDoc, fieldName, attrName, attrValue, fieldNamespace, attrNamespace);
		if ( field == null ) {
			return null;
		}
		String value = toUTF8(fieldValue);
		Text textNode = ownerDoc.createTextNode(value);
		field.appendChild(textNode);
		element.appendChild(field);
		return new ICEXmlRecordSection(field, namespaceMappings);
	}

	/** 
	 * Adds a field to current ICERecordSection, sets an attribute on it and returns the field as ICERecordSection <p>
	 * If the field name contains a namespace prefix is used the <code>namespaceMapping</code>. <p>
	 * @param fieldValue may be null
	 * @return null if this section tried to add a field to a document
	 * @return null if fieldValue is null
	 * @return the new field as <code>ICERecordSection</code>
	 */
	public ICERecordSection addField(String fieldName, String fieldValue, String attrName, String attrValue){
		ICERecordSection field = addField(fieldName, fieldValue);
		if (field != null ) {
			// The attribute name is resolved through this field's namespace mapping, and a failure
			// is ignored; the field is still returned.
			field.setAttribute(attrName, attrValue);
		}
		return field;
	}
	
	/** 
	 * Gets a field from this ICERecordSection <p>
	 * @param xpath must be of the format [prefix:]field_name. If the field with the desired value contains a seria of fields, in order to retain
	 * the search of one specific field from the serie is used a limit condition.<p> F.e. <code>record.getField("TITLE[1]");</code> returns 
	 * the first title in the section, because the arrays in xPath starts from 1<p>If <code>record.getField("TITLE");</code> is called the first 
	 * title AND all subfields from that title will be return as STRING<p>
	 * If the given fieldname does not contain a prefix, but the namespace mapping has mappings with other namespace
	 * prefixes , the value of the element with the prefix-less field name is returned.
	 * @return value of the field 
	 * @return null if the given field does not exist 
	 */
	public String getField(String xpath){
		Element field = ICEXmlUtil.goToSectionNS(xpath, element, namespaceMappings);
		if ( field != null ) {
			return ICEXmlUtil.getNodeValue(field);
		}
		return null;
	}
	
	/** 
	 * As in getField(String xpath)<p>
	 * but uses the given namespace mapping<p>
	 */
	public String getFieldNS(String xpath, Hashtable<String, String> namespaceMap){
		Element field = ICEXmlUtil.goToSectionNS(xpath, element, namespaceMap);
		if ( field != null ) {
			return ICEXmlUtil.getNodeValue(field);
		}
		return null;
	}

    /** 
     * As in getFields(String xpath)<p> 
     * If the given xpath does not find any element, the <code>null</code> will be returned
     * but uses the given namespace mapping<p> 
     */
    public String[] getFieldsNS(String xpath, Hashtable<String, String> namespaceMap){
        try {
            Element elements[] = ICEXmlUtil.getXPathNodesNS(xpath, element, namespaceMap);
            if (elements == null) return null;
            int size = elements.length;
            // An empty match gives null rather than an empty array, so callers test for null only.
            if(size <= 0) return null;
            String[] values = new String[size];
            for (int i=0; i<elements.length; i++) {
                values[i] = ICEXmlUtil.getNodeValue(elements[i]);
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Returns an array of Strings which have the given XPath expression<p>
	 * If the given xpath does not find any element (for ex. /dc/no), the <code>null</code> will be returned
	 * @param xpath
	 * @return null - if the given xpath does not find any elements
	 */
    public String[] getFields(String xpath) {
        try {
            Element elements[] = ICEXmlUtil.getXPathNodesNS(xpath, element, namespaceMappings);
            if (elements == null) return null;
            int size = elements.length;
            if(size <= 0) return null;
            String[] values = new String[size];
            for (int i=0; i<elements.length; i++) {
                values[i] = ICEXmlUtil.getNodeValue(elements[i]);
            }
            return values;
        } catch (Exception e) {
         return null;
        }
    }

	/** 
	 * Gets a section from ICERecordSection <p>
	 * @param xpath must be of the format [prefix:]field_name. If the field has an namespace prefix, the namespace must be set in the namespace mapping table<p>
	 * @param namespaceMap - mappings &lt;key - prefix, value - namespace&gt;
	 * If the xpath does not contain a prefix, the default namespace is used to fully qualify the field name.
	 * @return the field is as <code>ICERecordSection</code>
	 * @return null if the given section does not exist or if the given <code>ICERecordSection</code> is the root element  
	 */
	public ICERecordSection getSection(String xpath, Hashtable<String, String> namespaceMap){
		Element field = ICEXmlUtil.goToSectionNS(xpath, element, namespaceMap);
		// The document root is never wrapped as a section, even when the path resolves to it.
		if ( ownerDoc.getDocumentElement().equals(field) ) {
			return null;
		}
		if ( field != null ) {
			// The new section takes this object's mappings, not namespaceMap, which was used only
			// for the lookup.
			return new ICEXmlRecordSection(field, namespaceMappings);
		}
		return null;
	}

	/** 
	 * As in getSection(String xpath, Hashtable<String, String> namespaceMap) 
	 * @param xpath
	 * @return null if the section is not found
	 * @return <code>ICERecordSection</code> if found
	 */
	public ICERecordSection getSection(String xpath){
		Element field = ICEXmlUtil.goToSectionNS(xpath, element, namespaceMappings);
		if ( ownerDoc.getDocumentElement().equals(field) ) {
			return null;
		}
		if ( field != null ) {
			return new ICEXmlRecordSection(field, namespaceMappings);
		}
		return null;
	}

	/**
	 * Gets a list with all child sections.<p>
	 * All child nodes which are Elements are converted into ICERecordSection
	 * @return the child sections
	 */
	public Vector<ICERecordSection> getSections() {
		Vector<ICERecordSection> sections = new Vector<ICERecordSection>();
		NodeList childSections = element.getChildNodes();
		for (int i = 0; i < childSections.getLength(); i++){
			// Only element children are returned; text, comments and other node types are skipped.
			if ( childSections.item(i).getNodeType() == Node.ELEMENT_NODE ) {
				sections.add( new ICEXmlRecordSection( (Element)childSections.item(i), namespaceMappings) );
			}
		}
		return sections;
	}
	
	/** 
	 * Removes a section from this ICERecordSection<p>
	 * @param xpath should be of the format [prefix:]section_name; if the section has an namespace prefix, the namespace must be set in the namespace mapping table<p>
	 * @param namespaceMap - mappings &lt;key - prefix, value - namespace&gt;
	 * If the section does not contain a prefix, the default namespace is used for fully qualifying the section file.
	 * If the section for removing is the root of the docume, the method cannot remove the root of the document
	 */
	public void removeSection(String xpath, Hashtable<String, String> namespaceMap){
		Element field = ICEXmlUtil.goToSectionNS(xpath, element, namespaceMap);
		if ( field == null ) {
			return;
		}
		// Direct children of the document root are never removed, so the top-level sections of a
		// record stay in place.
		if ( ownerDoc.getDocumentElement().equals(field.getParentNode()) ) {
			return;
		}
		if ( field.getParentNode() != null ) {
			field.getParentNode().removeChild(field);
		}
	}
	
	/** 
	 * As in removeSection(String xpath, Hashtable<String, String> namespaceMap) 
	 * but the namespace mapping used is this object's namespace mapping<p>
	 * If the section for removing is the root of the documents, the method cannot remove the root of the documents
	 * @param xpath
	 */
	public void removeSection(String xpath){
		Element field = ICEXmlUtil.goToSectionNS(xpath, element, namespaceMappings);
		if ( field == null ) {
			return;
		}
		if ( ownerDoc.getDocumentElement().equals(field.getParentNode()) ) {
			return;
		}
		if ( field.getParentNode() != null ) {
			field.getParentNode().removeChild(field);
		}
	}

	/**
	 * Remove all element that are targeted by an XPath expression from this ICERecordSection<p>
	 * @param xpath - should be fully qualified
	 * @param namespaceMap - mappings &lt;key - prefix, value - namespace&gt;
	 * If a section hints at the root of the documents, the method cannot remove the root of the documents<p>
	 * If some elements (of the field set) are not deleted, after the operation is complete the other elements of the list are deleted
	 */
	public void removeFields(String xpath, Hashtable<String, String> namespaceMap){
		Element[] fields = null;
		try{
			// A malformed xpath is ignored and nothing is removed.
			fields = ICEXmlUtil.getXPathNodesNS(xpath, element, namespaceMap);
		}
		catch(Exception e){}
		if ( fields == null ) return;
		for(int i=0; i<fields.length; i++){
			if ( fields[i] != null && !ownerDoc.getDocumentElement().equals(fields[i]) ){
				Node parent = fields[i].getParentNode();
				if ( parent != null && !ownerDoc.getDocumentElement().equals(parent) ){
					// A failure on one node is ignored, so the remaining matched nodes are still
					// removed.
					try{
						parent.removeChild(fields[i]);
					}
					catch(Exception e) {
						// nothing to do - here
					}
				}
			}
		}
	}

	/**
	 * As in removeFields(String xpath, Hashtable<String, String> namespaceMap)
	 * @param xpath - should be fully qualified
	 * If a field hints at the root of the documents, the method cannot remove the root of the documents
	 * If some elements (of the field set) are not deleted, after the operation is complete the other elements of the list are deleted
	 */
	public void removeFields(String xpath){
		Element[] fields = null;
		try{
			fields = ICEXmlUtil.getXPathNodesNS(xpath, element, namespaceMappings);
		}
		catch(Exception e){}
		if ( fields == null ) {
			return;
		}
		for (int i=0; i<fields.length; i++) {
			if ( fields[i] != null && !ownerDoc.getDocumentElement().equals(fields[i]) ){
				Node parent = fields[i].getParentNode();
				if ( parent != null && !ownerDoc.getDocumentElement().equals(parent) ){
					try {
						parent.removeChild(fields[i]);
					}
					catch(Exception e){
						//nothing to do - here
					}
				}
			}
		}
	}
	/**
	 * Returns this ICERecordSection as XML document fragment.<p>
	 * To obtain only the XML string use <code>toString()</code>
	 * @return a XML document with single root element
	 */
	public Document toXML() {
		Document doc = ICEXmlUtil.createXmlDocument();
		// The deep import copies the element, so changes to the returned document do not affect
		// this section.
		doc.appendChild( doc.importNode(element, true) );
		return doc;
	}
	
	/**
	 * Returns the string representation of this <code>ICERecordSection</code>
	 * @return string representation of this object
	 */
	public String toString(){
		return ICEXmlUtil.nodeToString(element, true);
	}

	/**
	 * Returns the associated namespace to qualified name
	 * @return the associated namespace or null if there is no
	 */	
	private String getNamespaceForQName(String qName) throws Exception{

		// With no mapping table, every name is treated as unqualified, even a prefixed one.
		if(namespaceMappings == null) return null;
		
		String prefix = "";
		int index = qName.indexOf(":");
		// The test index > 0 means that a name with a leading colon, such as ":a", is treated as
		// having no prefix.
		if (index > 0){
			prefix = qName.substring(0, index);
		}
		
		// An unprefixed name looks up the empty-string key, which serves as the default namespace;
		// if that key is absent, null is returned.
		String namespace = namespaceMappings.get(prefix);
		// Only a prefixed name with no mapping, or with an empty mapping, is an error.
		if ( prefix.length() > 0 && (namespace == null || namespace.length() == 0) ) {
			throw new Exception();
		}

		return namespace;
	}
	
	/**
	 * Replaces invalid characters with space.<p>
	 * All characters which are invalid in XML will be replaced with a space character.<p>
	 * Invalid characters: all characters which are not in any of the following intervals: #x1-#xD7FF | #xE000-#xFFFD | #x10000-#x10FFFF
	 * @param value
	 * @return the value with all invalid characters replaced with space, as a string
	 */
	private String toUTF8(String value){
		if (value == null) return null;
		// ICEXmlRecord.toUTF8 keeps a well-formed surrogate pair and replaces a lone surrogate half.
		return ICEXmlRecord.toUTF8(value);
	}
	
	public static void main(String[] args) {
		ICEXmlRecord record = new ICEXmlRecord();
		ICEXmlUtil.createXmlDocument();
		ICERecordSection dataSection = record.getDefaultSection();
		
		dataSection.addFieldNS("ns:TITLE", "Taming of the shrew", "http://ns.example");
		dataSection.addField("AUTHOR", "William Shakespeare");
		System.out.println(record);
		System.out.println(dataSection.getFieldNS("AUTHOR", null));
		System.out.println(dataSection.getSection("AUTHOR", null).getValue());
	}
}
