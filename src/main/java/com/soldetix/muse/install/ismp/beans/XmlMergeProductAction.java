/*
 * Install action that refreshes an XML file under the install location while keeping what the
 * existing file held. It pushes its five configurable lists into static fields of XmlMerge. It
 * then backs up an existing file to ".bak", overwrites the file with the shipped ".default"
 * version, and, if there was an existing file, calls XmlMerge.merge with the new file and the
 * backup. The ".default" file is deleted afterwards. Replacing an older version runs the same
 * steps.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XmlMerge;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XmlMergeProductAction extends ProductAction {

    private String xmlPathAtInstall = "";

    /**
     * Each list defaults to a single empty string, and that is what XmlMerge receives unless a
     * setter replaces it.
     */
    private String[] ignoredNodesForUpdate = {
        ""
    };

    private String[] singleNodes = {
        ""
    };

     private String[] singleNodesUnderParent = {
        ""
    };

    private String[] emptyWithAttr = {
        ""
    };

    // entries of the form: nodeName attributeName="attributeValue"
    private String[] nodesWithAttributeAsId = {""
    };


    public String getXmlPathAtInstall() {
        return xmlPathAtInstall;
    }

    public void setXmlPathAtInstall(String xmlPathAtInstall) {
        this.xmlPathAtInstall = xmlPathAtInstall;
    }


    /**
     * Adds XmlMerge and Util to the build; a failure is reported instead of being thrown.
     */
    public void build(ProductBuilderSupport support) {
        try{
            Util.addRequiredClass(this, support, XmlMerge.class.getName());
            Util.addRequiredClass(this, support, Util.class.getName());
        }catch(Exception e){
            Util.processException(getServices(), this, e, "err");
        }
    }

    public void install(ProductActionSupport support) throws ProductException {
        try{
            // Every path below is this location joined directly to xmlPathAtInstall, with no
            // separator inserted between them.
            String museHome = resolveString("$P(absoluteInstallLocation)");


            List<String> singleNodesList = Arrays.asList(singleNodes);
            // The values are copied into new ArrayLists. XmlMerge's fields are static, so they
            // hold the values of whichever action ran last.
            XmlMerge.singleNodes = new ArrayList<String>(singleNodesList);

           List<String> singleNodesUnderParentList = Arrays.asList(singleNodesUnderParent);
           XmlMerge.singleNodesUnderParent = new ArrayList<String>(singleNodesUnderParentList);


            List<String> emptyWithAttrList = Arrays.asList(emptyWithAttr);
            XmlMerge.emptyWithAttr = new ArrayList<String>(emptyWithAttrList);


            List<String> ignoredNodesForUpdateList = Arrays.asList(ignoredNodesForUpdate);
            XmlMerge.ignoredNodesForUpdate = new ArrayList<String>(ignoredNodesForUpdateList);


            for(int i = 0;i < nodesWithAttributeAsId.length;i++){
                String line = nodesWithAttributeAsId[i];
                // Null and empty entries, like the default one, are skipped.
                if(line != null && line.length() > 0){
                    // Example: for the entry entry key="name", nodeName is "entry" (up to the
                    // first space), attributeName is "key" (from that space to '='), and
                    // attributeValue is "name" (between the first and last double quote). An entry
                    // with no space or '=' makes substring throw, which ends the whole install in
                    // the outer catch.
                    String nodeName = line.substring(0, line.indexOf(" "));
                    String attributeName = line.substring(line.indexOf(" ") + 1, line.indexOf("="));
                    String attributeValue = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));

                    ArrayList<String> al = new ArrayList<String>();
                    al.add(attributeName);
                    al.add(attributeValue);
                    // Stored under the node name as a two-element list: the attribute name, then
                    // the attribute value.
                    XmlMerge.nodesWithAttributeAsId.put(nodeName, al);
                }
            }

            File xmlFile =  new File(museHome + xmlPathAtInstall);
            boolean newFile = false;
            // A missing file is created empty and flagged, so no merge follows. An existing file
            // is first saved as ".bak".
            if(!xmlFile.exists()){
                xmlFile.createNewFile();
                newFile = true;
            }else{
                Util.copyFile(museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak");
            }
            // In both cases the shipped ".default" copy then replaces the target.
            Util.copyFile(museHome + xmlPathAtInstall + ".default", museHome + xmlPathAtInstall);
            if(!newFile)
                XmlMerge.merge(museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak");
            try{//delete the ".default" file
                if(new File(museHome + xmlPathAtInstall).exists()){
                    // The sleep and the garbage collection run before ".default" is deleted; any
                    // failure in this cleanup is ignored.
                    Thread.sleep(10);
                    System.gc();
                    (new File(museHome + xmlPathAtInstall + ".default")).delete();
                }
            }catch(Exception e){}
        }catch(Exception e){
            // The error is wrapped with the target path and reported; it is not rethrown from
            // here.
            Util.processException(getServices(), this, new Exception("Failed at " + xmlPathAtInstall, e), "err");
        }
    }

    public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
        // An upgrade ignores the old action and reruns install, so the existing file is backed up
        // and merged the same way.
        install(support);
    }

    public String[] getIgnoredNodesForUpdate() {
        return ignoredNodesForUpdate;
    }

    public void setIgnoredNodesForUpdate(String[] ignoredNodesForUpdate) {
        this.ignoredNodesForUpdate = ignoredNodesForUpdate;
    }

    public String[] getSingleNodes() {
        return singleNodes;
    }

    public void setSingleNodes(String[] singleNodes) {
        this.singleNodes = singleNodes;
    }

    public String[] getSingleNodesUnderParent() {
        return singleNodesUnderParent;
    }

    public void setSingleNodesUnderParent(String[] singleNodesUnderParent) {
        this.singleNodesUnderParent = singleNodesUnderParent;
    }

    public String[] getEmptyWithAttr() {
        return emptyWithAttr;
    }

    public void setEmptyWithAttr(String[] emptyWithAttr) {
        this.emptyWithAttr = emptyWithAttr;
    }

    public String[] getNodesWithAttributeAsId() {
        return nodesWithAttributeAsId;
    }

    public void setNodesWithAttributeAsId(String[] nodesWithAttributeAsId) {
        this.nodesWithAttributeAsId = nodesWithAttributeAsId;
    }

}
