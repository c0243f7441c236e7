package com.soldetix.muse.factory.infobase.request;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is an XML MUSE infobase request. 
 *
 * 
 */

public class InfoBaseXmlRequest extends InfoBaseRequest {

    public InfoBaseXmlRequest() throws MuseInfoBaseException {
        this(null,new Hashtable());
    }
    public InfoBaseXmlRequest(String type) throws MuseInfoBaseException {
        this(type,new Hashtable());
    }
    /**
     * 
     * @param type  - the type of request
     * @param parametersValues - java.lang.Hashtable having [field/code,value] pairs
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlRequest(String type, java.util.Hashtable parametersValues) throws MuseInfoBaseException {
        // The parent constructor runs first, so the null check can only reject after the fields
        // are set.
        super(type,parametersValues);
        if (type==null) throw new MuseInfoBaseException("Not an MUSE-REQUEST XML format. Null input type.");
    }
    /**
     * Add each key value pair from the parameters element Hashtable to XML Document.
     * A parameter with several values gets one element per value.
     * 
     * @param doc the xml document used to create the MUSE-REQUEST element.
     */

     public Element toXMLNode(Document doc){
         Element root = doc.createElement("MUSE-REQUEST");                                 
         // The type is used as an element name, so it must be a legal XML name or createElement
         // throws.
         Element typeElement =  doc.createElement(type);
         root.appendChild(typeElement);
         
         if (parameters!=null){
             // Keys are copied into a Vector so the loop walks a fixed snapshot; Hashtable key
             // order is not defined, so child order in the XML can vary.
             Vector names = new Vector(parameters.keySet());         
             //iterate over the vector
             for (int i=0;i<names.size();i++){
                String name = (String) names.elementAt(i);
                // A parameter that cannot be read is printed and skipped, so one bad entry does
                // not stop the rest from being written.
                try{
                    String[] values = getParameterValues(name);                    
                    for (int j=0;j<values.length;j++){
                        typeElement.appendChild(ICEXmlUtil.createNode(doc,name,values[j]));
                    }                                        
                }catch(MuseInfoBaseException e){
                   e.printStackTrace();                                      
                }    
             }
         }
         return root;
     }
     /**
      * @return the string representation of XML document extracted representation by using DOM Parser.
      */
     public String toXMLString(){      
         Document doc=ICEXmlUtil.createXmlDocument();
         Element root = toXMLNode(doc);               
         doc.appendChild(root);                 
         return ICEXmlUtil.documentToString(doc);
     }
    

}
