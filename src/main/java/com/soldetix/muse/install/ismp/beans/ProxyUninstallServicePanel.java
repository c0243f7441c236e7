/*
 * Wizard bean that finds the Muse Proxy service for the current platform and removes it during
 * uninstall. detectServices builds a platform-specific MuseService from the configured identifiers
 * and commands, queries its status and reports whether it is active for this uninstall; entered
 * uses that result to decide whether the panel shows. queryExit, which exited also calls, runs the
 * removal at most once through customQueryExit, while execute runs it directly. For a non-admin
 * user facing a running service, the panel is shown and every bean after it is deactivated.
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

public class ProxyUninstallServicePanel extends WizardPanel {
	// Platform type based on the constants defines in MusePlatform
	private MusePlatform musePlatform = null;


	// Whether a MuseService was found that is active for the uninstall setup
	private boolean foundInstalledMuseService = false;


	// If the Non Windows platform is detected it is the rc.local file location
	private String rc_local_FileName = "";

	// update line for the rc.local file
	private String[] rc_local_update_lines = new String[0];

	/**
	 * File names for non-Windows hosts; detectServices copies them into static fields of
	 * MuseServiceNonWindows before building the service.
	 */
	private String nonWindowsServicesFileName = "";

	private String nonWindowsServicesLauncherFileName = "";

	private String nonWindowsServicesStopperFileName = "";

	/**
	 * Constant for the service for Muse Proxy.
	 */
	public static final String PROXY_SERVICE_NAME = "Muse Proxy";
	
	/**
	 * Identifiers and commands set through the bean setters and passed as they are to the
	 * MuseService constructor chosen in detectServices; each platform branch uses its own subset.
	 */
	private String ProxyServerFeatureUID = "";
	private String ProxyServiceWindowsIdentifier = "";
	private String ProxyServiceWindowsNon9xInstallCommand = "";
	private String ProxyServiceWindowsNon9xUninstallCommand = "";
	
	private String ProxyServiceNonWindowsIdentifier = "";
	
	private String ProxyServiceWindows9xCommand = "";

	// MuseService objects for services on this machine
	private MuseService proxyServerMuseService = null;
	
	/**
	 * Rebuilt on every detectServices call; in the shown code it holds exactly the one proxy
	 * service.
	 */
	protected MuseService[] museServices = new MuseService[0];

	// class names which are used.
	private String[] requiredClassNames = new String[0];
	
	protected String uninstallServicesLabel = "";
	
	protected String busyMessage = "";
	
	// cached result of the entering verification
	private boolean enteringVerificationValue = false;
	
	/**
	 * enteringVerificationPerformed marks enteringVerificationValue as current; checkMayContinue
	 * also sets both, to force the panel to show.
	 */
	private boolean enteringVerificationPerformed = false;
	
	/**
	 * detectServices runs only when no cached result exists, so a value forced by checkMayContinue
	 * is used as is.
	 */
	protected void enteringVerification() {
		if( !enteringVerificationPerformed) {
			enteringVerificationPerformed = true;
			enteringVerificationValue = detectServices();
		}
	}
	
	public boolean entered( WizardBeanEvent evt ) {
		boolean value = false;
		enteringVerification();	
		value = enteringVerificationValue;		
		// Clearing the flag after reading makes the next entry detect again, so a forced result
		// from checkMayContinue counts for one entry only.
		enteringVerificationPerformed = false;
		if(value) {
			propertyChanged("custom_entered");
		}
		return value;
	}

	public boolean queryExit(WizardBeanEvent evt) {
		// Non-admin users leave without any removal attempt. For admins, Next stays disabled while
		// the services are removed and is enabled again once customQueryExit returns.
		if(getIsAdmin()) {
			propertyChanged("disable_next_button");
			boolean value = customQueryExit( evt );
			propertyChanged("enable_next_button");
			return value;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Returns false only when some service reports a running server and the user is not an
	 * administrator. In that case it caches true for entered, so this panel shows, and deactivates
	 * every following sibling in the wizard tree so the wizard cannot go past it.
	 */
	private boolean checkMayContinue() {
		if (musePlatform == null) {
			musePlatform = MusePlatform.detectPlatform(this);
		}
		// This also refreshes serverStatus for the loop below; detectServices detects the platform
		// again on its own.
		detectServices();
		boolean anyServiceInstalled = false;
		for(int i=museServices.length-1; i>=0; i--) {
			if(museServices[i].serverStatus) {
				anyServiceInstalled = true;
				break;
			}
		}
		if(anyServiceInstalled && !getIsAdmin()) {
			// disable all beans after this one
			enteringVerificationValue = true;
			enteringVerificationPerformed = true;
			WizardTree wt = getWizardTree();
			WizardBean wb = this;
			for(wb = wt.getNextSibling(wb); wb != null; wb = wt.getNextSibling(wb)) {
				wb.setActive(false);
			}
			return false;
		}
		else {
			return true;
		}
	}
	
	public boolean queryEnter(WizardBeanEvent evt) {
		// The call is made for its side effects on the entry cache and on the later beans.
		checkMayContinue();
		return super.queryEnter(evt);
	}
	
	/**
	 * This guard keeps the services from being removed twice, since queryExit is reached both on
	 * leaving the panel and from exited.
	 */
	private boolean customQueryExitRan = false;
	
	public boolean customQueryExit( WizardBeanEvent e ) {
		if(customQueryExitRan) {
			return true;
		}
		customQueryExitRan = true;
		uninstallCurrentServices();
		return true;
	}
	

	public void execute(WizardBeanEvent event) {
		// Because of short-circuiting, checkMayContinue (which deactivates later beans for
		// non-admins) runs only when detection found an active service.
		if (detectServices() && checkMayContinue()) {
			uninstallCurrentServices();
		} else {
			return;
		}
	}

	public void exited(WizardBeanEvent evt) {
		// Null is passed because customQueryExit does not use its event. After a normal exit, the
		// guard makes this call do nothing more.
		queryExit(null);
	}
	
	private void uninstallCurrentServices() {
		// uninstall
		for (int i = 0; i < museServices.length; i++) {
			// Only services selected for this uninstall are changed.
			if (museServices[i].isActiveForUninstallSetup()) {
				museServices[i].installing = false;
				museServices[i].update();
			}
		}
		
		// Clean up if Non Windows and all services are marked to uninstall in the current setup.
		boolean uninstallAllServices = true;
		
		for (int i = 0; i < museServices.length; i++) {
			if (!museServices[i].currentUninstallTreeActiveStatus) {
				uninstallAllServices = false;
				break;
			}
		}
		
		if (uninstallAllServices && musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
			MuseServiceNonWindows.setRcFiles(MuseServiceNonWindows.ProductService.proxy);
			MuseServiceNonWindows.cleanUpAfterServiceUninstall(this);
		}
	}

	protected boolean detectServices() {
		// The platform is detected again on every call rather than reused from the field.
		musePlatform = MusePlatform.detectPlatform(this);

		//need to set the commands for 9x platforms, or the non9x names of the services
		if (musePlatform == MusePlatform.WINDOWS_9x_PLATFORM) {
			proxyServerMuseService = new MuseServiceWindows9x(this, PROXY_SERVICE_NAME, ProxyServerFeatureUID,
			                                                  0, ProxyServiceWindowsIdentifier,
			                                                  ProxyServiceWindows9xCommand);
		} else if (musePlatform == MusePlatform.WINDOWS_Non_9x_PLATFORM) {
			proxyServerMuseService = new MuseServiceWindowsNon9x(this, PROXY_SERVICE_NAME, ProxyServerFeatureUID,
			                                                     0, ProxyServiceWindowsIdentifier,
			                                                     ProxyServiceWindowsNon9xInstallCommand,
			                                                     ProxyServiceWindowsNon9xUninstallCommand);
		} else if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
			// Set the required static variables for MuseServiceNonWindows
			MuseServiceNonWindows.nonWindowsServicesFileName = nonWindowsServicesFileName;
			MuseServiceNonWindows.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
			MuseServiceNonWindows.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
			MuseServiceNonWindows.inittabFileLocation = inittabFileLocation;
			MuseServiceNonWindows.setRcFiles(MuseServiceNonWindows.ProductService.proxy);
			// The static settings are assigned first, so they are already in place when this
			// service is constructed and later queried.
			proxyServerMuseService = new MuseServiceNonWindows(this, PROXY_SERVICE_NAME, ProxyServerFeatureUID,
			                                                   0, ProxyServiceNonWindowsIdentifier);
		}

		museServices = new MuseService[] {
			proxyServerMuseService
			};
		// The three detect calls fill the status fields that checkMayContinue (serverStatus) and
		// uninstallCurrentServices (currentUninstallTreeActiveStatus) read later.
		for (int i = 0; i < museServices.length; i++) {
			museServices[i].detectServerStatus();
			museServices[i].detectInstalledTreeActiveStatus();
			museServices[i].detectCurrentUninstallTreeActiveStatus();
		}
		
		foundInstalledMuseService = false;
		
		// The loop stops at the first service active for this uninstall; the same flag is exposed
		// by isFoundInstalledMuseService.
		for (int i = 0; i < museServices.length && foundInstalledMuseService == false; i++) {
			if (museServices[i].isActiveForUninstallSetup()) {
				foundInstalledMuseService = true;
			}
		}

		if (foundInstalledMuseService == false) {
			return false;
		}

		return true;
	}
	
    /**
     * Registers the services and classes required by this bean.
     */
    public void build(WizardBuilderSupport support)
    {
        super.build(support);
        // Each named service is registered for the built installer, then ProductInstalledCondition
        // and every configured class name are added through Util.
        support.putRequiredService("registryService");
        support.putRequiredService("productService");
        support.putRequiredService("win32RegistryService");
        support.putRequiredService("securityService");
        support.putRequiredService("fileService");
        support.putRequiredService("systemUtilService");
        
		Util.addRequiredClass(this, support, ProductInstalledCondition.class.getName());
		for(int i=0; i<requiredClassNames.length; i++) {
			Util.addRequiredClass(this, support, requiredClassNames[i]);
		}
    }

	public void setProxyServerFeatureUID(String ProxyServerFeatureUID) {
		this.ProxyServerFeatureUID = ProxyServerFeatureUID;
	}

	public String getProxyServerFeatureUID() {
		return ProxyServerFeatureUID;
	}

	public void setProxyServiceWindowsIdentifier(String proxyServiceWindowsIdentifier) {
		ProxyServiceWindowsIdentifier = proxyServiceWindowsIdentifier;
	}

	public String getProxyServiceWindowsIdentifier() {
		return ProxyServiceWindowsIdentifier;
	}

	public void setProxyServiceNonWindowsIdentifier(String proxyServiceNonWindowsIdentifier) {
		ProxyServiceNonWindowsIdentifier = proxyServiceNonWindowsIdentifier;
	}

	public String getProxyServiceNonWindowsIdentifier() {
		return ProxyServiceNonWindowsIdentifier;
	}

	public void setProxyServiceWindows9xCommand(String proxyServiceWindows9xCommand) {
		ProxyServiceWindows9xCommand = proxyServiceWindows9xCommand;
	}

	public String getProxyServiceWindows9xCommand() {
		return ProxyServiceWindows9xCommand;
	}
	public String[] getRequiredClassNames() {
		return requiredClassNames;
	}

	public void setRequiredClassNames(String[] requiredClassNames) {
		this.requiredClassNames = requiredClassNames;
	}

	public void setNonWindowsServicesFileName(String nonWindowsServicesFileName) {
		this.nonWindowsServicesFileName = nonWindowsServicesFileName;
	}

	public String getNonWindowsServicesFileName() {
		return nonWindowsServicesFileName;
	}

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

	public void setProxyServiceWindowsNon9xInstallCommand(String proxyServiceWindowsNon9xInstallCommand) {
		ProxyServiceWindowsNon9xInstallCommand = proxyServiceWindowsNon9xInstallCommand;
	}

	public String getProxyServiceWindowsNon9xInstallCommand() {
		return ProxyServiceWindowsNon9xInstallCommand;
	}

	public void setProxyServiceWindowsNon9xUninstallCommand(String proxyServiceWindowsNon9xUninstallCommand) {
		ProxyServiceWindowsNon9xUninstallCommand = proxyServiceWindowsNon9xUninstallCommand;
	}

	public String getProxyServiceWindowsNon9xUninstallCommand() {
		return ProxyServiceWindowsNon9xUninstallCommand;
	}

	public String getUninstallServicesLabel() {
		return uninstallServicesLabel;
	}

	public void setUninstallServicesLabel(String uninstallServicesLabel) {
		this.uninstallServicesLabel = uninstallServicesLabel;
	}

	public String getBusyMessage() {
		return busyMessage;
	}

	public void setBusyMessage(String busyMessage) {
		this.busyMessage = busyMessage;
	}
	
	/**
	 * Default for non-Windows hosts; it is copied to MuseServiceNonWindows on every detection.
	 */
	public String inittabFileLocation = "/etc/inittab";

	public String getInittabFileLocation() {
		return inittabFileLocation;
	}

	public void setInittabFileLocation(String inittabFileLocation) {
		this.inittabFileLocation = inittabFileLocation;
	}

	private String notAdminMessage = "You do not have Administrator rights. Operations involving Muse Services " +
		"cannot be executed (install/uninstall/start/stop).";
	
	public String getNotAdminMessage() {
		return notAdminMessage;
	}
	
	public void setNotAdminMessage(String notAdminMessage) {
		this.notAdminMessage = notAdminMessage;
	}
	
	/**
	 * isAdmin is a three-state cache: -1 not yet known, 1 admin, 0 not admin. If the security
	 * service throws, it stays -1, so this call returns false and the next call asks again.
	 */
	private int isAdmin = -1;
	public boolean getIsAdmin() {
		if(isAdmin == -1) {
			try {
				SecurityService securityService = (SecurityService) getService("securityService");
				boolean isAdministrator = securityService.isCurrentUserAdmin();
				if(isAdministrator) {
					isAdmin = 1;
				}
				else {
					isAdmin = 0;
				}
			}
			catch(ServiceException e) {
				Util.processException(getServices(), this, e, "wrn");
			}
		}
		return isAdmin == 1;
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
	 * Picks the text for the detected platform and fills its placeholders. For example, the Linux
	 * text "Edit ${USER_HOME}/.profile" with user.home /home/u becomes "Edit /home/u/.profile".
	 * ${MUSE_HOME} is replaced on both platforms.
	 */
	public String getNotAdminServicesInstructions() {
		String instr = "";
		musePlatform = MusePlatform.detectPlatform(this);
		if(musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
			instr = notAdminServicesInstructionsLinux;
			String userHome = System.getProperty("user.home");
			instr = instr.replaceAll("\\$\\{USER_HOME\\}", Matcher.quoteReplacement(userHome));
		}
		else {
			instr = notAdminServicesInstructionsWindows;
			instr = instr.replaceAll("\\$\\{User Name\\}", Matcher.quoteReplacement(System.getProperty("user.name")));
		}
		// paths may contain '\' or '$', which must not be taken as replacement syntax
		instr = instr.replaceAll("\\$\\{MUSE_HOME\\}", Matcher.quoteReplacement(getServices().resolveString("$P(absoluteInstallLocation)")));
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
}
