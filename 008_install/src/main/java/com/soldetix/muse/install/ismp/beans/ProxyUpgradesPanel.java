/*
 * A wizard panel for the proxy upgrade step. On entry it fills the install location and two proxy
 * version strings into the upgradesInfo text, then overwrites an upgrades file under the install
 * location with contentForUpgradeTxtFile. build resolves the required archive paths and registers
 * each one through Util. The install location is looked up once from the
 * ProxyInstallLocationFromVPDRegistry bean and then cached. The console and AWT views read
 * upgradesInfo and upgradeText from this panel.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class ProxyUpgradesPanel extends WizardPanel {

    private String upgradesInfo = null;

    /**
     * Appended directly to the install location, so it keeps its leading slash: "C:/Muse" +
     * "/proxy/Upgrades.txt" gives "C:/Muse/proxy/Upgrades.txt".
     */
    private String upgradesFile = "/proxy/Upgrades.txt";

    private String upgradeVersionIdentifier = "* Upgrading from Muse ";

    private String iceJarFile = "/use/ice/lib/ice.jar";

    private String iceUtilJarFile = "/use/ice/lib/iceutil.jar";

    private String upgradeText = null;

    private String contentForUpgradeTxtFile = null;

    private String museInstallLocation = null;

    /**
     * The array is static, so every instance shares it, and build replaces each element in place
     * with its resolved form.
     */
    public static String[] requiredArchiveNames = new String[] { "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
            "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar", "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar" };

    public void build(WizardBuilderSupport support) {

        super.build(support);
        // Each entry has its $A(MUSE_INSTALL_HOME) variable resolved first and is then handed to
        // Util.addRequiredArchiveAsFile together with the builder support.
        for (int i = 0; i < requiredArchiveNames.length; i++) {
            requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }

    }

    public boolean queryEnter(WizardBeanEvent arg0) {

        // An empty string stands in for null so that the replaceAll calls below cannot throw.
        if (upgradesInfo == null) {
            upgradesInfo = "";
        }

        // May be null when the registry lookup failed; nothing is substituted or written then.
        String museInstallLocation = getMuseInstallLocation();
        if (museInstallLocation == null) {
            return true;
        }

        // Backslashes must go before the location is used as a replaceAll replacement, because a
        // backslash there escapes the next character: "C:\Muse" would insert "C:Muse", whereas
        // "C:/Muse" is inserted as written.
        museInstallLocation = museInstallLocation.replace('\\', '/');
        // The pattern escapes $, ( and ) so that it matches the literal token: "see
        // $(MUSE_HOME)/proxy" becomes "see C:/Muse/proxy".
        upgradesInfo = upgradesInfo.replaceAll("\\$\\(MUSE_HOME\\)", museInstallLocation);
        // Both version values come from resolveString on $W(...) references to properties of the
        // getProxyVersion bean.
        upgradesInfo = upgradesInfo.replaceAll("\\$\\(proxyVersion\\)", resolveString("$W(getProxyVersion.proxyVersion)"));
        upgradesInfo = upgradesInfo.replaceAll("\\$\\(installedProxyVersion\\)", resolveString("$W(getProxyVersion.installedProxyVersion)"));

        try {

            // truncate an existing upgrades file before writing the new content
            File currentFile = new File(museInstallLocation + this.upgradesFile);
            if (currentFile.exists()) {
                // Opening a FileOutputStream truncates the file to zero length. This matters
                // because RandomAccessFile in "rw" mode keeps the old length, so shorter new
                // content would otherwise leave stale bytes at the end.
                FileOutputStream fos = new FileOutputStream(currentFile);
                fos.write(new byte[0]);
                fos.close();
            }

            RandomAccessFile upgradeFile = new RandomAccessFile(museInstallLocation + this.upgradesFile, "rw");
            // writeBytes keeps only the low byte of each char. Any exception here, including a
            // null content string, is caught and ignored, so the file may be left empty or
            // unwritten.
            upgradeFile.writeBytes(contentForUpgradeTxtFile);
            upgradeFile.close();
        } catch (Exception e) {
        }
        // The panel is always entered, whether or not the file was written.
        return true;
    }

    public String getUpgradesInfo() {
        return upgradesInfo;
    }

    public void setUpgradesInfo(String upgradesInfo) {
        this.upgradesInfo = upgradesInfo;
    }

    public String getUpgradeText() {
        return upgradeText;
    }

    public String getUpgradesFile() {
        return upgradesFile;
    }

    public void setUpgradesFile(String upgradesFile) {
        this.upgradesFile = upgradesFile;
    }

    public String getIceJarFile() {
        return iceJarFile;
    }

    public void setIceJarFile(String iceJarFile) {
        this.iceJarFile = iceJarFile;
    }

    public String getIceUtilJarFile() {
        return iceUtilJarFile;
    }

    public void setIceUtilJarFile(String iceUtilJarFile) {
        this.iceUtilJarFile = iceUtilJarFile;
    }

    public String getUpgradeVersionIdentifier() {
        return upgradeVersionIdentifier;
    }

    public void setUpgradeVersionIdentifier(String upgradeVersionIdentifier) {
        this.upgradeVersionIdentifier = upgradeVersionIdentifier;
    }

    public String getMuseInstallLocation() {
        try {
            // The looked-up value is cached only when it is non-null, so a null result is looked
            // up again on the next call. Exceptions from the lookup or the cast are swallowed, and
            // null is returned.
            if (museInstallLocation == null) {
                ProxyInstallLocationFromVPDRegistry installLocationFromVPDRegistry = (ProxyInstallLocationFromVPDRegistry) Util
                        .getWizardBeanInstance(getWizard(), ProxyInstallLocationFromVPDRegistry.class);
                museInstallLocation = installLocationFromVPDRegistry.getInstallLocation();
            }
        } catch (Exception e) {
        }
        return museInstallLocation;
    }

    public void setCurrentICEVersion(String currentICEVersion) {
    }

    public void setInstalledICEVersion(String installedICEVersion) {
    }

    public void setUpgradeText(String upgradeText) {
        this.upgradeText = upgradeText;
    }

    public String getContentForUpgradeTxtFile() {
        return contentForUpgradeTxtFile;
    }

    public void setContentForUpgradeTxtFile(String contentForUpgradeTxtFile) {
        this.contentForUpgradeTxtFile = contentForUpgradeTxtFile;
    }

}
