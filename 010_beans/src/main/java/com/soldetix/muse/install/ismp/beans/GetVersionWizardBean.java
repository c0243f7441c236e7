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
     * Set on the first execute call so that later calls return at once; execute does nothing else.
     */
    boolean executedExecuteFunction = false;

    public void execute(WizardBeanEvent wizardBeanEvent) {
        if(executedExecuteFunction == true)
          return;
        executedExecuteFunction = true;
    }

    public void build(WizardBuilderSupport support) {
        super.build(support);
        
        // Runs when the installer is built, so it records the ICE classes available to the builder
        // rather than anything on the target machine.
        ICEVersion = ICECore.getVersion();
        proxyVersion = "2.5.1.1";
    }

    public String getICEVersion() {
        return this.ICEVersion;
    }

    public void setICEVersion(String _ICEVersion) {
        this.ICEVersion = _ICEVersion;
    }

    public String getProxyVersion() {
        return this.proxyVersion;
    }

    public void setProxyVersion(String _proxyVersion) {
        this.proxyVersion = _proxyVersion;
    }
    
    
    public String getInstalledProxyVersion() {
        if (installedProxyVersion != null) {
            return installedProxyVersion;
        } else {
            // The default is stored before the lookup, so a failure leaves it in place, and the
            // field is no longer null, so a failed lookup is not retried.
            installedProxyVersion = "0.0.0.1";
            
            try {
                // Jar paths are built from this resolved wizard variable, so an unset or wrong
                // location makes loading fail and the default stays.
                String installLocation = resolveString("$W(installLocationFromVPDRegistry.installLocation)");

                File museProxyJar = new File(installLocation + "/proxy/lib/museproxy.jar");
                URL museProxyUrl = new URL("file:" + museProxyJar.getAbsolutePath());
                File iceUtilJar = new File(installLocation + "/proxy/lib/iceutil.jar");
                URL iceUtilUrl = new URL("file:" + iceUtilJar.getAbsolutePath());
                URLClassLoader customClassLoader = new URLClassLoader(new URL[]{museProxyUrl, iceUtilUrl});

                Class museProxy = Class.forName("com.soldetix.muse.proxy.core.MuseProxy", true, customClassLoader);
                Field versionField = museProxy.getField("VERSION");
                // For a static VERSION field, get ignores its argument.
                installedProxyVersion = (String) versionField.get("String");
            } catch (Exception e) {
                // keep the default version when the installed one cannot be read
            }
            
            return installedProxyVersion;
        }
    }
    
    
    public String getInstalledIceVersion() {
        if (installedIceVersion != null) {
            return installedIceVersion;
        } else {
            installedIceVersion = "0.0.0.1";

            try {
                String installLocation = resolveString("$W(installLocationFromVPDRegistry.installLocation)");

                File iceJar = new File(installLocation + "/use/ice/lib/ice.jar");
                File iceUtilJar = new File(installLocation + "/use/ice/lib/iceutil.jar");
                File commonsCliJar = new File(installLocation + "/use/ice/lib/commons-cli-1.0.jar");
                // A null parent limits delegation to the bootstrap loader, so ICECore is loaded
                // from the installed ice.jar and not from the installer's own classpath, which
                // also holds ICECore.
                ClassLoader customClassLoader = new URLClassLoader(new URL[]{
                  iceJar.toURI().toURL(),
                  iceUtilJar.toURI().toURL(),
                  commonsCliJar.toURI().toURL()
                }, null);
                Class museIceCore = Class.forName("com.soldetix.ice.core.ICECore", true, customClassLoader);
                Method getVersion = museIceCore.getMethod("getVersion", null);
                // For a static getVersion, invoke ignores the target, and the null argument array
                // means it is called with no arguments.
                installedIceVersion = getVersion.invoke(museIceCore, null).toString();
            } catch (Exception e) {
                // keep the default version when the installed one cannot be read
            }

            return installedIceVersion;
        }
    }
}
