/*
 * Wizard bean that, on entry, fills the install path and proxy version placeholders in
 * upgradesInfo and writes contentForUpgradeTxtFile to Upgrades.txt under the Muse install
 * location. That location is taken lazily from the ProxyInstallLocationFromVPDRegistry bean and
 * cached, and the version strings come from the getProxyVersion bean through resolveString. build
 * registers the jars listed in requiredArchiveNames.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class ProxyUpgradesPanel extends WizardPanel
{
	private String upgradesInfo = null;
	private String upgradesFile = "/proxy/Upgrades.txt";

	private String upgradeVersionIdentifier = "* Upgrading from Muse ";

	private String iceJarFile = "/use/ice/lib/ice.jar";
	private String iceUtilJarFile = "/use/ice/lib/iceutil.jar";

	private String upgradeText = null;
	private String contentForUpgradeTxtFile = null;

	private String museInstallLocation = null;
	
	/**
	 * Shared by all instances. build overwrites each entry with its resolved path, so the
	 * $A(MUSE_INSTALL_HOME) prefix is expanded only on the first build.
	 */
	public static String[] requiredArchiveNames =
	{
		"$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
		"$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
		"$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
	};
	
    public void build(WizardBuilderSupport support)
    {
        super.build( support );

		for(int i=0; i<requiredArchiveNames.length; i++) {
			requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);
			Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
		}
    }


	public boolean queryEnter(WizardBeanEvent arg0)
	{
		// A null text becomes empty so the substitutions below always have a string to work on.
		if(upgradesInfo == null)
		{
			upgradesInfo = "";
		}

		String museInstallLocation = getMuseInstallLocation();
		// Without an install location, nothing is substituted or written, and entry still
		// succeeds.
		if(museInstallLocation == null)
		{
			return true;
		}

		//use forward slashes as path separators
		museInstallLocation = museInstallLocation.replace('\\','/');

		// The substitutions change the field itself; after the first entry the placeholders are
		// gone, so later entries leave the text as it is.
		upgradesInfo = upgradesInfo.replaceAll("\\$\\(MUSE_HOME\\)",museInstallLocation);


		upgradesInfo = upgradesInfo.replaceAll("\\$\\(installedProxyVersion\\)",resolveString("$W(getProxyVersion.installedProxyVersionFormatted)"));

		upgradesInfo = upgradesInfo.replaceAll("\\$\\(proxyVersion\\)",resolveString("$W(getProxyVersion.formattedProxyVersion)"));

		try
		{
			File currentFile = new File(museInstallLocation + upgradesFile);

			// Opening a FileOutputStream cuts the existing file to zero length. RandomAccessFile
			// does not truncate, so without this step shorter new content would leave old bytes at
			// the end.
			if(currentFile.exists())
			{
				FileOutputStream fos = new FileOutputStream(currentFile);

				fos.write(new byte[0]);

				fos.close();
			}

			//write the upgrade text file contents
			RandomAccessFile upgradeFile = new RandomAccessFile(museInstallLocation + upgradesFile,"rw");
			// writeBytes keeps only the low byte of each char.
			upgradeFile.writeBytes(contentForUpgradeTxtFile);
			upgradeFile.close();
		}
		catch(Exception e)
		{

		}

		// The result is always true: any failure while writing is swallowed above and never blocks
		// the panel.
		return true;
	}


	//  Getter / Setter

	public String getUpgradesInfo()
	{
		return upgradesInfo;
	}

	public void setUpgradesInfo(String upgradesInfo)
	{
		this.upgradesInfo = upgradesInfo;
	}

	public String getUpgradeText()
	{
		return upgradeText;
	}

	public String getUpgradesFile()
	{
		return upgradesFile;
	}

	public void setUpgradesFile(String upgradeFile)
	{
		this.upgradesFile = upgradeFile;
	}


	public String getIceJarFile()
	{
		return iceJarFile;
	}

	public void setIceJarFile(String iceJarFile)
	{
		this.iceJarFile = iceJarFile;
	}


	public String getIceUtilJarFile()
	{
		return iceUtilJarFile;
	}

	public void setIceUtilJarFile(String iceUtilJarFile)
	{
		this.iceUtilJarFile = iceUtilJarFile;
	}


	public String getUpgradeVersionIdentifier()
	{
		return upgradeVersionIdentifier;
	}

	public void setUpgradeVersionIdentifier(String upgradeVersionIdentifier)
	{
		this.upgradeVersionIdentifier = upgradeVersionIdentifier;
	}

	public String getMuseInstallLocation()
	{
		try
		{
			// The location is looked up only once. A failed lookup leaves the field null, and the
			// next call tries again.
			if(museInstallLocation == null)
			{
				ProxyInstallLocationFromVPDRegistry installLocationFromVPDRegistry =
					(ProxyInstallLocationFromVPDRegistry)com.soldetix.muse.install.ismp.Util.getWizardBeanInstance(getWizard(), ProxyInstallLocationFromVPDRegistry.class);

				museInstallLocation = installLocationFromVPDRegistry.getInstallLocation();
			}
		}
		catch(Exception e)
		{
		}

		return museInstallLocation;
	}

	public void setCurrentICEVersion(String currentICEVersion)
	{
	}

	public void setInstalledICEVersion(String installedICEVersion)
	{
	}

	public void setUpgradeText(String upgradeTxt)
	{
		this.upgradeText = upgradeTxt;
	}


	public String getContentForUpgradeTxtFile()
	{
		return contentForUpgradeTxtFile;
	}


	public void setContentForUpgradeTxtFile(String contentForUpgradeTxtFile)
	{
		this.contentForUpgradeTxtFile = contentForUpgradeTxtFile;
	}

}
