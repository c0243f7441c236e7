package com.soldetix.muse.proxy.jmx;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Server;
import com.soldetix.muse.proxy.core.ServersManager;
import com.soldetix.muse.proxy.handler.RequestHandlersManager;
import com.soldetix.muse.proxy.update.UpdatesManager;
import com.soldetix.muse.proxy.util.AnchorSocketFactory;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Gives support to use MBeans functionalities in ICEproxy.
 */
public class ProxyMBeanManager
{

    /**
     * The unique instance of <code>ProxyMBeanManager</code>.
     */
    private static ProxyMBeanManager instance = null;

    /**
     * The RMI server address
     */
    private String rmiServerAddress = null;

    /**
     * Listening port for JMX clients
     */
    private int jmxPort = -1;

    /**
     * MBean Server object
     */
    private MBeanServer mbeanServer = null;

    /**
     * Stores a reference to JMXConnectorServer created.
     */
    private JMXConnectorServer rmiServer = null;

    /**
     * Creates the unique mbean manager object, if it does not exist yet, and returns it.
     *
     * @param  rmiServerAddress  RMI server address
     * @param  jmxPort           Listening port for JMX clients
     */
    public static ProxyMBeanManager create(String rmiServerAddress, int jmxPort)
    {

        // Not synchronized: two threads calling create at the same time can each build an
        // instance. Arguments passed after the first call are ignored and the existing instance
        // keeps its own address and port.
        if (instance == null)
        {
            instance = new ProxyMBeanManager(rmiServerAddress, jmxPort);
        }

        return instance;
    }

    /**
     * Constructor.
     *
     * @param  rmiServerAddress  RMI server address
     * @param  jmxPort           Listening port for JMX clients
     */
    private ProxyMBeanManager(String rmiServerAddress, int jmxPort)
    {

        // An empty or null address is kept as given; startRMIServer and getLoggedRMIServerAddress
        // both treat it as "localhost".
        this.rmiServerAddress = rmiServerAddress;
        this.jmxPort = jmxPort;
    }

    /**
     * Checks whether the RMI server address is covered by the bind address of any of the servers.
     *
     * @param   serversManager  the ServersManager used to validate the RMI address
     *
     * @return  true if any server listens on all addresses or on the RMI server address
     */
    public boolean verifyRMIServerAddress(ServersManager serversManager)
    {

        // 1. verify rmi address
        Vector<Server> servers = serversManager.getAllServers();

        // Returns true on the first server that covers the address. With no servers the result is
        // false.
        for (Server server : servers)
        {

            String currentBindAddress = server.getBindAddress();

            // A null or empty bind address means the server listens on every address, so any RMI
            // address is covered. Otherwise the match is exact string equality, with no hostname
            // resolution.
            if ((currentBindAddress == null)
                    || (currentBindAddress.length() == 0)
                    || currentBindAddress.equals(rmiServerAddress))
            {

                return true;
            }
        }

        return false;
    }

    /**
     * Starts the RMI Server for JMX connections
     *
     * @exception  Exception  if the rmi server could not be started
     */
    public void startRMIServer() throws Exception
    {

        HashMap<String, Object> env = new HashMap<String, Object>();

        // JAAS security
        env.put("jmx.remote.x.login.config", "JMX.connection");

        // Set RMI server specific parameters
        if ((rmiServerAddress != null) && (rmiServerAddress.length() > 0))
        {
            // The hostname property is set before the registry and connector are created, so
            // remote stubs advertise this address instead of whatever the JVM picks. It is a
            // JVM-wide setting and affects every RMI export in the process.
            System.setProperty("java.rmi.server.hostname", rmiServerAddress);

            // create RMI registry
            AnchorSocketFactory sf = new AnchorSocketFactory(InetAddress.getByName(rmiServerAddress));

            // The registry and the connector share the same socket factory, so both listen only on
            // rmiServerAddress. Creating a registry on a port that already has one throws, so a
            // second call to this method fails here.
            LocateRegistry.createRegistry(jmxPort, null, sf);

            // Without this entry the connector server would export on the default factory and
            // could listen on addresses other than the registry's.
            env.put("jmx.remote.rmi.server.socket.factory", sf);
        }
        else
        {
            // No address was configured, so the registry uses the default socket factory on
            // jmxPort.
            LocateRegistry.createRegistry(jmxPort);

            // This field is overwritten so the URL below has a host. After this call
            // getLoggedRMIServerAddress returns "localhost" from the field itself.
            rmiServerAddress = "localhost";
        }

        // Uses the platform server, so beans registered here sit beside the JVM's own MXBeans and
        // are reached over the same connector.
        mbeanServer = ManagementFactory.getPlatformMBeanServer();

        // create JMX service URL
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + rmiServerAddress + ":" + jmxPort + "/jndi/rmi://"
                + rmiServerAddress + ":" + jmxPort + "/server");

        rmiServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
        rmiServer.start();
    }

    /**
     * Returns true if the RMI Server for JMX has been started successfully.
     */
    public boolean rmiServerIsActive()
    {

        // Null until startRMIServer has reached newJMXConnectorServer, and also if that step
        // threw.
        if (rmiServer == null)
        {
            return false;
        }

        return rmiServer.isActive();
    }

    /**
     * Shuts down the RMI Server for JMX connections
     *
     * @exception  Exception  if the rmi server could not be stopped
     */
    public void stopRMIServer() throws Exception
    {

        // The registry created in startRMIServer is not unexported here, so it keeps the port
        // after this call.
        if (rmiServer != null)
        {
            rmiServer.stop();
        }
    }

    /**
     * Returns the address that should be logged at server startup time.
     *
     * @return  the address that should be logged at server startup time
     */
    public String getLoggedRMIServerAddress()
    {

        String loggedRMIServerAddress = rmiServerAddress;

        // Matches the fallback used in startRMIServer when no address is configured.
        if ((loggedRMIServerAddress == null) || (loggedRMIServerAddress.length() == 0))
        {
            loggedRMIServerAddress = "localhost";
        }

        return loggedRMIServerAddress;
    }

    /**
     * Registers an ICELog object as MBean to a specific ICELogMBean MBean.
     *
     * @param  iceLog  ICELog to be registered.
     */
    public void registerICELog(ICELog iceLog)
    {

        // A null log is ignored and not reported. Null managers in the other register methods are
        // logged as errors.
        if (iceLog == null)
        {
            return;
        }

        try
        {
            // Called before startRMIServer, mbeanServer is still null, and what happens then is up
            // to registerLogMBean.
            iceLog.registerLogMBean(mbeanServer, "com.soldetix.ice.util.log:type=ICELog");

            MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + iceLog.getLoggerName() +
                    "\" log MBean.");
        }
        catch (Throwable t)
        {
            // Any Throwable is logged and swallowed so that a failed registration never stops
            // startup. Only the message is kept here, not the stack trace.
            MuseProxy.log(ICELog.ERROR, this, "Error registering the \"" + iceLog.getLoggerName() +
                    "\" log to JMX Server: " + t.getMessage());
        }
    }

    /**
     * Registers a RequestHandlersManager object as MBean to JMX Server.
     *
     * @param  requestHandlersManager  the RequestHandlersManager object that should be registered
     */
    public void registerRequestHandlersManager(RequestHandlersManager requestHandlersManager)
    {

        if (requestHandlersManager == null)
        {
            MuseProxy.log(ICELog.ERROR, this, "There is no Request Handlers Manager " +
                    "object to be registered to JMX Server.");

            return;
        }

        try
        {
            requestHandlersManager.registerMBean(mbeanServer);

            MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the " + "\"RequestHandlersManager\" MBean.");
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR, this,
                "Error registering the " + "\"RequestHandlersManager\" MBean to JMX Server: "
                    + MuseProxyServerUtils.getStackTrace(t));
        }
    }

    /**
     * Registers the ProxyMonitor MBean to the MBean Server.
     */
    public void registerProxyMonitor()
    {

        try
        {
            // Called before startRMIServer, mbeanServer is null and registerModelMBean returns
            // without doing anything, so the success line below is still logged.
            ProxyMBeanUtil.registerModelMBean(mbeanServer, ProxyMonitor.mBeanInfo, new ProxyMonitor(),
                "com.soldetix.muse.proxy.jmx:type=ProxyMonitor");

            MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the " + "\"ProxyMonitor\" MBean.");
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR, this, "Error registering the \"ProxyMonitor\" MBean to JMX Server: "
                    + MuseProxyServerUtils.getStackTrace(t));
        }
    }

    /**
     * Method used for registering the ProxyConfiguration MBean to MBean Server.
     */
    public void registerProxyConfiguration()
    {

        try
        {
            ProxyMBeanUtil.registerModelMBean(mbeanServer, ProxyConfiguration.mBeanInfo, new ProxyConfiguration(),
                "com.soldetix.muse.proxy.jmx:type=ProxyConfiguration");

            MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the " + "\"ProxyConfiguration\" MBean.");
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR, this, "Error registering the \"ProxyConfiguration\" MBean to JMX Server: "
                    + MuseProxyServerUtils.getStackTrace(t));
        }
    }

    /**
     * Registers ServerIPs MBean to JMX Server.
     */
    public void registerServerIPs()
    {

        try
        {
            ProxyMBeanUtil.registerModelMBean(mbeanServer, ServerIPs.mBeanInfo, new ServerIPs(),
                "com.soldetix.muse.proxy.jmx:type=ServerIPs");

            MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the " + "\"ServerIPs\" MBean.");
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR, this, "Error registering the " + "\"ServerIPs\" MBean to JMX Server: "
                    + MuseProxyServerUtils.getStackTrace(t));
        }
    }

    /**
     * Registers an UpdatesManager object as MBean to JMX Server.
     *
     * @param  updatesManager  the UpdatesManager object that should be registered
     */
    public void registerUpdatesManager(UpdatesManager updatesManager)
    {

        if (updatesManager == null)
        {
            MuseProxy.log(ICELog.ERROR, this, "There is no Updates Manager " + "object to be registered to JMX Server.");

            return;
        }

        try
        {
            updatesManager.registerMBeans(mbeanServer);

            MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"UpdatesManager\" MBean.");
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR, this, "Error registering the \"UpdatesManager\" MBean to JMX Server: "
                    + t.getMessage());
        }
    }

    /**
     * Returns the MBeanServer object used by ICE Proxy server.
     *
     * @return  the MBeanServer object used by ICE Proxy server.
     */
    public MBeanServer getMBeanServer()
    {

        return mbeanServer;
    }
}
