/*
 * Copies XML fragments from a file at build time into the same relative file on the target at
 * install time. build parses the file under the MUSE_HOME installer variable, evaluates each XPath
 * in nodesToBeAdded and keeps the serialized matches in nodesValue, one string per expression.
 * install opens the file under the install location and, for each expression that selects nothing
 * there, parses its stored fragment and adds a copy under every element selected by parentNodes,
 * placed after matching sibling elements when siblingNodeAfter is set. The document is written
 * back only if something was added. So build must run before install, with nodesValue carrying the
 * data between them.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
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
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class AddXmlNodes extends ProductAction {

        String muse_home = null;
        /**
         * XPath expressions; each selects the nodes to capture at build time and, at install time,
         * tests whether they are already present.
         */
        private String[]  nodesToBeAdded = null;
        private String xmlFilePath=null;
        /**
         * Serialized captured nodes, indexed like nodesToBeAdded.
         */
        private String[] nodesValue = null;
        /**
         * XPath selecting the elements that receive the new nodes.
         */
        private String parentNodes = null;
        /**
         * Optional XPath of siblings after which new nodes are inserted.
         */
        private String siblingNodeAfter = null;

        public void build(ProductBuilderSupport support) {
            // Used only if resolving MUSE_HOME throws.
            muse_home = "C:\\tmp\\muse";

            try {
                muse_home = resolveString("$A(MUSE_HOME)");
           }
           catch (Throwable t) {}

            //load all nodesToBe Added values in nodesValue array
            try {

               Document xmlDoc = XMLUtils.parseXML(muse_home+File.separator + xmlFilePath);
               String lineSeparator = System.getProperty("line.separator");

               // A null nodesToBeAdded fails here and is reported through the catch.
               int noOfNodes = nodesToBeAdded.length;
               nodesValue = new String[noOfNodes];

               Node n;

               for (int i=0;i<noOfNodes ;i++ ) {
                 NodeIterator nl =  XPathAPI.selectNodeIterator(xmlDoc,nodesToBeAdded[i]);
                 // Stays empty when the expression matches nothing; install then skips it.
                 nodesValue[i] = "";

                 while ((n=nl.nextNode())!=null) {
                            // Each match is wrapped in line separators, e.g. two matches A and B
                            // give separator, A, separator, separator, B, separator.
                            nodesValue[i] = nodesValue[i] + lineSeparator+XMLUtils.nodeToString(n,true)+lineSeparator;
                 }
               }

            } catch(Exception e)  {
            Util.processException(getServices(), this, e, "err");
          }
            super.build(support);
        }

        public void install(ProductActionSupport support) throws ProductException {
           try {
             muse_home = resolveString("$P(absoluteInstallLocation)");
           }
           catch (Throwable t) {}

           try {

               String xmlFileStr = muse_home + File.separator + xmlFilePath;
               // A missing target file is skipped without any error.
               if (new File(xmlFileStr).exists()) {

               Document xmlDoc = XMLUtils.parseXML(xmlFileStr);

               boolean updateFile = false;
	       NodeList parentNodeList = null;
	       NodeList siblingNodeList = null;

               // parentNodes must be set whenever a fragment will be added, because parentNodeList
               // is read in the insertion loop below.
               if (this.parentNodes != null) parentNodeList = org.apache.xpath.XPathAPI.selectNodeList(xmlDoc,parentNodes);

               // With no sibling expression every copy is appended as the parent's last child.
               if (siblingNodeAfter !=null && siblingNodeAfter.length() != 0) siblingNodeList = org.apache.xpath.XPathAPI.selectNodeList(xmlDoc,siblingNodeAfter);

               for (int j=0; j < nodesToBeAdded.length; j ++) {
                 if ( nodesValue[j] != null && nodesValue[j].length() > 0) {

                  // If this expression already selects something in the target, the fragment is
                  // not added, which keeps repeated installs from duplicating nodes.
                  NodeList nl =  org.apache.xpath.XPathAPI.selectNodeList(xmlDoc,nodesToBeAdded[j]);

                   // The dummy root lets a fragment with several top-level nodes parse as one
                   // document.
                   String entryString = "<ROOT-ELEMENT>"+nodesValue[j]+"</ROOT-ELEMENT>";

                   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                   // Documents with a DOCTYPE declaration are rejected by the parser.
                   factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                   factory.setIgnoringElementContentWhitespace(true);
                   factory.setValidating(false);
                   factory.setNamespaceAware(true);
                   DocumentBuilder builder = factory.newDocumentBuilder();
                   Document tmpDocument = builder.parse ( new InputSource (new StringReader(entryString)));
                   // The direct children of the dummy root are the captured nodes to add.
                   NodeList nodeList = tmpDocument.getDocumentElement().getChildNodes();
	           int length = nodeList.getLength();

                   if (nl.getLength() == 0 ) { // the node isn't in the xml file yet, add it
                    for(int i=0; i<length; i++) {
                     updateFile = true;
                     Node node = nodeList.item(i);
                     // Importing makes the node belong to xmlDoc, since a node from tmpDocument
                     // cannot be inserted into it directly.
                     Node newNode = xmlDoc.importNode(node, true);

                     // Each parent gets its own copy of the imported node, since DOM moves a node on
                     // each append or insert.
                     for ( int k=0; k <parentNodeList.getLength(); k++) {
                          Node copy = newNode.cloneNode(true);
                          // Parents that are not elements get nothing.
                          if (parentNodeList.item(k).getNodeType() == Node.ELEMENT_NODE)
                          if (!parentNodeList.item(k).hasChildNodes() || siblingNodeList == null) parentNodeList.item(k).appendChild(copy);
                          else {
			      // Inserted just after each element sibling that is a child of this parent; a
			      // null next sibling makes insertBefore append at the end.
			      for (int l = 0; l < siblingNodeList.getLength(); l ++)
				  if (siblingNodeList.item(l).getNodeType()==Node.ELEMENT_NODE && siblingNodeList.item(l).getParentNode() == parentNodeList.item(k)) parentNodeList.item(k).insertBefore(copy,siblingNodeList.item(l).getNextSibling());
			      // When several siblings of this parent match, each insertBefore moves the same
			      // copy, so it ends after the last one listed; when none matches, the copy has no
			      // parent yet and is appended at the end.
			      if (copy.getParentNode() == null) parentNodeList.item(k).appendChild(copy);
			  }
                     }

                    }
                   }
                  }
               }

              // The file is rewritten only when at least one node was added.
              if (updateFile) writeXML(xmlDoc,xmlFileStr);
               }
           } catch(Exception e)  {
               Util.processException(getServices(), this, e, "err");
          }
            super.install(support);
        }

        public void replace(com.installshield.product.ProductAction oldAction, ProductActionSupport support) throws ProductException {
                super.replace(oldAction, support);
                // Running install again adds only nodes still absent from the file.
                install(support);
        }

        public void uninstall(ProductActionSupport support) throws ProductException {
                super.uninstall(support);
        }

	/**
	 * Writes the document to fileName as UTF-8, keeping its DOCTYPE identifiers; transformer
	 * errors are printed, other exceptions go to the caller.
	 */
	public static void writeXML(Document xmlDoc,String fileName) throws Exception {
		Transformer serializer = null;

		// Merges adjacent text nodes left by the insertions before serializing.
		xmlDoc.normalize();

		try {
                        // serializer is always null at this point, so a new transformer is made on
                        // every call.
                        if (serializer == null) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();

				serializer = transformerFactory.newTransformer();

				serializer.setOutputProperty (OutputKeys.ENCODING, "UTF-8");

				if (xmlDoc.getDoctype() != null) {
					// Despite its name this holds the public identifier and systemValue the system
					// identifier; each is copied to the matching output property.
					String systemId = xmlDoc.getDoctype().getPublicId();
					String systemValue = xmlDoc.getDoctype().getSystemId();

					serializer.setOutputProperty (OutputKeys.DOCTYPE_PUBLIC, systemId);
					serializer.setOutputProperty (OutputKeys.DOCTYPE_SYSTEM, systemValue);

				}
			}
			// serialize the document element to a string and transform that into the file
			String docToString=com.soldetix.muse.install.utils.XMLUtils.nodeToString(xmlDoc.getDocumentElement(),false);
			// The serialized string is parsed again by the transformer, so the output properties
			// set above apply to the written file.
			serializer.transform(new StreamSource(new StringReader(docToString)), new StreamResult(new FileOutputStream(fileName)));
		} catch (TransformerConfigurationException ex) {
			ex.printStackTrace();
		} catch (TransformerException ex) {
			ex.printStackTrace();
		}
	}

	public String[] getNodesToBeAdded () {
            return nodesToBeAdded;
        }

        public void setNodesToBeAdded (String[] nodesToBeAdded) {
            this.nodesToBeAdded = nodesToBeAdded;
        }

        public String getXmlFilePath() {
            return xmlFilePath;
        }

        public void setXmlFilePath(String xmlFilePath) {
            this.xmlFilePath = xmlFilePath;
        }

        public String getParentNodes() {
            return parentNodes;
        }

        public void setParentNodes(String parentNodes) {
            this.parentNodes = parentNodes;
        }

        public String getSiblingNodeAfter() {
            return siblingNodeAfter;
        }

        public void setSiblingNodeAfter(String siblingNodeAfter) {
            this.siblingNodeAfter = siblingNodeAfter;
        }

	/**
	 * Exposes the captured fragments as a bean property next to the configuration fields.
	 */
	public String[] getNodesValue () {
            return nodesValue;
        }

        public void setNodesValue (String[] nodesValue) {
            this.nodesValue = nodesValue;
        }
}
