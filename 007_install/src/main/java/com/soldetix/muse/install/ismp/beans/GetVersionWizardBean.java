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

/**
 * This bean stores the new version of product & ice and the old ice and proxy versions of the installed product
 * by getting these info from installer

 */
public class GetVersionWizardBean extends WizardBean
{
    private String ICEVersion = "";
    private String proxyVersion = "";
    private String installedProxyVersion = null;
    private String installedIceVersion = null;
    /**
     * Set on the first execute call so that later calls return at once; nothing else in this class
     * reads it.
     */
    boolean executedExecuteFunction = false;

    public GetVersionWizardBean()
    {
        super();
    }

    /**
     * execute method
     * @param wizardBeanEvent com.installshield.wizard.WizardBeanEvent
     */
    public void execute(WizardBeanEvent wizardBeanEvent)
    {
        if(executedExecuteFunction)
            return;

        executedExecuteFunction = true;
    }


    public void build(WizardBuilderSupport wizardBuilderSupport)
    {
        super.build(wizardBuilderSupport);
        // Runs at build time, so this is the ICE version on the builder's classpath, not the one
        // on the target machine.
        ICEVersion = ICECore.getVersion();
        proxyVersion = "2.5.0.0";
    }

    public String getICEVersion()
    {
        return ICEVersion;
    } /* getICEVersion */

    public void setICEVersion(String iceVersion)
    {
        ICEVersion = iceVersion;
    } /* setICEVersion */

    public String getProxyVersion()
    {
        return proxyVersion;
    }

    public void setProxyVersion(String proxyVersion)
    {
        this.proxyVersion = proxyVersion;
    }

    public String getInstalledProxyVersion()
    {
        if(installedProxyVersion != null)
            return installedProxyVersion;

        // The fallback is stored before the try, so if any step throws it is both returned and
        // cached, and the lookup is not retried.
        installedProxyVersion = "0.0.0.1";
        try
        {
            String installLocation = resolveString("$W(installLocationFromVPDRegistry.installLocation)");
            File proxy = new File(installLocation + "/proxy/lib/museproxy.jar");
            URL proxyURL = new URL("file:" + proxy.getAbsolutePath());

            File iceutil = new File(installLocation + "/proxy/lib/iceutil.jar");
            URL iceURL = new URL("file:" + iceutil.getAbsolutePath());

            URLClassLoader customClassLoader = new URLClassLoader(new URL[] { proxyURL, iceURL });

            Class museProxy = Class.forName("com.soldetix.muse.proxy.core.MuseProxy", true, customClassLoader);
            Field version = museProxy.getField("VERSION");
            // VERSION is read as a static field, so the argument passed to get is ignored.
            installedProxyVersion = (String)version.get("String");
        }
        catch(Exception ex)
        {
        }

        return installedProxyVersion;
    }

    public String getInstalledIceVersion()
    {
        if(installedIceVersion != null)
            return installedIceVersion;

        installedIceVersion = "0.0.0.1";
        try
        {
            String installLocation = resolveString("$W(installLocationFromVPDRegistry.installLocation)");
            File ice = new File(installLocation + "/use/ice/lib/ice.jar");
            File iceutil = new File(installLocation + "/use/ice/lib/iceutil.jar");
            File commonsCli = new File(installLocation + "/use/ice/lib/commons-cli-1.0.jar");

            // A null parent limits delegation to the bootstrap loader, so ICECore is read from
            // these three installed jars rather than from the installer's own copy used by build.
            URLClassLoader customClassLoader =  new URLClassLoader(new URL[] { ice.toURI().toURL(), iceutil.toURI().toURL(), commonsCli.toURI().toURL() }, null);

            Class museIceCore = Class.forName("com.soldetix.ice.core.ICECore", true, customClassLoader);
            Method getVersion = museIceCore.getMethod("getVersion", null);
            // getVersion is invoked as a static method, so reflection ignores the receiver
            // argument.
            installedIceVersion = (String)getVersion.invoke(museIceCore, null).toString();
        }
        catch(Exception ex)
        {
        }

        return installedIceVersion;
    }
}
