package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MusePlatform;
import com.soldetix.muse.install.ismp.MuseService;
import com.soldetix.muse.install.ismp.MuseServiceNonWindows;
import com.soldetix.muse.install.ismp.MuseServiceWindows9x;
import com.soldetix.muse.install.ismp.MuseServiceWindowsNon9x;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.LocalizedFormatter;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.SecurityService;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 *	Panel used to select Muse Services for install/uninstall. It manages the services required at build time, the installation and the uninstallation phases.
 */
public class InstallServicesPanel extends WizardPanel
{
    private MusePlatform musePlatform = null;

    private boolean foundInstalledMuseService = false;

    private String rc_local_FileName                = "";
    /**
     * Empty until a value is configured.
     */
    private String[] rc_local_update_lines          = new String[]{};
    private String nonWindowsServicesFileName       = "";
    /**
     * The default target path of the non-Windows service script, and below it the relative link to
     * that script.
     */
    private String nonWindowsServicesFileNameNew     = "/etc/init.d/muse";
    private String nonWindowsServicesFileNameNewLink= "../init.d/muse";
    private String nonWindowsServicesLocalFileName  = "";
    private String nonWindowsServicesLauncherAtBuildFileName  = "";
    private String nonWindowsServicesStopperAtBuildFileName  = "";
    private String nonWindowsServicesLauncherFileName  = "";
    private String nonWindowsServicesStopperFileName  = "";

    public static final String ICE_SERVICE_NAME = "ICE Server";
    public static final String HTTP_SERVICE_NAME = "HTTP Server";
    public static final String APACHE_TOMCAT_SERVICE_NAME = "Embedded Apache Tomcat";
    public static final String Z3950_SERVICE_NAME = "Z39.50 Bridge";
    public static final String MANDARIN_SERVICE_NAME = "Mandarin Bridge";

    private String ICEServerFeatureUID = "";
    private String HTTPServerFeatureUID = "";
    private String apacheTomcatFeatureUID = "";
    private String Z3950BridgeFeatureUID = "";
    private String mandarinBridgeFeatureUID = "";

    private String ICEServiceWindowsIdentifier = "";
    private String HTTPServiceWindowsIdentifier = "";
    private String apacheTomcatServiceWindowsIdentifier = "";
    private String Z3950BridgeWindowsIdentifier = "";
    private String mandarinBridgeWindowsIdentifier = "";

    private String ICEServiceWindowsNon9xInstallCommand       = "";
    private String HTTPServiceWindowsNon9xInstallCommand      = "";
    private String apacheTomcatServiceWindowsNon9xInstallCommand      = "";
    private String Z3950BridgeWindowsNon9xInstallCommand      = "";
    private String mandarinBridgeWindowsNon9xInstallCommand   = "";

    private String ICEServiceWindowsNon9xUninstallCommand     = "";
    private String HTTPServiceWindowsNon9xUninstallCommand    = "";
    private String apacheTomcatServiceWindowsNon9xUninstallCommand    = "";
    private String Z3950BridgeWindowsNon9xUninstallCommand    = "";
    private String mandarinBridgeWindowsNon9xUninstallCommand = "";

    private String ICEServiceNonWindowsIdentifier = "";
    private String HTTPServiceNonWindowsIdentifier = "";
    private String apacheTomcatServiceNonWindowsIdentifier = "";
    private String Z3950BridgeNonWindowsIdentifier = "";
    private String mandarinBridgeNonWindowsIdentifier = "";

    private String ICEServiceWindows9xCommand = "";
    private String HTTPServiceWindows9xCommand = "";
    private String apacheTomcatServiceWindows9xCommand = "";
    private String Z3950BridgeWindows9xCommand = "";
    private String mandarinBridgeWindows9xCommand = "";

    private int ICEServiceDefaultStatus       = 0;
    private int HTTPServiceDefaultStatus      = 0;
    private int apacheTomcatServiceDefaultStatus      = 0;
    private int Z3950BridgeDefaultStatus      = 0;
    private int mandarinBridgeDefaultStatus   = 0;

    private MuseService iceServerMuseService        = null;
    private MuseService httpServerMuseService       = null;
    private MuseService apacheTomcatMuseService     = null;
    private MuseService z3950BridgeMuseService      = null;
    private MuseService mandarinBridgeMuseService   = null;

    /**
     * Holds one entry per service in a fixed order, rebuilt on every detection. It stays empty
     * until the first detection.
     */
    protected MuseService[] museServices = new MuseService[]{};

    /**
     * Defines the relationship between a service index and a selected installation option index.<br/>
     * index = user input, map value  = logical index in museServices array.
     */
    protected Hashtable installServerServicesMappings = new Hashtable();

    /**
    * The String Array with the name of the required classes.
    **/
    private String[] requiredClassNames = new String[]{};

    public static final int MUSE_INSTALL_SERVICES   = 1;
    public static final int MUSE_MODIFY_SERVICES    = 2;
    public static final int MUSE_PREVIEW_SERVICES   = 3;

    private int setupType = MUSE_INSTALL_SERVICES;
    /**
     * These are read by the exit worker: they hold the chosen option indexes and the number of
     * options offered.
     */
    int[] selectedIndexes = new int[]{};
    int numberOfOptions = 0;

    protected String installServicesLabel = "";
    protected String installServicesBottomLabel = "Once the upgrade finishes you will be able to choose which services to install \nagain.";
    protected String busyMessage = "";
    private boolean detectServicesValue = false;

    private boolean detectedServices = false;
    private String inittabFileLocation = "/etc/inittab";

    private String busyMessageAtServiceUninstall = "Uninstalling %service_name% service. Please wait...";
    private String notAdminMessage = "You do not have Administrator rights. Operations involving Muse Services cannot be executed (install/uninstall/start/stop).";

    private String notAdminServicesInstructionsWindows = "";
    private String notAdminServicesInstructionsLinux = "";
    private boolean notAdminShouldEndSetup = true;
    private String incorrectServicesInstallationMessage = null;

    protected boolean tomcatServiceSelected = false;
    protected boolean httpServiceSelected = false;
    /**
     * Detects services only if that has not already happened since the last entry, so that
     * entered() and checkMayContinue share one result.
     */
    protected void enteringVerification () {
        if (!detectedServices) {
            detectServicesValue = detectServices();
            detectedServices = true;
        }
    }

    /**
     * -1 means that administrator rights have not been checked yet.
     */
    private int isAdmin = -1;

    private ArrayList warnings=null;

    /**
     * Conditions for entry into this panel.
     *
     * @param event
     * @return true if we detected Muse Services or there are warnings, false otherwise.
     */
    public boolean entered(WizardBeanEvent event)
    {
        // Detection runs at most once per entry. The flag is cleared right after, so the next
        // entry or checkMayContinue detects again.
        boolean value = false;

        enteringVerification ();

        value = detectServicesValue;
        detectedServices = false;
        // Once a warnings list has been created it is only cleared, never set back to null. From
        // then on the panel is shown even if the latest detection produced no warnings.
        if (value || warnings != null)
        {
            // this panel will display the screen
            propertyChanged("custom_entered");
        }
        return value || warnings != null;
    }

    /**
     * Applies the user's selection on exit. Every option index that has a mapping is marked
     * installing when selected (default status 1), or not installing when unselected (default
     * status 2). Each mapped service is then updated. If nothing at all was selected on a
     * non-Windows platform, the shared service files are cleaned up afterwards.
     */
    class CustomQueryExit extends Thread {
        CustomQueryExit (String name) {
            super (name);
        }

        public void run() {
            MuseServiceNonWindows.setRcFiles (MuseServiceNonWindows.ProductService.muse);

            if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
                MuseServiceNonWindows.prepareServiceInstall(InstallServicesPanel.this);
            }

            boolean uninstallAllServices = true;

            // An option index j counts as selected when it appears anywhere in selectedIndexes.
            // For example, with selectedIndexes {0, 2} and three options, option 1 is the only one
            // left unselected.
            for (int j = 0; j < numberOfOptions; j++) {
                boolean found = false;
                for (int i = 0; i < selectedIndexes.length && !found; i++) {
                    if (selectedIndexes[i] == j) {
                        found = true;
                    }
                }
                // The map key is the option index shown to the user, and the value is the position
                // in museServices. Options with no mapping are skipped, so the two index spaces
                // may differ.
                Integer map_index = (Integer)installServerServicesMappings.get(new Integer(j));
                if (map_index != null) {
                    int index = map_index.intValue();
                    museServices[index].installing = found;
                    if (found) {
                        museServices[index].defaultStatus = 1;
                        uninstallAllServices = false;
                    }
                    else {
                        // A status of 2 also overwrites any earlier status of 1. A later detection
                        // pass then keeps this service marked as not installing.
                        museServices[index].defaultStatus = 2;
                    }
                    // The busy message is set before the waiting event fires, so the listener
                    // reads the name of the service currently being uninstalled.
                    InstallServicesPanel.this.currentServiceUninstallBusyMessage = Util.replace(busyMessageAtServiceUninstall, "%service_name%", museServices[index].name);
                    if (!museServices[index].installing) {
                        propertyChanged("start_uninstall_services_waiting");
                    }
                    museServices[index].update();
                }
            }

            // The cleanup runs only when no mapped option was selected. A single selected service
            // keeps the shared non-Windows service files in place.
            if (uninstallAllServices && musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
                // uninstall all
                MuseServiceNonWindows.cleanUpAfterServiceUninstall(InstallServicesPanel.this);
            }

            // These events must come last: the next button is re-enabled and the wizard advanced
            // only after every update has run.
            propertyChanged("enable_next_button");
            propertyChanged("finish_waiting");
            propertyChanged("do_next");
            // Cleared last so that a later exit, for example after going back to this panel, runs
            // the work again.
            onExitRan = false;
        }
    }

    public boolean queryExit(WizardBeanEvent event)
    {
        // The HTTP Server and the Embedded Apache Tomcat cannot both be services. Returning false
        // keeps the user on this panel until one of them is deselected.
        if(tomcatServiceSelected && httpServiceSelected)
        {
            Util.showMessage(this.getServices(), "WARNING", "Muse HTTP Server and Embedded Apache Tomcat cannot simultaneously be set as services. We recommend to choose the Embedded Apache Tomcat since Muse HTTP Server is deprecated.");
            return false;
        }

        // Non-administrators leave without any install or uninstall work being done.
        if (getIsAdmin()) {
            return onExit (true);
        }
        else {
            return true;
        }
    }
    public void resetServicesSelection()
    {
        tomcatServiceSelected = false;
        httpServiceSelected = false;
    }

    /**
     * Returns false only for a non-administrator, when setup is configured to end for such users
     * and at least one Muse service is installed. In that case every later bean in the wizard tree
     * is deactivated, so the user can see the services on this panel but cannot continue past it.
     */
    private boolean checkMayContinue() 
    {
        if (!detectedServices) {
            detectServicesValue = detectServices();
            detectedServices = true;
        }

        // The platform is detected here only if it is still unknown. It must be known before the
        // panel shows platform-specific instructions.
        if (!getIsAdmin() && notAdminShouldEndSetup) {
            if (musePlatform == null) {
                musePlatform = MusePlatform.detectPlatform(this);
            }
            if (foundInstalledMuseService) {
                // Forces entered() to show the panel, even if detection found nothing relevant for
                // this setup.
                detectServicesValue = true;
                detectedServices = true;

                // if the current user is not an administrator and there is at least one installed service
                // we should display the panel, but if the user cannot continue we should disable the next beans

                WizardTree  wt = getWizardTree();
                WizardBean  wb = this;
                
                // Walks the siblings after this bean, one by one, and deactivates each of them.
                for (wb = wt.getNextSibling(wb); wb != null; wb = wt.getNextSibling(wb)) {
                    wb.setActive(false);
                }
                
                // don't allow to continue
                return false;
            }
            else {
                // no installed service, allow to continue
                return true;
            }
        }
        // the user is an administrator or we should allow him to continue
        return true;
    }

    public boolean queryEnter(WizardBeanEvent event) {
        // The result is ignored on purpose here: entering the panel is always allowed, and the
        // blocking is done through the beans deactivated above.
        checkMayContinue();
        // we can continue
        return true;
    }

    /**
     * This flag is static, so it is shared by every instance of the panel. It stops a second exit
     * while one is in progress, and CustomQueryExit clears it only once the work is finished.
     */
    static boolean onExitRan = false;
    public boolean onExit(boolean overrideWithThreadExec) {
        if (onExitRan) {
            return true;
        }
        onExitRan = true;

        propertyChanged("disable_next_button");

        // The threaded path is used only for the graphical panel and only when the caller asks for
        // it. The console implementation always runs the work synchronously on the current thread.
        if (!(getWizardPanelImpl() instanceof InstallServicesPanelConsoleImpl) && overrideWithThreadExec) {
            Thread worker = new CustomQueryExit ("InstallServicesPanel::exit");
            // If the worker has already finished, the wizard may move on at once. Otherwise false
            // keeps the panel in place, and the worker moves the wizard on itself by firing
            // "do_next" when it is done.
            worker.start();
            if (!worker.isAlive()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            new CustomQueryExit("InstallServicesPanel::exit").run();
            return true;
        }
    }

    String currentServiceUninstallBusyMessage;
    /**
     * Applies the pre-set statuses without user interaction. Only services whose current tree
     * status is active are updated. Nothing is done when detection finds no relevant service or
     * when a non-administrator may not continue.
     */
    public void execute(WizardBeanEvent event)
    {
        if (!detectServices() || !checkMayContinue()) {
            return;
        }

        Vector installServerServicesVector = new Vector();
        for (int i = 0; i < museServices.length; i++) {
            if (museServices[i].currentTreeActiveStatus) {
                installServerServicesVector.add(new Integer(i));
            }
        }

        MuseServiceNonWindows.setRcFiles (MuseServiceNonWindows.ProductService.muse);

        if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
            MuseServiceNonWindows.prepareServiceInstall(this);
        }

        boolean uninstallAllServices = true;

        // install or uninstall the services marked for the install/uninstall
        for (Iterator values = installServerServicesVector.iterator(); values.hasNext();) {
            int index = ((Integer)values.next()).intValue();
            museServices[index].update ();

            // A service that was installed and is not marked for uninstall stays installed, so the
            // shared non-Windows files must be kept. If no service meets that condition, the
            // cleanup below removes them.
            if (!museServices[index].currentUninstallTreeActiveStatus && museServices[index].installedTreeActiveStatus) {
                uninstallAllServices = false;
            }
        }

        if (uninstallAllServices && musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
            // uninstall all
            MuseServiceNonWindows.cleanUpAfterServiceUninstall(this);
        }
    }

    /**
     * Detects the existing state of the Muse Services
     *
     * @return true if we detected Muse Servers and false otherwise.
     */
    private boolean detectServices()                            {

        // Detection is repeated on every call, and the service objects are rebuilt from the
        // current bean properties each time.
        musePlatform = MusePlatform.detectPlatform(this);

        if (musePlatform == MusePlatform.WINDOWS_9x_PLATFORM) {
            iceServerMuseService = new MuseServiceWindows9x (this, ICE_SERVICE_NAME, ICEServerFeatureUID, ICEServiceDefaultStatus, ICEServiceWindowsIdentifier, ICEServiceWindows9xCommand);
            httpServerMuseService = new MuseServiceWindows9x (this, HTTP_SERVICE_NAME, HTTPServerFeatureUID, HTTPServiceDefaultStatus, HTTPServiceWindowsIdentifier, HTTPServiceWindows9xCommand);
            apacheTomcatMuseService = new MuseServiceWindows9x (this, APACHE_TOMCAT_SERVICE_NAME, apacheTomcatFeatureUID, apacheTomcatServiceDefaultStatus, apacheTomcatServiceWindowsIdentifier, apacheTomcatServiceWindows9xCommand);
            z3950BridgeMuseService = new MuseServiceWindows9x (this, Z3950_SERVICE_NAME, Z3950BridgeFeatureUID, Z3950BridgeDefaultStatus, Z3950BridgeWindowsIdentifier, Z3950BridgeWindows9xCommand);
            mandarinBridgeMuseService = new MuseServiceWindows9x (this, MANDARIN_SERVICE_NAME, mandarinBridgeFeatureUID, mandarinBridgeDefaultStatus, mandarinBridgeWindowsIdentifier, mandarinBridgeWindows9xCommand);
        } else if (musePlatform == MusePlatform.WINDOWS_Non_9x_PLATFORM) {
            iceServerMuseService = new MuseServiceWindowsNon9x (this, ICE_SERVICE_NAME, ICEServerFeatureUID, ICEServiceDefaultStatus, ICEServiceWindowsIdentifier, ICEServiceWindowsNon9xInstallCommand, ICEServiceWindowsNon9xUninstallCommand);
            httpServerMuseService = new MuseServiceWindowsNon9x (this, HTTP_SERVICE_NAME, HTTPServerFeatureUID, HTTPServiceDefaultStatus, HTTPServiceWindowsIdentifier, HTTPServiceWindowsNon9xInstallCommand, HTTPServiceWindowsNon9xUninstallCommand);
            apacheTomcatMuseService = new MuseServiceWindowsNon9x (this, APACHE_TOMCAT_SERVICE_NAME, apacheTomcatFeatureUID, apacheTomcatServiceDefaultStatus, apacheTomcatServiceWindowsIdentifier, apacheTomcatServiceWindowsNon9xInstallCommand, apacheTomcatServiceWindowsNon9xUninstallCommand);
            z3950BridgeMuseService = new MuseServiceWindowsNon9x (this, Z3950_SERVICE_NAME, Z3950BridgeFeatureUID, Z3950BridgeDefaultStatus, Z3950BridgeWindowsIdentifier, Z3950BridgeWindowsNon9xInstallCommand, Z3950BridgeWindowsNon9xUninstallCommand);
            mandarinBridgeMuseService = new MuseServiceWindowsNon9x (this, MANDARIN_SERVICE_NAME, mandarinBridgeFeatureUID, mandarinBridgeDefaultStatus, mandarinBridgeWindowsIdentifier, mandarinBridgeWindowsNon9xInstallCommand, mandarinBridgeWindowsNon9xUninstallCommand);
        } else if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
            // These static settings must be copied before setRcFiles and before the service
            // objects are created, because the non-Windows services read them.
            MuseServiceNonWindows.nonWindowsServicesFileName = nonWindowsServicesFileName;
            MuseServiceNonWindows.nonWindowsServicesFileNameNew = nonWindowsServicesFileNameNew;
            MuseServiceNonWindows.nonWindowsServicesFileNameNewLink = nonWindowsServicesFileNameNewLink;
            MuseServiceNonWindows.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
            MuseServiceNonWindows.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
            MuseServiceNonWindows.nonWindowsServicesLocalFileName = nonWindowsServicesLocalFileName;
            MuseServiceNonWindows.nonWindowsServicesLauncherAtBuildFileName = nonWindowsServicesLauncherAtBuildFileName;
            MuseServiceNonWindows.nonWindowsServicesStopperAtBuildFileName = nonWindowsServicesStopperAtBuildFileName;
            MuseServiceNonWindows.inittabFileLocation = inittabFileLocation;

            MuseServiceNonWindows.setRcFiles (MuseServiceNonWindows.ProductService.muse);

            iceServerMuseService = new MuseServiceNonWindows (this, ICE_SERVICE_NAME, ICEServerFeatureUID, ICEServiceDefaultStatus, ICEServiceNonWindowsIdentifier);
            httpServerMuseService = new MuseServiceNonWindows (this, HTTP_SERVICE_NAME, HTTPServerFeatureUID, HTTPServiceDefaultStatus, HTTPServiceNonWindowsIdentifier);
            apacheTomcatMuseService = new MuseServiceNonWindows (this, APACHE_TOMCAT_SERVICE_NAME, apacheTomcatFeatureUID, apacheTomcatServiceDefaultStatus, apacheTomcatServiceNonWindowsIdentifier);
            z3950BridgeMuseService = new MuseServiceNonWindows (this, Z3950_SERVICE_NAME, Z3950BridgeFeatureUID, Z3950BridgeDefaultStatus, Z3950BridgeNonWindowsIdentifier);
            mandarinBridgeMuseService = new MuseServiceNonWindows (this, MANDARIN_SERVICE_NAME, mandarinBridgeFeatureUID, mandarinBridgeDefaultStatus, mandarinBridgeNonWindowsIdentifier);
            
        }


        // The order here (ICE, Tomcat, HTTP, Z39.50, Mandarin) is the one the index mappings and
        // the update loops rely on. Changing it shifts every stored index. The array also assumes
        // that one of the three platform branches above has run.
        museServices = new MuseService[]{iceServerMuseService, apacheTomcatMuseService, httpServerMuseService, z3950BridgeMuseService, mandarinBridgeMuseService};
        // The list is cleared rather than dropped, so callers that hold it see the new contents.
        if (warnings != null) {
            warnings.clear();
        }

        for (int i = 0; i < museServices.length; i++)
        {
            museServices[i].detectServerStatus();
            museServices[i].detectInstalledTreeActiveStatus ();
            
            
            if (museServices[i].getWarning()!=null) {
                if (warnings==null) {
                    warnings = new ArrayList();                    
                }
                warnings.add(museServices[i].getWarning() );
            }

            // In an install setup the current status is detected fresh. In a modify setup it
            // mirrors what is installed. In a preview setup it stays on only for services that are
            // active, installed and reported as running.
            if (setupType == MUSE_INSTALL_SERVICES) {
                museServices[i].detectCurrentTreeActiveStatus(true);
            } else if (setupType == MUSE_MODIFY_SERVICES) {
                museServices[i].currentTreeActiveStatus = museServices[i].installedTreeActiveStatus;
            } else if (setupType == MUSE_PREVIEW_SERVICES) {
                museServices[i].detectCurrentTreeActiveStatus(false);
                museServices[i].currentTreeActiveStatus = museServices[i].currentTreeActiveStatus && museServices[i].installedTreeActiveStatus && museServices[i].serverStatus;
            }
        }

        foundInstalledMuseService = false;
        boolean activeForInstallSetup = false;
        // The loop checks every service, both for being active in this setup and for a set server
        // status.
        for (int i = 0; i < museServices.length; i++) {
            if (museServices[i].isActiveForInstallSetup()) {
                // there is at least one active service for the install/modify setup
                activeForInstallSetup = true;
            }
            if (museServices[i].serverStatus) {
                // found at least one installed service
                foundInstalledMuseService = true;
            }
        }

        // If no service is active for this setup, the panel has nothing to offer and reports no
        // services.
        if (!activeForInstallSetup) {
            // there is no relevant Muse Service in this setup
            return false;
        }

        // make sure we do not uninstall the non installed services on partial installations
        for (int i = 0; i < museServices.length; i++) {
            // A service that belongs to this setup but has no server yet is never marked for
            // uninstall.
            if (museServices[i].installedTreeActiveStatus && !museServices[i].serverStatus) {
                // the service is active for this setup but is not yet installed so we do not allow uninstalling it
                museServices[i].installing = false;
            }
        }

        // apply the configured default status of each service
        for (int i = 0; i < museServices.length; i++) {
            // The configured default status is applied last, so 1 or 2 overrides the flags set
            // above, while 0 leaves them as they are.
            if (museServices[i].defaultStatus == 1) {
                museServices[i].installing = true;
            } else if (museServices[i].defaultStatus == 2) {
                museServices[i].installing = false;
            }
        }

        return true;
    }
    /**
     * Adds required classes for the build process for this panel to execute at run time.
     */
    public void build(WizardBuilderSupport support)
    {
        super.build(support);
        support.putRequiredService("registryService");
        support.putRequiredService("productService");
        support.putRequiredService("win32RegistryService");
        support.putRequiredService("securityService");
        support.putRequiredService("fileService");
        support.putRequiredService("systemUtilService");
        for(int i = 0; i < requiredClassNames.length; i++) {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }

        Util.addRequiredClass(this, support, Util.class.getName());
        Util.addRequiredClass(this, support, CustomQueryExit.class.getName());
        Util.addRequiredClass(this, support, MuseServiceNonWindows.MuseServiceData.class.getName());
        Util.addRequiredClass(this, support, MuseServiceNonWindows.ProductService.class.getName());
        Util.addRequiredClass(this, support, ProductInstalledCondition.class.getName());


        // A missing local script is reported as an error in the build log without stopping the
        // build. The resolved name replaces the configured one for the rest of the build.
        try {
            nonWindowsServicesLocalFileName = resolveString(nonWindowsServicesLocalFileName);
            if (!new File(nonWindowsServicesLocalFileName).exists()) {
                throw new Exception ("File " + nonWindowsServicesLocalFileName + " cannot be found for build.");
            }
            support.putResource (nonWindowsServicesLocalFileName, Util.getShortPath(nonWindowsServicesLocalFileName));
            Util.checkFileExists (nonWindowsServicesLocalFileName);
        }
        catch (Exception ex) {
            Util.processException (getServices(), this, ex, "wrn");
            support.logEvent(this, "err", "Cannot add the file \"" + nonWindowsServicesLocalFileName + "\" to the setup archive.");
        }
    }

    /**
     * Gets the list of options of this bean, one for the default status of each service active in this setup.
     *
     * @return list of options for this bean.
     */

    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType)
    {
        // Builds one options-file entry per service that is active in this setup. An example entry
        // is "-W <beanId>.ICEServiceDefaultStatus=1". With valueType 1 the value is the template
        // placeholder; otherwise it is the service's current default status.
        StringBuffer sb = new StringBuffer(300);
        sb.append(" Legal values are:");
        sb.append("<enum>");
        sb.append("<value>0:Nothing will be selected</value>");
        sb.append("<value>1:The service will be installed</value>");
        sb.append("<value>2:The service will be uninstalled</value>");
        sb.append("</enum>");
        sb.append(" For example, to mark the service for installation, use");
        sb.append("<indent>-W " + getBeanId() + ".");
        String legalValuesEnd = "=1</indent>";
        String legalValues = LocalizedFormatter.format(sb.toString(), new String[] { });
        
        int activeServicesNo = 0;
        for (int i = 0; i < museServices.length; i++) {
            if (museServices[i].isActiveForInstallSetup()) {
                activeServicesNo ++;
            }
        }
        
        // The array is sized from museServices, while the entries below are filled in a different
        // order: HTTP, Tomcat, ICE, Z39.50, Mandarin. Both passes must use the same
        // isActiveForInstallSetup test, or the array is either too short or ends with null slots.
        OptionsTemplateEntry[] optionsTemplateEntries = new OptionsTemplateEntry[activeServicesNo];
        int currentPosition = 0;
        MuseService currentService;
        
        currentService = httpServerMuseService;
        if (currentService != null && currentService.isActiveForInstallSetup()) {
            String title = "HTTP Service Default Status";
            String documentation = "The default status for the HTTP Service." + legalValues + "HTTPServiceDefaultStatus" + legalValuesEnd;
            String option = "-W " + getBeanId() + ".HTTPServiceDefaultStatus=";
            if (valueType == 1) {
                option += getOptionsFileTemplateValueStr();
            }
            else {
                int defaultStatus = 0;
                if (currentService != null) {
                    defaultStatus = currentService.defaultStatus;
                }
                option += defaultStatus;
            }
            optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);
        }
        
		currentService = apacheTomcatMuseService;
        if (currentService != null && currentService.isActiveForInstallSetup()) {
            String title = "Embedded Apache Tomcat Service Default Status";
            String documentation = "The default status for the Embedded Apache Tomcat Service." + legalValues + "apacheTomcatServiceDefaultStatus" + legalValuesEnd;
            String option = "-W " + getBeanId() + ".apacheTomcatServiceDefaultStatus=";
            if (valueType == 1) {
                option += getOptionsFileTemplateValueStr();
            }
            else {
                int defaultStatus = 0;
                if (currentService != null) {
                    defaultStatus = currentService.defaultStatus;
                }
                option += defaultStatus;
            }
            optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);
        }
		
        currentService = iceServerMuseService;
        if (currentService != null && currentService.isActiveForInstallSetup()) {
            String title = "ICE Service Default Status";
            String documentation = "The default status for the ICE Service." + legalValues + "ICEServiceDefaultStatus" + legalValuesEnd;
            String option = "-W " + getBeanId() + ".ICEServiceDefaultStatus=";
            if (valueType == 1) {
                option += getOptionsFileTemplateValueStr();
            }
            else {
                int defaultStatus = 0;
                if (currentService != null) {
                    defaultStatus = currentService.defaultStatus;
                }
                option += defaultStatus;
            }
            optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);
        }
        
        currentService = z3950BridgeMuseService;
        if (currentService != null && currentService.isActiveForInstallSetup()) {
            String title = "Z3950 Bridge Default Status";
            String documentation = "The default status for the Z3950 Bridge." + legalValues + "z3950BridgeDefaultStatus" + legalValuesEnd;
            String option = "-W " + getBeanId() + ".z3950BridgeDefaultStatus=";
            if (valueType == 1) {
                option += getOptionsFileTemplateValueStr();
            }
            else {
                int defaultStatus = 0;
                if (currentService != null) {
                    defaultStatus = currentService.defaultStatus;
                }
                option += defaultStatus;
            }
            optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);
        }
        
        currentService = mandarinBridgeMuseService;
        if (currentService != null && currentService.isActiveForInstallSetup()) {
            String title = "Mandarin Bridge Default Status";
            String documentation = "The default status for the Mandarin Bridge." + legalValues + "mandarinBridgeDefaultStatus" + legalValuesEnd;
            String option = "-W " + getBeanId() + ".mandarinBridgeDefaultStatus=";
            if (valueType == 1) {
                option += getOptionsFileTemplateValueStr();
            }
            else {
                int defaultStatus = 0;
                if (currentService != null) {
                    defaultStatus = currentService.defaultStatus;
                }
                option += defaultStatus;
            }
            optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);
        }
        
        
        return optionsTemplateEntries;
    }

    // bean setters/getters


    /**
     * Sets the ICEServerFeatureUID.
     *
     * @param ICEServerFeatureUID uid of the ICE server feature.
     */
    public void setICEServerFeatureUID(String ICEServerFeatureUID)
    {
        this.ICEServerFeatureUID = ICEServerFeatureUID;
    }
    /**
     * Gets the ICEServerFeatureUID
     *
     * @return uid of the ICE server feature
     */
    public String getICEServerFeatureUID()
    {
        return ICEServerFeatureUID;
    }

    /**
     * Sets the HTTPServerFeatureUID.
     *
     * @param HTTPServerFeatureUID uid of the HTTP server feature.
     */
    public void setHTTPServerFeatureUID(String HTTPServerFeatureUID)
    {
        this.HTTPServerFeatureUID = HTTPServerFeatureUID;
    }
    /**
     * Gets the HTTPServerFeatureUID
     *
     * @return uid of the HTTP server feature
     */
    public String getHTTPServerFeatureUID()
    {
        return HTTPServerFeatureUID;
    }
    

    /**
     * Sets the ApacheTomcatFeatureUID.
     *
     * @param apacheTomcatFeatureUID uid of the Apache Tomcat feature.
     */
    public void setApacheTomcatFeatureUID(String apacheTomcatFeatureUID)
    {
        this.apacheTomcatFeatureUID = apacheTomcatFeatureUID;
    }
    /**
     * Gets the ApacheTomcatFeatureUID
     *
     * @return uid of the Apache Tomcat feature
     */
    public String getApacheTomcatFeatureUID()
    {
        return apacheTomcatFeatureUID;
    }

    /**
     * Sets the Z3950BridgeFeatureUID.
     *
     * @param z3950BridgeFeatureUID uid of the Z3950 Bridge feature.
     */
    public void setZ3950BridgeFeatureUID(String z3950BridgeFeatureUID)
    {
        Z3950BridgeFeatureUID = z3950BridgeFeatureUID;
    }
    /**
     * Gets the Z3950BridgeFeatureUID
     *
     * @return uid of the Z3950 Bridge feature
     */
    public String getZ3950BridgeFeatureUID()
    {
        return Z3950BridgeFeatureUID;
    }

    /**
     * Sets the MandarinBridgeFeatureUID.
     *
     * @param mandarinBridgeFeatureUID uid of the Mandarin Bridge  feature.
     */
    public void setMandarinBridgeFeatureUID(String mandarinBridgeFeatureUID)
    {
        this.mandarinBridgeFeatureUID = mandarinBridgeFeatureUID;
    }
    /**
     * Gets the MandarinBridgeFeatureUID
     *
     * @return uid of the Mandarin Bridge feature
     */
    public String getMandarinBridgeFeatureUID()
    {
        return mandarinBridgeFeatureUID;
    }


    /**
     * Sets the ICE server service identifier on Windows platforms.
     *
     * @param ICEServiceWindowsIdentifier windows identifier of the ICE service.
     */
    public void setICEServiceWindowsIdentifier(String ICEServiceWindowsIdentifier)
    {
        this.ICEServiceWindowsIdentifier = ICEServiceWindowsIdentifier;
    }
    /**
     * Gets the ICE server service identifier under Windows.
     *
     * @return identifier of the ICE server service.
     */
    public String getICEServiceWindowsIdentifier()
    {
        return ICEServiceWindowsIdentifier;
    }

    /**
     * Sets the HTTP server service identifier on Windows platforms.
     *
     * @param HTTPServiceWindowsIdentifier windows identifier of the HTTP service.
     */
    public void setHTTPServiceWindowsIdentifier(String HTTPServiceWindowsIdentifier)
    {
        this.HTTPServiceWindowsIdentifier = HTTPServiceWindowsIdentifier;
    }
    /**
     * Gets the HTTP server service identifier under Windows.
     *
     * @return identifier of the HTTP server service.
     */
    public String getHTTPServiceWindowsIdentifier()
    {
        return HTTPServiceWindowsIdentifier;
    }
    
    /**
     * Sets the Apache Tomcat service identifier on Windows platforms.
     *
     * @param apacheTomcatServiceWindowsIdentifier windows identifier of the Apache Tomcat service.
     */
    public void setApacheTomcatServiceWindowsIdentifier(String apacheTomcatServiceWindowsIdentifier)
    {
        this.apacheTomcatServiceWindowsIdentifier = apacheTomcatServiceWindowsIdentifier;
    }
    /**
     * Gets the Apache Tomcat service identifier under Windows.
     *
     * @return identifier of the Apache Tomcat service.
     */
    public String getApacheTomcatServiceWindowsIdentifier()
    {
        return apacheTomcatServiceWindowsIdentifier;
    }
    
    /**
     * Sets the Z3950 Bridge service identifier on Windows platforms.
     *
     * @param z3950BridgeWindowsIdentifier windows identifier of the Z3950 Bridge  service.
     */
    public void setZ3950BridgeWindowsIdentifier(String z3950BridgeWindowsIdentifier)
    {
        Z3950BridgeWindowsIdentifier = z3950BridgeWindowsIdentifier;
    }
    /**
     * Gets the Z3950 Bridge service identifier under Windows.
     *
     * @return identifier of the Z3950 Bridge service.
     */
    public String getZ3950BridgeWindowsIdentifier()
    {
        return Z3950BridgeWindowsIdentifier;
    }

    /**
     * Sets the Mandarin Bridge service identifier on Windows platforms.
     *
     * @param mandarinBridgeWindowsIdentifier windows identifier of the Mandarin Bridge  service.
     */
    public void setMandarinBridgeWindowsIdentifier(String mandarinBridgeWindowsIdentifier)
    {
        this.mandarinBridgeWindowsIdentifier = mandarinBridgeWindowsIdentifier;
    }
    /**
     * Gets the Mandarin Bridge service identifier under Windows.
     *
     * @return identifier of the Mandarin Bridge server service.
     */
    public String getMandarinBridgeWindowsIdentifier()
    {
        return mandarinBridgeWindowsIdentifier;
    }

    /**
     * Sets the ICE service identifier on Non Windows platforms.
     *
     * @param ICEServiceNonWindowsIdentifier non windows identifier of the ICE service.
     */
    public void setICEServiceNonWindowsIdentifier(String ICEServiceNonWindowsIdentifier)
    {
        this.ICEServiceNonWindowsIdentifier = ICEServiceNonWindowsIdentifier;
    }
    /**
     * Gets the ICE service identifier under Non Windows.
     *
     * @return identifier of the ICE service.
     */
    public String getICEServiceNonWindowsIdentifier()
    {
        return ICEServiceNonWindowsIdentifier;
    }

    /**
     * Sets the HTTP service identifier on Non Windows platforms.
     *
     * @param HTTPServiceNonWindowsIdentifier non windows identifier of the HTTP service.
     */
    public void setHTTPServiceNonWindowsIdentifier(String HTTPServiceNonWindowsIdentifier)
    {
        this.HTTPServiceNonWindowsIdentifier = HTTPServiceNonWindowsIdentifier;
    }
    /**
     * Gets the HTTP service identifier under Non Windows.
     *
     * @return identifier of the HTTP service.
     */
    public String getHTTPServiceNonWindowsIdentifier()
    {
        return HTTPServiceNonWindowsIdentifier;
    }
    
    /**
     * Sets the ApacheTomcat service identifier on Non Windows platforms.
     *
     * @param apacheTomcatServiceNonWindowsIdentifier non windows identifier of the ApacheTomcat service.
     */
    public void setApacheTomcatServiceNonWindowsIdentifier(String apacheTomcatServiceNonWindowsIdentifier)
    {
        this.apacheTomcatServiceNonWindowsIdentifier = apacheTomcatServiceNonWindowsIdentifier;
    }
    /**
     * Gets the ApacheTomcat service identifier under Non Windows.
     *
     * @return identifier of the ApacheTomcat service.
     */
    public String getApacheTomcatServiceNonWindowsIdentifier()
    {
        return apacheTomcatServiceNonWindowsIdentifier;
    }

    /**
     * Sets the Z3950 Bridge service identifier on Non Windows platforms.
     *
     * @param z3950BridgeNonWindowsIdentifier non windows identifier of the Z3950 Bridge  service.
     */
    public void setZ3950BridgeNonWindowsIdentifier(String z3950BridgeNonWindowsIdentifier)
    {
        Z3950BridgeNonWindowsIdentifier = z3950BridgeNonWindowsIdentifier;
    }
    /**
     * Gets the Z3950 Bridge service identifier under Non Windows.
     *
     * @return identifier of the Z3950 Bridge service.
     */
    public String getZ3950BridgeNonWindowsIdentifier()
    {
        return Z3950BridgeNonWindowsIdentifier;
    }

    /**
     * Sets the Mandarin Bridge service identifier on Non Windows platforms.
     *
     * @param mandarinBridgeNonWindowsIdentifier non windows identifier of the Mandarin Bridge  service.
     */
    public void setMandarinBridgeNonWindowsIdentifier(String mandarinBridgeNonWindowsIdentifier)
    {
        this.mandarinBridgeNonWindowsIdentifier = mandarinBridgeNonWindowsIdentifier;
    }
    /**
     * Gets the Mandarin Bridge service identifier under Non Windows.
     *
     * @return identifier of the Mandarin Bridge server service.
     */
    public String getMandarinBridgeNonWindowsIdentifier()
    {
        return mandarinBridgeNonWindowsIdentifier;
    }


    /**
     * Sets the ICE service command identifier on Windows 9x platforms.
     *
     * @param ICEServiceWindows9xCommand Windows 9x command identifier of the ICE service.
     */
    public void setICEServiceWindows9xCommand(String ICEServiceWindows9xCommand)
    {
        this.ICEServiceWindows9xCommand = ICEServiceWindows9xCommand;
    }
    /**
     * Gets the ICE service command identifier under Windows 9x.
     *
     * @return command of the ICE service.
     */
    public String getICEServiceWindows9xCommand()
    {
        return ICEServiceWindows9xCommand;
    }

    /**
     * Sets the HTTP service command identifier on Windows 9x platforms.
     *
     * @param HTTPServiceWindows9xCommand Windows 9x command identifier of the HTTP service.
     */
    public void setHTTPServiceWindows9xCommand(String HTTPServiceWindows9xCommand)
    {
        this.HTTPServiceWindows9xCommand = HTTPServiceWindows9xCommand;
    }
    /**
     * Gets the HTTP service command identifier under Windows 9x.
     *
     * @return command of the HTTP service.
     */
    public String getHTTPServiceWindows9xCommand()
    {
        return HTTPServiceWindows9xCommand;
    }
    
    /**
     * Sets the apache Tomcat service command identifier on Windows 9x platforms.
     *
     * @param apacheTomcatServiceWindows9xCommand Windows 9x command identifier of the Apache Tomcat service.
     */
    public void setApacheTomcatServiceWindows9xCommand(String apacheTomcatServiceWindows9xCommand)
    {
        this.apacheTomcatServiceWindows9xCommand = apacheTomcatServiceWindows9xCommand;
    }
    /**
     * Gets the Apache Tomcat service command identifier under Windows 9x.
     *
     * @return command of the Apache Tomcat service.
     */
    public String getApacheTomcatServiceWindows9xCommand()
    {
        return apacheTomcatServiceWindows9xCommand;
    }
    
    /**
     * Sets the Z3950 Bridge service command identifier on Windows 9x platforms.
     *
     * @param z3950BridgeWindows9xCommand Windows 9x command identifier of the Z3950 Bridge  service.
     */
    public void setZ3950BridgeWindows9xCommand(String z3950BridgeWindows9xCommand)
    {
        Z3950BridgeWindows9xCommand = z3950BridgeWindows9xCommand;
    }
    /**
     * Gets the Z3950 Bridge service command identifier under Windows 9x.
     *
     * @return command of the Z3950 Bridge service.
     */
    public String getZ3950BridgeWindows9xCommand()
    {
        return Z3950BridgeWindows9xCommand;
    }

    /**
     * Sets the Mandarin Bridge service command identifier on Windows 9x platforms.
     *
     * @param mandarinBridgeWindows9xCommand Windows 9x command identifier of the Mandarin Bridge  service.
     */
    public void setMandarinBridgeWindows9xCommand(String mandarinBridgeWindows9xCommand)
    {
        this.mandarinBridgeWindows9xCommand = mandarinBridgeWindows9xCommand;
    }
    /**
     * Gets the Mandarin Bridge service command identifier under Windows 9x.
     *
     * @return command of the Mandarin Bridge server service.
     */
    public String getMandarinBridgeWindows9xCommand()
    {
        return mandarinBridgeWindows9xCommand;
    }


    /**
     * Sets the default installation status of the HTTPservice.
     * <UL>status codes:
     * <LI>0 - the status will be chosen by the user.
     * <LI>1 - the service will be installed.
     * <LI>2 - the service won't be installed/uninstalled if not installed.
     * </UL>
     *
     * @param HTTPServiceDefaultStatus default status of the HTTP service.
     */
    public void setHTTPServiceDefaultStatus(int HTTPServiceDefaultStatus)
    {
        this.HTTPServiceDefaultStatus = HTTPServiceDefaultStatus;
    }
    /**
     * Gets the default installation status of the HTTP service
     *
     * @return default status of the HTTP service
     */
    public int getHTTPServiceDefaultStatus()
    {
        return HTTPServiceDefaultStatus;
    }

    
    /**
     * Sets the default installation status of the apache tomcat service.
     * <UL>status codes:
     * <LI>0 - the status will be chosen by the user.
     * <LI>1 - the service will be installed.
     * <LI>2 - the service won't be installed/uninstalled if not installed.
     * </UL>
     *
     * @param apacheTomcatServiceDefaultStatus default status of the apache tomcat service.
     */
    public void setApacheTomcatServiceDefaultStatus(int apacheTomcatServiceDefaultStatus)
    {
        this.apacheTomcatServiceDefaultStatus = apacheTomcatServiceDefaultStatus;
    }
    /**
     * Gets the default installation status of the apache tomcat service
     *
     * @return default status of the apache tomcat service
     */
    public int getApacheTomcatServiceDefaultStatus()
    {
        return apacheTomcatServiceDefaultStatus;
    }

    
    /**
     * Sets the default installation status of the ICE service.
     * <UL>status codes:
     * <LI>0 - the status will be chosen by the user.
     * <LI>1 - the service will be installed.
     * <LI>2 - the service won't be installed/uninstalled if not installed.
     * </UL>
     *
     * @param ICEServiceDefaultStatus default status of the ICE service.
     */
    public void setICEServiceDefaultStatus(int ICEServiceDefaultStatus)
    {
        this.ICEServiceDefaultStatus = ICEServiceDefaultStatus;
    }
    /**
     * Gets the default installation status of the ICE service
     *
     * @return default status of the ICE service
     */
    public int getICEServiceDefaultStatus()
    {
        return ICEServiceDefaultStatus;
    }

    /**
     * Sets the default installation status of the Z3950 Bridge service.
     * <UL>status codes:
     * <LI>0 - the status will be chosen by the user.
     * <LI>1 - the service will be installed.
     * <LI>2 - the service won't be installed/uninstalled if not installed.
     * </UL>
     *
     * @param z3950BridgeDefaultStatus default status of the Z3950 Bridge  service.
     */
    public void setZ3950BridgeDefaultStatus(int z3950BridgeDefaultStatus)
    {
        Z3950BridgeDefaultStatus = z3950BridgeDefaultStatus;
    }
    /**
     * Gets the default installation status of the Z3950 Bridge service
     *
     * @return default status of the Z3950 Bridge server service
     */
    public int getZ3950BridgeDefaultStatus()
    {
        return Z3950BridgeDefaultStatus;
    }

    /**
     * Sets the default installation status of the Mandarin Bridge service.
     * <UL>status codes:
     * <LI>0 - the status will be chosen by the user.
     * <LI>1 - the service will be installed.
     * <LI>2 - the service won't be installed/uninstalled if not installed.
     * </UL>
     *
     * @param mandarinBridgeDefaultStatus default status of the Mandarin Bridge server service.
     */
    public void setMandarinBridgeDefaultStatus(int mandarinBridgeDefaultStatus)
    {
        this.mandarinBridgeDefaultStatus = mandarinBridgeDefaultStatus;
    }
    /**
     * Gets the default installation status of the Mandarin Bridge server service
     *
     * @return default status of the Mandarin Bridge server service
     */
    public int getMandarinBridgeDefaultStatus()
    {
        return mandarinBridgeDefaultStatus;
    }


    /**
     * Gets the names of the classes required by this class
     *
     * @return names of the classes required by this class
     */
    public String[] getRequiredClassNames()
    {
        return requiredClassNames;
    }
    /**
     * Sets the names of the classes required by this class
     *
     * @param requiredClassNames names of the classes required by this class, used only at build time
     */
    public void setRequiredClassNames(String[] requiredClassNames)
    {
        this.requiredClassNames = requiredClassNames;
    }


    public void setNonWindowsServicesFileName (String nonWindowsServicesFileName) {
        this.nonWindowsServicesFileName = nonWindowsServicesFileName;
    }
    public String getNonWindowsServicesFileName () {
        return nonWindowsServicesFileName;
    }

    /**
     * Sets the Setup type for this panel. The possible values are: MUSE_INSTALL_SERVICES, MUSE_MODIFY_SERVICES and MUSE_PREVIEW_SERVICES.
     *
     * @param setupType the new setup type.
     */
    public void setSetupType (int setupType) {
        this.setupType = setupType;
    }
    /**
     * Gets the defined Setup type for this panel. The possible values are: MUSE_INSTALL_SERVICES, MUSE_MODIFY_SERVICES and MUSE_PREVIEW_SERVICES.
     *
     * @return the setup type.
     */
    public int getSetupType () {
        return setupType;
    }

    /**
     * Returns true when a installed Muse Server was found.
     *
     * @return true when a installed Muse Server was found.
     */
    public boolean isFoundInstalledMuseService() {
        return foundInstalledMuseService;
    }

    /**
     * Gets the file name where the service shell script to be copied was found on the setup CD/file.
     *
     * @return the file name where the service shell script to be copied is found
     */
    public String getNonWindowsServicesLocalFileName() {
        return nonWindowsServicesLocalFileName;
    }
    /**
     * Sets the file name where the service shell script to be copied is found on the setup CD/file.
     *
     * @param nonWindowsServicesLocalFileName file name where the service shell script is found
     */
    public void setNonWindowsServicesLocalFileName(String nonWindowsServicesLocalFileName) {
        this.nonWindowsServicesLocalFileName = nonWindowsServicesLocalFileName;
    }

    /**
     * Gets the rc_local.d file name where the update will be done at installation.
     *
     * @return the rc_local.d file name where the update will be done at installation
     */
    public String getRc_local_FileName() {
        return rc_local_FileName;
    }
    /**
     * Sets the rc_local.d file name where the update will be done at installation.
     *
     * @param rc_local_FileName file name where the update will be done at installation
     */
    public void setRc_local_FileName(String rc_local_FileName) {
        this.rc_local_FileName = rc_local_FileName;
    }

    /**
     * Gets the update lines that will be added to rc_local.d at installation.
     *
     * @return The update lines that will be added to rc_local.d at installation.
     */
    public String[] getRc_local_update_lines() {
        return rc_local_update_lines;
    }
    /**
     * Sets the update lines that will be added to rc_local.d at installation.
     *
     * @param rc_local_update_lines The update lines that will be added to rc_local.d at installation.
     */
    public void setRc_local_update_lines(String[] rc_local_update_lines) {
        this.rc_local_update_lines = rc_local_update_lines;
    }

    /**
     * Sets the Windows Non9x Install Command for the ICE Server Service
     *
     * @param ICEServiceWindowsNon9xInstallCommand the Windows Non9x Install Command for the ICE Server Service
     */
    public void setICEServiceWindowsNon9xInstallCommand(String ICEServiceWindowsNon9xInstallCommand)
    {
        this.ICEServiceWindowsNon9xInstallCommand = ICEServiceWindowsNon9xInstallCommand;
    }
    /**
     * Gets the Windows Non9x Install Command for the ICE Server Service
     *
     * @return the Windows Non9x Install Command for the ICE Server Service
     */
    public String getICEServiceWindowsNon9xInstallCommand()
    {
        return ICEServiceWindowsNon9xInstallCommand;
    }

    /**
     * Sets the Windows Non9x Install Command for the HTTP Server Service
     *
     * @param HTTPServiceWindowsNon9xInstallCommand the Windows Non9x Install Command for the HTTP Server Service
     */
    public void setHTTPServiceWindowsNon9xInstallCommand(String HTTPServiceWindowsNon9xInstallCommand)
    {
        this.HTTPServiceWindowsNon9xInstallCommand = HTTPServiceWindowsNon9xInstallCommand;
    }
    /**
     * Gets the Windows Non9x Install Command for the HTTP Server Service
     *
     * @return the Windows Non9x Install Command for the HTTP Server Service
     */
    public String getHTTPServiceWindowsNon9xInstallCommand()
    {
        return HTTPServiceWindowsNon9xInstallCommand;
    }

    /**
     * Sets the Windows Non9x Install Command for the Apache Tomcat Service
     *
     * @param apacheTomcatServiceWindowsNon9xInstallCommand the Windows Non9x Install Command for the Apache Tomcat Service
     */
    public void setApacheTomcatServiceWindowsNon9xInstallCommand(String apacheTomcatServiceWindowsNon9xInstallCommand)
    {
        this.apacheTomcatServiceWindowsNon9xInstallCommand = apacheTomcatServiceWindowsNon9xInstallCommand;
    }
    /**
     * Gets the Windows Non9x Install Command for the Apache Tomcat Service
     *
     * @return the Windows Non9x Install Command for the Apache Tomcat Service
     */
    public String getApacheTomcatServiceWindowsNon9xInstallCommand()
    {
        return apacheTomcatServiceWindowsNon9xInstallCommand;
    }

    /**
     * Sets the Windows Non9x Install Command for the Z3950 Bridge Service
     *
     * @param z3950BridgeWindowsNon9xInstallCommand the Windows Non9x Install Command for the Z3950 Bridge  Service
     */
    public void setZ3950BridgeWindowsNon9xInstallCommand(String z3950BridgeWindowsNon9xInstallCommand)
    {
        Z3950BridgeWindowsNon9xInstallCommand = z3950BridgeWindowsNon9xInstallCommand;
    }
    /**
     * Gets the Windows Non9x Install Command for the Z3950 Bridge Service
     *
     * @return the Windows Non9x Install Command for the Z3950 Bridge Service
     */
    public String getZ3950BridgeWindowsNon9xInstallCommand()
    {
        return Z3950BridgeWindowsNon9xInstallCommand;
    }

    /**
     * Sets the Windows Non9x Install Command for the Mandarin Bridge Service
     *
     * @param mandarinBridgeWindowsNon9xInstallCommand the Windows Non9x Install Command for the Mandarin Bridge Service
     */
    public void setMandarinBridgeWindowsNon9xInstallCommand(String mandarinBridgeWindowsNon9xInstallCommand)
    {
        this.mandarinBridgeWindowsNon9xInstallCommand = mandarinBridgeWindowsNon9xInstallCommand;
    }
    /**
     * Gets the Windows Non9x Install Command for the Mandarin Bridge Service
     *
     * @return the Windows Non9x Install Command for the Mandarin Bridge Service
     */
    public String getMandarinBridgeWindowsNon9xInstallCommand()
    {
        return mandarinBridgeWindowsNon9xInstallCommand;
    }

    /**
     * Sets the Windows Non9x Uninstall Command for the ICE Server Service
     *
     * @param ICEServiceWindowsNon9xUninstallCommand the Windows Non9x Uninstall Command for the ICE Server Service
     */
    public void setICEServiceWindowsNon9xUninstallCommand(String ICEServiceWindowsNon9xUninstallCommand)
    {
        this.ICEServiceWindowsNon9xUninstallCommand = ICEServiceWindowsNon9xUninstallCommand;
    }
    /**
     * Gets the Windows Non9x Uninstall Command for the ICE Server Service
     *
     * @return the Windows Non9x Uninstall Command for the ICE Server Service
     */
    public String getICEServiceWindowsNon9xUninstallCommand()
    {
        return ICEServiceWindowsNon9xUninstallCommand;
    }

    /**
     * Sets the Windows Non9x Uninstall Command for the HTTP Server Service
     *
     * @param HTTPServiceWindowsNon9xUninstallCommand the Windows Non9x Uninstall Command for the HTTP Server Service
     */
    public void setHTTPServiceWindowsNon9xUninstallCommand(String HTTPServiceWindowsNon9xUninstallCommand)
    {
        this.HTTPServiceWindowsNon9xUninstallCommand = HTTPServiceWindowsNon9xUninstallCommand;
    }
    /**
     * Gets the Windows Non9x Uninstall Command for the HTTP Server Service
     *
     * @return the Windows Non9x Uninstall Command for the HTTP Server Service
     */
    public String getHTTPServiceWindowsNon9xUninstallCommand()
    {
        return HTTPServiceWindowsNon9xUninstallCommand;
    }

    /**
     * Sets the Windows Non9x Uninstall Command for the Apache Tomcat Service
     *
     * @param apacheTomcatServiceWindowsNon9xUninstallCommand the Windows Non9x Uninstall Command for the Apache Tomcat Service
     */
    public void setApacheTomcatServiceWindowsNon9xUninstallCommand(String apacheTomcatServiceWindowsNon9xUninstallCommand)
    {
        this.apacheTomcatServiceWindowsNon9xUninstallCommand = apacheTomcatServiceWindowsNon9xUninstallCommand;
    }
    /**
     * Gets the Windows Non9x Uninstall Command for the Apache Tomcat Service
     *
     * @return the Windows Non9x Uninstall Command for the Apache Tomcat Service
     */
    public String getApacheTomcatServiceWindowsNon9xUninstallCommand()
    {
        return apacheTomcatServiceWindowsNon9xUninstallCommand;
    }

    /**
     * Sets the Windows Non9x Uninstall Command for the Z3950 Bridge  Service
     *
     * @param z3950BridgeWindowsNon9xUninstallCommand the Windows Non9x Uninstall Command for the Z3950 Bridge  Service
     */
    public void setZ3950BridgeWindowsNon9xUninstallCommand(String z3950BridgeWindowsNon9xUninstallCommand)
    {
        Z3950BridgeWindowsNon9xUninstallCommand = z3950BridgeWindowsNon9xUninstallCommand;
    }
    /**
     * Gets the Windows Non9x Uninstall Command for the Z3950 Bridge  Service
     *
     * @return the Windows Non9x Uninstall Command for the Z3950 Bridge  Service
     */
    public String getZ3950BridgeWindowsNon9xUninstallCommand()
    {
        return Z3950BridgeWindowsNon9xUninstallCommand;
    }

    /**
     * Sets the Windows Non9x Uninstall Command for the Mandarin Bridge Service
     *
     * @param mandarinBridgeWindowsNon9xUninstallCommand the Windows Non9x Uninstall Command for the Mandarin Bridge Service
     */
    public void setMandarinBridgeWindowsNon9xUninstallCommand(String mandarinBridgeWindowsNon9xUninstallCommand)
    {
        this.mandarinBridgeWindowsNon9xUninstallCommand = mandarinBridgeWindowsNon9xUninstallCommand;
    }
    /**
     * Gets the Windows Non9x Uninstall Command for the Mandarin Bridge Service
     *
     * @return the Windows Non9x Uninstall Command for the Mandarin Bridge Service
     */
    public String getMandarinBridgeWindowsNon9xUninstallCommand()
    {
        return mandarinBridgeWindowsNon9xUninstallCommand;
    }

    /**
     * Gets the label on the basis of which to choose the operation.
     *
     * @return the label on the basis of which to choose the operation.
     */
    public String getInstallServicesLabel() {
        return installServicesLabel;
    }
    /**
     * Sets the label on the basis of which to choose the operation.
     *
     * @param installServicesLabel the label on the basis of which to choose the operation.
     */
    public void setInstallServicesLabel(String installServicesLabel) {
        this.installServicesLabel = installServicesLabel;
    }

    /**
     * Gets the message that will be displayed any time it will be a delay at installing/uninstalling/starting/stopping a service.
     *
     * @return the busy message
     */
    public String getBusyMessage() {
        return busyMessage;
    }
    /**
     * Sets the message that will be displayed any time it will be a delay at installing/uninstalling/starting/stopping a service.
     *
     * @param busyMessage the busy message
     */
    public void setBusyMessage(String busyMessage) {
        this.busyMessage = busyMessage;
    }

    /**
     * Gets the location of the inittab file.
     *
     * @return the location of the inittab file
     */
    public String getInittabFileLocation() {
        return inittabFileLocation;
    }
    /**
     * Sets the location of the inittab file.
     *
     * @param inittabFileLocation the location of the inittab file
     */
    public void setInittabFileLocation(String inittabFileLocation) {
        this.inittabFileLocation = inittabFileLocation;
    }

    /**
     * Gets the busy message displayed when a service is uninstalled.
     *
     * @return the busy message displayed when a service is uninstalled
     */
    public String getBusyMessageAtServiceUninstall() {
        return busyMessageAtServiceUninstall;
    }
    /**
     * Sets the busy message displayed when a service is uninstalled.
     *
     * @param busyMessageAtServiceUninstall the busy message displayed when a service is uninstalled
     */
    public void setBusyMessageAtServiceUninstall(String busyMessageAtServiceUninstall) {
        this.busyMessageAtServiceUninstall = busyMessageAtServiceUninstall;
    }

    /**
     * Gets the current busy message displayed when uninstalling services.
     *
     * @return the current busy message displayed when uninstalling services
     */
    public String getCurrentServiceUninstallBusyMessage() {
        return currentServiceUninstallBusyMessage;
    }

    /**
     * Gets the message that will be displayed if a non administrator user tries to install/uninstall a service.
     *
     * @return message that will be displayed if a non administrator user tries to install/uninstall a service
     */
    public String getNotAdminMessage() {
        return notAdminMessage;
    }
    /**
     * Sets the message that will be displayed if a non administrator user tries to install/uninstall a service.
     *
     * @param notAdminMessage message that will be displayed if a non administrator user tries to install/uninstall a service
     */
    public void setNotAdminMessage(String notAdminMessage) {
        this.notAdminMessage = notAdminMessage;
    }

    /**
     * Determines if the current user is an administrator user.
     *
     * @return true if the current user is an administrator user.
     */
    public boolean getIsAdmin() {
        // isAdmin caches the answer: -1 means not yet known, 0 means no and 1 means yes. If the
        // security service fails, the value stays -1, the call reports false, and the check is
        // retried on the next call.
        if(isAdmin==-1)
        {
            try
            {
                SecurityService securityService =(SecurityService) getService("securityService");
                boolean isAdministrator = securityService.isCurrentUserAdmin();
                if(isAdministrator)
                {
                    isAdmin=1;
                }
                else
                {
                    isAdmin=0;
                }
            }
            catch(ServiceException e)
            {
                Util.processException(getServices(), this, e, "wrn");
            }
        }
        return isAdmin==1;
    }

    /**
     * Gets the instructions for the operating system upgrades for Windows enviroments. These instructions will be displayed to a non administrator user.
     *
     * @return the instructions for the operating system upgrades
     */
    public String getNotAdminServicesInstructionsWindows() {
        return notAdminServicesInstructionsWindows;
    }
    /**
     * Sets the instructions for the operating system upgrades for Windows enviroments. These instructions will be displayed to a non administrator user.
     *
     * @param notAdminServicesInstructions the instructions for the operating system upgrades
     */
    public void setNotAdminServicesInstructionsWindows(String notAdminServicesInstructions) {
        notAdminServicesInstructionsWindows = notAdminServicesInstructions;
    }

    /**
     * Gets the instructions for the operating system upgrades for Linux enviroments. These instructions will be displayed to a non administrator user.
     *
     * @return the instructions for the operating system upgrades
     */
    public String getNotAdminServicesInstructionsLinux() {
        return notAdminServicesInstructionsLinux;
    }
    /**
     * Sets the instructions for the operating system upgrades for Linux enviroments. These instructions will be displayed to a non administrator user.
     *
     * @param notAdminServicesInstructionsLinux the instructions for the operating system upgrades
     */
    public void setNotAdminServicesInstructionsLinux(String notAdminServicesInstructionsLinux) {
        this.notAdminServicesInstructionsLinux = notAdminServicesInstructionsLinux;
    }

    /**
     * Gets the instructions for the operating system upgrades. These instructions will be displayed to a non administrator user.
     *
     * @return the instructions for the operating system upgrades
     */
    public String getNotAdminServicesInstructions() {
        String instr = "";

        // The platform is re-detected here, because this may be called before any detection has
        // run.
        musePlatform = MusePlatform.detectPlatform(this);

        if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
            instr = notAdminServicesInstructionsLinux;
            String userHome = System.getProperty("user.home");

            // quoteReplacement keeps '$' and '\' in a path literal. For example, a home of
            // C:\Users\x would otherwise break the replacement.
            instr = instr.replaceAll("\\$\\{USER_HOME\\}", Matcher.quoteReplacement(userHome));
        }
         else
         {
            instr = notAdminServicesInstructionsWindows;
            instr = instr.replaceAll("\\$\\{User Name\\}", Matcher.quoteReplacement(System.getProperty("user.name")));
         }
        // ${MUSE_HOME} is replaced on every platform with the resolved absolute install location.
        instr = instr.replaceAll("\\$\\{MUSE_HOME\\}", Matcher.quoteReplacement(getServices().resolveString("$P(absoluteInstallLocation)")));
        return instr;
    }

    /**
     * Shows if we should cancel the setup process after displaying the services for a non administrator user.
     *
     * @return true if we should cancel the setup process after displaying the services for a non administrator user
     */
    public boolean isNotAdminShouldEndSetup() {
        return notAdminShouldEndSetup;
    }
    /**
     * Sets if we should cancel the setup process after displaying the services for a non administrator user.
     *
     * @param notAdminShouldEndSetup if we should cancel the setup process after displaying the services for a non administrator user
     */
    public void setNotAdminShouldEndSetup(boolean notAdminShouldEndSetup) {
        this.notAdminShouldEndSetup = notAdminShouldEndSetup;
    }

    /**
     * Gets the warnings messages set when setting the services.
     *
     * @return the warnings messages set when setting the services
     */
    public ArrayList getWarnings() {
        return warnings;
    }

    /**
     * Gets the message displayed to the administrator when the currently installed services are incompatible with the requirements.
     *
     * @return the message displayed to the administrator when the currently installed services are incompatible with the requirements.
     */
    public String getIncorrectServicesInstallationMessage() {
        return incorrectServicesInstallationMessage;
    }
    /**
     * Sets the message displayed to the administrator when the currently installed services are incompatible with the requirements.
     *
     * @param incorrectServicesInstallationMessage message displayed to the administrator when the currently installed services are incompatible with the requirements.
     */
    public void setIncorrectServicesInstallationMessage(String incorrectServicesInstallationMessage) {
        this.incorrectServicesInstallationMessage = incorrectServicesInstallationMessage;
    }

    /**
     * Gets the services script file name that launches all Muse services.
     *
     * @return the services script file name that launches all Muse services
     */
    public String getNonWindowsServicesLauncherFileName() {
        return nonWindowsServicesLauncherFileName;
    }
    /**
     * Sets the services script file name that launches all Muse services.
     *
     * @param nonWindowsServicesLauncherFileName services script file name that launches all Muse services
     */
    public void setNonWindowsServicesLauncherFileName(String nonWindowsServicesLauncherFileName) {
        this.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
    }

    /**
     * Gets the name of the local services script file name that launches all Muse services.
     *
     * @return the name of the local services script file name that launches all Muse services
     */
    public String getNonWindowsServicesLauncherAtBuildFileName() {
        return nonWindowsServicesLauncherAtBuildFileName;
    }
    /**
     * Sets the name of the local services script file name that launches all Muse services.
     *
     * @param nonWindowsServicesLauncherAtBuildFileName name of the local services script file name that launches all Muse services
     */
    public void setNonWindowsServicesLauncherAtBuildFileName(String nonWindowsServicesLauncherAtBuildFileName) {
        this.nonWindowsServicesLauncherAtBuildFileName = nonWindowsServicesLauncherAtBuildFileName;
    }

    /**
     * Gets the name of the local services script file name that stops all Muse services.
     *
     * @return the name of the local services script file name that stops all Muse services
     */
    public String getNonWindowsServicesStopperAtBuildFileName() {
        return nonWindowsServicesStopperAtBuildFileName;
    }
    /**
     * Sets the name of the local services script file name that stops all Muse services.
     *
     * @param nonWindowsServicesStopperAtBuildFileName name of the local services script file name that stops all Muse services
     */
    public void setNonWindowsServicesStopperAtBuildFileName(String nonWindowsServicesStopperAtBuildFileName) {
        this.nonWindowsServicesStopperAtBuildFileName = nonWindowsServicesStopperAtBuildFileName;
    }

    /**
     * Gets the name of the services script file name that stops all Muse services.
     *
     * @return the name of the services script file name that stops all Muse services
     */
    public String getNonWindowsServicesStopperFileName() {
        return nonWindowsServicesStopperFileName;
    }
    /**
     * Sets the name of the services script file name that stops all Muse services.
     *
     * @param nonWindowsServicesStopperFileName name of the services script file name that stops all Muse services
     */
    public void setNonWindowsServicesStopperFileName(String nonWindowsServicesStopperFileName) {
        this.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
    }

    /**
     * Gets the bottom message displayed for Muse Upgrade installation.
     *
     * @return the bottom message displayed for Muse Upgrade installation
     */
    public String getInstallServicesBottomLabel() {
        return installServicesBottomLabel;
    }
    /**
     * Sets the bottom message displayed for Muse Upgrade installation.
     *
     * @param installServicesBottomLabel bottom message displayed for Muse Upgrade installation
     */
    public void setInstallServicesBottomLabel(String installServicesBottomLabel) {
        this.installServicesBottomLabel = installServicesBottomLabel;
    }

    public String getNonWindowsServicesFileNameNew() {
        return nonWindowsServicesFileNameNew;
    }

    public void setNonWindowsServicesFileNameNew(String nonWindowsServicesFileNameNew) {
        this.nonWindowsServicesFileNameNew = nonWindowsServicesFileNameNew;
    }

    public String getNonWindowsServicesFileNameNewLink() {
        return nonWindowsServicesFileNameNewLink;
    }

    public void setNonWindowsServicesFileNameNewLink(String nonWindowsServicesFileNameNewLink) {
        this.nonWindowsServicesFileNameNewLink = nonWindowsServicesFileNameNewLink;
    }
 }
