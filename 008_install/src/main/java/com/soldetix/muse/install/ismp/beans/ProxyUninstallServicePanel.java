/*
 * Finds the installed proxy server service for the current platform and removes it as an
 * InstallShield wizard panel. detectServices builds one platform-specific MuseService (Windows 9x,
 * Windows non-9x or non-Windows) from the configured identifiers and commands, then asks it for
 * its status. The AWT view's entering() and this panel's entered() share that detection through a
 * cached result. queryExit, exited and execute all lead to uninstallCurrentServices, guarded so
 * the Next path runs it only once. A non-administrator facing an installed service has every later
 * bean deactivated.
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

/**
 * This <code>ProxyUninstallServicePanel</code> is responsible for the uninstall of
 * the current Proxy services:
 * <ul>
 * <li>Proxy Server.</li>
 * </ul>
 */
public class ProxyUninstallServicePanel extends WizardPanel {

  /**
   * Set by MusePlatform.detectPlatform and compared with its constants; it is reassigned on every
   * detectServices call.
   */
  private MusePlatform musePlatform = null;
  /**
   * Result of the last detectServices scan: true once any service is active for uninstall setup.
   */
  private boolean foundInstalledMuseService = false;

  private String rc_local_FileName = "";
  private String[] rc_local_update_lines = new String[0];
  /**
   * These three names are copied into static fields of MuseServiceNonWindows in detectServices, so
   * a value set here takes effect only when detection runs on a non-Windows platform.
   */
  private String nonWindowsServicesFileName = "";
  private String nonWindowsServicesLauncherFileName = "";
  private String nonWindowsServicesStopperFileName = "";

  public static final String PROXY_SERVICE_NAME = "Proxy Server";
  /**
   * Passed as the feature UID to whichever MuseService detectServices creates.
   */
  private String ProxyServerFeatureUID = "";

  /**
   * Shared by both Windows service variants; the non-Windows variant uses
   * ProxyServiceNonWindowsIdentifier instead.
   */
  private String ProxyServiceWindowsIdentifier = "";
  private String ProxyServiceWindowsNon9xInstallCommand = "";
  private String ProxyServiceWindowsNon9xUninstallCommand = "";

  private String ProxyServiceNonWindowsIdentifier = "";

  private String ProxyServiceWindows9xCommand = "";

  private MuseService proxyServerMuseService = null;

  /**
   * Read directly by the AWT view when it lists services; it is empty until detectServices has run
   * and holds one element afterwards.
   */
  protected MuseService[] museServices = new MuseService[0];

  /**
   * Each name is registered with the builder in build(), in addition to ProductInstalledCondition.
   */
  private String[] requiredClassNames = new String[0];

  protected String uninstallServicesLabel = "";
  protected String busyMessage = "";

  // cached result of detectServices(), set by enteringVerification() or checkMayContinue()
  private boolean enteringVerificationValue = false;
  /**
   * Guard so that detection runs once between the view's entering() and this panel's entered();
   * entered() clears it again.
   */
  private boolean enteringVerificationPerformed = false;

  /**
   * Copied into MuseServiceNonWindows.inittabFileLocation during non-Windows detection.
   */
  public String inittabFileLocation = "/etc/inittab";

  private String notAdminMessage = "You do not have Administrator rights. Operations involving Muse Services cannot be executed (install/uninstall/start/stop).";

  private String notAdminServicesInstructionsWindows = "";
  private String notAdminServicesInstructionsLinux = "";

  /**
   * Runs detectServices only when no result is cached yet. The AWT view calls this inside its busy
   * message, so the later call from entered() reuses that result instead of detecting a second
   * time.
   */
  protected void enteringVerification() {

    if (!enteringVerificationPerformed) {
      enteringVerificationPerformed = true;
      this.enteringVerificationValue = detectServices();
    }
  }

  /**
   * Returns the cached detection result and clears the guard, so the next visit to the panel
   * detects again. On true it fires custom_entered, which makes the view list the services it
   * found.
   */
  public boolean entered(WizardBeanEvent event) {

    boolean value = false;
    enteringVerification();

    value = enteringVerificationValue;
    enteringVerificationPerformed = false;

    if (value) {
      propertyChanged("custom_entered");
    }

    return value;
  }

  /**
   * For an administrator, Next is disabled while the uninstall runs and enabled again afterwards.
   * A non-administrator leaves without any uninstall. customQueryExit returns true on both of its
   * paths, so this method always returns true.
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
   * Returns false, and deactivates the following beans, if a service is
   * installed and the current user is not an administrator.
   */
  private boolean checkMayContinue() {

    // Detects the platform only if it is unknown, although detectServices below assigns it again.
    if (musePlatform == null) {
      musePlatform = MusePlatform.detectPlatform(this);
    }

    // The boolean result is ignored here; only each service's serverStatus decides the check.
    detectServices();

    boolean anyServiceInstalled = false;
    for (int i = museServices.length - 1; i >= 0; i--) {
      if (museServices[i].serverStatus) {
        anyServiceInstalled = true;
        break;
      }
    }

    // Example: the proxy service is installed and the user is not an administrator. The cached
    // value is forced to true so entered() still shows this panel, and every later sibling is
    // deactivated.
    if (anyServiceInstalled && !getIsAdmin()) {

      // finishes checks once and for all, since this prompt will end up screen
      enteringVerificationValue = true;
      enteringVerificationPerformed = true;

      // disable next beans, to disable NEXT button
      WizardTree wt = getWizardTree();
      WizardBean wb = this;
      // Walks the siblings that follow this bean in tree order; beans before it stay active.
      for (wb = wt.getNextSibling(wb); wb != null; wb = wt.getNextSibling(wb)) {
        wb.setActive(false);
      }

      return false;
    }

    return true;
  }

  public boolean queryEnter(WizardBeanEvent event) {
    // Called for its side effects only; super.queryEnter alone decides whether the panel is
    // entered.
    checkMayContinue();
    return super.queryEnter(event);
  }

  /**
   * Makes customQueryExit uninstall at most once per panel instance, because queryExit runs on
   * Next and again from exited().
   */
  private boolean customQueryExitRan = false;

  public boolean customQueryExit(WizardBeanEvent event) {
    if (customQueryExitRan) {
      return true;
    }
    customQueryExitRan = true;

    uninstallCurrentServices();
    return true;
  }

  /**
   * Does nothing unless detection finds a service active for uninstall and checkMayContinue allows
   * it. This path does not consult or set customQueryExitRan.
   */
  public void execute(WizardBeanEvent event) {

    if (!detectServices()) {
      return;
    }
    if (this.checkMayContinue()) {
      uninstallCurrentServices();
    } else {
      return;
    }

  }

  public void exited(WizardBeanEvent event) {
    // Passes a null event; customQueryExit never reads it, and the customQueryExitRan guard makes
    // this a no-op once the uninstall has already run.
    queryExit(null);
  }

  private void uninstallCurrentServices() {

    // Only services active for uninstall setup are touched; each gets installing cleared before
    // update() is called.
    for (int i = 0; i < museServices.length; i++) {
      if (museServices[i].isActiveForUninstallSetup()) {
        museServices[i].installing = false;
        museServices[i].update();
      }
    }

    // True only if every service's currentUninstallTreeActiveStatus is true. With the single proxy
    // service this equals that service's flag.
    boolean uninstallAllServices = true;
    for (int i = 0; i < museServices.length; i++) {
      if (museServices[i].currentUninstallTreeActiveStatus == false) {
        uninstallAllServices = false;
        break;
      }
    }

    /* clean-up rc2.d, rc.local, etc. only after all services were uninstalled */
    if (uninstallAllServices && musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
      // The rc-file selection is static state on MuseServiceNonWindows, so the proxy files are
      // selected again right before the shared cleanup runs.
      MuseServiceNonWindows.setRcFiles(MuseServiceNonWindows.ProductService.proxy);
      MuseServiceNonWindows.cleanUpAfterServiceUninstall(this);
    }
  }

  /**
   * Rebuilds museServices from the current platform and the configured properties, queries each
   * service's status, and returns true if at least one service is active for uninstall setup.
   */
  protected boolean detectServices() {

    musePlatform = MusePlatform.detectPlatform(this);

    if (musePlatform == MusePlatform.WINDOWS_9x_PLATFORM) {
      proxyServerMuseService = new MuseServiceWindows9x(this, PROXY_SERVICE_NAME,
                                                        ProxyServerFeatureUID,
                                                        0,
                                                        ProxyServiceWindowsIdentifier,
                                                        ProxyServiceWindows9xCommand);
    } else if (musePlatform == MusePlatform.WINDOWS_Non_9x_PLATFORM) {
      proxyServerMuseService = new MuseServiceWindowsNon9x(this, PROXY_SERVICE_NAME,
                                                           ProxyServerFeatureUID,
                                                           0,
                                                           ProxyServiceWindowsIdentifier,
                                                           ProxyServiceWindowsNon9xInstallCommand,
                                                           ProxyServiceWindowsNon9xUninstallCommand);
    } else if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {

      // Use names as provided by developer (set) in Setup Designer properties
      MuseServiceNonWindows.nonWindowsServicesFileName = this.nonWindowsServicesFileName;
      MuseServiceNonWindows.nonWindowsServicesLauncherFileName = this.nonWindowsServicesLauncherFileName;
      MuseServiceNonWindows.nonWindowsServicesStopperFileName = this.nonWindowsServicesStopperFileName;

      // The inittab path is also static on MuseServiceNonWindows and must be set before the
      // service is built.
      MuseServiceNonWindows.inittabFileLocation = this.inittabFileLocation;

      MuseServiceNonWindows.setRcFiles(MuseServiceNonWindows.ProductService.proxy);

      proxyServerMuseService = new MuseServiceNonWindows(this, PROXY_SERVICE_NAME,
                                                         ProxyServerFeatureUID,
                                                         0,
                                                         ProxyServiceNonWindowsIdentifier);
    }

    // Replaced on each call, so the view always sees the services from the latest detection.
    museServices = new MuseService[] {
        proxyServerMuseService };

    // Detect service status, and set default tree active/inactive values.
    for (int i = 0; i < museServices.length; i++) {
      museServices[i].detectServerStatus();
      museServices[i].detectInstalledTreeActiveStatus();
      museServices[i].detectCurrentUninstallTreeActiveStatus();
    }

    foundInstalledMuseService = false;

    // Stops at the first service that is active for uninstall setup.
    for (int i = 0; i < museServices.length && !foundInstalledMuseService; i++) {
      if (museServices[i].isActiveForUninstallSetup()) {
        foundInstalledMuseService = true;
      }
    }

    if (!foundInstalledMuseService) {
      return false;
    }

    return true;
  }

  /**
   * Declares the wizard services this panel needs at run time. It then registers
   * ProductInstalledCondition and every configured class name through Util.addRequiredClass.
   */
  public void build(WizardBuilderSupport support) {
    super.build(support);

    support.putRequiredService("registryService");
    support.putRequiredService("productService");
    support.putRequiredService("win32RegistryService");
    support.putRequiredService("securityService");
    support.putRequiredService("fileService");
    support.putRequiredService("systemUtilService");

    // Add support for the required classes and services:
    Util.addRequiredClass(this, support, ProductInstalledCondition.class.getName());

    for (int i = 0; i < requiredClassNames.length; i++) {
      Util.addRequiredClass(this, support, requiredClassNames[i]);
    }
  }

  // the setter and getters
  public void setProxyServerFeatureUID(String ProxyServerFeatureUID) {
    this.ProxyServerFeatureUID = ProxyServerFeatureUID;
  }

  public String getProxyServerFeatureUID() {
    return ProxyServerFeatureUID;
  }

  public void setProxyServiceWindowsIdentifier(String proxyServiceWindowsIdentifier) {
    this.ProxyServiceWindowsIdentifier = proxyServiceWindowsIdentifier;
  }

  public String getProxyServiceWindowsIdentifier() {
    return ProxyServiceWindowsIdentifier;
  }

  public void setProxyServiceNonWindowsIdentifier(String proxyServiceNonWindowsIdentifier) {
    this.ProxyServiceNonWindowsIdentifier = proxyServiceNonWindowsIdentifier;
  }

  public String getProxyServiceNonWindowsIdentifier() {
    return ProxyServiceNonWindowsIdentifier;
  }

  public void setProxyServiceWindows9xCommand(String proxyServiceWindows9xCommand) {
    this.ProxyServiceWindows9xCommand = proxyServiceWindows9xCommand;
  }

  public String getProxyServiceWindows9xCommand() {
    return ProxyServiceWindows9xCommand;
  }

  // RequiredClassNames (such as ProductInstalledCondition)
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
    return this.foundInstalledMuseService;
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
    this.ProxyServiceWindowsNon9xInstallCommand = proxyServiceWindowsNon9xInstallCommand;
  }

  public String getProxyServiceWindowsNon9xInstallCommand() {
    return ProxyServiceWindowsNon9xInstallCommand;
  }

  public void setProxyServiceWindowsNon9xUninstallCommand(String proxyServiceWindowsNon9xUninstallCommand) {
    this.ProxyServiceWindowsNon9xUninstallCommand = proxyServiceWindowsNon9xUninstallCommand;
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
    return this.busyMessage;
  }

  public void setBusyMessage(String busyMessage) {
    this.busyMessage = busyMessage;
  }

  public String getInittabFileLocation() {
    return inittabFileLocation;
  }

  public void setInittabFileLocation(String inittabFileLocation) {
    this.inittabFileLocation = inittabFileLocation;
  }

  public String getNotAdminMessage() {
    return notAdminMessage;
  }

  public void setNotAdminMessage(String notAdminMessage) {
    this.notAdminMessage = notAdminMessage;
  }

  // -1 = not checked, 1 = true, 0 = false
  private int isAdmin = -1;

  /**
   * Asks the security service once and caches 1 or 0. If a ServiceException occurs, it is reported
   * as a warning, isAdmin stays -1, and the method returns false; the next call queries the
   * service again.
   */
  public boolean getIsAdmin() {
    if (isAdmin == -1) {
      try {
        SecurityService securityService = (SecurityService) getService("securityService");
        boolean isAdministrator = securityService.isCurrentUserAdmin();
        if (isAdministrator) {
          isAdmin = 1;
        } else {
          isAdmin = 0;
        }
      } catch (ServiceException e) {
        Util.processException(getServices(), this, e, "wrn");
      }
    }

    return isAdmin == 1;
  }

  public String getNotAdminServicesInstructionsWindows() {
    return notAdminServicesInstructionsWindows;
  }

  public void setNotAdminServicesInstructionsWindows(String notAdminServicesInstructions) {
    this.notAdminServicesInstructionsWindows = notAdminServicesInstructions;
  }

  public String getNotAdminServicesInstructionsLinux() {
    return notAdminServicesInstructionsLinux;
  }

  public void setNotAdminServicesInstructionsLinux(String notAdminServicesInstructionsLinux) {
    this.notAdminServicesInstructionsLinux = notAdminServicesInstructionsLinux;
  }

  /**
   * Picks the Linux or the Windows instruction text by platform and fills in its placeholders. The
   * placeholders are matched as regular expressions with "$" and the braces escaped.
   */
  public String getNotAdminServicesInstructions() {
    String instr = "";

    musePlatform = MusePlatform.detectPlatform(this);

    if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
      instr = notAdminServicesInstructionsLinux;

      String userHome = System.getProperty("user.home");
      // Replaces every literal ${USER_HOME} with the user.home system property.
      instr = instr.replaceAll("\\$\\{USER_HOME\\}", userHome);

    } else {
      instr = notAdminServicesInstructionsWindows;

      // Replaces every literal ${User Name} with the user.name system property.
      instr = instr.replaceAll("\\$\\{User Name\\}", System.getProperty("user.name"));
    }

    // quoteReplacement keeps "\" and "$" in the resolved install path literal. For example, a
    // resolved C:\Muse is inserted as C:\Muse rather than read as escape sequences.
    instr = instr.replaceAll("\\$\\{MUSE_HOME\\}",
        Matcher.quoteReplacement(getServices().resolveString("$P(absoluteInstallLocation)")));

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
