/*
 * Product action that, at install or upgrade, edits an XML file in place. The elements picked by
 * the XPath in fieldToUpdate whose whole text equals oldFieldValue get newFieldValue as their
 * text. install resolves the file path and calls updateFieldValueXml, which parses the file with
 * XMLUtils, applies the XPath with XPathAPI and hands the document to writeXML, which serializes
 * it through a JAXP Transformer. build runs when the installer is built and bundles Util and the
 * Xalan and XPath packages that this code needs at install time.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FindAndReplaceXMLFieldValue extends ProductAction {


    String muse_home = null;

    
    private String xmlFilePath = "";

    private String newFieldValue = "";
    private String oldFieldValue = "";
    private String fieldToUpdate = "";

    /**
     * Classes that build bundles into the installer with this action.
     */
    private static String[] requiredClassNames={
                                                   Util.class.getName(),
                                               } ;
     /**
      * build overwrites each entry with its resolved value, so this shared static array holds
      * resolved names after the first build.
      */
     public static String[] requiredPackage = {"org.apache.xpath",
                                               "org.apache.xml",
                                               "org.apache.xalan"
                                               };


    ////////////////////////////////////////////////////////
    //
    // Implementations
    //
    ////////////////////////////////////////////////////////

    
    public void install( ProductActionSupport support ) {
        try {
            try{
                // Any failure here is swallowed and leaves muse_home null.
                muse_home = resolveString("$P(absoluteInstallLocation)");                                                                  
            }catch (Throwable e){}
            
            // The configured path is resolved, so it may contain installer variables.
            String xmlFileStr = resolveString( xmlFilePath );
            
            new File( xmlFileStr );                                                                                               
            
            updateFieldValueXml(xmlFileStr,fieldToUpdate,oldFieldValue,newFieldValue);
                                                                           

        } catch (Exception ex) {
                // Any parse, XPath or write error ends up here and is passed to
                // Util.processException.
                Util.processException( getServices(), this, ex, "err" );
        }//try
    }//install()



    /**
     * On upgrade the old action is ignored and the edit is simply applied again.
     */
    public void replace( ProductAction oldProductAction, ProductActionSupport support ) {
        // when this product is upgraded, replace the old product action with this
        // one
        install( support );
    }//replace()


    private void updateFieldValueXml(String xmlFilePath,String fieldToUpdate,String oldFieldValue, String newFieldValue) throws Exception{                                           
            File webXMLFile = new File(xmlFilePath);
                    
            // A missing file is silently skipped, with no error.
            if ( webXMLFile.exists() ) {
                    Document document = XMLUtils.parseXML(xmlFilePath);
                    document.getDocumentElement();
                    // With a null or empty XPath no element is changed, but the file is still
                    // rewritten through writeXML.
                    if(fieldToUpdate != null && fieldToUpdate.length()>0){
                        NodeList fielToUpdateNodeList = XPathAPI.selectNodeList(document,fieldToUpdate);
                        for(int i =0; i < fielToUpdateNodeList.getLength();i++){
                            Node fieldToUpdateEl = fielToUpdateNodeList.item(i);
                            // Attribute and text nodes matched by the XPath are skipped; only
                            // elements are changed.
                            if(fieldToUpdateEl.getNodeType() == Node.ELEMENT_NODE){
                                String  fieldToUpdateElValue = fieldToUpdateEl.getTextContent();
                                // getTextContent joins all descendant text, and the comparison is
                                // exact, so an element holding " 8080 " does not match an
                                // oldFieldValue of "8080".
                                if(fieldToUpdateElValue.equals(oldFieldValue)){
                                    fieldToUpdateEl.setTextContent(newFieldValue);
                                }
                            }
                        }
                    }
                                                                                           
                    writeXML(document,xmlFilePath);
            }                            
    }


    /**
     * Serializes the document to fileName as UTF-8, keeping its DOCTYPE identifiers when it has
     * one.
     */
    public static void writeXML(Document xmlDoc, String fileName) throws Exception{
            Transformer serializer = null;
            // normalize merges adjacent text nodes before the document is turned into a string.
            xmlDoc.normalize();
            try{
                    if(serializer == null){
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();

                    serializer =  transformerFactory.newTransformer();
                    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                                    // The DOCTYPE's public and system identifiers are copied to
                                    // the output properties so the written file keeps its DOCTYPE
                                    // declaration.
                                    if(xmlDoc.getDoctype() != null) {                        
                         String systemId = xmlDoc.getDoctype().getPublicId();
                         String systemValue = xmlDoc.getDoctype().getSystemId();
                         serializer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, systemId);
                         serializer.setOutputProperty( OutputKeys.DOCTYPE_SYSTEM, systemValue );
                                     }//if 
                    }


                    // Only the root element is turned into a string, so comments or processing
                    // instructions outside it are not written back; the string is then fed to the
                    // Transformer as its source.
                    String docToString = XMLUtils.nodeToString(xmlDoc.getDocumentElement(),false);
                    serializer.transform(new StreamSource(new StringReader(docToString)),new StreamResult(new FileOutputStream(fileName)));
            }catch ( TransformerConfigurationException e) {
                    e.printStackTrace();
            } catch (TransformerException e) {
                    e.printStackTrace();
            }
     }
     
     
     @Override
    public void build( ProductBuilderSupport support ) {
      
           super.build( support );
            
         
            for( int i = 0; i < requiredClassNames.length; i++ ){
                // Each class in requiredClassNames is bundled into the built installer.
                Util.addRequiredClass( this, support, requiredClassNames[i] );
            }//for    
                    
            
            for (int i = 0; i < requiredPackage.length; i++) {           
                requiredPackage[i] = resolveString(requiredPackage[i]);
                // Passing true bundles each package together with its subpackages, going by the
                // method name and flag.
                Util.addRequiredPackageRecurse(this, support, requiredPackage[i], true);            
            }//for
    }//build()



    ////////////////////////////////////////////////////////
    //
    // Bean Properties Setting/Getting
    //
    ////////////////////////////////////////////////////////

    public String getXmlFilePath() {
        return xmlFilePath;
    }//getXmlFilePath()

    public void setXmlFilePath( String xmlFilePath ) {
        this.xmlFilePath = xmlFilePath;
    }//setXmlFilePath()



    public String getNewFieldValue() {
        return newFieldValue;
    }//getNewFieldValue()

    public void setNewFieldValue( String newFieldValue ) {
        this.newFieldValue = newFieldValue;
    }//setNewFieldValue()


    public String getOldFieldValue() {
        return oldFieldValue;
    }

    public void setOldFieldValue( String oldFieldValue ) {
        this.oldFieldValue = oldFieldValue;
    }


    public String getFieldToUpdate() {
        return fieldToUpdate;
    }

    public void setFieldToUpdate( String fieldToUpdate ) {
        this.fieldToUpdate = fieldToUpdate;
    }



}//FindAndReplaceXMLFieldValue
