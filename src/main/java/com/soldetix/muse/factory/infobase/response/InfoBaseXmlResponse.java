/*
 * Turns a MUSE-INFOBASE-RESPONSE DOM document into response fields and writes those fields back
 * out as XML. The parsing constructor reads the HEADER status attribute, the ERROR texts, the
 * serialized contents of BODY and the REFERENCE_ID. toXMLNode rebuilds the same layout from the
 * inherited status, errors, responseMessage and referenceID fields. toXMLString wraps toXMLNode in
 * a new document and serializes it. A BODY read by the constructor is stored as markup text, and
 * toXMLNode parses that text again to restore it as elements.
 */
package com.soldetix.muse.factory.infobase.response;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.MuseInfoBaseExceptions;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  This is an XML MUSE-INFOBASE-RESPONSE.
 * 
 */

public class InfoBaseXmlResponse extends InfoBaseResponse {
    
       
    /**
     * Initializes from:
     *  <code>
     *    <MUSE-INFOBASE-RESPONSE>
     *        <HEADER status="SUCESS|WARNING|ERROR">
     *            <ERRORS>
     *              <ERROR></ERROR>
     *            </ERRORS>
     *        </HEADER>
     *        <BODY></BODY>
     *        <REFERENCE_ID></REFERENCE_ID>
     *    </MUSE-INFOBASE-RESPONSE>
     * </code>
     * 
     * If a BODY element is present the responseMessage field content will be
     * the content of the BODY element.
     *       
     * @param infobaseResponse - the MUSE-INFOBASE-RESPONSE XML Document to parse.
     */
    public InfoBaseXmlResponse(Document infobaseResponse) throws MuseInfoBaseException {
        // Any NullPointerException in this block, such as from a null document, is rethrown as a
        // MuseInfoBaseException.
        try{
            String levelName;
            boolean error = false;
            Element rootElement = infobaseResponse.getDocumentElement();        
            if (rootElement.getNodeName().compareTo("MUSE-INFOBASE-RESPONSE")!=0)  throw new MuseInfoBaseException("Not an MUSE-INFOBASE-RESPONSE XML format.");

            Element headerElement = ICEXmlUtil.getElementByTagName(rootElement,"HEADER",0);            
            levelName = headerElement.getAttribute("status");  
            
            int i=0;
            // Finds the position of the status name in levelNames, so "WARNING" sets status 1; the
            // three names differ, so at most one match sets the status.
            for (i=0 ; i<levelNames.length ; i++ ){
                if (levelNames[i].compareTo(levelName) == 0){
                    this.setStatus(i);
                }
            }
    
            if ( getStatus() == -1 )  throw new MuseInfoBaseException("Not an MUSE-INFOBASE-RESPONSE XML format. Invalid status:"+getStatus());
    
    
            // When ERRORS is present, the error list is replaced by a Vector of plain Strings, one
            // per ERROR child.
            Element errorsElement = ICEXmlUtil.getElementByTagName(headerElement,"ERRORS",0);             
            if (errorsElement!=null){
                String[] errorList = ICEXmlUtil.getChildrenValues(errorsElement,"ERROR");
                this.setErrors(new Vector(Arrays.asList(errorList)));        
            }
            Element bodyElement = ICEXmlUtil.getElementByTagName(rootElement,"BODY",0);                     

            if (bodyElement!=null){
                NodeList bodyElementList = bodyElement.getChildNodes();                
                StringBuffer body = new StringBuffer();
                int length = bodyElementList.getLength();
                
                // Serializes every child node of BODY, whitespace text included, so
                // responseMessage keeps the inner markup and not just its text.
                for (i = 0 ; i<length ; i++){
                    body.append(ICEXmlUtil.nodeToString(bodyElementList.item(i)));
                }                
                this.setResponseMessage(body.toString());
            }
            
            String referenceID = ICEXmlUtil.getChildValue(rootElement,"REFERENCE_ID");
            setReference(referenceID);
            
        }catch(NullPointerException e){
            throw new MuseInfoBaseException("Not an MUSE-INFOBASE-RESPONSE XML format. Null pointer supplied.");
        }
    }
    
    
    
    public InfoBaseXmlResponse(){}
    public InfoBaseXmlResponse(int status){
        super(status);
    }
    public InfoBaseXmlResponse(int status, String message, Object errorMessage){
        super(status,message,errorMessage);       
    }
    public InfoBaseXmlResponse(int status, String message, String[] errors){
        super(status,message,errors);
    }
    public InfoBaseXmlResponse(int status, String message, Vector errors){
        super(status,message,errors);
    }
    
    /**
     * Returns the root without attaching it to doc; the status must be 0 to 2, because it indexes
     * levelNames directly.
     */
    public Element toXMLNode(Document doc) {                
        Element root = doc.createElement("MUSE-INFOBASE-RESPONSE");
        Element headerElement = doc.createElement("HEADER");
        root.appendChild(headerElement);
        headerElement.setAttribute("status", levelNames[status]);
        Element errorsElement;
        // The ERRORS element is written only when there is at least one error.
        if ((errors != null) && (errors.size() > 0)) {
            errorsElement = doc.createElement("ERRORS");
            headerElement.appendChild(errorsElement);
            Iterator iter = errors.iterator();
            while (iter.hasNext()) {
                Object error = iter.next();
                String errorMsg = null;
                if (error instanceof Exception) {
                    // A MuseInfoBaseExceptions adds one ERROR element per message, and continue
                    // skips the single ERROR append below.
                    if (error instanceof MuseInfoBaseExceptions){                     
                        Iterator it = ((MuseInfoBaseExceptions)error).getMessages().iterator();
                        while (it.hasNext()) {
                            String message = (String)it.next();
                            errorsElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR", message));        
                        }     
                        continue;
                    }else errorMsg = ((Exception) error).getMessage();
                } else {
                    // Any error that is neither an Exception nor a String makes this cast throw
                    // ClassCastException.
                    errorMsg = (String) error;
                }
                // An exception whose message is null is written as "Unknown".
                if (errorMsg==null) errorMsg="Unknown";
                errorsElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR", errorMsg));
                

            }
        }       
        // A null or whitespace-only message gets no BODY element.
        if ( (responseMessage!=null) &&   (responseMessage.trim().length()>0) ){
            Element bodyElement = doc.createElement("BODY"); 
            root.appendChild(bodyElement);

            try {
                Document messageDoc = ICEXmlUtil.createXmlDocument(responseMessage, false);
                Element rootMessageElement = messageDoc.getDocumentElement();
                // importNode is needed because a node that belongs to messageDoc cannot be
                // appended into doc directly under DOM rules.
                bodyElement.appendChild(doc.importNode(rootMessageElement,true));
            } catch (Exception e) {
                // the responseMessage is not of XML format 
                // -> just import the text data into the Element.
                bodyElement.appendChild(doc.createTextNode(responseMessage));
            }            
        }
        
        
        if (referenceID!=null){
            Node referenceElement = ICEXmlUtil.createNode(doc,"REFERENCE_ID",referenceID);
            root.appendChild(referenceElement);            
        }
        return root;
    }
    
    /**
     * 
     * @return the string representation of XML document extracted representation
     *         by using DOM Parser.
     */
    public String toXMLString() {        
        // toXMLNode does not attach the root it builds, so it is appended here before serializing.
        Document doc = ICEXmlUtil.createXmlDocument();        
        Element root = toXMLNode(doc);
        doc.appendChild(root);
        return ICEXmlUtil.documentToString(doc);        
    }
    
     
    /**
     * Parses a sample response and prints its status, message and reference; with this sample it
     * should print SUCESS and 123456789.
     */
    public static void main(String[] args) {
        
        try {
            // Any failure reading this file is printed and ignored, so the demo below still runs.
            ICEXmlUtil.createXmlDocument(new File("c:/f.xml"), false);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        
        String response = 
            "<MUSE-INFOBASE-RESPONSE>\r\n"+
                    "        <HEADER status=\"SUCESS\"/>\r\n"+
                    "        <BODY>\r\n"+
                    "                <exist:result xmlns:exist=\"http://exist.sourceforge.net/NS/exist\" hits=\"1\" start=\"1\" count=\"1\">\r\n"+
                    "                        <RESULT>\r\n"+
                    "                                <NAME type=\"SAR\" id=\"a_hci\">A&amp;HCI</NAME>\r\n"+
                    "                                <OVERALL_STATUS>700</OVERALL_STATUS>\r\n"+
                    "                                <PACKAGE_DATE/>\r\n"+
                    "                                <PRIORITY>2</PRIORITY>\r\n"+
                    "                                <PROTOCOL>http_html</PROTOCOL>\r\n"+
                    "                        </RESULT>\r\n"+
                    "                </exist:result>\r\n"+
                    "        </BODY>\r\n"+

                    "        <REFERENCE_ID>123456789</REFERENCE_ID>\r\n"+

            "</MUSE-INFOBASE-RESPONSE>";


        try {
            Document doc = ICEXmlUtil.createXmlDocument(response,false);

            InfoBaseResponse ibResponse = new InfoBaseXmlResponse(doc);

            String statusName = ibResponse.getStatusName();
            System.out.println("Status: " + statusName);

            String message = ibResponse.getResponseMessage();
            System.out.println("Message: " + message);

            ibResponse.getErrors();
            System.out.println("Reference ID: " + ibResponse.getReference());

            
        } catch (Exception e) {
            e.printStackTrace();
        }
    

    }

}
