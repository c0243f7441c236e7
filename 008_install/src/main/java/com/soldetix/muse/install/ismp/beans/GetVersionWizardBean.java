package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.core.ICECore;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class GetVersionWizardBean extends WizardBean {

	private String ICEVersion = "";

	private String proxyVersion = "";

	private String installedProxyVersion = null;

	private String installedIceVersion = null;

	/**
	 * Set by the first execute; every later call returns at once.
	 */
	boolean executedExecuteFunction = false;

	public void execute(WizardBeanEvent event) {
		if (executedExecuteFunction == true) {
			return;
		}
		executedExecuteFunction = true;
	}

    public void build(WizardBuilderSupport support) {
    	super.build(support);
        // Taken from the ICECore class on the installer's own class path, not from any installed
        // copy; proxyVersion below is a fixed literal.
        ICEVersion = ICECore.getVersion();

        proxyVersion = "2.6.0.0";
    }

	public String getICEVersion() {
		return ICEVersion;
	}

	public void setICEVersion(String ICEVersion) {
		this.ICEVersion = ICEVersion;
	}

	public String getProxyVersion() {
		return proxyVersion;
	}

	public void setProxyVersion(String proxyVersion) {
		this.proxyVersion = proxyVersion;
	}

	public String getInstalledProxyVersion() {
		if (installedProxyVersion != null) {
			return installedProxyVersion;
		}
		installedProxyVersion = "0.0.0.1";

		try {
			String installLocation = (String) resolveString("$W(installLocationFromVPDRegistry.installLocation)");
			File museProxyJarFile = new File(installLocation + "/proxy/lib/museproxy.jar");
			URL museProxyUrl = new URL("file:" + museProxyJarFile.getAbsolutePath());
			File iceUtilJarFile = new File(installLocation + "/proxy/lib/iceutil.jar");
			URL iceUtilUrl = new URL("file:" + iceUtilJarFile.getAbsolutePath());

			// This loader keeps the default parent, so classes visible to the installer are looked
			// up before the two jars; the ICE lookup below passes a null parent instead.
			URLClassLoader customClassLoader = new URLClassLoader(new URL[] { museProxyUrl, iceUtilUrl });

			Class museProxy = Class.forName("com.soldetix.muse.proxy.core.MuseProxy", true, customClassLoader);

			Field version = museProxy.getField("VERSION");
			// VERSION must be a public field; forName was asked to initialize the class, so its
			// static initializers have already run.
			installedProxyVersion = (String)version.get("String");
		} catch (Exception ex) {
			//ignore
		}

		return installedProxyVersion;
	}

	public String getInstalledIceVersion() {
		if (installedIceVersion != null) {
			return installedIceVersion;
		}
		installedIceVersion = "0.0.0.1";

		try {
			String installLocation = (String) resolveString("$W(installLocationFromVPDRegistry.installLocation)");
			File iceJarFile = new File(installLocation + "/use/ice/lib/ice.jar");
			File iceUtilJarFile = new File(installLocation + "/use/ice/lib/iceutil.jar");
			File commonsCliJarFile = new File(installLocation + "/use/ice/lib/commons-cli-1.0.jar");

			// A null parent means only the bootstrap loader is asked before these three jars, so
			// the installer's own ICECore, used in build, cannot shadow the installed one.
			ClassLoader customClassLoader = new URLClassLoader(new URL[] {
				iceJarFile.toURI().toURL() ,
				iceUtilJarFile.toURI().toURL(),
				commonsCliJarFile.toURI().toURL()
			}, null);

			Class museIceCore = Class.forName("com.soldetix.ice.core.ICECore", true, customClassLoader);
			Method getVersion = museIceCore.getMethod("getVersion", null);

			// getVersion is called with no arguments, and the toString of its result becomes the
			// cached installed version.
			installedIceVersion = getVersion.invoke(museIceCore, null).toString();
		}
		catch (Exception e) {
			//ignore
		}

		return installedIceVersion;
	}

}
