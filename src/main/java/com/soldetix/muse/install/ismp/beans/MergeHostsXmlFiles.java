/*
 * Install-time action that copies USER_RULE elements from the base XML file into the merged file.
 * An element is copied when its ID child text matches mergedIdRegex and the merged file has no
 * element with that ID. install resolves both paths under the install location, does nothing if
 * either file is missing, and logs failures instead of rethrowing them. getHashTableFromHostsXml
 * indexes a file's USER_RULE elements by ID, and mergeHostsXmlFiles compares the two indexes.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MergeHostsXmlFiles extends ProductAction {
	
	private String baseFile = "";
	
	private String mergedFile = "";

    /**
     * String.matches needs the whole ID to match, and the unescaped dot accepts any character, so
     * "control.a" and "controlXa" both match. A null or empty regex lets every ID through.
     */
    private String mergedIdRegex = "control.(.*)";

	public void install(ProductActionSupport support){
		this.baseFile = this.resolveString(this.baseFile);
		this.mergedFile = this.resolveString(this.mergedFile);
		
		this.baseFile = Util.convertPath(this.baseFile);
		this.mergedFile = Util.convertPath(this.mergedFile);

		String xbaseFile = this.resolveString("$P(absoluteInstallLocation)") + File.separator + this.baseFile;
		String xmergedFile = this.resolveString("$P(absoluteInstallLocation)") + File.separator + this.mergedFile;
        
		try{
			if (!new File(xbaseFile).exists() || !new File(xmergedFile).exists()){
				return;
			}

			this.mergeHostsXmlFiles(xmergedFile, xbaseFile);
		}
		catch(Exception ex){
			Util.logProductEvent(this, support, "Error while trying to merge the file \"" + this.baseFile + "\" into the file \"" + this.mergedFile + "\".\n" + ex.getMessage());
			Util.processException(this.getServices(), this, ex, "err");
		}		
	}

    public void mergeHostsXmlFiles(String mergedFile, String baseFile) throws Exception {
        // Both indexes are built once, before any write, so appends made in the loop do not change
        // the lookup.
        Hashtable<String, Node> nodesDefault = getHashTableFromHostsXml(baseFile);
        Hashtable<String, Node> nodes =   getHashTableFromHostsXml(mergedFile);

        Iterator it = nodesDefault.keySet().iterator();

        while (it.hasNext()) {
            String id = (String) it.next();
            if (this.getMergedIdRegex() != null && this.getMergedIdRegex().length() > 0 && !id.matches(this.getMergedIdRegex())) {
                continue;
            }

            Node n1 = nodes.get(id);

            if (n1 == null) {
                Node n = nodesDefault.get(id);
                // The merged file is parsed again and rewritten for each missing ID, so each
                // append builds on the previous write.
                Document doc = XMLUtils.createXmlDocument(mergedFile);
                Element root = doc.getDocumentElement();

                // importNode makes a deep copy owned by the merged document, because a node from
                // the base document cannot be appended there directly.
                org.w3c.dom.Node importedNode = doc.importNode(n, true);
                // The tab before the element and the newline after it keep each appended element
                // on its own indented line.
                org.w3c.dom.Node tabNode = doc.createTextNode("\t");
                org.w3c.dom.Node enterNode = doc.createTextNode("\n");

                root.appendChild(tabNode);
                root.appendChild(importedNode);
                root.appendChild(enterNode);

                XMLUtils.writeXML(doc, mergedFile);

            }

        }

    }


    private Hashtable getHashTableFromHostsXml(String passwordsXmlFile) throws IOException, SAXException{
        Hashtable<String, Node> hashTableNodes = new Hashtable<String, Node>();


        Document doc = XMLUtils.createXmlDocument(passwordsXmlFile);
        Element root = doc.getDocumentElement();

        // getElementsByTagName searches all descendants of the root, not just its direct children.
        NodeList nodelist = root.getElementsByTagName("USER_RULE");

        int length = nodelist.getLength();

        for(int i = 0; i < length; i++) {
            Node userRecordNode = nodelist.item(i);
            String key = XMLUtils.getChildValue((Element)userRecordNode, "ID");

            // If two elements share an ID, the later one in document order replaces the earlier
            // one.
            hashTableNodes.put(key, userRecordNode);
        }

        return hashTableNodes;
    }

	/**
	 * Replacing an earlier action runs the same merge as a fresh install.
	 */
	public void replace(ProductAction oldAction, ProductActionSupport support){
		this.install(support);
	}

	public void build(ProductBuilderSupport support){
		super.build(support);
		
		support.putRequiredService("fileService");
		Util.addRequiredClass(this, support, Util.class.getName());
	}
		
	public String getBaseFile() {
		return baseFile;
	}
	
	public void setBaseFile(String baseFile) {
		this.baseFile = baseFile;
	}
	
	public String getMergedFile() {
		return mergedFile;
	}
	
	public void setMergedFile(String mergedFile) {
		this.mergedFile = mergedFile;
	}

    public String getMergedIdRegex() {
        return mergedIdRegex;
    }

    public void setMergedIdRegex(String mergedIDs) {
        this.mergedIdRegex = mergedIDs;
    }
}
