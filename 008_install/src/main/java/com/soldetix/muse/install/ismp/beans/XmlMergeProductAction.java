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

/**
 * Product action that merges the installed xml file into its new default version using XmlMerge.merge.
 */
public class XmlMergeProductAction extends ProductAction {

    private String xmlPathAtInstall="";

    
    /**
     * Leaves paths that the merge keeps from the existing file; copied into XmlMerge's static list
     * on each install.
     */
    private String ignoredNodesForUpdate[]={""};
    private String[] singleNodes={""};
    private String[] nodesWithAttributeAsId = {""};

    /**
     * xml location (from the install directory). begins with '/'
     */
    public String getXmlPathAtInstall() {
            return xmlPathAtInstall;
    }
    public void setXmlPathAtInstall(String xmlPathAtInstall) {
            this.xmlPathAtInstall = xmlPathAtInstall;
    }

    public void build( ProductBuilderSupport support ){
        try{
        	Util.addRequiredClass(this, support, XmlMerge.class.getName());
        	Util.addRequiredClass(this, support, Util.class.getName());
        }catch( Exception e ){
         	Util.processException(getServices(),this,e,"err");
        }
    }


    public void install( ProductActionSupport support ) throws ProductException{
    	try{
    		String museHome = resolveString( "$P(absoluteInstallLocation)" );
    		
    		List<String> singleNodesList = Arrays.asList(singleNodes);
    		// XmlMerge settings are static, so they stay in effect for later merges in the same
    		// JVM.
    		XmlMerge.singleNodes = new ArrayList<String>(singleNodesList);
	        
    		List<String> ignoredNodesForUpdateList = Arrays.asList(ignoredNodesForUpdate);
    		XmlMerge.ignoredNodesForUpdate = new ArrayList<String>(ignoredNodesForUpdateList);
	        
    		// each line has the form: nodeName attributeName="attributeValue"
    		for (int i = 0; i < nodesWithAttributeAsId.length; i++){
    			String line = nodesWithAttributeAsId[i];
    			if (line != null && line.length() > 0){
    				// Each entry must look like: node attr="value". Without a space, an '=' or
    				// quotes, the substring calls throw and the install fails.
    				String nodeName = line.substring(0, line.indexOf(" "));
    				String attributeName = line.substring(line.indexOf(" ") + 1, line.indexOf("="));
    				String attributeValue = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
    						
    				ArrayList<String> al = new ArrayList<String>();
    				al.add(attributeName);
    				al.add(attributeValue);
    				// Entries add to XmlMerge's shared map without clearing it, so mappings from
    				// earlier actions remain in effect.
    				XmlMerge.nodesWithAttributeAsId.put(nodeName, al);		
	            }
			}
	        
			File xmlFile = new File( museHome + xmlPathAtInstall );
			boolean newFile = false;
			// On a fresh install there is nothing to merge: the default is simply copied in place.
			if( !xmlFile.exists() ){
				xmlFile.createNewFile();
				newFile = true;
			}else{
				// The .bak copy keeps the user's file and is the merge source; it is never
				// deleted.
				Util.copyFile( museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak" );
			}
			// Overwrites the installed file with the new default, then merge brings the user's
			// values back from the .bak copy.
			Util.copyFile( museHome + xmlPathAtInstall + ".default", museHome + xmlPathAtInstall );
	                
			if( !newFile ){
				XmlMerge.merge( museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak" );
	    	}

	        try{
	            if( new File( museHome + xmlPathAtInstall ).exists() ){
	            	// The short pause and gc give released file handles a chance to close before
	            	// the .default file is deleted.
	            	Thread.sleep( 10 );
	                java.lang.System.gc( );
	            	new File( museHome + xmlPathAtInstall + ".default" ).delete( );
	            }
	        }catch( Exception e ){}
            
    	}catch( Exception e ){
    		Util.processException( getServices( ), this, new Exception( "Failed at " + xmlPathAtInstall, e ), "err" );
    	}
    }
    
    public void replace( ProductAction oldAction, ProductActionSupport support ) throws ProductException{
    	install( support );
    }

    /**
     * Node PATH (of leaves) that can not be overwritten by the update file.<br>
     * Root is not given in the path. 
     * Example: "CONFIGURATION/Z39_50_CONNECTION_POOL"
     * @return an array containing the paths
     */
	public String[] getIgnoredNodesForUpdate() {
		return ignoredNodesForUpdate;
	}

	public void setIgnoredNodesForUpdate(String[] ignoredNodesForUpdate) {
		this.ignoredNodesForUpdate = ignoredNodesForUpdate;
	}

	/**
	 * Node PATH (of leaves) that can not have multiple times the same level.<br>
	 * Root is not given in the path. In the pattern: ROOT/node/node.
	 * @return an array containing the paths.
	 */
	public String[] getSingleNodes() {
		return singleNodes;
	}

	public void setSingleNodes(String[] singleNodes) {
		this.singleNodes = singleNodes;
	}

    /**
     * Used for nodes that are collection of values and they have differentiation between them and the attribute ID.
     * Example: `StringDescriptionItem` in ign config files.
     * In this example it becomes:
     *     StringDescriptionItem id="some Int"
     *
     * @return an array. Each element is an xml node
     */
	public String[] getNodesWithAttributeAsId() {
		return nodesWithAttributeAsId;
	}

	public void setNodesWithAttributeAsId(String[] nodesWithAttributeAsId) {
		this.nodesWithAttributeAsId = nodesWithAttributeAsId;
	}

}
