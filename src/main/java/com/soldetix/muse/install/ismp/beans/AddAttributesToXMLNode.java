/*
 * Adds attributes to elements of an XML file inside the installed product. Install resolves the
 * install location, parses the file named by xmlFilePath under it, and selects nodes with the
 * XPath in xpathToNodeStr. On each node it sets every name from attributesNames to the value at
 * the same index of attributesValues. The file is rewritten through writeXML only when at least
 * one attribute was set, and uninstall leaves the file unchanged.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/** <p>
 *  Product action and util class
 *  </p>
*/
public class AddAttributesToXMLNode extends ProductAction {

    String muse_home = null;

    private String xmlFilePath = null;
    private String xpathToNodeStr = null;

    /**
     * Parallel arrays: attributesValues[i] is the value for attributesNames[i], so the values
     * array must be at least as long as the names array. Both default to one empty string.
     */
    private String[] attributesNames = new String[] {""};
    private String[] attributesValues = new String[] {""};

    /**
     * When false, an attribute already present on a node keeps its value; when true, it is
     * replaced.
     */
    private boolean overwrite = false;


    public String getXmlFilePath() {
        return xmlFilePath;
    }

    public void setXmlFilePath(String xmlFilePath) {
        this.xmlFilePath = xmlFilePath;
    }

    public String getXpathToNodeStr() {
        return xpathToNodeStr;
    }

    public void setXpathToNodeStr(String xpathToNodeStr) {
        this.xpathToNodeStr = xpathToNodeStr;
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwite) {
        this.overwrite = overwite;
    }


    public String[] getAttributesNames() {
        return attributesNames;
    }

    public void setAttributesNames(String[] attributesNames) {
        this.attributesNames = attributesNames;
    }

    public String[] getAttributesValues() {
        return attributesValues;
    }

    public void setAttributesValues(String[] attributesValues) {
        this.attributesValues = attributesValues;
    }

    /**
     *  Resolve the Muse home directory at build time
     */
    public void build(ProductBuilderSupport support) {
        // Install does not use this value; it sets muse_home again from the install location.
        try { muse_home = resolveString("$A(MUSE_HOME)"); } catch(Throwable e1) {}
        super.build(support);
    }



    /**
     *  Add the configured attributes to the nodes matched by the XPath
     *  in the XML file; existing attributes are replaced only when overwrite is set
    */
    public void install(ProductActionSupport support)
            throws ProductException {

        try {
            muse_home = resolveString("$P(absoluteInstallLocation)");
        } catch (Throwable e1) {}

        try {
            // xmlFilePath is relative to the install location; when the file is missing, install
            // changes nothing.
            String xmlFileStr = muse_home + File.separator + xmlFilePath;
            File xmlFile = new File(xmlFileStr);

            if(xmlFile.exists()){
                Document  xmlDoc = XMLUtils.parseXML(xmlFileStr);

                boolean updateFile = false;

                // The XPath is evaluated against the whole document. Every matched node must be an
                // element, since DOM returns null attributes for other node types.
                NodeIterator node = XPathAPI.selectNodeIterator(xmlDoc, xpathToNodeStr);


                Node n = null;
                while ((n = node.nextNode()) != null) {
                    NamedNodeMap attributes = n.getAttributes();

                    for(int i = 0; i < attributesNames.length; i++){
                        // Example with overwrite false: a node that already has attrName is
                        // skipped for that name. If every name is skipped on every node,
                        // updateFile stays false and the file is not written.
                        if(attributes.getNamedItem(attributesNames[i]) == null || overwrite ){
                            Attr id = xmlDoc.createAttribute(attributesNames[i]);
                            id.setValue(attributesValues[i]);
                            attributes.setNamedItem(id);

                            updateFile = true;
                        }
                    }
                }

                if(updateFile)
                    writeXML(xmlDoc, xmlFileStr);
            }
        } catch (Exception e) {

            Util.processException(getServices(), this, e, "err");
        }

        super.install(support);
    }

    /**
     *  Replace the old action and apply the attributes again
    */
    public void replace(ProductAction oldAction, ProductActionSupport support)
            throws ProductException {

        super.replace(oldAction, support);

        install(support);
    }

    public void uninstall(ProductActionSupport support)
            throws ProductException {

        super.uninstall(support);
    }

    /**
     * Normalizes the DOM and serializes it as UTF-8 to fileName, replacing the file's contents.
     * Transformer errors are printed rather than thrown, while a file that cannot be opened raises
     * FileNotFoundException.
     */
    public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException
    {
        Transformer serializer= null;
        xmlDoc.normalize();

        try {
            if (serializer == null) {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                serializer = transformerFactory.newTransformer();

                serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
            }

            serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
        }
        catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs install directly with hard-coded values and no support object, writing into the default
     * one-element name and value arrays.
     */
    public static void main(String[] args) throws Exception{
        AddAttributesToXMLNode test = new AddAttributesToXMLNode();

        test.xmlFilePath = "/tomcat/conf/server.xml";
        test.attributesNames[0] = "attrName";
        test.attributesValues[0] = "attrVal123";
        test.xpathToNodeStr = "Server/Service/Engine/Host/Context";
        test.overwrite = false;

        test.install(null);
    }
}
