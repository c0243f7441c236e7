/*
 * An InstallShield wizard panel that, during uninstall, finds which of five Muse services (ICE,
 * HTTP, embedded Tomcat, Z39.50 bridge, Mandarin bridge) are present and removes the ones selected
 * for uninstall. detectServices picks a platform-specific MuseService subclass for each service,
 * builds it from the bean properties, stores the five in museServices and asks each for its
 * status. uninstallCurrentServices then updates every service that is active for uninstall setup,
 * and on non-Windows platforms it cleans up the rc files once all five are in the uninstall tree.
 * An administrator check cached in getIsAdmin gates queryExit. Through checkMayContinue on
 * queryEnter, the same check switches off every later panel when a service is present and the user
 * is not an administrator. The setters must run before detectServices, because their values are
 * passed into the service constructors each time detection runs.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MusePlatform;
import com.soldetix.muse.install.ismp.MuseService;
import com.soldetix.muse.install.ismp.MuseServiceNonWindows;
import com.soldetix.muse.install.ismp.MuseServiceWindows9x;
import com.soldetix.muse.install.ismp.MuseServiceWindowsNon9x;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.SecurityService;

import java.util.regex.Matcher;

public class UninstallServicesPanel extends WizardPanel {

    /**
     * Set by MusePlatform.detectPlatform in detectServices and getNotAdminServicesInstructions,
     * and by checkMayContinue only while still null; it is compared by identity against the
     * MusePlatform constants.
     */
    private MusePlatform musePlatform = null;

    /**
     * Result of the last detectServices call: true once any service reports
     * isActiveForUninstallSetup. It stays false until detection has run at least once.
     */
    private boolean foundInstalledMuseService = false;

    private String rc_local_FileName = ""; //non-Windows platforms only
    private String[] rc_local_update_lines = new String[0]; //non-Windows platforms only

    /**
     * These three names are copied into static fields of MuseServiceNonWindows by detectServices,
     * and only on the non-Windows branch.
     */
    private String nonWindowsServicesFileName = ""; // non-Windows platforms only
    private String nonWindowsServicesLauncherFileName = ""; // non-Windows platforms only
    private String nonWindowsServicesStopperFileName = ""; // non-Windows platforms only

    /**
     * Service names passed to every MuseService constructor. The Windows non-9x branch passes
     * literal strings equal to these for ICE, HTTP, Z39.50 and Mandarin.
     */
    public static final String ICE_SERVICE_NAME = "ICE Server";
    public static final String HTTP_SERVICE_NAME = "HTTP Server";
    public static final String APACHE_TOMCAT_SERVICE_NAME = "Embedded Apache Tomcat";
    public static final String Z3950_SERVICE_NAME = "Z39.50 Bridge";
    public static final String MANDARIN_SERVICE_NAME = "Mandarin Bridge";

    // identifiers which match the ones given to the features in which are included the services
    private String ICEServerFeatureUID = "", HTTPServerFeatureUID = "", apacheTomcatFeatureUID = "", Z3950BridgeFeatureUID = "", mandarinBridgeFeatureUID = "";

    // community specific part of the service key
    private String ICEServiceWindowsIdentifier = "", HTTPServiceWindowsIdentifier = "", apacheTomcatServiceWindowsIdentifier = "", Z3950BridgeWindowsIdentifier = "", mandarinBridgeWindowsIdentifier = "";
    /**
     * Install and uninstall command strings are passed only to MuseServiceWindowsNon9x, one pair
     * per service.
     */
    private String ICEServiceWindowsNon9xInstallCommand = "", HTTPServiceWindowsNon9xInstallCommand = "", apacheTomcatServiceWindowsNon9xInstallCommand = "", Z3950BridgeWindowsNon9xInstallCommand = "", mandarinBridgeWindowsNon9xInstallCommand = "";
    private String ICEServiceWindowsNon9xUninstallCommand = "", HTTPServiceWindowsNon9xUninstallCommand = "", apacheTomcatServiceWindowsNon9xUninstallCommand = "", Z3950BridgeWindowsNon9xUninstallCommand = "", mandarinBridgeWindowsNon9xUninstallCommand = "";
    /**
     * Identifiers passed only to the MuseServiceNonWindows constructors.
     */
    private String ICEServiceNonWindowsIdentifier = "", HTTPServiceNonWindowsIdentifier = "", apacheTomcatServiceNonWindowsIdentifier = "", Z3950BridgeNonWindowsIdentifier = "", mandarinBridgeNonWindowsIdentifier = "";

    /**
     * Single command strings passed only to the MuseServiceWindows9x constructors.
     */
    private String ICEServiceWindows9xCommand = "", HTTPServiceWindows9xCommand = "", apacheTomcatServiceWindows9xCommand = "", Z3950BridgeWindows9xCommand = "", mandarinBridgeWindows9xCommand = "";

    // service objects hold all the information about the corresponding products, included in the community
    private MuseService iceServerMuseService = null, httpServerMuseService = null, apacheTomcatMuseService = null, z3950BridgeMuseService = null, mandarinBridgeMuseService = null;

    // array of museService objects, for convenient processing
    protected MuseService museServices[] = new MuseService[0];

    /**
     * build passes each entry to Util.addRequiredClass. An empty array adds nothing beyond
     * ProductInstalledCondition.
     */
    private String requiredClassNames[] = new String[0]; // classes required for the propertyChanged events to be sent

    /**
     * Text properties exposed through getters and setters for the panel's presentation.
     */
    protected String uninstallServicesLabel = "";
    protected String busyMessage = "";

    /**
     * Cache pair for enteringVerification: while Performed is true, the stored Value is reused
     * instead of running detection again. entered clears Performed after reading, and
     * checkMayContinue sets both to true.
     */
    private boolean enteringVerificationValue = false;
    private boolean enteringVerificationPerformed = false;

    /**
     * Default text, replaceable through setNotAdminMessage.
     */
    private String notAdminMessage = "You do not have Administrator rights. Operations involving Muse Services cannot be executed (install/uninstall/start/stop).";

    /**
     * Runs detectServices at most once until enteringVerificationPerformed is cleared. If
     * checkMayContinue has already set both flags, no detection happens here and the cached value
     * true is used.
     */
    protected void enteringVerification() {
        if (!enteringVerificationPerformed) {
            enteringVerificationPerformed = true;
            enteringVerificationValue = detectServices();
        }
    }

    /**
     * Returns whether detection found a service to uninstall, or true when checkMayContinue has
     * forced the cache. The custom_entered property change fires only in the true case. Clearing
     * the flag afterwards means the next entry detects again, because the cache covers a single
     * entry.
     */
    public boolean entered(WizardBeanEvent event) {
        boolean value = false;

        enteringVerification();
        value = enteringVerificationValue;

        enteringVerificationPerformed = false; // next time the panel will be entered, the verification will be done again

        if (value) {
            propertyChanged("custom_entered");
        }
        return value;
    }

    /**
     * For administrators, customQueryExit is wrapped between disable_next_button and
     * enable_next_button events, so Next stays disabled while services are removed.
     * Non-administrators exit at once and nothing is uninstalled. Both paths return true, because
     * customQueryExit always returns true.
     */
    public boolean queryExit(WizardBeanEvent event) {
    	if (getIsAdmin()) {
    		propertyChanged("disable_next_button");
            boolean value = customQueryExit(event);
            propertyChanged("enable_next_button");

            return value;
    	} else {
    		return true;
    	}
        
    }

    /**
     * Returns false, and deactivates the following panels, only when at least one service has
     * serverStatus set and the user is not an administrator; otherwise it returns true.
     * detectServices is called each time, so museServices and musePlatform are refreshed first.
     */
    private boolean checkMayContinue() {

		if (musePlatform == null) {
			musePlatform = MusePlatform.detectPlatform(this);
		}
		
        // check if any of the Muse products are services, in which case one must be admin to continue
    	
		detectServices();
    	
    	boolean anyServiceInstalled = false;
    	// The loop runs from the last service to the first and stops at the first hit; the order
    	// does not change the result.
    	for (int i=museServices.length-1; i>=0; i--) {
    		if (museServices[i].serverStatus) {
    			anyServiceInstalled = true;
    			break;
    		}
    	}
    	
		// Example: the HTTP service has serverStatus true and getIsAdmin returns false. The cache
		// flags are forced, so entered returns true without detecting again, and every next
		// sibling in the wizard tree gets setActive(false).
		if (anyServiceInstalled && !getIsAdmin()) {
			// if there are services, non-admins cannot continue
			enteringVerificationValue = true; // prevents re-detection of services on entering
			enteringVerificationPerformed = true;
			// set all subsequent panels to not-active
			WizardTree wt = getWizardTree();
			WizardBean wb = this;
			// Walks the siblings that follow this panel in the WizardTree, one by one, until
			// getNextSibling returns null.
			for (wb = wt.getNextSibling(wb); wb != null; wb = wt.getNextSibling(wb)) {
				wb.setActive(false);
			}
			return false;
		}
		
    	return true;
    }
    
    /**
     * The boolean from checkMayContinue is ignored here. Only its side effects matter (fresh
     * detection, and panel deactivation for non-administrators); whether the panel may be entered
     * is left to the superclass.
     */
    public boolean queryEnter(WizardBeanEvent arg0) {
		checkMayContinue();
		return super.queryEnter(arg0);
	}

    
    /**
     * One-shot guard that nothing in this class resets. The uninstall runs on the first exit of
     * this panel instance only, even though exited calls queryExit again.
     */
    private boolean customQueryExitRan = false;
    
    /**
     * The event argument is not read, so exited can pass null. Every call returns true.
     */
    public boolean customQueryExit(WizardBeanEvent e) {
		if (customQueryExitRan) {
			return true;
		}
		customQueryExitRan = true;
		

        uninstallCurrentServices();

        return true;
    }

    /**
     * Uninstalls only when detection finds a service active for uninstall and checkMayContinue
     * allows it. checkMayContinue calls detectServices itself, so detection runs twice on this
     * path.
     */
    public void execute(WizardBeanEvent event) {
    	if (detectServices() && checkMayContinue()) {
            uninstallCurrentServices();
    		return;
    	}
    }

    /**
     * Goes through queryExit so the administrator check and the next-button events apply. After
     * the first exit, the guard in customQueryExit makes this a no-op apart from those events.
     */
    public void exited(WizardBeanEvent event) {
    	// update services status
    	queryExit(null);
    }



    /**
     * Works on the museServices array left by the most recent detectServices call. If that array
     * is still empty, the all-uninstalled check below passes vacuously.
     */
    private void uninstallCurrentServices() {
        // uninstall any of the services, if checked for uninstall

        for (int i=0; i<museServices.length; i++) {

            // Only services that report isActiveForUninstallSetup have installing cleared and
            // update called; the others are left untouched.
            if (museServices[i].isActiveForUninstallSetup()) {
                museServices[i].installing = false;
                museServices[i].update();
            }
        }

        // if all services have been uninstalled AND the operating system is not Windows, the rc management file should be cleaned

        boolean uninstallAllServices = true;

        for (int i=0; i<museServices.length; i++) {

            // Uses currentUninstallTreeActiveStatus as detected in detectServices, not any result
            // of update. Example: if four of the five services are in the uninstall tree, the rc
            // cleanup is skipped.
            if (!museServices[i].currentUninstallTreeActiveStatus) {
                uninstallAllServices = false;
                break;
            }

        }

        // The cleanup applies only on the non-Windows platform; Windows 9x and non-9x never reach
        // it.
        if (uninstallAllServices && musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {

            // The static rc-file settings are set for the muse product again right before cleanup,
            // so cleanUpAfterServiceUninstall runs with them.
            MuseServiceNonWindows.setRcFiles(MuseServiceNonWindows.ProductService.muse);

            MuseServiceNonWindows.cleanUpAfterServiceUninstall(this);
        }

    }

    /**
     * Detects the platform again and replaces all five service objects on every call, so setter
     * changes made since the last call take effect. Returns true if at least one service is active
     * for uninstall setup.
     */
    protected boolean detectServices() {
    	
    	musePlatform = MusePlatform.detectPlatform(this);
    	
        if (musePlatform == MusePlatform.WINDOWS_9x_PLATFORM) {
            // initialize ICE server service
            iceServerMuseService = new MuseServiceWindows9x(this, ICE_SERVICE_NAME, ICEServerFeatureUID, 0, ICEServiceWindowsIdentifier, ICEServiceWindows9xCommand);

            // initialize HTTP server service
            httpServerMuseService = new MuseServiceWindows9x(this, HTTP_SERVICE_NAME, HTTPServerFeatureUID, 0, HTTPServiceWindowsIdentifier, HTTPServiceWindows9xCommand);

            //initialize Embedded Apache Tomcat

            apacheTomcatMuseService = new MuseServiceWindows9x(this, APACHE_TOMCAT_SERVICE_NAME, apacheTomcatFeatureUID, 0, apacheTomcatServiceWindowsIdentifier, apacheTomcatServiceWindows9xCommand);

            //initialize Z3950Bridge

            z3950BridgeMuseService = new MuseServiceWindows9x(this, Z3950_SERVICE_NAME, Z3950BridgeFeatureUID, 0, Z3950BridgeWindowsIdentifier, Z3950BridgeWindows9xCommand);

            //initialize MandarinBridge

            mandarinBridgeMuseService = new MuseServiceWindows9x(this, MANDARIN_SERVICE_NAME, mandarinBridgeFeatureUID, 0, mandarinBridgeWindowsIdentifier, mandarinBridgeWindows9xCommand);
        } else if (musePlatform == MusePlatform.WINDOWS_Non_9x_PLATFORM) {
            // initialize ICE server service
            iceServerMuseService = new MuseServiceWindowsNon9x(this, "ICE Server", ICEServerFeatureUID, 0, ICEServiceWindowsIdentifier, ICEServiceWindowsNon9xInstallCommand, ICEServiceWindowsNon9xUninstallCommand);

            // initialize HTTP server service
            httpServerMuseService = new MuseServiceWindowsNon9x(this, "HTTP Server", HTTPServerFeatureUID, 0, HTTPServiceWindowsIdentifier, HTTPServiceWindowsNon9xInstallCommand, HTTPServiceWindowsNon9xUninstallCommand);

            //initialize Embedded Apache Tomcat

            apacheTomcatMuseService = new MuseServiceWindowsNon9x(this, APACHE_TOMCAT_SERVICE_NAME, apacheTomcatFeatureUID, 0, apacheTomcatServiceWindowsIdentifier, apacheTomcatServiceWindowsNon9xInstallCommand, apacheTomcatServiceWindowsNon9xUninstallCommand);

            //initialize Z3950Bridge

            z3950BridgeMuseService = new MuseServiceWindowsNon9x(this, "Z39.50 Bridge", Z3950BridgeFeatureUID, 0, Z3950BridgeWindowsIdentifier, Z3950BridgeWindowsNon9xInstallCommand, Z3950BridgeWindowsNon9xUninstallCommand);

            //initialize MandarinBridge

            mandarinBridgeMuseService = new MuseServiceWindowsNon9x(this, "Mandarin Bridge", mandarinBridgeFeatureUID, 0, mandarinBridgeWindowsIdentifier, mandarinBridgeWindowsNon9xInstallCommand, mandarinBridgeWindowsNon9xUninstallCommand);
        } else if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {

            // transfer values for the methods in the non-Windows service class
            MuseServiceNonWindows.nonWindowsServicesFileName = nonWindowsServicesFileName;
            // Static fields shared by every MuseServiceNonWindows instance; they are assigned
            // before the five instances below are built and queried.
            MuseServiceNonWindows.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
            MuseServiceNonWindows.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
            
            // Taken from the public field, which defaults to /etc/inittab.
            MuseServiceNonWindows.inittabFileLocation = inittabFileLocation;

            MuseServiceNonWindows.setRcFiles(MuseServiceNonWindows.ProductService.muse);
            
        	// initialize ICE server service
            iceServerMuseService = new MuseServiceNonWindows(this, ICE_SERVICE_NAME, ICEServerFeatureUID, 0, ICEServiceNonWindowsIdentifier);

            // initialize HTTP server service
            httpServerMuseService = new MuseServiceNonWindows(this, HTTP_SERVICE_NAME, HTTPServerFeatureUID, 0, HTTPServiceNonWindowsIdentifier);

            // initialize Embedded Apache Tomcat
            apacheTomcatMuseService = new MuseServiceNonWindows(this, APACHE_TOMCAT_SERVICE_NAME, apacheTomcatFeatureUID, 0, apacheTomcatServiceNonWindowsIdentifier);

             // initialize Z3950Bridge
            z3950BridgeMuseService = new MuseServiceNonWindows(this, Z3950_SERVICE_NAME, Z3950BridgeFeatureUID, 0, Z3950BridgeNonWindowsIdentifier);

            // initialize MandarinBridge
            mandarinBridgeMuseService = new MuseServiceNonWindows(this, MANDARIN_SERVICE_NAME, mandarinBridgeFeatureUID, 0, mandarinBridgeNonWindowsIdentifier);

        }


        // Fixed order (ICE, HTTP, Tomcat, Z39.50, Mandarin) walked by every loop in this class.
        museServices = new MuseService[]{ iceServerMuseService,
                                          httpServerMuseService,
                                          apacheTomcatMuseService,
                                          z3950BridgeMuseService,
                                         mandarinBridgeMuseService};

        // Fills the status fields read elsewhere: serverStatus by checkMayContinue, and
        // currentUninstallTreeActiveStatus by uninstallCurrentServices.
        for (int i=0; i<museServices.length; i++) {
            museServices[i].detectServerStatus();
            museServices[i].detectInstalledTreeActiveStatus();
            museServices[i].detectCurrentUninstallTreeActiveStatus();
        }
        
        foundInstalledMuseService = false;
        
        // The loop stops at the first service that is active for uninstall setup.
        for (int i=0; i<museServices.length && !foundInstalledMuseService; i++) {
            if (museServices[i].isActiveForUninstallSetup()) {
            	foundInstalledMuseService = true;
            }
        }
        if (foundInstalledMuseService==false) {
        	return false;
        }
        

        return true;
    }

    /**
     * Declares the wizard services this panel looks up at runtime (getIsAdmin fetches
     * securityService) and bundles ProductInstalledCondition plus each configured class name with
     * the build.
     */
    public void build(WizardBuilderSupport support) {
        super.build(support);

        support.putRequiredService("registryService");
        support.putRequiredService("productService");
        support.putRequiredService("win32RegistryService");
        support.putRequiredService("securityService");
        support.putRequiredService("fileService");
        support.putRequiredService("systemUtilService");

        Util.addRequiredClass(this, support, ProductInstalledCondition.class.getName());

        // classes required for matching the property names of the method invocations of the property change mechanism

        for (int i=0; i<requiredClassNames.length; i++) {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }

    }

  // getters and setters ----------------------------------------------------------------------------------------------------------

    public void setICEServerFeatureUID(String ICEServerFeatureUID) { this.ICEServerFeatureUID = ICEServerFeatureUID; }
    public String getICEServerFeatureUID() { return ICEServerFeatureUID; }

    public void setHTTPServerFeatureUID(String HTTPServerFeatureUID) { this.HTTPServerFeatureUID = HTTPServerFeatureUID; }
    public String getHTTPServerFeatureUID() { return HTTPServerFeatureUID; }

    public String getApacheTomcatFeatureUID() {
        return apacheTomcatFeatureUID;
    }

    public void setApacheTomcatFeatureUID(String ApacheTomcatFeatureUID) {
        this.apacheTomcatFeatureUID = ApacheTomcatFeatureUID;
    }

    public void setZ3950BridgeFeatureUID(String z3950BridgeFeatureUID) { Z3950BridgeFeatureUID = z3950BridgeFeatureUID; }
    public String getZ3950BridgeFeatureUID() { return Z3950BridgeFeatureUID; }

    public void setMandarinBridgeFeatureUID(String mandarinBridgeFeatureUID) { this.mandarinBridgeFeatureUID = mandarinBridgeFeatureUID; }
    public String getMandarinBridgeFeatureUID() { return mandarinBridgeFeatureUID; }

    public void setICEServiceWindowsIdentifier(String ICEServiceWindowsIdentifier) { this.ICEServiceWindowsIdentifier = ICEServiceWindowsIdentifier; }
    public String getICEServiceWindowsIdentifier() { return ICEServiceWindowsIdentifier; }

    public void setHTTPServiceWindowsIdentifier(String HTTPServiceWindowsIdentifier) { this.HTTPServiceWindowsIdentifier = HTTPServiceWindowsIdentifier; }
    public String getHTTPServiceWindowsIdentifier() { return HTTPServiceWindowsIdentifier; }

    public void setApacheTomcatServiceWindowsIdentifier(String ApacheTomcatServiceWindowsIdentifier) {
        this.apacheTomcatServiceWindowsIdentifier = ApacheTomcatServiceWindowsIdentifier;
    }

    public String getApacheTomcatServiceWindowsIdentifier() {
        return apacheTomcatServiceWindowsIdentifier;
    }

    public void setZ3950BridgeWindowsIdentifier(String z3950BridgeWindowsIdentifier) { Z3950BridgeWindowsIdentifier = z3950BridgeWindowsIdentifier; }
    public String getZ3950BridgeWindowsIdentifier() { return Z3950BridgeWindowsIdentifier; }

    public void setMandarinBridgeWindowsIdentifier(String mandarinBridgeWindowsIdentifier) { this.mandarinBridgeWindowsIdentifier = mandarinBridgeWindowsIdentifier; }
    public String getMandarinBridgeWindowsIdentifier() { return mandarinBridgeWindowsIdentifier; }

    public void setICEServiceNonWindowsIdentifier(String ICEServiceNonWindowsIdentifier) { this.ICEServiceNonWindowsIdentifier = ICEServiceNonWindowsIdentifier; }
    public String getICEServiceNonWindowsIdentifier() { return ICEServiceNonWindowsIdentifier; }

    public void setHTTPServiceNonWindowsIdentifier(String HTTPServiceNonWindowsIdentifier) { this.HTTPServiceNonWindowsIdentifier = HTTPServiceNonWindowsIdentifier; }
    public String getHTTPServiceNonWindowsIdentifier() { return HTTPServiceNonWindowsIdentifier; }

    public void setApacheTomcatServiceNonWindowsIdentifier(String ApacheTomcatServiceNonWindowsIdentifier) {
        this.apacheTomcatServiceNonWindowsIdentifier = ApacheTomcatServiceNonWindowsIdentifier;
    }


    public String getApacheTomcatServiceNonWindowsIdentifier() {
        return apacheTomcatServiceNonWindowsIdentifier;
    }

    public void setZ3950BridgeNonWindowsIdentifier(String z3950BridgeNonWindowsIdentifier) { Z3950BridgeNonWindowsIdentifier = z3950BridgeNonWindowsIdentifier; }
    public String getZ3950BridgeNonWindowsIdentifier() { return Z3950BridgeNonWindowsIdentifier; }

    public void setMandarinBridgeNonWindowsIdentifier(String mandarinBridgeNonWindowsIdentifier) { this.mandarinBridgeNonWindowsIdentifier = mandarinBridgeNonWindowsIdentifier; }
    public String getMandarinBridgeNonWindowsIdentifier() { return mandarinBridgeNonWindowsIdentifier; }

    public void setICEServiceWindows9xCommand(String ICEServiceWindows9xCommand) { this.ICEServiceWindows9xCommand = ICEServiceWindows9xCommand; }
    public String getICEServiceWindows9xCommand() { return ICEServiceWindows9xCommand; }

    public void setHTTPServiceWindows9xCommand(String HTTPServiceWindows9xCommand) { this.HTTPServiceWindows9xCommand = HTTPServiceWindows9xCommand; }
    public String getHTTPServiceWindows9xCommand() { return HTTPServiceWindows9xCommand; }

    public void setApacheTomcatServiceWindows9xCommand(String ApacheTomcatServiceWindows9xCommand) {
        this.apacheTomcatServiceWindows9xCommand = ApacheTomcatServiceWindows9xCommand;
    }

    public String getApacheTomcatServiceWindows9xCommand() {
        return apacheTomcatServiceWindows9xCommand;
    }

    public void setZ3950BridgeWindows9xCommand(String z3950BridgeWindows9xCommand) { Z3950BridgeWindows9xCommand = z3950BridgeWindows9xCommand; }
    public String getZ3950BridgeWindows9xCommand() { return Z3950BridgeWindows9xCommand; }

    public void setMandarinBridgeWindows9xCommand(String mandarinBridgeWindows9xCommand) { this.mandarinBridgeWindows9xCommand = mandarinBridgeWindows9xCommand; }
    public String getMandarinBridgeWindows9xCommand() { return mandarinBridgeWindows9xCommand; }

    /**
     * Returns the field's own array reference, so changes made by a caller affect what build adds.
     */
    public String[] getRequiredClassNames() { return requiredClassNames; }
    public void setRequiredClassNames(String[] requiredClassNames) { this.requiredClassNames = requiredClassNames; }

    public void setNonWindowsServicesFileName(String nonWindowsServicesFileName) { this.nonWindowsServicesFileName = nonWindowsServicesFileName; }
    public String getNonWindowsServicesFileName() { return nonWindowsServicesFileName; }

    /**
     * Reflects only the most recent detectServices call, and is false before any detection.
     */
    public boolean isFoundInstalledMuseService() {
        return foundInstalledMuseService;
    }

    public String getRc_local_FileName() {
        return rc_local_FileName;
    }

    public void setRc_local_FileName(String rc_local_FileName) {
        this.rc_local_FileName = rc_local_FileName;
    }

    public String[] getRc_local_update_lines() {
        return rc_local_update_lines;
    }

    public void setRc_local_update_lines(String[] rc_local_update_lines) {
        this.rc_local_update_lines = rc_local_update_lines;
    }

    public void setICEServiceWindowsNon9xInstallCommand(String ICEServiceWindowsNon9xInstallCommand) {
        this.ICEServiceWindowsNon9xInstallCommand = ICEServiceWindowsNon9xInstallCommand;
    }

    public String getICEServiceWindowsNon9xInstallCommand() {
        return ICEServiceWindowsNon9xInstallCommand;
    }

    public void setHTTPServiceWindowsNon9xInstallCommand(String HTTPServiceWindowsNon9xInstallCommand) {
        this.HTTPServiceWindowsNon9xInstallCommand =
                HTTPServiceWindowsNon9xInstallCommand;
    }

    public String getHTTPServiceWindowsNon9xInstallCommand() {
        return HTTPServiceWindowsNon9xInstallCommand;
    }

    public void setApacheTomcatServiceWindowsNon9xInstallCommand(String ApacheTomcatServiceWindowsNon9xInstallCommand) {
        this.apacheTomcatServiceWindowsNon9xInstallCommand =
                ApacheTomcatServiceWindowsNon9xInstallCommand;
    }

    public String getApacheTomcatServiceWindowsNon9xInstallCommand() {
        return apacheTomcatServiceWindowsNon9xInstallCommand;
    }

    public void setZ3950BridgeWindowsNon9xInstallCommand(String z3950BridgeWindowsNon9xInstallCommand) {
        Z3950BridgeWindowsNon9xInstallCommand = z3950BridgeWindowsNon9xInstallCommand;
    }

    public String getZ3950BridgeWindowsNon9xInstallCommand() {
        return Z3950BridgeWindowsNon9xInstallCommand;
    }

    public void setMandarinBridgeWindowsNon9xInstallCommand(String mandarinBridgeWindowsNon9xInstallCommand) {
        this.mandarinBridgeWindowsNon9xInstallCommand =
                mandarinBridgeWindowsNon9xInstallCommand;
    }

    public String getMandarinBridgeWindowsNon9xInstallCommand() {
        return mandarinBridgeWindowsNon9xInstallCommand;
    }

    public void setICEServiceWindowsNon9xUninstallCommand(String ICEServiceWindowsNon9xUninstallCommand) {
        this.ICEServiceWindowsNon9xUninstallCommand =
                ICEServiceWindowsNon9xUninstallCommand;
    }

    public String getICEServiceWindowsNon9xUninstallCommand() {
        return ICEServiceWindowsNon9xUninstallCommand;
    }

    public void setHTTPServiceWindowsNon9xUninstallCommand(String HTTPServiceWindowsNon9xUninstallCommand) {
        this.HTTPServiceWindowsNon9xUninstallCommand =
                HTTPServiceWindowsNon9xUninstallCommand;
    }

    public String getHTTPServiceWindowsNon9xUninstallCommand() {
        return HTTPServiceWindowsNon9xUninstallCommand;
    }

    public void setApacheTomcatServiceWindowsNon9xUninstallCommand(String ApacheTomcatServiceWindowsNon9xUninstallCommand) {
        this.apacheTomcatServiceWindowsNon9xUninstallCommand =
                ApacheTomcatServiceWindowsNon9xUninstallCommand;
    }

    public String getApacheTomcatServiceWindowsNon9xUninstallCommand() {
        return apacheTomcatServiceWindowsNon9xUninstallCommand;
    }

    public void setZ3950BridgeWindowsNon9xUninstallCommand(String z3950BridgeWindowsNon9xUninstallCommand) {
        Z3950BridgeWindowsNon9xUninstallCommand =
                z3950BridgeWindowsNon9xUninstallCommand;
    }

    public String getZ3950BridgeWindowsNon9xUninstallCommand() {
        return Z3950BridgeWindowsNon9xUninstallCommand;
    }

    public void setMandarinBridgeWindowsNon9xUninstallCommand(String mandarinBridgeWindowsNon9xUninstallCommand) {
        this.mandarinBridgeWindowsNon9xUninstallCommand =
                mandarinBridgeWindowsNon9xUninstallCommand;
    }

    public String getMandarinBridgeWindowsNon9xUninstallCommand() {
        return mandarinBridgeWindowsNon9xUninstallCommand;
    }

    public String getUninstallServicesLabel() { return uninstallServicesLabel; }
    public void setUninstallServicesLabel(String uninstallServicesLabel) { this.uninstallServicesLabel = uninstallServicesLabel; }

    public String getBusyMessage() { return busyMessage; }
    public void setBusyMessage(String busyMessage) { this.busyMessage = busyMessage; }

    public String getInittabFileLocation() {
		return inittabFileLocation;
	}

	public void setInittabFileLocation(String inittabFileLocation) {
		this.inittabFileLocation = inittabFileLocation;
	}

	public String getNotAdminMessage() { return notAdminMessage; }
    public void setNotAdminMessage(String label) { this.notAdminMessage = label; }

    /**
     * Cache for getIsAdmin, holding -1, 0 or 1.
     */
    private int isAdmin = -1; // caches results of getIsAdmin,-1=unknown 0=not admin 1=is admin

    /**
     * Queries the security service only while the cache is -1. On a ServiceException the cache
     * stays -1, so this call returns false and the next call tries again.
     */
    public boolean getIsAdmin() {
    	if (isAdmin==-1) {
	        try {
	            SecurityService securityService = (SecurityService) getService("securityService");
	            boolean isAdministrator = securityService.isCurrentUserAdmin();
	            if (isAdministrator) {
	            	isAdmin = 1;
	            } else {
	            	isAdmin = 0;
	            }
	        } catch (ServiceException e) {
	        	// The exception is passed to Util.processException at the "wrn" level instead of
	        	// being thrown.
	        	Util.processException(getServices(), this, e, "wrn");
	        }
    	}
    	
    	return isAdmin==1;
    }

    private String notAdminServicesInstructionsWindows = "";

    public String getNotAdminServicesInstructionsWindows() {
        return notAdminServicesInstructionsWindows;
    }

    public void setNotAdminServicesInstructionsWindows(String notAdminServicesInstructions) {
        this.notAdminServicesInstructionsWindows = notAdminServicesInstructions;
    }

    private String notAdminServicesInstructionsLinux = "";

    public String getNotAdminServicesInstructionsLinux() {
        return notAdminServicesInstructionsLinux;
    }

    public void setNotAdminServicesInstructionsLinux(String notAdminServicesInstructionsLinux) {
        this.notAdminServicesInstructionsLinux = notAdminServicesInstructionsLinux;
    }

    /**
     * Picks the non-Windows or Windows template and fills in placeholders. Example: on
     * non-Windows, with user.home "/home/u", the text "see ${USER_HOME}/log" becomes "see
     * /home/u/log". Every platform other than NON_WINDOWS_PLATFORM gets the Windows template with
     * ${User Name} replaced. The call also reassigns musePlatform as a side effect.
     */
    public String getNotAdminServicesInstructions() {
    	String instr = "";
    	musePlatform = MusePlatform.detectPlatform(this);
    	if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
    		instr = notAdminServicesInstructionsLinux;
    		String userHome = System.getProperty("user.home");
    		instr = instr.replaceAll("\\$\\{USER_HOME\\}", userHome);
    	} else {
    		instr = notAdminServicesInstructionsWindows;
    		instr = instr.replaceAll("\\$\\{User Name\\}",System.getProperty("user.name"));
    	}
       	
        // the install location may contain backslashes, which must be taken literally
        String museHome = getServices().resolveString("$P(absoluteInstallLocation)");
        // Example: an install location of C:\Muse is inserted as written; without
        // quoteReplacement, replaceAll would treat the backslash as an escape and drop it.
        instr = instr.replaceAll("\\$\\{MUSE_HOME\\}", museHome == null ? null : Matcher.quoteReplacement(museHome));
    	return instr;
    }
    
    public String getNonWindowsServicesLauncherFileName() {
        return nonWindowsServicesLauncherFileName;
    }

    public void setNonWindowsServicesLauncherFileName(String nonWindowsServicesLauncherFileName) {
        this.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
    }

    public String getNonWindowsServicesStopperFileName() {
        return nonWindowsServicesStopperFileName;
    }

    public void setNonWindowsServicesStopperFileName(String nonWindowsServicesStopperFileName) {
        this.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
    }

	/**
	 * Default path copied into MuseServiceNonWindows.inittabFileLocation on each non-Windows
	 * detection; setInittabFileLocation changes it.
	 */
	public String inittabFileLocation = "/etc/inittab";

    
}
