/*
 * Runs version upgrade steps during a proxy install and reports which ones still need manual work.
 * execute resolves version placeholders, skips a fresh install or a non-newer version, then calls
 * runAnt, which loads an Ant build file and runs the targets listed in an upgrades XML that match
 * this bean's operation phase, product type, version and installed products. Because the bean is
 * the build's listener, each target that finishes without error is recorded in taskDoneHash.
 * parseUpgradesXmlFile then reads a second XML of per-version tasks, marks recorded ones as done,
 * and passes the remaining text to the ProxyUpgradesPanel. At build time the script, jars, XML
 * files and needed packages are bundled as resources.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProxyAntWizard extends WizardBean implements BuildListener {
	
	
    /**
     * Values for operationType; runAnt uses them to choose which phase's targets run.
     */
    public static final int PRE_INSTALL = 0;
	public static final int POST_INSTALL = 1;
	
	/**
	 * Values for productType, matched in runAnt against the strings "Muse Proxy Server", "Muse
	 * Applications" and "Muse Products".
	 */
	public static final int Muse_Proxy_Server = 1;
	public static final int Muse_Applications  = 2;
	
	public static final int Muse_Products  = 0;

	/**
	 * The name of the Ant script file.
	 */
	private String scriptFile = "$A(MUSE_INSTALL_HOME)/resources/Ant/proxy_build.xml";
	/**
	 * Placeholder paths resolved by resolveString in build; upgradeJarPath is also reused there
	 * for other jars.
	 */
	private String upgradeJarPath = "$A(MUSE_INSTALL_HOME)/beans/lib/muse_setup_upgrades.jar";
	private String upgradeXmlPath = "$A(MUSE_INSTALL_HOME)/resources/Ant/proxy_upgrades.xml";
	private String upgradetxtXmlPath = "$A(MUSE_HOME)/proxy/Upgrades.xml";
	
    
	
	/**
	 * Wizard placeholders resolved in execute; until then they hold the unresolved text.
	 */
	private String installedProxyVersion = "$W(getProxyVersion.installedProxyVersion)"; 
	private String installedProxyVersionFormatted = "$W(getProxyVersion.installedProxyVersionFormatted)"; 
    private String  formattedProxyVersion = "$W(getProxyVersion.formattedProxyVersion)"; 
	private String currentProxyVersion = "$W(getProxyVersion.proxyVersion)"; 
	
	/**
	 * Compared with "true" in execute to detect a fresh install.
	 */
	private String freshInstall = "$W(destinationMP.active)";
	/**
	 * Both strings are rebuilt by parseUpgradesXmlFile and handed to the upgrades panel.
	 */
	private String panelString = ""; 
	private String contentForUpgradeTxtFile = ""; 
	/**
	 * Keys are names of Ant targets that finished without error, filled by targetFinished.
	 */
	private Hashtable taskDoneHash = new Hashtable(); 
	/**
	 * One Hashtable of string attributes per target element of the upgrades XML, filled by
	 * setUpgradesTargets.
	 */
	private Vector upgradeTargets = new Vector(); 
	private String museHome = "$P(absoluteInstallLocation)";

	private String[] antProperties;
	
	private String serialNumber;

	/**
	 * Selects which targets runAnt executes.
	 */
	private int operationType = PRE_INSTALL; //default is pre_install, other option is post_install
	
	private int productType  = Muse_Products; //default always the muse products
	
	public void parseUpgradesXmlFile (){
    
		// Extracts the bundled Upgrades.xml to a temp file; if this fails the file stays null and
		// the parse below throws into the outer catch.
		File upgradetxtXml = null;
		try { 		
			upgradetxtXml = new File ( FileUtils.createTempFile(getWizard()
					.getServices () .getResource (
							 Util.getShortPath ("Upgrades.xml" )) , "Upgrades.xml")); 
			} catch (Exception e ){
		    	System.out.println("Exception "+e.toString());
		}
	      
	        // Reset so a second call does not append to earlier text.
	        panelString = ""; 
	        contentForUpgradeTxtFile = "";
	        String newLine= System.getProperty("line.separator");
	        
			   try { 
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			        DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder(); 
			        Document doc = xmlDocumentBuilder.parse(new FileInputStream(upgradetxtXml)); 
			        NodeList nl = doc.getElementsByTagName("target"); 
			        int size = nl.getLength(); 			        
			        boolean taskFailedFlag = false;
			        boolean taskDoneFlag = false;
			        for (int i = 0; i < size; i++) { 
			        	Node el = nl.item(i); 
			        	String version = el.getAttributes().getNamedItem("name").getNodeValue(); 
			        	String justVersion = version.substring(version.indexOf("from Proxy") + "from Proxy".length(), version.indexOf("to Proxy")).trim(); 
			        	String versionNo = version.substring(version.indexOf("to Proxy ") + "to Proxy ".length()).trim(); 
			        	// Keeps the text up to and including "from Proxy " and appends both
			        	// versions in their formatted form.
			        	String formattedVersion = version.substring(0, version.indexOf("from Proxy ") + "from Proxy".length()+1)
			        	+ Util.getFormattedMuseProxyVersion(justVersion) + " to Proxy " 
			        	+ Util.getFormattedMuseProxyVersion(versionNo); 
			        	// Versions are compared component by component.
			        	if (compareVersions(installedProxyVersion, versionNo)  < 0 ) {
			        		// Only targets whose destination version is above the installed
			        		// version are reported.
			        		contentForUpgradeTxtFile += (newLine+newLine + formattedVersion + newLine);
			        		
			        		NodeList targetNodeList = el.getChildNodes();
			        		for (int j=0;j<targetNodeList.getLength();j++){
			        			Node targetNode =targetNodeList.item(j);
			        			String targetID= "";
			        			
			        			if (targetNode.getNodeName().equals("task")){
			        						            				
			        				// A task without a uid uses the empty string as its key.
			        				if (targetNode.getAttributes().getNamedItem("uid") != null){
			        					targetID= targetNode.getAttributes().getNamedItem("uid").getNodeValue(); 
			        				}
			        				
			        				String taskDescription = ""; 
			        				
			        				if (targetNode.getFirstChild()!= null){
			        					taskDescription =targetNode.getFirstChild().getNodeValue().trim(); 			        					
			        					
			        				
			        				// The task's uid is looked up among completed Ant target
			        				// names; substring(1) drops the first character, so "-
			        				// Restart" becomes "- [Done] Restart".
			        				if (taskDoneHash.containsKey(targetID)) {
			        					taskDoneFlag = true;
			        					contentForUpgradeTxtFile += ("- [Done]"+ taskDescription.substring(1) + newLine); 
				        			}
									
			        				// Tasks with no completed target stay in the file text
			        				// unchanged and are also shown on the panel.
			        				if (!taskDoneHash.containsKey(targetID)) {	        						        					
			        					taskFailedFlag =true;			        					

			        					contentForUpgradeTxtFile += (newLine+ taskDescription + newLine); 
			        					// This marker line ends the task loop for the current
			        					// target, so it and any later tasks of that target are
			        					// left off the panel.
			        					if (taskDescription.trim().equals("- No installation required changes.")){
			        						break;
			        					}
			        					panelString += (newLine + taskDescription + newLine);
			        					 
		        					}
			        			}
			        		 }
			        	  }
			        }


			        	
			          	
			        }
			        
			        // When no task is left for manual work the panel gets a fixed success message.
			        if (panelString.trim().length() == 0){
			        	panelString= "     Muse Proxy Setup successfully and automatically applied all the additional steps necessary for the upgrade.There is nothing to be done manually as everything was done by Muse Proxy Setup in an automated way.";
			        }	
			        	
			 }catch(Exception e) {    
				 e.printStackTrace(); 
			 		
			 }
		   
	}

	
	
	/**
	 * Reads each target element of the bundled proxy_upgrades.xml into upgradeTargets, storing an
	 * empty string for any of the five attributes that is missing.
	 */
	private void setUpgradesTargets(){
			        
		   
		
		   try { 
			    File upgradeXmlFile = new File ( FileUtils.createTempFile(getWizard()
						.getServices () .getResource (
								 Util.getShortPath ("proxy_upgrades.xml" )) , "proxy_upgrades.xml"));
			   
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			        DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder(); 
			        Document doc = xmlDocumentBuilder.parse(new FileInputStream(upgradeXmlFile)); 
			        NodeList nl = doc.getElementsByTagName("target"); 
			        int size = nl.getLength(); 
			        for (int i = 0; i < size; i++) { 
			        	String upgradeVersion = ""; String productID= "";
			        	String targetName = "";String operationTime = ""; 
			        	String productTypeIS = "" ;
			        	Node el = nl.item(i); 
			        	
			        	// Empty defaults matter: runAnt treats an empty operationType as
			        	// post-install only and an empty productID as no product check.
			        	if (el.getAttributes().getNamedItem("name")!= null) {
			        		targetName = el.getAttributes().getNamedItem("name").getNodeValue(); 
			        	}
			        	if (el.getAttributes().getNamedItem("upgradeVersion") != null) {
			        		upgradeVersion =el.getAttributes().getNamedItem("upgradeVersion").getNodeValue(); 
			        	}
			        	if (el.getAttributes().getNamedItem("productID") != null) {
			        		productID = el.getAttributes().getNamedItem("productID").getNodeValue(); 
			        	}
			        	
			        	if (el.getAttributes().getNamedItem("operationType") != null) {
			        		operationTime = el.getAttributes().getNamedItem("operationType").getNodeValue();
			        	}
			        	
			        	
			        	if (el.getAttributes().getNamedItem("productType") != null) {
			        		productTypeIS = el.getAttributes().getNamedItem("productType").getNodeValue();
			        	}
			        			       	
			        	Hashtable target= new Hashtable();
			        	target.put("targetName", targetName);
			        	target.put("upgradeVersion", upgradeVersion);
			        	target.put("productID", productID);
			        	target.put("operationType", operationTime);
			        	target.put("productType", productTypeIS);
			        	// Appends without clearing upgradeTargets, so each call adds the full list
			        	// again.
			        	upgradeTargets.add(target);
			        	


			   }
			   
		   }catch(Exception e) {    
				 e.printStackTrace(); 
			 		
			 }
	}
	
	
	private WizardBean wizardBean = null;
	
	/**
	 * The ProxyUpgradesPanel is fetched before any early return, so a failed lookup is logged by
	 * the catch below.
	 */
	public void execute(WizardBeanEvent ev) {
		
		try{			
			Class cl = ProxyUpgradesPanel.class;
			
			WizardBean bean = Util.getWizardBeanInstance (getWizard(), cl);
			ProxyUpgradesPanel up = (ProxyUpgradesPanel) bean;
			
			// Placeholders are resolved here, so the version comparisons below see real values.
			freshInstall = this.resolveString(this.freshInstall);
			installedProxyVersion= this.resolveString(installedProxyVersion);
			currentProxyVersion = this.resolveString(currentProxyVersion);
			formattedProxyVersion = this.resolveString(formattedProxyVersion);
			installedProxyVersionFormatted = this.resolveString(installedProxyVersionFormatted);

			if ("true".equals(freshInstall) && "0.0.0.1".equals(installedProxyVersion)){
				return;
			}
			
			// Returns unless the new version is strictly newer; for example current "5.1" against
			// installed "5.1.0" compares equal and stops here.
			if (compareVersions(currentProxyVersion, installedProxyVersion) <=0){
				return;
			}
			
			if (operationType == POST_INSTALL ){
		        String consoleStringLog   = "Installed Proxy version is "+installedProxyVersionFormatted;
		        Util.logDebugWizardEvent(this, consoleStringLog);
		        Util.showConsoleDebugMessage(consoleStringLog);	
				
			}
			
	        if (operationType == POST_INSTALL ){   
	        	
	        	String consoleStringLog   = "Current Proxy version is "+formattedProxyVersion;
		        Util.logDebugWizardEvent(this, consoleStringLog);
		        Util.showConsoleDebugMessage(consoleStringLog);	
		        
	        }
	        
	        // Resolved before runAnt, which passes it to the build as MUSE_HOME.
	        museHome = this.resolveString(museHome);
	        wizardBean = this;
			// runAnt must come first because its target events fill taskDoneHash, which the parse
			// then reads.
			runAnt (ev.getWizard().getClass().getClassLoader());
			
			
				
				parseUpgradesXmlFile();		
				up.setUpgradeText(panelString);		
				up.setContentForUpgradeTxtFile(contentForUpgradeTxtFile);
			
			
		} catch (Exception exception){
			Util.logWizardEvent(this, "Can't execute upgrade Ant target :"+ exception.toString());
			
		}	
	}

	// Compares dot-separated versions component by component, numerically where both parts are digits.
	private static int compareVersions(String a, String b) {
		// A missing part counts as "0" and digit-only parts compare as big integers, so "4.10" is
		// above "4.9" and "4.1" equals "4.1.0"; other parts compare as strings. Callers use only
		// the sign of the result.
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		int n = Math.max(pa.length, pb.length);
		for (int i = 0; i < n; i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c;
			if (x.matches("\\d+") && y.matches("\\d+")) {
				c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * This method does the actual work; the primary method.
	 * @param cl the class loader use to get the Ant class
	 */
	private void runAnt (ClassLoader cl) {
		// The wizard's class loader is set as the core loader so Ant classes load from it.
		Project project = new Project ();
		project.setCoreLoader (cl);

		try {

			// Each bundled jar is extracted to a temp file and its absolute path is given to the
			// build; setNewProperty leaves a property that is already set unchanged.
			File bootstrapjar = new File ( FileUtils.createTempFile(getWizard()
					.getServices () .getResource (
							 Util.getShortPath ("bootstrap.jar" )) , "bootstrap.jar"));
			project.setNewProperty ("BOOTSTRAP", bootstrapjar.getAbsolutePath());

			File enginejar = new File ( FileUtils.createTempFile(getWizard()
					.getServices () .getResource (
							 Util.getShortPath ("engine.jar" )) , "engine.jar"));
			project.setNewProperty ("ENGINE", enginejar.getAbsolutePath());
			
			File jakartaregexpjar = new File ( FileUtils.createTempFile(getWizard()
					.getServices () .getResource (
							 Util.getShortPath ("jakarta-regexp-1.3.jar" )) , "jakarta-regexp-1.3.jar"));
			project.setNewProperty ("JAKARTAREGEXP", jakartaregexpjar.getAbsolutePath());
				
			
			File file = new File ( FileUtils.createTempFile(getWizard()
					.getServices () .getResource (
							 Util.getShortPath (scriptFile ) ) ));

	
			File upgradeJar = new File ( FileUtils.createTempFile(getWizard()
					.getServices () .getResource (
							 Util.getShortPath ("muse_setup_upgrades.jar" )) , "muse_setup_upgrades.jar"));
			project.setNewProperty ("UPGRADE_JAR_HOME", upgradeJar.getAbsolutePath());

			project.setNewProperty ("MUSE_HOME", 	museHome);

			// The listener is added before the build starts so targetFinished sees every executed
			// target.
			project.addBuildListener (this);
			project.fireBuildStarted ();
			project.init ();
			project.setUserProperty ("ant.version", Main.getAntVersion());

			// Properties from antProperties are user properties, so they override same-named
			// properties in the build file.
			addAntProperties (project);

			// make sure we reference the build file with an absolute path
			project.setUserProperty ("ant.file" , file.getAbsolutePath());
			
			// Parses the build file into the project; no target runs until executeTarget below.
			ProjectHelper.configureProject (project, file);
			
           
           
			setUpgradesTargets();
			for (int i = 0; i < upgradeTargets.size() ; i ++) {
				
				Hashtable utargets= (Hashtable) upgradeTargets.get(i); 				
				String targetName = (String) utargets.get("targetName");
				String productID=   (String) utargets.get("productID");				
				String upgradeVersion = (String) utargets.get("upgradeVersion");
				String operationTime = (String ) utargets.get("operationType");
				String productTypeIS = (String ) utargets.get("productType");
				
				// Pre-install runs only targets tagged "PRE_INSTALL"; post-install runs everything
				// not tagged "PRE_INSTALL", including untagged ones.
				if (operationType == PRE_INSTALL 
						&& (operationTime.equals("POST_INSTALL") || operationTime.equals(""))){
					continue;
				}
				
				if (operationType == POST_INSTALL 
						&& (operationTime.equals("PRE_INSTALL"))){
					continue;
				}
				
				// The target's productType string must name this bean's productType; an empty
				// string matches none.
				boolean productTypeFlag = false;
	        	
	        	if (productType == Muse_Products && productTypeIS.equals("Muse Products")){
	        		productTypeFlag = true;
	        	}
				
	        	if (productType == Muse_Proxy_Server && productTypeIS.equals("Muse Proxy Server")){
	        		productTypeFlag = true;
	        	}

	        	if (productType == Muse_Applications && productTypeIS.equals("Muse Applications")){
	        		productTypeFlag = true;
	        	}

				// A target runs only if it matches this bean's product type and its upgradeVersion
				// is above the installed version.
				if (productTypeFlag && compareVersions(upgradeVersion, installedProxyVersion) >0  ) {
				
					try {
						
						// An empty productID skips the installed check; otherwise the target runs
						// only if isInstalled returns true. A failing target is logged and the
						// loop moves on.
						if (productID.length() <= 0 || isInstalled(productID)){
							  project.executeTarget (targetName);	
						}
						  
					} catch (Exception e){
						logEvent (this, "err", "Exception running ant target :" + e.toString());
					}
	        			}
			}

		} catch (Exception exception) {
			logEvent (this, "err", "Exception : " + exception);
		}

	}
	
	
	
	/**
	 * Delegates to ShouldInstallProductWizardBeanCondition with this bean as context and returns
	 * its result unchanged.
	 */
	public boolean isInstalled (String productIDs){
		ShouldInstallProductWizardBeanCondition si = new ShouldInstallProductWizardBeanCondition();
		si.setWizardBean(this);
		si.setProductID(productIDs);
		if (si.evaluateTrueCondition()){ 
			return true; 
		}
		 return false;
	}

	public void buildFinished (BuildEvent buildevent) {
	}

	/** 
	 *  Adds the Ant script, jars, upgrade descriptors and classes needed at install time.
	 */
	public void build (WizardBuilderSupport support) {
		// Paths are resolved at build time and each file is stored under its short path, the key
		// later used by getResource.
		super.build (support);

		try {
			this.scriptFile = this.resolveString (scriptFile);
			support.putResource (scriptFile, Util.getShortPath(scriptFile));
			
			this.upgradeJarPath = this.resolveString (this.upgradeJarPath);
			support.putResource (upgradeJarPath, Util.getShortPath(upgradeJarPath));
			
			// upgradeJarPath is reused for three more jars, so after build it holds the last one's
			// path.
			this.upgradeJarPath = this.resolveString ("$A(ISMP_HOME)/lib/bootstrap.jar");
			support.putResource (upgradeJarPath, Util.getShortPath(upgradeJarPath));
			
			this.upgradeJarPath = this.resolveString ("$A(ISMP_HOME)/distributables/engine/engine.jar");
			support.putResource (upgradeJarPath, Util.getShortPath(upgradeJarPath));
			
			this.upgradeJarPath = this.resolveString ("$A(MUSE_INSTALL_HOME)/beans/lib/jakarta-regexp-1.3.jar");
			support.putResource (upgradeJarPath, Util.getShortPath(upgradeJarPath));
			
			this.upgradeXmlPath = this.resolveString (this.upgradeXmlPath);
			// The two XML files are checked for existence before they are bundled.
			Util.checkFileExists(this.upgradeXmlPath);
			support.putResource (upgradeXmlPath, Util.getShortPath(upgradeXmlPath));

			this.upgradetxtXmlPath = this.resolveString (this.upgradetxtXmlPath);
			Util.checkFileExists(this.upgradetxtXmlPath);
			
			support.putResource (upgradetxtXmlPath, Util.getShortPath(upgradetxtXmlPath));
			
			support.putClass (ProxyAntWizardBeanInfo.class.getName());
			// Bundles the XML parser and Ant packages, which this bean uses at install time.
			support.putPackage ("javax.xml.parsers", true);
			support.putPackage ("org.xml.sax", true);
			support.putPackage ("org.apache.tools", true);
			support. putPackage ( "com.installshield.beans.editors");
			
		} catch (Exception exception) {
			// Failures are reported as a warning and logged; the remaining resources after the
			// failing step are not added.
			exception.printStackTrace();
			com.soldetix.muse.install.ismp.Util.processException
													( this.getServices() , this , exception , "wrn");											 
			support.logEvent (this, "err", exception);
		}
	}

	public String[] getAntProperties () {
		return this.antProperties;
	}

	public void setAntProperties (String[] antProperties) {
		this.antProperties = antProperties;
	}

	public String getScriptFile () {
		return this.scriptFile;
	}

	public void setScriptFile (String scriptFile) {
		this.scriptFile = scriptFile;
	}

	/**
	 * Each entry is resolved and split at the first "="; "port=8080" gives key "port" and value
	 * "8080", and "flag=" gives an empty value.
	 */
	private void addAntProperties (Project project) {
		if (this.antProperties == null) {
			return;
		}

		int count = this.antProperties.length;

		for (int i = 0; i < count; i++) {
			String item = this.resolveString (this.antProperties[i]);

			int x = item.indexOf ('=');
			String key = item.substring (0, x);
			String valueString;

			x++;

			if (x >= item.length()) {
				valueString = "";
			} else {
				valueString = item.substring (x);
			}

			//see the Ant class "Property" task for details on this
			//it is completely non-ISMP specific
			project.setUserProperty (key, valueString);
		}
	}

	public void buildStarted (BuildEvent buildevent) {
	}

	public void targetStarted (BuildEvent buildevent) {
	}

	/**
	 * Only targets without an exception are recorded in taskDoneHash, so failed ones are shown as
	 * manual steps later; console and log output happen only in post-install.
	 */
	public void targetFinished (BuildEvent buildevent) {
		Throwable error = buildevent.getException();
		String targetName = buildevent.getTarget().getName();		
		String targetDescription = buildevent.getTarget().getDescription();
		if (error == null) {
			String message = "Target - Status: Done" + " | " + "Name: " + targetName +" | " + "Description: "+targetDescription;
			taskDoneHash.put(targetName, "");
			if (operationType == POST_INSTALL ){
		        Util.showConsoleDebugMessage (message);
		   		Util.logDebugWizardEvent (this, message);
			}
                
		} else {
			String message = "Target - Status: Failed" + " | " + "Name: " + targetName+" | " + "Description: "+targetDescription+" | " + "Error: " + error.getMessage();
			if (operationType == POST_INSTALL ){
		        Util.showConsoleDebugMessage (message);
		        Util.logEvent (getWizard().getServices(), this, "wrn", message);
			}
			
		}
	}

	public void taskStarted (BuildEvent buildevent) {
	}

	public void taskFinished (BuildEvent buildevent) {
	}

	public void messageLogged (BuildEvent buildevent) {
	}

	/**
	 * @return the currentProxyVersion
	 */
	public String getCurrentProxyVersion() {
		return currentProxyVersion;
	}

	/**
	 * @param currentProxyVersion the currentProxyVersion to set
	 */
	public void setCurrentProxyVersion(String currentProxyVersion) {
		this.currentProxyVersion = currentProxyVersion;
	}

	/**
	 * @return the installedProxyVersion
	 */
	public String getInstalledProxyVersion() {
		return installedProxyVersion;
	}

	/**
	 * @param installedProxyVersion the installedProxyVersion to set
	 */
	public void setInstalledProxyVersion(String installedProxyVersion) {
		this.installedProxyVersion = installedProxyVersion;
	}

	

	/**
	 * @return the museHome
	 */
	public String getMuseHome() {
		return museHome;
	}

	/**
	 * @param museHome the museHome to set
	 */
	public void setMuseHome(String museHome) {
		this.museHome = museHome;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber the serialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the upgradeJarPath
	 */
	public String getUpgradeJarPath() {
		return upgradeJarPath;
	}

	/**
	 * @param upgradeJarPath the upgradeJarPath to set
	 */
	public void setUpgradeJarPath(String upgradeJarPath) {
		this.upgradeJarPath = upgradeJarPath;
	}

	/**
	 * @return the upgradetxtXmlPath
	 */
	public String getUpgradetxtXmlPath() {
		return upgradetxtXmlPath;
	}

	/**
	 * @param upgradetxtXmlPath the upgradetxtXmlPath to set
	 */
	public void setUpgradetxtXmlPath(String upgradetxtXmlPath) {
		this.upgradetxtXmlPath = upgradetxtXmlPath;
	}

	/**
	 * @return the upgradeXmlPath
	 */
	public String getUpgradeXmlPath() {
		return upgradeXmlPath;
	}

	/**
	 * @param upgradeXmlPath the upgradeXmlPath to set
	 */
	public void setUpgradeXmlPath(String upgradeXmlPath) {
		this.upgradeXmlPath = upgradeXmlPath;
	}

	/**
	 * @return the operationType
	 */
	public int getOperationType() {
		return operationType;
	}

	/**
	 * @param operationType the operationType to set
	 */
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	/**
	 * @return the productType
	 */
	public int getProductType() {
		return productType;
	}

	/**
	 * @param productType the productType to set
	 */
	public void setProductType(int productType) {
		this.productType = productType;
	}

}
