/*
 * Reads a MUSE-INFOBASE-VIEW XML document into the inherited view fields (id, name, description,
 * type, actions, query, named functions, parameters and metadata). It then uses that state to
 * build a query for a request and to write parts of the view back out as XML. load, or the
 * constructor taking a Document, must run first, because processQuery, the possible-values methods
 * and the XML builders all read what it stored. processQuery picks either the view's own
 * parameters and query or those of a function named by the request's functionName parameter. It
 * checks and escapes the request values, then resolves the chosen query with them. The
 * possible-values methods copy VALUES and FILTER-VALUES data from a result document onto the
 * matching metadata and remove those elements from the document.
 */
package com.soldetix.muse.factory.infobase.views;

import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.RequestParameters;
import com.soldetix.muse.factory.infobase.util.XmlUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.xmldb.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MuseInfoBaseViewXML extends MuseInfoBaseView
{
    /**
     * Stays null until setIdValidator is called; processQuery passes it to
     * ViewParameter.getIDError for each request value.
     */
    DocumentIdValidator idValidator = null;
    
    /**
     * Leaves every view field unset; call load before using the view.
     */
    public MuseInfoBaseViewXML()
    {
        super();
    }
    
    /**
     * Parses the document right away, so a malformed view fails at construction with a
     * MuseInfoBaseException.
     */
    public MuseInfoBaseViewXML(Document doc) throws MuseInfoBaseException
    {
        super();
        load(doc);
    }
    
    /**
    * loading the configuration from an xml document
    */
    public void load(Document doc) throws MuseInfoBaseException
    {
        // The steps below dereference required elements without null checks. A missing QUERY or
        // PARAMETERS element, or an empty ACTION element, raises a NullPointerException, which the
        // catch at the end turns into a MuseInfoBaseException.
        try
        {
            Element rootElement = doc.getDocumentElement();
            // The root element must be named exactly MUSE-INFOBASE-VIEW; any other name is
            // rejected before any field is set.
            if(rootElement.getNodeName().compareTo("MUSE-INFOBASE-VIEW") != 0)
                throw new MuseInfoBaseException("Not an MUSE-INFOBASE-VIEW XML format.");
            
            id = ICEXmlUtil.getChildValue(rootElement, "ID");
            name = ICEXmlUtil.getChildValue(rootElement, "NAME");
            description = ICEXmlUtil.getChildValue(rootElement, "DESCRIPTION");
            type = ICEXmlUtil.getChildValue(rootElement, "TYPE");
            
            // The search runs over the whole document, so ACTION elements are collected at any
            // depth, not only as direct children of the root.
            NodeList actionsNodeList = doc.getElementsByTagName("ACTION");
            // Replaced on each load, so loading a second document drops the actions of the first.
            actions = new ArrayList();
            int length = actionsNodeList.getLength();
            for(int k = 0; k < length; k++){
            	Element actionElement = (Element)actionsNodeList.item(k);
            	
            	Hashtable actionAttributes = new Hashtable();
            	actionAttributes.put("type",actionElement.getAttribute("type"));
            	actionAttributes.put("name",actionElement.getAttribute("name"));
            	actionAttributes.put("value",actionElement.getAttribute("value"));

            	// The target view ID is the value of the element's first child node only. For an
            	// ACTION with no content, getFirstChild returns null and the NullPointerException
            	// ends the load.
            	String actionViewID = actionElement.getFirstChild().getNodeValue();
            	
            	ActionView actionView = new ActionView();
            	actionView.setViewID(actionViewID);
            	actionView.setActionAttributes(actionAttributes);
            	
            	actions.add(actionView);
            }
            
            // Only the first QUERY element is used. Its first CDATA section becomes the query, and
            // plain text or later CDATA sections are ignored.
            Element queryElement = ICEXmlUtil.getElementByTagName(rootElement, "QUERY", 0);
            NodeList nodeList = queryElement.getChildNodes();
            for(int k = 0, qLength = nodeList.getLength(); k < qLength; k++)
            {
                Node node = nodeList.item(k);
                if(node.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                    query = node.getNodeValue();
                    break;
                }
            }
            
            // FUNCTIONS is optional. Each FUNCTION child becomes its own view, with its own query
            // and parameters, stored under its name attribute.
            Element functionsElement = ICEXmlUtil.getElementByTagName(rootElement, "FUNCTIONS", 0);
            if(functionsElement != null)
            {
                nodeList = functionsElement.getChildNodes();
                for(int k = 0, fLength = nodeList.getLength(); k < fLength; k++)
                {
                    Node node = nodeList.item(k);
                    if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("FUNCTION") )
                    {
                        Element functionElement = (Element) node;
                        MuseInfoBaseView function = createFunctionFromElement(functionElement);
                        // Functions are keyed by name, so a second FUNCTION with the same name
                        // replaces the first.
                        if(function != null)
                            functions.put(function.name, function);
                    }
                }
            }
            
            // PARAMETERS is required here: without it, getChildNodes throws and load fails.
            Element parametersElement = ICEXmlUtil.getElementByTagName(rootElement, "PARAMETERS", 0);
            nodeList = parametersElement.getChildNodes();
            for(int k=0, pLength = nodeList.getLength(); k < pLength; k++)
            {
                Node node = nodeList.item(k);
                if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("PARAM") )
                {
                    Element paramElement = (Element) node;
                    String paramID = ICEXmlUtil.getChildValue(paramElement, "ID");
                    String paramName = ICEXmlUtil.getChildValue(paramElement, "NAME");
                    String defaultValueName = null;
                    String paramOptional;
                    String paramType;
                    
                    // A missing DEFAULT_VALUE leaves the default null. An empty DEFAULT_VALUE
                    // element has no first child and gives the empty string instead.
                    Element defaultValueElement = ICEXmlUtil.goToSection("DEFAULT_VALUE", paramElement);
                    if(defaultValueElement != null)
                    { // get the value as it appears in xml, without considering parsed entities
                        defaultValueName = (defaultValueElement.getFirstChild() != null) ?
                                defaultValueElement.getFirstChild().getNodeValue() : ""; 
                    }
                    
                    String paramFormat = ICEXmlUtil.getChildValue(paramElement, "FORMAT");
                    paramOptional = paramElement.getAttribute("optional");
                    paramType = paramElement.getAttribute("type");
                    String paramEncoding = paramElement.getAttribute("encoding");
                    
                    // Only the text yes, in any letter case, marks the parameter optional; an
                    // absent attribute or any other text means required.
                    boolean optional = (paramOptional != null) && (paramOptional.equalsIgnoreCase("yes"));
                    
                    ViewParameter parameter = new ViewParameter(paramID, paramName, optional, defaultValueName, paramFormat, paramType, paramEncoding);
                    
                    String idForCollection = paramElement.getAttribute("idForCollection");
                    if(idForCollection != null)
                    {
                        String idType = paramElement.getAttribute("idType");
                        parameter.setCollectionID(idForCollection);
                        
                        if(idType != null)
                        {
                            // idType new maps to 1 and existing to 2. Any other text leaves the
                            // parameter's id type as its constructor set it.
                            if(idType.equals("new")){
                                parameter.setIdType(1);    
                            } else if (idType.equals("existing")) {
                                parameter.setIdType(2);
                            }
                        }
                    }                    
                    addParameter(parameter);
                }
            }
            
            // METADATA is optional. Its FIELD, FILTER and PROPERTY children are turned into
            // metadata entries in document order.
            Element metadataElement = ICEXmlUtil.getElementByTagName(rootElement, "METADATA", 0);
            if(metadataElement != null)
            {
                nodeList = metadataElement.getChildNodes();
                int position=0;
                for (int k = 0, mLength = nodeList.getLength(); k < mLength; k++)
                {
                    Node node = nodeList.item(k);
                    // Padding both the list and the node name with spaces makes this a whole-word
                    // match. FIELD finds " FIELD ", but a name such as FIEL does not, since " FIEL
                    // " is not in the string.
                    if(node.getNodeType() == Node.ELEMENT_NODE && (
                                " FIELD FILTER PROPERTY ".indexOf(" "+node.getNodeName()+" ")>=0 ) )
                    {
                        Element fieldElement = (Element) node;
                        MetaData fieldMetaData = MetaDataFactory.createMetaData(fieldElement);
                        // Only XML field metadata records its position, but the counter advances
                        // for every accepted child. With FILTER then FIELD, the field gets
                        // position 1.
                        if (fieldMetaData instanceof MetaDataFieldXML)
                        {
                            ((MetaDataFieldXML)fieldMetaData).setPosition(position);
                        }
                        position++;    
                        addMetaDataField(fieldMetaData);
                    }
                }
            }
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
            throw new MuseInfoBaseException("Not an MUSE-INFOBASE-VIEW XML format. Null pointer supplied.");
        }
    }
    
    /**
     * Builds a plain MuseInfoBaseView for one FUNCTION element from its name attribute, first
     * QUERY CDATA section and PARAM children. These are read with the same rules load applies to
     * the view's own parameters. A missing QUERY or PARAMETERS element is reported as a
     * MuseInfoBaseException.
     */
    private static MuseInfoBaseView createFunctionFromElement(Element rootElement) throws MuseInfoBaseException
    {
        try
        {
            NodeList nodeList;            
            MuseInfoBaseView function = new MuseInfoBaseView();
            function.setName(rootElement.getAttribute("name"));
            
            Element queryElement = ICEXmlUtil.getElementByTagName(rootElement, "QUERY", 0);
            nodeList = queryElement.getChildNodes();
            for(int k = 0, length = nodeList.getLength(); k < length; k++)
            {
                Node node = nodeList.item(k);
                if(node.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                    function.setQuery(node.getNodeValue());
                    break;
                }
            }
            
            // The parameters go onto the function's own view, so getMetadataParametersForRequest
            // can later return them in place of the main view's parameters.
            Element parametersElement = ICEXmlUtil.getElementByTagName(rootElement, "PARAMETERS", 0);
            nodeList = parametersElement.getChildNodes();
            for(int k = 0, length = nodeList.getLength(); k < length; k++)
            {
                Node node = nodeList.item(k);
                if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("PARAM") )
                {
                    Element paramElement = (Element) node;
                    String paramID, paramName, paramFormat, paramOptional, paramType, paramEncoding;
                    paramID = ICEXmlUtil.getChildValue(paramElement, "ID");
                    paramName = ICEXmlUtil.getChildValue(paramElement, "NAME");
                    String defaultValueName = null;
                    
                    Element defaultValueElement = ICEXmlUtil.goToSection("DEFAULT_VALUE", paramElement);
                    if(defaultValueElement != null)
                    { // get the value as it appears in xml, without considering parsed entities
                        defaultValueName = (defaultValueElement.getFirstChild() != null) ?
                                defaultValueElement.getFirstChild().getNodeValue() : ""; 
                    }
                    
                    paramFormat = ICEXmlUtil.getChildValue(paramElement, "FORMAT");
                    paramOptional = paramElement.getAttribute("optional");
                    paramType = paramElement.getAttribute("type");
                    paramEncoding = paramElement.getAttribute("encoding");
                    
                    boolean optional = (paramOptional != null) && (paramOptional.equalsIgnoreCase("yes"));
                    
                    ViewParameter parameter = new ViewParameter(paramID, paramName, optional, defaultValueName, paramFormat, paramType, paramEncoding);
                    
                    String idForCollection = paramElement.getAttribute("idForCollection");
                    if(idForCollection != null)
                    {
                        String idType = paramElement.getAttribute("idType");
                        parameter.setCollectionID(idForCollection);
                        
                        if(idType != null)
                        {
                            if(idType.equals("new")) {
                                parameter.setIdType(1);    
                            } else if (idType.equals("existing")) {
                                parameter.setIdType(2);
                            }
                        }
                    }
                    function.addParameter(parameter);
                }
            }
            // The shown code either returns this object or throws, so the caller's null check
            // never finds null here.
            return function;
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
            throw new MuseInfoBaseException("Not an MUSE-INFOBASE-VIEW XML format. Null pointer supplied.");
        }
    }
    
    /**
     * process the query
     */
    public String processQuery( RequestParameters request, Map parameters ) throws MuseInfoBaseException
    {
        // Collects every variable for the query. Later setValue calls for the same key replace
        // earlier ones, so the order of steps below decides which value wins.
        ICEProperties properties = new ICEProperties();
        
        if( request != null )
        {
            // Uses the named function's parameters when the request has a functionName, otherwise
            // the view's own. An unknown function name throws before any value is read.
            Map localParametersMetaData = getMetadataParametersForRequest( request );
            
            Iterator iter = localParametersMetaData.keySet().iterator();
            while (iter.hasNext())
            {
                String paramID = (String)iter.next();
                ViewParameter parameter = (ViewParameter)localParametersMetaData.get( paramID );
                
                String[] paramsValue = request.getParameterValues(paramID);
                String value = null;
                
                // A missing value or a zero-length array counts as empty; a zero-length array
                // prints as [] through Arrays.toString.
                if(paramsValue == null || (paramsValue != null && Arrays.toString(paramsValue).equals("[]")) )
                {
                    // An empty required parameter stops the whole query with an error naming that
                    // parameter.
                    if( !parameter.isOptional() )
                    {
                        throw new MuseInfoBaseException("Parameter [" + parameter.getName() + "] is empty.");
                    }
                    else
                    {
                        String paramValue = parameter.getDefaultValue();
                        String initParamValue = (String)getInitParameters().get(paramID);
                        
                        // For an optional parameter, an init parameter with the same ID takes
                        // precedence over the parameter's declared default.
                        if( initParamValue != null )
                            value = initParamValue;
                        else
                            value = paramValue;
                        
                        parameter.setValue(value);
                    }
                }
                else
                {
                    // Each non-null value is checked by isValidValue and then by getIDError. The
                    // first failure throws, so no partial query is produced.
                    for(int i=0; paramsValue != null && i<paramsValue.length; i++)
                    {
                        String paramValue = paramsValue[i];
                        
                        if (paramValue != null)
                        {
                            
                            if( !parameter.isValidValue(paramValue) )
                            {
                                throw new MuseInfoBaseException("Parameter [" + parameter.getName() + "] has incorrect value: " + paramValue);
                            }
                            
                            String idErr = null;
                            if((idErr = parameter.getIDError(paramValue, idValidator)) != null)
                            {
                                throw new MuseInfoBaseException(idErr);
                            }
                            
                            // Backslashes are doubled before semicolons are escaped, so the
                            // backslash added for each semicolon is not doubled again. For
                            // example, a\b;c becomes a\\b\;c.
                            if( parameter.getEncoding().equals( "semicolon" ) ) {
                                paramValue = Utils.replace(paramValue, "\\", "\\\\" );
                                paramValue = Utils.replace(paramValue, ";", "\\;" );
                            }
                            
                            // Joins the values with semicolons. The values x and y become x;y, and
                            // a single value is kept as it is with no separator.
                            value = (value != null ? value : "") + 
                                    (value != null ? ";" : "") + 
                                    paramValue;
                            
                            // These per-value entries are only temporary. Once any value is set,
                            // the joined value replaces them below.
                            properties.setValue(paramID, paramValue);
                            
                            
                            parameter.setValue(paramValue);
                        }
                    }
                }
                
                // Values that are null here, such as an optional parameter with no default and no
                // init value, are never added to the properties.
                if (value!= null)
                {
                    // Unescaping before escaping keeps values that are already escaped from being
                    // escaped twice. For example, "&amp;" stays "&amp;" instead of becoming
                    // "&amp;amp;".
                    value = XmlUtil.escape( XmlUtil.unescape( value ) );
                    properties.setValue(paramID, value);
                }
            }
        }
        
        // Entries from the caller's map are applied after the request values, so they replace any
        // request parameter with the same key.
        Iterator it = parameters.keySet().iterator();
        while( it.hasNext() )
        {
            String key = (String)it.next();
            String value = (String) parameters.get(key);
            
            properties.setValue(key, value);
        }
        
        // Set last, so userIP always holds the client address when there is a request, even if the
        // map supplied one.
        if( request != null )
            properties.setValue("userIP", request.getRequest().getRemoteAddr());
        
        // Resolves the chosen query against the collected properties with
        // ICEConfiguration.resolveVariables, passing false as its third argument.
        String viewQuery = getQueryForRequest(request);
        return ICEConfiguration.resolveVariables(viewQuery, properties, false);
    }
    
    /**
     * Returns the query of the function named by functionName, or the view's own query when there
     * is no request or the name is empty. In processQuery, an unknown name has already been
     * rejected by getMetadataParametersForRequest.
     */
    private String getQueryForRequest(RequestParameters request)
    {
        String functionName = request != null ? request.getParameter("functionName") : null;
        String queryToexecute = query;
        
        if(functionName != null && functionName.length() > 0)
        {
            queryToexecute = ((MuseInfoBaseView)functions.get(functionName)).getQuery();
        }
        
        return queryToexecute;
    }
    
    /**
     * Expects a non-null request; processQuery only calls it inside its request check.
     */
    private Map getMetadataParametersForRequest(RequestParameters request) throws MuseInfoBaseException
    {
        String functionName = request.getParameter("functionName");
        Map tempParametersMetaData = parametersMetaData;
        
        if(functionName != null && functionName.length() > 0)
        {
            MuseInfoBaseView infobaseView = (MuseInfoBaseView)functions.get(functionName);
            
            if(infobaseView == null)
                throw new MuseInfoBaseException("The definition for function '" + functionName + "' is not find in the view.");
            
            tempParametersMetaData = infobaseView.getParametersMetaData();
        }
        
        return tempParametersMetaData;
    }
    
    
    /**
     * Copies each VALUES element found under RESULT onto the FIELD metadata whose path matches its
     * path attribute, then removes those VALUES elements from the document.
     */
    public void processPossiblesValues(Document doc)
    {
        Element rootElement = doc.getDocumentElement();
        Element recordElement = ICEXmlUtil.goToSection("RESULT", rootElement);
        
        // process possible values for metaData
        Map removeNodes = new HashMap();
        if (recordElement != null)
        {
            // The NodeList from getElementsByTagName is live. Removing nodes while looping over it
            // would shift the indices and skip elements, so removal waits until the loop ends.
            NodeList childsList = recordElement.getElementsByTagName("VALUES");
            
            for (int k = 0, length = childsList.getLength(); k < length; k++)
            {
                Node node = childsList.item(k);
                Element valuesElement = (Element) node;
                
                String path = valuesElement.getAttribute("path");
                if (path != null)
                {
                    MetaDataFieldXML field = getFieldMetaData(path);
                    if (field != null)
                    {
                        field.loadValues(valuesElement);
                        // The edit and display attributes change the field only when present and
                        // non-empty. The value no, in any letter case, turns the flag off, and any
                        // other value turns it on.
                        String editableStr = valuesElement.getAttribute("edit");
                        if ((editableStr != null)&&(!editableStr.equals("")))
                        {
                            field.setEditable(!editableStr.equalsIgnoreCase("no"));
                        }
                        String displayStr = valuesElement.getAttribute("display");
                        if ((displayStr != null)&&(!displayStr.equals("")))
                        {
                            field.setDisplay(!displayStr.equalsIgnoreCase("no"));
                        }
                    }
                    else
                        System.err.println("missing field definition in metadata field:" + path);
                    
                    // The element is queued for removal even when no field matches its path, so
                    // unmatched VALUES are dropped from the output as well.
                    Node parentValuesElement = node.getParentNode();
                    
                    removeNodes.put(valuesElement, parentValuesElement);
                }
            }
            Iterator it = removeNodes.keySet().iterator();
            while(it.hasNext())
            {
                Node node = (Node) it.next();
                Node parent = (Node) removeNodes.get(node);
                parent.removeChild(node);
            }
        }
    }
    
    
    /**
     * Works like processPossiblesValues, but for FILTER-VALUES elements under METADATA-INPUT
     * matched to FILTER metadata. It only loads their values, with no edit or display handling.
     */
    public void processMetaDataInputPossiblesValues(Document doc)
    {
        Element rootElement = doc.getDocumentElement();
        Element recordElement = ICEXmlUtil.goToSection("METADATA-INPUT", rootElement);
        
        // process possible values for metaData
        Map removeNodes = new HashMap();
        if (recordElement != null)
        {
            NodeList childsList = recordElement.getElementsByTagName("FILTER-VALUES");
            
            for (int k = 0, length = childsList.getLength(); k < length; k++)
            {
                Node node = childsList.item(k);
                Element valuesElement = (Element) node;
                
                String path = valuesElement.getAttribute("path");
                if (path != null)
                {
                    MetaDataFilter field = getFilterMetaData(path);
                    if (field != null)
                    {                        
                        field.loadValues(valuesElement);                        
                    }
                    else
                        System.err.println("missing field definition in metadata field:" + path);
                    
                    Node parentValuesElement = node.getParentNode();
                    removeNodes.put(valuesElement, parentValuesElement);
                }
            }
            Iterator it = removeNodes.keySet().iterator();
            while(it.hasNext())
            {
                Node node = (Node) it.next();
                Node parent = (Node) removeNodes.get(node);
                parent.removeChild(node);
            }
        }
    }
    
    
    /**
     * Scans all metadata entries of type FIELD and returns the last one whose path equals the
     * argument. It returns null when the path is null or nothing matches.
     */
    public MetaDataFieldXML getFieldMetaData(String path)
    {
        Iterator it = metaData.iterator();
        MetaDataFieldXML field = null;
        while((it!=null) && (it.hasNext()))
        {
            MetaData metafield = (MetaData) it.next();
            if(metafield.getType().equals("FIELD"))
            {
                if(	(path != null) &&
                        (path.equals(((MetaDataFieldXML)metafield).getPath() )))
                {
                    field = (MetaDataFieldXML)metafield;
                }
            }
        }
        return field;
    }
    
    /**
     * Scans all metadata entries of type FILTER and returns the last one whose path equals the
     * argument. It returns null when the path is null or nothing matches.
     */
    public MetaDataFilter getFilterMetaData(String path)
    {
        Iterator it = metaData.iterator();
        MetaDataFilter field = null;
        
        while((it!=null) && (it.hasNext()))
        {
            MetaData metafield = (MetaData) it.next();
            
            if(metafield.getType().equals("FILTER"))
            {
                if(	(path != null) &&
                        (path.equals(((MetaDataFilter)metafield).getPath() )))
                {
                    field = (MetaDataFilter)metafield;
                    
                }
            }
        }
        return field;
    }
    
    /**
     * Always returns a METADATA element, which is empty when there is no metadata. Each entry
     * serializes itself with the views manager, in the order it was added.
     */
    public Element getMetaData(Document doc, UserViewsManager viewsManager)
    {
        Element metaDataElement = doc.createElement("METADATA");
        
        if( (metaData != null) && (metaData.size() != 0) )
        {
            Iterator it = metaData.iterator();
            while(it.hasNext())
            {
                MetaData metaDataField = (MetaData)it.next();
                
                Element fieldElement = metaDataField.toXMLNode(doc,
                        viewsManager);
                metaDataElement.appendChild( fieldElement );
            }
        }
        return metaDataElement;
    }
    
    
    /**
     * Always returns a PARAMETERS element, which is empty when the view has no parameters. Child
     * order follows the iteration order of the parameters map.
     */
    public Element getParameters(Document doc)
    {
        Element parametersElement = doc.createElement("PARAMETERS");
        
        if( (parametersMetaData != null) && (parametersMetaData.size() != 0) )
        {
            Iterator it = parametersMetaData.values().iterator();
            while(it.hasNext())
            {
                ViewParameter parameterDataField = (ViewParameter)it.next();
                Element fieldElement = parameterDataField.toXMLNode(doc);
                parametersElement.appendChild( fieldElement );
            }
        }
        return parametersElement;
    }
    
    
    /**
     * Builds the VIEW element with this view's id, name, description, type and actions.
     * @params doc, the xml document
     * @return the view information in the xml format
     */
    public Element getViewInfo(Document doc)
    {
        Element viewInfoElement = doc.createElement("VIEW");
        
        viewInfoElement.appendChild( ICEXmlUtil.createNode( doc, "ID", getId() ) ) ;
        viewInfoElement.appendChild( ICEXmlUtil.createNode( doc, "NAME", getName() ) ) ;
        if( description != null )
            viewInfoElement.appendChild( ICEXmlUtil.createNode( doc, "DESCRIPTION", getDescription()) );
        
        viewInfoElement.appendChild( ICEXmlUtil.createNode( doc, "TYPE", getType()) );
        
        // Each action becomes an ACTION element whose text is the target view ID, with type always
        // copied and name and value copied only when present.
        if(actions != null && actions.size() != 0){
        	Iterator it = actions.iterator();
        	
        	while(it.hasNext())
        	{
        		ActionView actionView = (ActionView)it.next();
        		String viewID = actionView.getViewID();
        		
        		Hashtable actionAttributes = (Hashtable)actionView.getActionAttributes();
        		
        		Element actionElement = ICEXmlUtil.createNode( doc, "ACTION", viewID);
        		actionElement.setAttribute("type",(String)actionAttributes.get("type"));
        		
        		if (actionAttributes.get("name") != null){
        			actionElement.setAttribute("name",(String)actionAttributes.get("name"));
        		}

        		if (actionAttributes.get("value") != null){
        			actionElement.setAttribute("value",(String)actionAttributes.get("value"));
        		}
        		viewInfoElement.appendChild( actionElement);
        	}
        }
        
        return viewInfoElement;
    }
    
    /**
     * Debug entry point: prints the query resolved for a sample view file.
     */
    public static void main(String[] args)
    {
        try
        {
            Document doc = ICEXmlUtil.createXmlDocument(new File("c:/muse/factory/home/staff/views/SAR.update.view.xml"), false);
            
            MuseInfoBaseViewXML museInfoBaseView = new MuseInfoBaseViewXML(doc);
            
            Map parameters = new TreeMap();
            parameters.put("recordID", "abc");
            parameters.put("recordID21", "azc");
            
            System.out.println("Query = " + museInfoBaseView.processQuery(null, parameters));
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Set before processQuery so that request values are checked against this validator.
     */
    public void setIdValidator(DocumentIdValidator idValidator) {
        this.idValidator = idValidator;
    }
}
