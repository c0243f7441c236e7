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

public class ProxyInstallServicePanel extends WizardPanel
{
    // platform
    private MusePlatform musePlatform = null;

    private boolean foundInstalledMuseService = false;

    // the rc.local (from 'etc') update lines (non-windows only)
    private String rc_local_FileName = "";
    private String[] rc_local_update_lines = new String[0];

    // the services file name (non-windows only)
    private String nonWindowsServicesFileName = "";

    /**
     * The new name for mapping to a service run level file. (non-windows only)
     */
    private String nonWindowsServicesFileNameNew = "/etc/init.d/museproxy";

    /**
     * The relative-path link to the service run level file. (non-windows only)
     */
    private String nonWindowsServicesFileNameNewLink = "../init.d/museproxy";

    // the service file in the local directory before the build
    private String nonWindowsServicesLocalFileName = "";

    // the launcher file in the local directory before the build
    private String nonWindowsServicesLauncherAtBuildFileName = "";

    // the stopper file in the local directory before the build
    private String nonWindowsServicesStopperAtBuildFileName = "";

    // the launcher file in the local directory after the build
    private String nonWindowsServicesLauncherFileName = "";

    // the stopper file in the local directory after the build
    private String nonWindowsServicesStopperFileName = "";

    // proxy server service name
    public static final String PROXY_SERVICE_NAME = "Muse Proxy";

    // proxy server service properties
    private String ProxyServerFeatureUID = "";

    private String ProxyServiceWindowsIdentifier = "";

    private String ProxyServiceWindowsNon9xInstallCommand = "";

    private String ProxyServiceWindowsNon9xUninstallCommand = "";

    private String ProxyServiceNonWindowsIdentifier = "";

    private String ProxyServiceWindows9xCommand = "";

    private int ProxyServiceDefaultStatus = 0;

    private MuseService proxyServerMuseService = null;

    // array and map for all services
    protected MuseService[] museServices = new MuseService[0];

    protected Hashtable installServerServicesMappings = new Hashtable();

    // array of class names that will be build and used by the wizard tree
    private String[] requiredClassNames = new String[0];

    // types of setup
    public static final int MUSE_INSTALL_SERVICES = 1;

    public static final int MUSE_MODIFY_SERVICES = 2;

    public static final int MUSE_PREVIEW_SERVICES = 3;

    // current type of setup
    // this will define the behaviour for each MuseService
    private int setupType = MUSE_INSTALL_SERVICES;

    int[] selectedIndexes = new int[0];

    int numberOfOptions = 0;

    // the label for the custom services selection panel
    protected String installServicesLabel = "";

    protected String installServicesBottomLabel = "Once the upgrade finishes " +
    		"you will be able to choose which services to install \nagain.";

    // the busy message for the panel while waiting to perform operations for
    // the
    // services installation
    protected String busyMessage = "";

    private boolean detectServicesValue = false;

    private boolean detectedServices = false;

    // the inittab file used on Unix systems for run levels
    private String inittabFileLocation = "/etc/inittab";

    // busy message shown when uninstalling a Muse service
    private String busyMessageAtServiceUninstall = "Uninstalling %service_name% service. Please wait...";

    // information related to the person having Administration rights on the
    // computer
    private String notAdminMessage = "You do not have Administrator rights. " +
            "Operations involving Muse Services cannot be executed " +
            "(install/uninstall/start/stop).";

    private String notAdminServicesInstructionsWindows = "";

    private String notAdminServicesInstructionsLinux = "";

    private boolean notAdminShouldEndSetup = true; // by default the setup ends

                                                   // if the user is not an
                                                   // Administrator and installed
                                                   // services are found

    // message displayed when the incorrect services installation procedure is
    // performed.
    private String incorrectServicesInstallationMessage = null;

    protected void enteringVerification()
    {
        if (!detectedServices)
        { // not already called here
            // detect all services
            detectServicesValue = detectServices();
            detectedServices = true;
        }
    }

    // a variable which holds whether the user has administrator privileges or
    // not.
    // -1 - not checked
    // 0 - not admin
    // 1 - admin
    private int isAdmin = -1;

    private ArrayList warnings = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.installshield.wizard.WizardPanel#entered(com.installshield.wizard.WizardBeanEvent)
     */
    public boolean entered(WizardBeanEvent arg0)
    {
        boolean value = false;
        enteringVerification();
        value = detectServicesValue;
        // The flag is reset right after use so that the next entry into the panel runs detection
        // again rather than reusing a stale result.
        detectedServices = false;
        if (value == true || (warnings != null))
        {
            propertyChanged("custom_entered");
        }
        // The panel is shown when at least one service can be chosen in this setup, or when
        // detection raised warnings that need to be displayed.
        return ((value == true) || (warnings != null));
    }

    class CustomQueryExit extends Thread
    {
        CustomQueryExit(String name)
        {
            super(name);
        }

        public void run()
        {
            MuseServiceNonWindows
                    .setRcFiles(MuseServiceNonWindows.ProductService.proxy);

            if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM)
            {
                // extract the launcher and stopper files
                // these will be used for running the Muse application as a
                // service
                MuseServiceNonWindows.prepareServiceInstall(
                        ProxyInstallServicePanel.this);
            }

            boolean uninstallAllServices = true;

            // numberOfOptions and selectedIndexes come from the selection UI. Option j is selected
            // when j appears anywhere in selectedIndexes; for example, selectedIndexes = {0} with
            // numberOfOptions = 1 installs the only service.
            for (int j = 0; j < numberOfOptions; j++)
            {
                // check if the option it's not selected
                boolean found = false;
                for (int i = 0; (i < selectedIndexes.length) && !found; i++)
                {
                    if (selectedIndexes[i] == j)
                    {
                        found = true;
                    }
                }

                // set the configuration onto the MuseService items
                Integer map_index = (Integer) installServerServicesMappings
                        .get(new Integer(j));
                // Options with no entry in installServerServicesMappings are skipped, so their
                // services keep their earlier state and are not updated.
                if (map_index != null)
                {
                    int index = map_index.intValue();
                    museServices[index].installing = found;
                    if (found)
                    {
                        museServices[index].defaultStatus = 1;
                        uninstallAllServices = false;
                    }
                    else
                    {
                        // Status 2 marks an unselected service for uninstall; status 1 marks a
                        // selected one for install. These match the legal values listed in
                        // getOptionsTemplateEntries.
                        museServices[index].defaultStatus = 2;
                    }

                    // busy message for a possible uninstall of this service
                    currentServiceUninstallBusyMessage = Util.replace(
                            busyMessageAtServiceUninstall, "%service_name%",
                            museServices[index].name);

                    if (!museServices[index].installing)
                    {
                        // show the busy message while uninstalling
                        propertyChanged("start_uninstall_services_waiting");
                    }

                    // update the uninstalled or installed service
                    museServices[index].update();

                }
            }

            // clean up run levels, and other files updated by the Muse service
            // if no more Muse services are installed
            if (uninstallAllServices
                    && musePlatform == MusePlatform.NON_WINDOWS_PLATFORM)
            {
                MuseServiceNonWindows
                        .cleanUpAfterServiceUninstall(ProxyInstallServicePanel.this);
            }

            // enable next button on the last panel
            propertyChanged("enable_next_button");
            propertyChanged("finish_waiting");
            ProxyInstallServicePanel.this.propertyChanged("do_next");
            onExitRan = false;
        }
    }

    /**
     * Non-administrators leave the panel without any service operations, because those operations
     * require administrator rights.
     */
    public boolean queryExit(WizardBeanEvent arg0)
    {
        if (getIsAdmin())
        {
            return onExit(true);
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks whether the user may continue on to the next panel. Ensures a
     * non-Admin doesn't remove Services if instructed to.
     *
     * @return boolean
     */
    private boolean checkMayContinue()
    {
        if (! this.detectedServices)
        {
            this.detectServicesValue = this.detectServices();
            this.detectedServices = true;
        }

        if ( ! this.getIsAdmin() && this.notAdminShouldEndSetup)
        {
            if (musePlatform == null)
            {
                musePlatform = MusePlatform.detectPlatform(this);
            }
            if (foundInstalledMuseService)
            {
                this.detectServicesValue = true;
                this.detectedServices = true;

                // deactivate entire sub-tree
                WizardTree wt = this.getWizardTree();
                WizardBean wb = this;
                while ( (wb = wt.getNextSibling(wb)) != null)
                {
                    wb.setActive(false);
                }

                return false;
            }
        }
        return true;
    }

    public boolean queryEnter(WizardBeanEvent arg0)
    {
        // The result is ignored, so entry always proceeds; the call is made for its side effects
        // of running detection and deactivating later panels.
        checkMayContinue();

        return true;
    }

    static boolean onExitRan = false;

    String currentServiceUninstallBusyMessage;

    /**
     * onExitRan is static, so it is shared by every instance of this panel; it is set here and
     * cleared only at the end of CustomQueryExit.run. An exception inside run would leave it set,
     * and every later call would return true without doing any work.
     */
    public boolean onExit(boolean spawnThread)
    {
        // guard against running the exit logic more than once at a time
        if (onExitRan)
        {
            return true;
        }
        else
        {
            onExitRan = true;
        }

        propertyChanged("disable_next_button");

        if ( ! (this
                .getWizardPanelImpl() instanceof ProxyInstallServicePanelConsoleImpl)
                && spawnThread)
        { // GUI mode
            // GUI mode needs busy waiting icon
            Thread worker = new CustomQueryExit(
                    "ProxyInstallServicePanel::exit");
            worker.start();

            if ( !worker.isAlive())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        { // console mode
            // In console mode, or when spawnThread is false, run() is called directly on the
            // caller's thread, so all install and uninstall work finishes before this method
            // returns true.
            new CustomQueryExit("ProxyInstallServicePanel::exit").run();
        }

        return true;
    }

    public void execute(WizardBeanEvent event)
    {
        // get whether detection succeded
        boolean success = detectServices();

        // make sure all checks pass for the user so that we can continue
        // with applying the changes
        if (success && checkMayContinue())
        {
            Vector installServerServicesVector = new Vector();

            for (int i = 0; i < museServices.length; i++)
            {
                // check if the user asked for the server to be installed
                if (museServices[i].currentTreeActiveStatus)
                {
                    installServerServicesVector.add(new Integer(i));
                }
            }
            // gather data required for modifying Muse services on
            // non-Windows
            // server installation
            MuseServiceNonWindows
                    .setRcFiles(MuseServiceNonWindows.ProductService.proxy);
            if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM)
            {
                // extract the launcher and stopper files
                // these will be used for running the Muse application as a
                // service
                MuseServiceNonWindows.prepareServiceInstall(this);
            }

            // call the service to perform its job and update service status
            boolean uninstallAllServices = true;
            Iterator values = installServerServicesVector.iterator();
            while (values.hasNext())
            {
                int index = ((Integer) values.next()).intValue();
                museServices[index].update();

                // check if we uninstalled and don't have any more installed
                // services
                if ( ! museServices[index].currentUninstallTreeActiveStatus
                        && museServices[index].installedTreeActiveStatus)
                {
                    uninstallAllServices = false;
                }
            }
            // clean up run levels, and other files updated by the Muse service
            // if no more Muse services are installed
            if (uninstallAllServices
                    && musePlatform == MusePlatform.NON_WINDOWS_PLATFORM)
            {
                MuseServiceNonWindows.cleanUpAfterServiceUninstall(this);
            }
        }
    }

    // detects the current status of all Muse Services and if they are active
    // for the current type of setup
    private boolean detectServices()
    {
        // detect the operating system
        musePlatform = MusePlatform.detectPlatform(this);

        // instantiate platform specific Muse service
        if (musePlatform == MusePlatform.WINDOWS_9x_PLATFORM)
        {
            proxyServerMuseService = new MuseServiceWindows9x(this,
                    PROXY_SERVICE_NAME, // name
                    ProxyServerFeatureUID, // featureUID
                    ProxyServiceDefaultStatus, // default status
                    ProxyServiceWindowsIdentifier, // service identifier
                    ProxyServiceWindows9xCommand); // command
        }
        else if (musePlatform == MusePlatform.WINDOWS_Non_9x_PLATFORM)
        {
            proxyServerMuseService = new MuseServiceWindowsNon9x(this,
                    PROXY_SERVICE_NAME, // name
                    ProxyServerFeatureUID, // featureUID
                    ProxyServiceDefaultStatus, // default status
                    ProxyServiceWindowsIdentifier, // service identifier
                    ProxyServiceWindowsNon9xInstallCommand, // install command
                    ProxyServiceWindowsNon9xUninstallCommand); // uninstall
                                                               // command
        }
        else if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM)
        {
            // update the required file names
            MuseServiceNonWindows.nonWindowsServicesFileName = nonWindowsServicesFileName;
            MuseServiceNonWindows.nonWindowsServicesFileNameNew = nonWindowsServicesFileNameNew;
            MuseServiceNonWindows.nonWindowsServicesFileNameNewLink = nonWindowsServicesFileNameNewLink;
            MuseServiceNonWindows.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
            MuseServiceNonWindows.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
            MuseServiceNonWindows.nonWindowsServicesLocalFileName = nonWindowsServicesLocalFileName;
            MuseServiceNonWindows.nonWindowsServicesLauncherAtBuildFileName = nonWindowsServicesLauncherAtBuildFileName;
            MuseServiceNonWindows.nonWindowsServicesStopperAtBuildFileName = nonWindowsServicesStopperAtBuildFileName;
            MuseServiceNonWindows.inittabFileLocation = inittabFileLocation;
            MuseServiceNonWindows
                    .setRcFiles(MuseServiceNonWindows.ProductService.proxy);
            proxyServerMuseService = new MuseServiceNonWindows(this,
                    PROXY_SERVICE_NAME, // name
                    ProxyServerFeatureUID, // featureUID
                    ProxyServiceDefaultStatus, // default status
                    ProxyServiceNonWindowsIdentifier); // service identifier
        }

        // array of all Muse services
        museServices = new MuseService[] {proxyServerMuseService};

        // Warnings are cleared instead of recreated, so a list that getWarnings already returned
        // stays the same object. The list stays null until the first warning is raised.
        if (warnings != null)
        {
            warnings.clear();
        }
        // get the current status of all Muse Services
        for (int i = 0; i < museServices.length; i++)
        {
            // detect the server status for all Muse services
            museServices[i].detectServerStatus();
            // detect the installed tree active status for all Muse services
            museServices[i].detectInstalledTreeActiveStatus();

            // if there was a warning raised during detection for all Muse
            // services, add it to list of warnings
            if (museServices[i].getWarning() != null)
            {
                if (warnings == null)
                {
                    warnings = new ArrayList();
                }

                this.warnings.add(museServices[i].getWarning());
            }

            // detect the current tree active status for all Muse services
            // depending on the type of installation
            if (setupType == MUSE_INSTALL_SERVICES)
            {
                // detect whether the Muse service is active for the
                // current Setup
                museServices[i].detectCurrentTreeActiveStatus(true);
            }
            else if (setupType == MUSE_MODIFY_SERVICES)
            {
                // the current tree active status depends directly on the
                // installed tree active status
                museServices[i].currentTreeActiveStatus = museServices[i].installedTreeActiveStatus;
            }
            else if (setupType == MUSE_PREVIEW_SERVICES)
            {
                // detect whether the Muse service is active for the
                // current Setup
                museServices[i].detectCurrentTreeActiveStatus(false);
                // get the server status of the installed tree component
                museServices[i].currentTreeActiveStatus = museServices[i].serverStatus;
            }

        }

        // set the found installed Muse service flag and check whether any
        // service is active for the current setup
        foundInstalledMuseService = false;
        boolean activeForInstallSetup = false;
        // The loop checks every service, both for being active in this setup and for a set server
        // status.
        for (int i = 0; i < museServices.length; i++)
        {
            // the service can be selected in the current setup
            if (museServices[i].isActiveForInstallSetup()) {
                activeForInstallSetup = true;
            }
            
            if (museServices[i].serverStatus)
            {
                foundInstalledMuseService = true;
            }
        }
        if (!activeForInstallSetup) {
            return false;
        }

        // services present in the installed tree but not installed on the
        // server are not marked for installing
        for (int i = 0; i < museServices.length; i++)
        {
            // Services present in the installed tree but not running on the server are not marked
            // for installing.
            if (museServices[i].installedTreeActiveStatus
                    && !museServices[i].serverStatus)
            {
                museServices[i].installing = false;
            }
        }

        // A user-configured default status of 1 or 2 overrides the flags set above; 0 leaves them
        // unchanged.
        for (int i = 0; i < museServices.length; i++)
        {
            // overwrite with user configurable default status
            if (museServices[i].defaultStatus == 1)
            {
                museServices[i].installing = true;
            }
            else if (museServices[i].defaultStatus == 2)
            {
                museServices[i].installing = false;
            }
        }
        
        // activeForInstallSetup ok
        return true;
    }

    /* (non-Javadoc)
     * @see com.installshield.wizard.WizardPanel#build(com.installshield.wizard.WizardBuilderSupport)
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

        
        // add to the build the classes usually added by the wizard tree
        for (int i = 0; i < requiredClassNames.length; i++)
        {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }

        // Classes that are loaded only through reflection or inner classes must be added
        // explicitly so they are included in the setup archive.
        Util.addRequiredClass(this, support, Util.class.getName());
        Util.addRequiredClass(this, support,
                CustomQueryExit.class.getName());
        Util.addRequiredClass(this, support,
                MuseServiceNonWindows.MuseServiceData.class.getName());
        Util.addRequiredClass(this, support,
                MuseServiceNonWindows.ProductService.class.getName());
        Util.addRequiredClass(this, support,
                ProductInstalledCondition.class.getName());

        // add to the build the file
        try
        {
            // The local service file is resolved and packaged on every platform. A missing file is
            // reported as a warning plus a logged error, and the build continues rather than
            // failing.
            nonWindowsServicesLocalFileName = resolveString(nonWindowsServicesLocalFileName);
            if ( !new File(nonWindowsServicesLocalFileName).exists())
            {
                throw new Exception("File " + nonWindowsServicesLocalFileName +
                        " can be found for build.");
            }

            support.putResource(nonWindowsServicesLocalFileName,
                    Util.getShortPath(nonWindowsServicesLocalFileName));
            Util.checkFileExists(nonWindowsServicesLocalFileName);
        }
        catch (Exception ex)
        {
            Util.processException(getServices(),
                    this, ex, "wrn");
            support.logEvent(this,
                    "err",
                    "Cannot add the file \"" + nonWindowsServicesLocalFileName +
                            "\" to the setup archive.");
        }
    }

    /**
     * getOptionsTemplateEntries
     *
     * Muse service default status selection based-options entries
     * for each service.
     *
     * The entries are inserted only when the current setup allows the server
     * to be installed.
     */
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType)
    {
        StringBuffer sb = new StringBuffer(300);
        sb.append(" Legal values are:");

        // Muse service default status legal values listing
        sb.append("<enum>");
        sb.append("<value>0:Nothing will be selected</value>");
        sb.append("<value>1:The service will be installed</value>");
        sb.append("<value>2:The service will be uninstalled</value>");
        sb.append("</enum>");
        sb.append(" For example, to mark the service for installation, use");

        // legaValuesCommons
        sb.append("<indent>-W " + this.getBeanId() + ".");
        // Appended after the property name, this completes the example, for instance "-W
        // beanId.proxyServiceDefaultStatus=1".
        String legalValuesEnd = "=1</indent>";

        String legalValues = LocalizedFormatter.format(sb.toString(),
                new String[] {});

        // find selectable services
        int activeServicesNo = 0;
        for (int i = 0; i < museServices.length; i++)
        {
            if (museServices[i].isActiveForInstallSetup())
            {
                activeServicesNo++;
            }
        }

        // create an options template entry for each selectable service
        OptionsTemplateEntry[] optionsTemplateEntries = new OptionsTemplateEntry[activeServicesNo];
        int currentPosition = 0;

        // the proxy server service
        MuseService currentService = proxyServerMuseService;
        if (currentService != null && currentService.isActiveForInstallSetup())
        {
            String title = "Proxy Service Default Status";

            String documentation = "The default status for the Proxy Service." +
                    legalValues + "proxyServiceDefaultStatus" + legalValuesEnd;

            String option = "-W " + this.getBeanId() +
                    ".proxyServiceDefaultStatus=";
            // A valueType of 1 writes the template placeholder; any other value writes the
            // service's current default status.
            if (valueType == 1)
            {
                option += this.getOptionsFileTemplateValueStr();
            }
            else
            {
                int defaultStatus = 0;
                if (currentService != null)
                {
                    defaultStatus = currentService.defaultStatus;
                }
                option += defaultStatus;
            }

            optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(
                    title,
                    documentation,
                    option);
        }

        return optionsTemplateEntries;
    }

    // setters and getters
    public void setProxyServerFeatureUID(String ProxyServerFeatureUID)
    {
        this.ProxyServerFeatureUID = ProxyServerFeatureUID;
    }

    public String getProxyServerFeatureUID()
    {
        return(ProxyServerFeatureUID);
    }

    public void setProxyServiceWindowsIdentifier(String proxyServiceWindowsIdentifier)
    {
        ProxyServiceWindowsIdentifier = proxyServiceWindowsIdentifier;
    }

    public String getProxyServiceWindowsIdentifier()
    {
        return(ProxyServiceWindowsIdentifier);
    }

    public void setProxyServiceNonWindowsIdentifier(String proxyServiceNonWindowsIdentifier)
    {
        ProxyServiceNonWindowsIdentifier = proxyServiceNonWindowsIdentifier;
    }

    public String getProxyServiceNonWindowsIdentifier()
    {
        return(ProxyServiceNonWindowsIdentifier);
    }

    public void setProxyServiceWindows9xCommand(String proxyServiceWindows9xCommand)
    {
        ProxyServiceWindows9xCommand = proxyServiceWindows9xCommand;
    }

    public String getProxyServiceWindows9xCommand()
    {
        return(ProxyServiceWindows9xCommand);
    }

    public void setProxyServiceDefaultStatus(int proxyServiceDefaultStatus)
    {
        ProxyServiceDefaultStatus = proxyServiceDefaultStatus;
    }

    public int getProxyServiceDefaultStatus()
    {
        return(ProxyServiceDefaultStatus);
    }

    public String[] getRequiredClassNames()
    {
        return(requiredClassNames);
    }

    public void setRequiredClassNames(String[] requiredClassNames)
    {
        this.requiredClassNames = requiredClassNames;
    }

    public void setNonWindowsServicesFileName(String nonWindowsServicesFileName)
    {
        this.nonWindowsServicesFileName = nonWindowsServicesFileName;
    }

    public String getNonWindowsServicesFileName()
    {
        return(nonWindowsServicesFileName);
    }

    public void setSetupType(int setupType)
    {
        this.setupType = setupType;
    }

    public int getSetupType()
    {
        return(setupType);
    }

    public boolean isFoundInstalledMuseService()
    {
        return(foundInstalledMuseService);
    }

    public String getNonWindowsServicesLocalFileName()
    {
        return(nonWindowsServicesLocalFileName);
    }

    public void setNonWindowsServicesLocalFileName(String nonWindowsServicesLocalFileName)
    {
        this.nonWindowsServicesLocalFileName = nonWindowsServicesLocalFileName;
    }

    public String getRc_local_FileName()
    {
        return(rc_local_FileName);
    }

    public void setRc_local_FileName(String rc_local_FileName)
    {
        this.rc_local_FileName = rc_local_FileName;
    }

    public String[] getRc_local_update_lines()
    {
        return(rc_local_update_lines);
    }

    public void setRc_local_update_lines(String[] rc_local_update_lines)
    {
        this.rc_local_update_lines = rc_local_update_lines;
    }

    public void setProxyServiceWindowsNon9xInstallCommand(
            String proxyServiceWindowsNon9xInstallCommand)
    {
        ProxyServiceWindowsNon9xInstallCommand = proxyServiceWindowsNon9xInstallCommand;
    }

    public String getProxyServiceWindowsNon9xInstallCommand()
    {
        return(ProxyServiceWindowsNon9xInstallCommand);
    }

    public void setProxyServiceWindowsNon9xUninstallCommand(
            String proxyServiceWindowsNon9xUninstallCommand)
    {
        ProxyServiceWindowsNon9xUninstallCommand = proxyServiceWindowsNon9xUninstallCommand;
    }

    public String getProxyServiceWindowsNon9xUninstallCommand()
    {
        return(ProxyServiceWindowsNon9xUninstallCommand);
    }

    public String getInstallServicesLabel()
    {
        return(installServicesLabel);
    }

    public void setInstallServicesLabel(String installServicesLabel)
    {
        this.installServicesLabel = installServicesLabel;
    }

    public String getBusyMessage()
    {
        return(busyMessage);
    }

    public void setBusyMessage(String busyMessage)
    {
        this.busyMessage = busyMessage;
    }

    public String getInittabFileLocation()
    {
        return(inittabFileLocation);
    }

    public void setInittabFileLocation(String inittabFileLocation)
    {
        this.inittabFileLocation = inittabFileLocation;
    }

    public String getBusyMessageAtServiceUninstall()
    {
        return(busyMessageAtServiceUninstall);
    }

    public void setBusyMessageAtServiceUninstall(String busyMessageAtServiceUninstall)
    {
        this.busyMessageAtServiceUninstall = busyMessageAtServiceUninstall;
    }

    public String getCurrentServiceUninstallBusyMessage()
    {
        return(currentServiceUninstallBusyMessage);
    }

    public String getNotAdminMessage()
    {
        return notAdminMessage;
    }

    public void setNotAdminMessage(String notAdminMessage)
    {
        this.notAdminMessage = notAdminMessage;
    }

    public boolean getIsAdmin()
    {
        if (this.isAdmin == -1)
        {
            try
            {
                SecurityService ss = (SecurityService) this.getService("securityService");
                boolean isAdministrator = ss.isCurrentUserAdmin();
                if (isAdministrator)
                {
                    this.isAdmin = 1;
                }
                else
                {
                    this.isAdmin = 0;
                }
            }
            catch (ServiceException e)
            {
                Util.processException(getServices(),
                        this, e, "wrn");
            }
        }
        return this.isAdmin == 1 ? true : false;
    }

    public String getNotAdminServicesInstructionsWindows()
    {
        return notAdminServicesInstructionsWindows;
    }

    public void setNotAdminServicesInstructionsWindows(
            String notAdminServicesInstructions)
    {
        this.notAdminServicesInstructionsWindows = notAdminServicesInstructions;
    }

    public String getNotAdminServicesInstructionsLinux()
    {
        return notAdminServicesInstructionsLinux;
    }

    public void setNotAdminServicesInstructionsLinux(
            String notAdminServicesInstructionsLinux)
    {
        this.notAdminServicesInstructionsLinux = notAdminServicesInstructionsLinux;
    }

    public String getNotAdminServicesInstructions()
    {
        String instr="";
        // The platform is detected again here, so this method gives a correct result even before
        // detectServices has run.
        this.musePlatform = MusePlatform.detectPlatform(this);
        if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM)
        {
            instr = this.notAdminServicesInstructionsLinux;
            String userHome = System.getProperty("user.home");
            // The argument is a regular expression, so the literal "${USER_HOME}" needs escaping.
            // The replacement value is not quoted, so a '$' or '\' in the home path would be read
            // as a group reference or an escape character.
            instr = instr.replaceAll("\\$\\{USER_HOME\\}", userHome);
        }
        else
        {
            instr = this.notAdminServicesInstructionsWindows;
            instr = instr.replaceAll("\\$\\{User Name\\}", System.getProperty("user.name"));
        }

        // the install location may contain backslashes, so it is quoted
        instr = instr.replaceAll("\\$\\{MUSE_HOME\\}",
                Matcher.quoteReplacement(getServices().resolveString("$P(absoluteInstallLocation)")));
        return instr;
    }

    public boolean isNotAdminShouldEndSetup()
    {
        return notAdminShouldEndSetup;
    }

    public void setNotAdminShouldEndSetup(boolean notAdminShouldEndSetup)
    {
        this.notAdminShouldEndSetup = notAdminShouldEndSetup;
    }

    public ArrayList getWarnings()
    {
        return this.warnings;
    }

    public String getIncorrectServicesInstallationMessage()
    {
        return this.incorrectServicesInstallationMessage;
    }

    public void setIncorrectServicesInstallationMessage(
            String incorrectServicesInstallationMsg)
    {
        this.incorrectServicesInstallationMessage = incorrectServicesInstallationMsg;
    }

    public String getNonWindowsServicesLauncherFileName()
    {
        return this.nonWindowsServicesLauncherFileName;
    }

    public void setNonWindowsServicesLauncherFileName(
            String nonWindowsServicesLauncherFileName)
    {
        this.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
    }

    public String getNonWindowsServicesLauncherAtBuildFileName()
    {
        return nonWindowsServicesLauncherAtBuildFileName;
    }

    public void setNonWindowsServicesLauncherAtBuildFileName(
            String nonWindowsServicesLauncherAtBuildFileName)
    {
        this.nonWindowsServicesLauncherAtBuildFileName = nonWindowsServicesLauncherAtBuildFileName;
    }

    public String getNonWindowsServicesStopperAtBuildFileName()
    {
        return nonWindowsServicesStopperAtBuildFileName;
    }

    public void setNonWindowsServicesStopperAtBuildFileName(
            String nonWindowsServicesStopperAtBuildFileName)
    {
        this.nonWindowsServicesStopperAtBuildFileName = nonWindowsServicesStopperAtBuildFileName;
    }

    public String getNonWindowsServicesStopperFileName()
    {
        return nonWindowsServicesStopperFileName;
    }

    public void setNonWindowsServicesStopperFileName(
            String nonWindowsServicesStopperFileName)
    {
        this.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
    }

    public String getInstallServicesBottomLabel()
    {
        return this.installServicesBottomLabel;
    }

    public void setInstallServicesBottomLabel(
            String installServicesBottomLabel)
    {
        this.installServicesBottomLabel = installServicesBottomLabel;
    }

    public String getNonWindowsServicesFileNameNew()
    {
        return nonWindowsServicesFileNameNew;
    }

    public void setNonWindowsServicesFileNameNew(
            String nonWindowsServicesFileNameNew)
    {
        this.nonWindowsServicesFileNameNew = nonWindowsServicesFileNameNew;
    }

    public String getNonWindowsServicesFileNameNewLink()
    {
        return nonWindowsServicesFileNameNewLink;
    }

    public void setNonWindowsServicesFileNameNewLink(
            String nonWindowsServicesFileNameNewLink)
    {
        this.nonWindowsServicesFileNameNewLink = nonWindowsServicesFileNameNewLink;
    }
}
