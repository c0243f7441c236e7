/*
 * At build time, reads a product project XML and maps each product ID to the id of the feature
 * whose ShouldInstallProductProductBeanCondition names it. It serializes that map, bundles it and
 * the project file as resources, and registers the classes needed later. At install time, execute
 * extracts both resources to temp files and reloads the map. It keeps only products whose
 * condition holds and whose feature is active, then configures InstalledFiles and runs it to write
 * setup/InstalledFiles.xml. Both execute and build rely on wizardServices, which build sets or
 * setWizardServices injects.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.XMLParserPool;
import com.soldetix.ice.util.data.xml.path.ICEPathException;
import com.soldetix.ice.util.data.xml.path.ICEPathStringTokenizer;
import com.soldetix.ice.util.data.xml.path.ICEPathStringValidator;
import com.soldetix.ice.util.data.xml.path.ICEPathToken;
import com.soldetix.ice.util.data.xml.path.ICEPathUtil;
import com.soldetix.ice.util.pool.ObjectFactory;
import com.soldetix.ice.util.pool.ObjectPool;
import com.soldetix.ice.util.pool.XMLCreatorFactory;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.tools.InstalledFiles;
import com.soldetix.muse.install.utils.ObjectSerializer;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class InstalledFilesManager
{
	//carries the id of the feature which contains the product.
	private HashMap<String, String> featureID = new HashMap<String, String>();
	//carries the id of the selected product

	private HashMap<String, String> selectedFeatureID = new HashMap<String, String>();
	/**
	 * Stays null until build or setWizardServices runs; execute and getOnlySelectedFeature
	 * dereference it without a check.
	 */
	private WizardServices wizardServices = null;

	/**
		This method opens a given xml and stores the ids of all features found, keyed by product id
		@param productXmlPath the path of the xml in which are the features
	*/
	
	private void getFeatureIDsFromProductTree(String productXmlPath) throws Exception
	{
		Document proj = XMLUtils.parseXML(productXmlPath);
		NodeIterator productIDNodes = XPathAPI.selectNodeIterator(proj, "//feature");
		Node productIDNode;

		while ((productIDNode = productIDNodes.nextNode()) != null)
		{
			// A feature element without an id attribute makes getNamedItem return null, and the
			// resulting exception reaches build's catch.
			String id = productIDNode.getAttributes().getNamedItem("id").getNodeValue();
			// The path starts with "//", so it searches the whole document, not just below
			// productIDNode; the feature is picked out only by the id predicate.
			NodeIterator productIDNodes1 = XPathAPI.selectNodeIterator(	productIDNode, "//feature[@id='"+id+"']/condition[@type='com.soldetix.muse.install.ismp.beans.ShouldInstallProductProductBeanCondition']/property[@name='productID']");
			Node productIDNode1;

			while ((productIDNode1 = productIDNodes1.nextNode()) != null)
			{
				String productID = XMLUtils.getXMLElementValue(productIDNode1);

				// put overwrites, so if features "f1" and then "f2" both name product "P", the map
				// ends with P -> f2.
				featureID.put(productID, id);
			}
		}
		
		System.out.println("MESSAGE:        The ids of all features are saved.");
	}


	/**
		This method saves to selectedFeatureID only those features which are selected by the user 
		and whose product must be installed.
	*/
	
	private void getOnlySelectedFeature() {
		// One condition instance is reused for every key; setProductID retargets it before each
		// evaluation.
		ShouldInstallProductWizardBeanCondition si = new ShouldInstallProductWizardBeanCondition();

		si.setLocalServices(wizardServices);
		for (String key : featureID.keySet())
		{
			String id = featureID.get(key);
			// Reads the feature's active property; only the exact string "true" counts as
			// selected.
			String active = wizardServices.resolveString("$P(" + id + ".active)");

			si.setProductID(key);
			if (si.evaluateTrueCondition())
			{
				if ("true".equals(active))
				{
					// This map is never cleared, so calling execute twice accumulates entries from
					// both runs.
					selectedFeatureID.put(key, id);
				}
			}
		}
	}

	private String getFilePathFromArhive(String fileName) throws IOException {
		// The resource is copied to a temp file and its absolute path is returned; fileName must
		// match a resource name that build registered.
		File productXML = new File(FileUtils.createTempFile(wizardServices.getResource(fileName)));
		return productXML.getAbsolutePath();
	}

	public void execute(){
		try{
			String productXmlPath = getFilePathFromArhive("Muse Products.uip");
			String serializedObjectPath = getFilePathFromArhive("serializedObjects.dat");
			ObjectSerializer<HashMap> objectSerializer = new ObjectSerializer<HashMap>(serializedObjectPath);

			// Replaces the map with the one build serialized, so the project tree is not reparsed
			// at install time.
			featureID = objectSerializer.loadObject();
			
			getOnlySelectedFeature();

			String InstallXmlFile = wizardServices.resolveString("$P(absoluteInstallLocation)") + "/setup/InstalledFiles.xml";
            
			// InstalledFiles is configured through static setters before main is invoked with
			// command-line style arguments.
			InstalledFiles.setSelectedProduct(selectedFeatureID);
			InstalledFiles.setProjectPath(productXmlPath);
            InstalledFiles.setMuse_home(wizardServices.resolveString("$P(absoluteInstallLocation)"));
			InstalledFiles.main(new String[]{"-nodefdirs","-o", InstallXmlFile, "-installTreeCheck"});

			//delete Installxml created by default.

			File oldFile =new File(wizardServices.resolveString("$P(absoluteInstallLocation)") + "/setup/InstallXmlFiles.xml");

			if(oldFile.exists()) 
				oldFile.delete();

        }catch (Exception e){
            // Exceptions are only printed to standard output and not rethrown, so the wizard
            // continues even if the file list was not written.
            System.out.println(e);
         }
     }

	public void build(WizardBuilderSupport support) {
		wizardServices = support.getWizard().getServices();
		
		// MUSE_INSTALL_HOME is an archive-time variable, so these paths point at the build
		// machine's files.
		String muse_install = wizardServices.resolveString("$A(MUSE_INSTALL_HOME)");
        String serializedObjectsPath = muse_install + "/serializedObjects.dat";
		ObjectSerializer<HashMap> objectSerializer = new ObjectSerializer<HashMap>(serializedObjectsPath);
        String projectPath  = muse_install + "/projects/Muse Products/Muse Products.uip";
        // Resolves to the same file as projectPath; the whole string is resolved here instead of
        // being concatenated.
        String archivePath = wizardServices.resolveString("$A(MUSE_INSTALL_HOME)/projects/Muse Products/Muse Products.uip");

		try
		{
			// The map must be filled before saveObject writes it; if parsing fails, neither
			// resource is added, but the classes below are still registered.
			getFeatureIDsFromProductTree(projectPath);
			objectSerializer.saveObject(featureID);

			support.putResource(serializedObjectsPath, Util.getShortPath(serializedObjectsPath));
			support.putResource(archivePath, Util.getShortPath(archivePath));
		}catch (Exception e){e.printStackTrace();}

		// Each class used by execute's call chain, including the nested InstalledFiles types and
		// the ICE path and pool utilities, is passed to Util.addRequiredClass.
		Util.addRequiredClass(this, support, InstalledFilesManager.class.getName());
		Util.addRequiredClass(this, support, ObjectSerializer.class.getName());
		Util.addRequiredClass(this, support, InstalledFiles.class.getName());
		Util.addRequiredClass(this, support, InstalledFiles.Directory.class.getName());
		Util.addRequiredClass(this, support, InstalledFiles.DirFile.class.getName());
		Util.addRequiredClass(this, support, InstalledFiles.DirFile.ActionCodes.class.getName());
		Util.addRequiredClass(this, support, InstalledFiles.DirFile.EntryType.class.getName());
		Util.addRequiredClass(this, support, InstalledFiles.DirFile.ReplaceType.class.getName());
		Util.addRequiredClass(this, support, InstalledFiles.DirsComparator.class.getName());
		Util.addRequiredClass(this, support, InstalledFiles.FilesComparator.class.getName());
		Util.addRequiredClass(this, support, ICEPathException.class.getName());
		Util.addRequiredClass(this, support, ICEPathStringTokenizer.class.getName());
		Util.addRequiredClass(this, support, ICEPathStringValidator.class.getName());
		Util.addRequiredClass(this, support, ICEPathToken.class.getName());
		Util.addRequiredClass(this, support, ICEPathUtil.class.getName());
		Util.addRequiredClass(this, support, ICEXmlUtil.class.getName());
		Util.addRequiredClass(this, support, XMLParserPool.class.getName());
		Util.addRequiredClass(this, support, ObjectFactory.class.getName());
		Util.addRequiredClass(this, support, ObjectPool.class.getName());
		Util.addRequiredClass(this, support, XMLCreatorFactory.class.getName());
	}

	public WizardServices getWizardServices()
	{
		return wizardServices;
	}

	public void setWizardServices(WizardServices wizardServices)
	{
		this.wizardServices = wizardServices;
	}
}
