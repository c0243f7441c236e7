/*
 * Adds JMX monitoring and an integer code to a web context. registerMBean builds an object name,
 * registers this object as a model MBean described by WebContextApplicationMBean's metadata,
 * registers the configuration's web modules under a child name, and logs a notice. unregisterMBean
 * relies on the name stored during registration.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

public class WebContextApplication extends WebContext implements WebContextApplicationMBean {

    /**
     * Null until registerMBean runs; unregisterMBean passes it to ProxyMBeanUtil.
     */
    private String mBeanRegistrationName = null;
    private int code = 0;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public WebContextApplication(String identifier, File directory) throws Exception {

        super(identifier, directory);
    }

    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {

        // With a root of "muse:" and identifier "Main", the name becomes "muse:type=applications,
        // type=Main".
        this.mBeanRegistrationName = rootObjectName + "type=applications, type=" + this.getIdentifier();
        ProxyMBeanUtil.registerModelMBean(mbeanServer, WebContextApplicationMBean.mBeanInfo, this, this.mBeanRegistrationName);
        this.getConfiguration().getWebModules().registerMBean(mbeanServer, this.mBeanRegistrationName + ",  type=WebModules");

        MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + this.getIdentifier() + "\" Application Web Context MBean.");
    }

    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {

        boolean mbeanUnregistered = ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName);

        // Stops early, leaving the web modules registered and writing no log, when the main MBean
        // was not reported as unregistered.
        if (!mbeanUnregistered) {
            return;
        }

        this.getConfiguration().getWebModules().unregisterMBean(mbeanServer);

        MuseProxy.log(ICELog.NOTICE, this, "Unregistered JMX monitoring for the \"" + this.getIdentifier() + "\" Application Web Context MBean.");
    }
}
