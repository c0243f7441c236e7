/*
 * Keeps the set of listening Server instances in step with a ';'-separated list of bind-address
 * patterns, and writes that list to the configuration file. addIPsPattern, removeIPsPattern and
 * updateIPsPattern rebuild the pattern string and check that it still matches a local IP. They
 * then go through setBindAddressesPatterns to updateListOfServers, which starts servers for newly
 * matched addresses, stops servers no longer matched, and falls back to the previous patterns if
 * nothing binds; saveToConfigurationFile then persists the string. A blank pattern list means one
 * server per enabled port bound on all addresses. The class also decides host access from
 * hosts-file rules and keeps a per-server-IP cache map guarded by cacheLock.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.util.BindAddressPattern;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ServersManager
{
    //vector of worker servers
    private Vector<Server> servers               = null;
    /**
     * Keys are server IPs. getCache and setCache read and write it while holding cacheLock, and
     * both return early on a null IP, so nothing is stored under null through them.
     */
    private Hashtable<String, Cache> cachePerServerIPMap = new Hashtable<String, Cache>(); // here are stored the caches corresponding to each server IP (threads accessing different server IPs will concurently access this hashtable)
    /**
     * Also handed out by getCacheLock, so outside code can hold the same monitor while working on
     * the map returned by getCachePerServerIPMap.
     */
    private Object cacheLock                     = new Object(); // this object will be used in synchronize blocks
    /**
     * The raw ';'-separated pattern string as last set; null or blank means bind on all addresses.
     * This exact value is what saveToConfigurationFile writes into the BINDADDRESS element.
     */
    private String bindAddressesPatterns         = null;
    /**
     * Tokenized form of bindAddressesPatterns, rebuilt by each update;
     * resolveBindAddressesPatterns records in each entry the local IPs that entry matched.
     */
    private Vector<BindAddressPattern> bindAddressesPatternsList = null;
    /**
     * The thread that called join; stopAllServers interrupts it, so stopAllServers needs join to
     * have run first.
     */
    private Thread joinedThread                  = null;

    /**
     * Default Constructor
     */          
    public ServersManager()
    {
        // Starts empty; updateListOfServers fills it through addServer once patterns are set.
        servers = new Vector<Server>();
    }

    /**
     * Gets the list with the current servers in use.
     * @return <code>Vector</code> with all the current servers in use.
     */
    public Vector<Server> getAllServers()
    {
        // Returns the live Vector, not a copy; addServer and removeStoppedServers change it in
        // place.
        return servers;
    }

    /**
     * Gets the servers with the specified address and port.
     * @param bindAddress a <code>String</code> with the address of the server.
     * @param port a <code>int</code> with the listening port for the server.
     * @return the <code>Server</code> with the specified address and listening port.
     */
    public Server getServerByAddressAndPort(String bindAddress, int port)
    {
        // Linear scan in list order. A server with a blank bind address listens on all addresses,
        // so it matches any requested address on its port, and the first matching entry wins.
        // Returns null when no listed server uses that port.
        Server currentServer = null;
        for (int i = 0; i < servers.size(); i++)
        {
            currentServer = servers.get(i);
            if (currentServer.getPort() == port)
            {
                String bind = currentServer.getBindAddress();
                if (bind == null || bind.length() == 0 || bind.equals(bindAddress))
                {
                    return currentServer;
                }
            }
        }
        return null;
    }

    /**
     * Updates the list of servers.
     * @param initialBindAddressesPatterns - the old configuration which will be used in case of errors.
     */
    private String updateListOfServers(String initialBindAddressesPatterns)
    {
        // Reconciles the running servers with bindAddressesPatterns and returns error text,
        // entries joined by '|', empty when every bind worked. With matching patterns it works out
        // which addresses need new servers and which servers no longer match, binds the new ones,
        // and stops the unmatched ones only once something is listening; if nothing binds, the
        // previous patterns are restored. With no patterns it switches to all-address servers,
        // rebinding the old addresses if that fails.
        String message = "";
        // Re-tokenizing creates fresh BindAddressPattern objects, so IPs recorded by earlier
        // resolves are dropped before this resolve records the current matches.
        bindAddressesPatternsList = tokenizePattern(bindAddressesPatterns);
        List<String> bindAddressesToBeMatched = resolveBindAddressesPatterns(bindAddressesPatternsList);
        List<String> bindAddressesToBeAdded = new ArrayList<String>();
        Vector<Server> serversToBeStopped = new Vector<Server>();
        // Patterns that are set but match no local IP end the process with exit status 1. The
        // three pattern-editing methods below resolve their new list first and refuse it when
        // nothing matches.
        if (bindAddressesPatterns != null && bindAddressesPatterns.trim().length()>0 && (bindAddressesToBeMatched == null || bindAddressesToBeMatched.size() == 0))
        {
            String errorMessage = "No IP(s) were matched by the IP(s) patterns listed in the BINDADDRESS field.";
            System.err.println(errorMessage);
            MuseProxy.log(ICELog.ERROR, this, errorMessage);
            System.exit(1);
        }
        Server server = null;
        if (bindAddressesToBeMatched != null && bindAddressesToBeMatched.size() > 0)
        {
            // Collect matched addresses that no current server is bound to. A server bound to all
            // addresses has a blank address and never counts as a match here, so a specific server
            // is still queued for its address.
            for (int i = 0; i < bindAddressesToBeMatched.size(); i++)
            {
                String bindAddressToBeMatched = bindAddressesToBeMatched.get(i);
                boolean found = false;
                for (int j = 0; j < servers.size(); j++)
                {
                    Server currentServer = servers.get(j);
                    String currentServerBindAddress = currentServer.getBindAddress();
                    if (currentServerBindAddress != null && currentServerBindAddress.equals(bindAddressToBeMatched))
                    {
                        found = true;
                        break;
                    }
                }
                if (found == false)
                {
                    bindAddressesToBeAdded.add(bindAddressToBeMatched);
                }
            }
            // Mark every all-address server and every server whose address is no longer matched.
            // Example: servers on A and on all addresses, matches [A, B]: the all-address server
            // is marked and B is queued to be added.
            for (int i = 0; i < servers.size(); i++)
            {
                Server currentServer = servers.get(i);
                String currentServerBindAddress = currentServer.getBindAddress();
                if (currentServerBindAddress == null || currentServerBindAddress.length()==0)
                {
                    serversToBeStopped.add(currentServer);
                }
                else
                {
	                boolean found = false;
	                for (int j = 0; j < bindAddressesToBeMatched.size(); j++)
	                {
	                    String currentBindAddressToBeMatched = bindAddressesToBeMatched.get(j);
	                    if (currentBindAddressToBeMatched.equals(currentServerBindAddress))
	                    {
	                        found = true;
	                    }
	                }
	                if (found == false)
	                {
	                    serversToBeStopped.add(currentServer);
	                }
                }
            }
            boolean isRunningServer = false;
            // At least one current server survives: stop each marked server right away and take it
            // out of serversToBeStopped, which ends up empty; isRunningServer is true because the
            // survivor keeps listening. On first start, with no servers, 0 < 0 fails and this
            // block is skipped.
            if (serversToBeStopped != null && serversToBeStopped.size() < servers.size())
            {
                isRunningServer = true;
                for (int i = 0; i < serversToBeStopped.size(); i++)
                {
                    stopServer(serversToBeStopped.get(i));
                    serversToBeStopped.remove(i);
                    i--;
                }
            }
            // Reached with entries left only when every current server is marked. The all-address
            // ones are stopped now because they listen on the same configured ports on every
            // address, while servers on specific addresses keep running until some replacement
            // binds.
            for (int i = 0; i < serversToBeStopped.size(); i++)
            {
                Server currentServerToBeStopped = serversToBeStopped.get(i);
                if (currentServerToBeStopped.getBindAddress() == null || currentServerToBeStopped.getBindAddress().length()==0)
                {
                    stopServer(serversToBeStopped.get(i));
                    serversToBeStopped.remove(i);
                    i--;
                }
            }
            // For each new address SSL_PORT is tried first. A Server constructor that throws is
            // counted as a failed bind: it is logged and appended to the returned message,
            // separated by '|' from earlier entries.
            for (int i = 0; i < bindAddressesToBeAdded.size(); i++)
            {
                String bindAddress = bindAddressesToBeAdded.get(i);
                boolean sslOK = false;
                server = null;
                int sslPort = MuseProxy.getOptions().getInteger("SSL_PORT");
                boolean sslPortEnabled = MuseProxy.getOptions().getBoolean("SSL_PORT_ENABLED");
                if (sslPortEnabled)
                {
                    try
                    {
                        MuseProxy.log(ICELog.NOTICE, this, "Binding to IP address \"" + bindAddress + "\" on port \"" + sslPort + "\".");
                        server = new Server(this, sslPort, bindAddress, true);
                        addServer(server);
                        isRunningServer = true;
                        sslOK = true;
                    }
                    catch (Exception e)
                    {
                        if (message.length()>0)
                        {
                            message += "|";
                        }
                        message += "ERR: " + "Cannot bind to ("+ bindAddress + ":" + sslPort + ") probably because this address and port is in use.";
                        MuseProxy.log(ICELog.ERROR, this, "Cannot bind to ("+ bindAddress + ":" + sslPort + ") probably because this address and port is in use: " + e.getMessage());
                    }
                }
                server = null;
                int port = MuseProxy.getOptions().getInteger("PORT");
                // The plain port is also tried whenever the SSL server bound, even with
                // PORT_ENABLED false, so a plain server is attempted beside each SSL server that
                // came up.
                boolean portEnabled = MuseProxy.getOptions().getBoolean("PORT_ENABLED") || sslOK;
                if (portEnabled)
                {
                    try
                    {
                        MuseProxy.log(ICELog.NOTICE, this, "Binding to IP address \"" + bindAddress + "\" on port \"" + port + "\".");
                        server = new Server(this, port, bindAddress, false);
                        addServer(server);
                        isRunningServer = true;
                    }
                    catch (Exception e)
                    {
                        if (message.length()>0)
                        {
                            message += "|";
                        }
                        message += "ERR: " + "Cannot bind to ("+ bindAddress + ":" + port + ") because this address and port is in use.";
                        MuseProxy.log(ICELog.ERROR, this, "Cannot bind to ("+ bindAddress + ":" + port + ") because this address and port is in use: " + e.getMessage());
                    }
                }
            }
            // Something is listening, so the servers still marked can go: stop them, then drop
            // from the list every server stopServer has flagged.
            if (isRunningServer)
            {
                for (int i = 0; i < serversToBeStopped.size(); i++)
                {
                    stopServer(serversToBeStopped.get(i));
                }
                removeStoppedServers();
            }
            else
            {
               // Nothing bound, so the previous patterns are restored and re-resolved.
               // Re-resolving refreshes the IPs recorded in each BindAddressPattern. Stopped
               // servers are dropped, and all-address servers are rebuilt for blank patterns.
               message += "ERR: " + "Restored previous IP(s) patterns." + "\n";
               bindAddressesPatterns = initialBindAddressesPatterns;
               bindAddressesPatternsList = tokenizePattern(bindAddressesPatterns);
               resolveBindAddressesPatterns(bindAddressesPatternsList);
               removeStoppedServers();
               if (bindAddressesPatterns == null || bindAddressesPatterns.trim().length() == 0)
               {
                   // With blank previous patterns this recursive call takes the all-address branch
                   // below, which never recurses, so the recursion goes one level deep at most.
                   message += updateListOfServers(initialBindAddressesPatterns);
               }
            }
        }
        else
        {
            // must bind on all ip adresses
            boolean found;
            found = false;
            // No patterns: when some server already listens on all addresses, the current set is
            // left exactly as it is.
            for (int i = 0; found == false && i < servers.size(); i++)
            {
                String currentBindAddress = servers.get(i).getBindAddress();
                if (currentBindAddress == null || currentBindAddress.length()==0)
                {
                    found = true;
                }
            }
            if (found == false)
            {
                // construct old binding data
                List<String> removedBindAddresses = new ArrayList<String>();
                // Remember each server's address before stopping it, so these addresses can be
                // rebound if the all-address bind fails; a null address is recorded as an empty
                // string.
                for(int i=0; i<servers.size(); i++)
                {
                	Server currentServer = servers.get(i);
                	if (currentServer.getBindAddress() != null)
                 	{
                		 removedBindAddresses.add(currentServer.getBindAddress());
                 	}
                	else
                 	{
                		 removedBindAddresses.add("");
                 	}
                    stopServer(servers.get(i));
                }
                removeStoppedServers();
                boolean sslOK = false;
                server = null;
                int sslPort = MuseProxy.getOptions().getInteger("SSL_PORT");
                boolean sslPortEnabled = MuseProxy.getOptions().getBoolean("SSL_PORT_ENABLED");
                if (sslPortEnabled)
                {
                    try
                    {
                        MuseProxy.log(ICELog.NOTICE, this, "Binding on all IP addresses on port \"" + sslPort + "\".");
                        server = new Server(this, sslPort, null, true);
                        addServer(server);
                        sslOK = true;
                    }
                    catch (Exception e)
                    {
                        if (message.length()>0)
                        {
                            message += "|";
                        }
                        String localIP = "127.0.0.1";
                        message += "ERR: " + "Cannot bind to ("+ localIP + ":" + sslPort + ") probably because this address and port is in use." + "\n";
                        MuseProxy.log(ICELog.ERROR, this, "Cannot bind to ("+ localIP + ":" + sslPort + ") probably because this address and port is in use: " + e.getMessage());
                    }
                }
                server = null;
                int port = MuseProxy.getOptions().getInteger("PORT");
                boolean portEnabled = MuseProxy.getOptions().getBoolean("PORT_ENABLED") || sslOK;
                if (portEnabled)
                {
                    try
                    {
                        MuseProxy.log(ICELog.NOTICE, this, "Binding on all IP addresses on port \"" + port + "\".");
                        server = new Server(this, port, null, false);
                        addServer(server);
                    }
                    catch (Exception e)
                    {
                        if (message.length()>0)
                        {
                            message += "|";
                        }
                        String localIP = "127.0.0.1";
                        message += "ERR: " + "Cannot bind to ("+ localIP + ":" + port + ") because this address and port is in use." + "\n";
                        MuseProxy.log(ICELog.ERROR, this, "Cannot bind to ("+ localIP + ":" + port + ") because this address and port is in use: " + e.getMessage());
                    }
                }
                // Nothing bound on all addresses while servers existed before: rebind each
                // remembered address, plain port before SSL port here, then restore and re-resolve
                // the previous patterns so the stored list matches the rebuilt servers. Here
                // portEnabled equals PORT_ENABLED, since sslOK stayed false.
                if(servers.size() == 0 && removedBindAddresses.size()>0)
                {
                	message += "ERR: " + "Restored previous IP(s) patterns." + "\n";
                	for(int i=0; i<removedBindAddresses.size(); i++)
                	{
                		 String bindAddress = removedBindAddresses.get(i);
                		 server = null;
                         if (portEnabled)
                         {
                             try
                             {
                                 MuseProxy.log(ICELog.NOTICE, this, "Binding to IP address \"" + bindAddress + "\" on port \"" + port + "\".");
                                 server = new Server(this, port, bindAddress, false);
                                 addServer(server);
                             }
                             catch (Exception e)
                             {
                                 if (message.length()>0)
                                 {
                                     message += "|";
                                 }
                                 message += "ERR: " + "Cannot bind to ("+ bindAddress + ":" + port + ") because this address and port is in use.";
                                 MuseProxy.log(ICELog.ERROR, this, "Cannot bind to ("+ bindAddress + ":" + port + ") because this address and port is in use: " + e.getMessage());
                             }
                         }
                         server = null;
                         if (sslPortEnabled)
                         {
                             try
                             {
                                 MuseProxy.log(ICELog.NOTICE, this, "Binding to IP address \"" + bindAddress + "\" on port \"" + sslPort + "\".");
                                 server = new Server(this, sslPort, bindAddress, true);
                                 addServer(server);
                             }
                             catch (Exception e)
                             {
                                 if (message.length()>0)
                                 {
                                     message += "|";
                                 }
                                 message += "ERR: " + "Cannot bind to ("+ bindAddress + ":" + sslPort + ") probably because this address and port is in use.";
                                 MuseProxy.log(ICELog.ERROR, this, "Cannot bind to ("+ bindAddress + ":" + sslPort + ") probably because this address and port is in use: " + e.getMessage());
                             }
                         }
                	}
                	bindAddressesPatterns = initialBindAddressesPatterns;
                    bindAddressesPatternsList = tokenizePattern(bindAddressesPatterns);
                    resolveBindAddressesPatterns(bindAddressesPatternsList);
                }
            }
        }
        return message;
    }

    private void addServer(Server server)
    {
        // Callers reach this only when the Server constructor did not throw, so a failed bind
        // never enters the list.
        servers.add(server);
        server.start();
    }

    /**
     * Drops from the list every server marked by stopServer; i-- compensates for the index shift
     * after remove.
     */
    private void removeStoppedServers()
    {
        // A null entry is skipped and stays in the list.
        for (int i = 0; i < servers.size(); i++)
        {
            Server currentServer = servers.get(i);
            if (currentServer != null && currentServer.getMustStop())
            {
                servers.remove(i);
                i--;
            }
        }
    }

    /**
     * Public entry: the current patterns become the fallback that updateListOfServers restores
     * when nothing binds. Returns that method's error text, empty on full success.
     */
    public String setBindAddressesPatterns(String bindAddressesPatterns)
    {
        return setBindAddressesPatterns(bindAddressesPatterns, this.bindAddressesPatterns);
    }

    /**
     * Sets the bind addresses patterns.
     * @param bindAddressesPatterns a <code>String</code> with the pattern, which is a range of addres Server will be binded to
     * @param initialBindAdressesPatterns the list of IP patterns to which this intance listens to if something goes wrong with the new IP patterns set
     */
    private String setBindAddressesPatterns(String bindAddressesPatterns, String initialBindAdressesPatterns)
    {
        // A null fallback means the current patterns; it is read here, before the field is
        // overwritten on the next line.
        if (initialBindAdressesPatterns == null)
        {
            initialBindAdressesPatterns = this.bindAddressesPatterns;
        }
        this.bindAddressesPatterns = bindAddressesPatterns;
        return updateListOfServers(initialBindAdressesPatterns);
    }

    public Vector<BindAddressPattern> getBindAddressesPatternsList()
    {
        return bindAddressesPatternsList;
    }

    /**
     * Returns <code>true</code> if the specified host has access to the proxy server.
     * @param addr Host's IP address.
     * @return a <code>boolean</code> value.
     */

    boolean hostAccess(java.net.InetAddress addr, String username)
    {
        // Reloads the hosts file on every call and looks up the rules for username; an unreadable
        // file or an unknown user denies access. Rules are tried in stored order and the first
        // whose address pattern matches hostAddress decides: access is granted only when that
        // rule's type is 1. A rule whose match throws is logged and the next rule is tried.
        String hostAddress = addr.getHostAddress();
        HostsEditor hostsEditor = null;
        UserRulesEntry userRule = null;
        try
        {
            hostsEditor = new HostsEditor(MuseProxy.getOptions().getString("HOSTS_FILE"));
            userRule = hostsEditor.getUserRulesEntry(username);
        }
        catch (java.io.IOException ioe)
        {
            userRule = null;
        }
        if (userRule == null)
        {
            return false;
        }
        Iterator it = userRule.getRules().iterator();
        while (it.hasNext())
        {
            RuleEntry rule = (RuleEntry)it.next();
            String ruleAddress = rule.getRule();
            try
            {
                if (MuseProxyServerUtils.matchAddress(hostAddress, ruleAddress, true))
                {
                    if (rule.getType() != 1)
                    {
                        return false;
                    }
                    return true;
                }
            }
            catch (Exception ex)
            {
                MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(ex));
            }
        }
        //If there isn't any rule that matches a given login name, then return false.
        return false;
    }

    /**
     * Matches the local IP addresses against the given patterns. Each matched IP is also recorded in its pattern.
     * @param bindAddressesPatternsList - an array of <code>BindAddressPatterns</code> objects to be used
     * @return the distinct local IP addresses matched by the patterns, or <code>null</code> if there are no patterns
     */
    public static Vector<String> resolveBindAddressesPatterns(Vector<BindAddressPattern> bindAddressesPatternsList)
    {
        // Returns null rather than an empty Vector when there are no patterns; callers treat null
        // and empty alike.
        if (bindAddressesPatternsList == null || bindAddressesPatternsList.size() == 0)
        {
            return null;
        }
        Vector<String> allBindAddress = new Vector<String>();
        String thisIPAddress = null;
        try
        {
            // Local IPs form the outer loop, so the result keeps the order of getLocalIPAddresses.
            // Example: local IPs A and B, pattern P1 matching both and P2 matching only A: P1
            // records A and B, P2 records A, and the result is [A, B] with A listed once.
            Vector<String> tempBindAddresses = MuseProxyServerUtils.getLocalIPAddresses(true);
            for (int i = 0; i < tempBindAddresses.size(); i++)
            {
                thisIPAddress = tempBindAddresses.get(i);
                for (int j = 0; j < bindAddressesPatternsList.size(); j++)
                {
                    try
                    {
                        if (MuseProxyServerUtils.matchAddress(thisIPAddress, bindAddressesPatternsList.get(j).getPattern(), true))
                        {
                            bindAddressesPatternsList.get(j).addIP(thisIPAddress);
                            boolean found = false;
                            for (int k = 0; k < allBindAddress.size(); k++)
                            {
                                if (allBindAddress.get(k).equals(thisIPAddress))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (found == false)
                            {
                                allBindAddress.add(thisIPAddress);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failing match is logged and only that pattern is skipped for this IP;
                        // the remaining patterns and IPs are still checked.
                        MuseProxy.log(ICELog.ERROR, "ServersManager", MuseProxyServerUtils.getStackTrace(ex));
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // If listing the local addresses throws, the error is swallowed and whatever was collected
        // so far, possibly an empty Vector, is returned.
        return allBindAddress;
    }

    /**
     * Verifies if any of the current server IP addresses that are not in the
     * matchedIPsByPatternsToBeRemoved list can be used to establish connections.
     * @param matchedIPsByPatternsToBeRemoved a list of IPs to be ommited
     * @throws Exception - a message describing the raised error in case it is not possible
     * to continue listening through the IP addresses of this computer that are not in the matchedIPsByPatternsToBeRemoved list
     */
    private void testLocalIPsConnectivity(Vector<String> matchedIPsByPatternsToBeRemoved) throws Exception
    {
        // Probes each local IP outside the exclusion list by opening and at once closing a
        // ServerSocket on SSL_PORT and then PORT, with the same enabling rule as
        // updateListOfServers. The first bind that fails ends the scan with an IOException naming
        // that address and port. A null exclusion list probes every local IP. removeIPsPattern
        // runs it before clearing the last pattern, which moves the proxy to all-address servers.
        String currentLocalIPAddressString = null;
        InetAddress currentLocalIPAddress = null;
        ServerSocket serverSocket = null;
        Vector<String> localIPAddresses = MuseProxyServerUtils.getLocalIPAddresses(true);
        for (int i = 0; i < localIPAddresses.size(); i++)
        {
            currentLocalIPAddressString = localIPAddresses.get(i);
            if(matchedIPsByPatternsToBeRemoved == null || matchedIPsByPatternsToBeRemoved.contains(currentLocalIPAddressString) == false)
            {
                currentLocalIPAddress = InetAddress.getByName(currentLocalIPAddressString);
                boolean sslOK = false;
                int sslPort = MuseProxy.getOptions().getInteger("SSL_PORT");
                boolean sslPortEnabled = MuseProxy.getOptions().getBoolean("SSL_PORT_ENABLED");
                if (sslPortEnabled)
                {
                    try
                    {
                        serverSocket = new ServerSocket(sslPort, 0, currentLocalIPAddress);
                        sslOK = true;
                    }
                    catch (Exception e)
                    {
                        throw new IOException("Unable to establish connection with \""+currentLocalIPAddressString+":"+sslPort+ "\". Already in use.");
                    }
                    finally
                    {
                        // Close is wrapped because serverSocket is null when the very first bind
                        // fails, and after a later failure it still refers to an earlier socket
                        // that is already closed.
                        try { serverSocket.close();} catch (Exception ex){}
                    }
                }
                int port = MuseProxy.getOptions().getInteger("PORT");
                boolean portEnabled = MuseProxy.getOptions().getBoolean("PORT_ENABLED") || sslOK;
                if (portEnabled)
                {
                    try
                    {
                        serverSocket = new ServerSocket(port, 0, currentLocalIPAddress);
                    }
                    catch (Exception e)
                    {
                        throw new IOException("Unable to establish connection with \""+currentLocalIPAddressString+":"+port+ "\". Already in use.");
                    }
                    finally
                    {
                        try { serverSocket.close();} catch (Exception ex){}
                    }
                }
            }
        }
    }

    public void join()
    {
        try
        {
            // Joining the current thread on itself never returns by itself, so the caller blocks
            // here until stopAllServers interrupts it.
            joinedThread = Thread.currentThread();
            joinedThread.join();
        }
        catch (InterruptedException e)
        {
            MuseProxy.log(ICELog.DEBUG, this, e.getMessage() + " : " + MuseProxyServerUtils.getStackTrace(e));
        }
    }

    public void stopAllServers()
    {
        // Marks the proxy as no longer alive, then releases the thread blocked in join.
        MuseProxy.setAlive(false);
        // Precondition: join must already have run, otherwise joinedThread is still null.
        joinedThread.interrupt();
    }

    private void stopServer(Server server)
    {
    	// The flag is set first; removeStoppedServers later drops every server carrying it from
    	// the list.
    	server.setMustStop(true);
        int port = server.getPort();
        String bindAddress = server.getBindAddress();
        try
        {
            // A blank bind address means the server listens on all addresses, so the loopback
            // address reaches it.
            if (bindAddress == null || bindAddress.length()==0)
            {
                bindAddress = "127.0.0.1";
            }
            // Opens and closes one client connection to the server's own address and port; if that
            // connection cannot be made, the error is logged and the server is closed directly
            // instead.
            Socket s = new Socket(bindAddress, port);
            s.close();
            s = null;
        }
        catch (Exception e)
        {
            MuseProxy.getLog().log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
            server.close();
        }
        MuseProxy.log(ICELog.NOTICE, this, "Stopped binding to IP address \"" + bindAddress + "\" on port \"" + port + "\".");
    }

    public static Vector<BindAddressPattern> tokenizePattern(String bindAddressesPatterns)
    {
        // Always returns a non-null Vector, empty for null or blank input. Tokens are split on
        // ';', trimmed, and empty ones dropped, so 'A; ;B ' gives patterns A and B; duplicates are
        // kept.
        Vector<BindAddressPattern> bindAddressesPatternsList = new Vector<BindAddressPattern>();
        if (bindAddressesPatterns == null || bindAddressesPatterns.trim().length()==0)
        {
            return bindAddressesPatternsList;
        }
        StringTokenizer tokenizer = new StringTokenizer(bindAddressesPatterns, ";");
        String pattern = null;
        while (tokenizer != null && tokenizer.hasMoreTokens())
        {
            pattern = tokenizer.nextToken().trim();
            if (pattern.length() > 0)
            {
                bindAddressesPatternsList.add(new BindAddressPattern(pattern));
            }
        }
        return bindAddressesPatternsList;
    }
    
    /**
     * Method that removes a IP address pattern from the IP list used to listen to.
     * This method will force a refresh of the local IP address to which the system
     * listens to, based on the remaining pattern list
     * @param patternToBeRemoved a <code>String</code> to be tested in order to see if 
     * may be removed from current IP patterns list
     * @return a <code>String</code> representing any warning or error message encountered
     * during the process of removing the pattern.
     */ 
    public String removeIPsPattern(String patternToBeRemoved)
    {
    	// Builds finalPattern from the current tokens minus every token equal to the trimmed
    	// argument. Example: current 'A;B;A', removing 'A' gives 'B'.
    	patternToBeRemoved = patternToBeRemoved.trim();
    	String initialBindAddressesPatterns = bindAddressesPatterns;
    	StringTokenizer tokenizer = null;
    	String finalPattern = null;
    	String currentPattern = null; 
    	boolean found = false;
    	// Requires bindAddressesPatterns to be non-null, since the tokenizer is built from it.
    	tokenizer = new StringTokenizer( bindAddressesPatterns, ";");
    	Vector<BindAddressPattern> tmpBindAddressesPatternsList = null;
    	Vector<String> tmpBindAddresesToBeAdded = null;
    	String message = null;
    	while (tokenizer != null && tokenizer.hasMoreTokens())
    	{
    		currentPattern = tokenizer.nextToken().trim();
       		if(currentPattern.length() > 0)
    		{
    			if(currentPattern.equals(patternToBeRemoved))
                {
    				found = true;
                }
    			else
    			{
        			if(finalPattern == null)
        			{
        				finalPattern = currentPattern;
        			}
        			else
        			{
        				finalPattern = finalPattern + ";" + currentPattern;
        			}
    			}
    		}
    	}
    	// Some patterns remain: they must still match a local IP, otherwise the removal is refused
    	// and neither the servers nor the file change.
    	if(finalPattern != null && finalPattern.length() > 0)
    	{
        	tmpBindAddressesPatternsList = ServersManager.tokenizePattern(finalPattern);
            tmpBindAddresesToBeAdded = ServersManager.resolveBindAddressesPatterns(tmpBindAddressesPatternsList);
            if(tmpBindAddresesToBeAdded != null && tmpBindAddresesToBeAdded.size() > 0)
            	{
            		message = this.setBindAddressesPatterns(finalPattern, initialBindAddressesPatterns);
            		saveToConfigurationFile();
            		if(message == null || message.trim().length() == 0)
            		{
            			message = "The IP(s) pattern was successfully removed.";
            		}
            	}
            else
            {
            	return "ERR: Cannot delete this IP(s) pattern, because " + Constants.getProperty("PRODUCT_NAME") +" will no longer listen on any IP.";
            }
    	}
    	else
    	{
    		// No patterns remain, so the proxy will switch to all-address servers: first probe the
    		// ports on every local IP that the removed pattern did not match, and refuse the
    		// removal if any bind fails.
    		if(patternToBeRemoved != null && patternToBeRemoved.trim().length() > 0)
    		{
    			finalPattern = "";
    			Vector<BindAddressPattern> patternsToBeRemoved = ServersManager.tokenizePattern(patternToBeRemoved);
    			Vector<String> matchedIPsByPatternsToBeRemoved = ServersManager.resolveBindAddressesPatterns(patternsToBeRemoved);
    			try
    			{
    				testLocalIPsConnectivity(matchedIPsByPatternsToBeRemoved);
    			}
    			catch(IOException ioe)
    			{
    				return "ERR: Cannot delete this IP(s) pattern because: " + ioe.getMessage();
    			}
    			catch (Exception e)
    			{
    				return "ERR: Unexpected Error: " + e.getMessage() + ". The IP(s) pattern was not deleted.";
    			}
        		// An empty string makes updateListOfServers take its all-address branch; the file
        		// is saved even when the returned message reports bind errors.
        		message = this.setBindAddressesPatterns(finalPattern, initialBindAddressesPatterns);
        		saveToConfigurationFile();
        		if(message == null || message.trim().length() == 0)
        		{
        			message = "The IP(s) pattern was successfully removed.";
        		}
    		}
    		else
    		{
    			message = (found ? "The IP(s) pattern was successfully removed." : "ERR: Cannot find the specified IP(s) pattern in the list of IP(s) patterns.");
    		}
    	 }
    	return message;
    }

    /**
     * Adds one or more IP address patterns (separated by ";") to the IP list used to listen to
     * and saves the resulting list to the configuration file.
     * @param patternToBeAdded the pattern(s) to be added
     * @return a <code>String</code> representing any warning or error message encountered
     * during the process of adding a new pattern.
     */
    public String addIPsPattern(String patternToBeAdded)
    {
        // Captures the current patterns before any change, as the fallback updateListOfServers
        // restores.
        String initialBindAddressesPatterns = bindAddressesPatterns;
        String message = null;
        // Tokens are trimmed and deduplicated in their given order; patternToBeAdded must be
        // non-null.
        StringTokenizer tokenizer = new StringTokenizer(patternToBeAdded, ";");
        Vector<String> patternsToBeAdded = new Vector<String>();
        String currentToken = null;
        while (tokenizer != null && tokenizer.hasMoreTokens())
        {
            currentToken = tokenizer.nextToken().trim();
            if (patternsToBeAdded.contains(currentToken) == false)
            {
                patternsToBeAdded.add(currentToken);
            }
        }
        if (patternsToBeAdded.size() == 0)
        {
            message = "ERR: No IP(s) pattern was added.";
        }
        else
        {
            String finalPattern = null;
            String currentPattern = null;
            // Copy the current tokens into finalPattern, dropping any new token already present
            // and noting it in message. Example: current 'A;B', adding 'B;C' leaves only C to add
            // and records a message about B.
            if (this.bindAddressesPatterns != null)
            {
                tokenizer = new StringTokenizer(this.bindAddressesPatterns, ";");
                while (tokenizer != null && tokenizer.hasMoreTokens())
                {
                    currentPattern = tokenizer.nextToken().trim();
                    if (currentPattern.length() > 0)
                    {
                        for (int i = 0; i < patternsToBeAdded.size(); i++)
                        {
                            if (patternsToBeAdded.get(i).equals(currentPattern) == true)
                            {
                                patternsToBeAdded.remove(i--);
                                if (message == null)
                                {
                                    message = "The \"" + currentPattern + "\" IP(s) pattern was not added because it already exists.";
                                }
                                else
                                {
                                    message += "\nThe \"" + currentPattern + "\" IP(s) pattern was not added because it already exists.";
                                }
                            }
                        }
                        if (finalPattern == null)
                        {
                            finalPattern = currentPattern;
                        }
                        else
                        {
                            finalPattern += ";" + currentPattern;
                        }
                    }
                }
            }
            // New tokens are appended after the existing ones in their given order: current 'A',
            // adding 'C;C' yields 'A;C'.
            for (int i = 0; i < patternsToBeAdded.size(); i++)
            {
                if (finalPattern == null)
                {
                    finalPattern = patternsToBeAdded.get(i);
                }
                else
                {
                    finalPattern += ";" + patternsToBeAdded.get(i);
                }
            }
            // Any already-present token fails the whole request: message gets the 'ERR: ' prefix
            // and nothing is applied or saved, not even the tokens that were new, so 'A;B' plus
            // 'B;C' changes nothing.
            if (message == null)
            {
                message = "The IP(s) pattern was successfully added.";
                if (finalPattern != null && finalPattern.length() > 0)
                {
                    Vector<BindAddressPattern> tmpBindAddressesPatternsList = ServersManager.tokenizePattern(finalPattern);
                    Vector<String> tmpBindAddresesToBeAdded = ServersManager.resolveBindAddressesPatterns(tmpBindAddressesPatternsList);
                    // The combined list must match at least one local IP before it is applied and
                    // saved; otherwise the servers and the file stay as they were.
                    if (tmpBindAddresesToBeAdded != null && tmpBindAddresesToBeAdded.size() > 0)
                    {
                        String newMessage = this.setBindAddressesPatterns(finalPattern, initialBindAddressesPatterns);
                        saveToConfigurationFile();
                        if(message.startsWith("ERR: "))
                        {
                            message = "|" + newMessage;
                        }
                        else if(newMessage != null && newMessage.startsWith("ERR: "))
                        {
                            // A bind error reported by updateListOfServers replaces the success
                            // text; an empty result keeps it.
                            message = newMessage;                            
                        }
                    }
                    else
                    {
                        message = "ERR: Cannot add this IP(s) pattern, because it does not match any IP(s). By adding this IP(s) pattern " + Constants.getProperty("PRODUCT_NAME") + " will no longer listen on any IP.";
                    }
                }
            }
            else
            {
                message = "ERR: " + message;
            }
        }
        return message;
    }
    
    /**
     * Method that updates a IP address pattern from the IP list used to listen to.
     * This method will force a refresh of the local IP address to which the system
     * listens to, based on the pattern list to be added
     * @param oldPattern - the pattern to be replaced
     * @param newPattern - the new pattern that replace the old one
     * @return a <code>String</code> representing any warning or error message encountered
     * during the process of updating the pattern.
     */ 
    public String updateIPsPattern(String oldPattern, String newPattern)
    {
    	// Captures the current patterns before the update, as the fallback updateListOfServers
    	// restores.
    	String initialBindAddressesPatterns = bindAddressesPatterns;
    	String message = null;
    	// New tokens are trimmed but, unlike in addIPsPattern, not deduplicated among themselves.
    	StringTokenizer tokenizer = new StringTokenizer( newPattern, ";");
    	Vector<String> patternsToBeAdded = new Vector<String>();
    	while (tokenizer != null && tokenizer.hasMoreTokens())
    	{
    		patternsToBeAdded.add(tokenizer.nextToken().trim());
    	}
    	// first we have to make sure that we will not add same pattern twice
    	int position = -1;
		String finalPattern = "";
    	String currentPattern = null;
    	// Rebuild the current list without oldPattern, compared exactly against each trimmed
    	// token. position records the length of finalPattern when oldPattern is met, which is the
    	// character offset where the new tokens belong. bindAddressesPatterns must be non-null
    	// here.
    	tokenizer = new StringTokenizer( bindAddressesPatterns, ";");
    	while (tokenizer != null && tokenizer.hasMoreTokens())
    	{
    		currentPattern = tokenizer.nextToken().trim();
    		if(currentPattern.length() > 0)
    		{
    			if(currentPattern.equals(oldPattern))
    			{
    				// remember where the old pattern was in the list
    				position = finalPattern.length();
    			}
    			else
    			{
    				// A new token already present elsewhere in the list is dropped and noted; the
    				// message becomes an ERR below, yet the update is still applied.
    				for(int i=0; i<patternsToBeAdded.size(); i++)
        			{
        				if(patternsToBeAdded.get(i).equals(currentPattern) == true)
            			{
            				patternsToBeAdded.remove(i--);
            				if(message == null)
            				{
            					message = "The \"" + currentPattern + "\" IP(s) pattern was not added because it already exists.";
            				}
            				else
            				{
            					message += "\nThe \"" + currentPattern + "\" IP(s) pattern was not added because it already exists.";
            				}
            			}
        			}
        			if(finalPattern.length() == 0)
        			{
        				finalPattern = currentPattern;
        			}
        			else
        			{
        				finalPattern += ";" + currentPattern;
        			}        			
    			}
    		}
    	}
    	// position 0 means oldPattern was the first token. Prepending from the last new token
    	// backwards keeps their order at the front: old list 'OLD;B' with new 'X;Y' gives 'X;Y;B'.
    	if (position == 0)
		{
    		// we have to add the pattern to the start of current patterns list
			for(int i=patternsToBeAdded.size()-1; i>=0; i--)
			{
				if(finalPattern.length() > 0)
				{
					finalPattern = patternsToBeAdded.get(i) + ";" + finalPattern;
				}
				else
				{
					finalPattern = patternsToBeAdded.get(i);
				}
			}
		}
    	else if(position > 0)
    	{
    		// we have to add pattern in the midle of list
    		for(int i=0; i<patternsToBeAdded.size(); i++)
    		{
    			// Inserts ';token' at the recorded offset. Example: old list 'A;OLD;B' leaves
    			// finalPattern 'A;B' with position 1, and new 'X' gives 'A' + ';X' + ';B' =
    			// 'A;X;B'.
    			finalPattern = finalPattern.substring(0, position) + ";" + patternsToBeAdded.get(i) + finalPattern.substring(position);
    		}
    	}
    	else
    	{
    		// the old pattern is not in the current patterns list
    		message = "Cannot find the \"" + oldPattern + "\" IP(s) pattern.";
    	}
    	// Unlike in addIPsPattern, an ERR message here does not block the change: the rebuilt list
    	// is still resolved, applied and saved below.
    	if(message == null)
    	{
    		message  = "The IP(s) pattern was successfully updated.";
    	}
		else
		{
			message = "ERR: " + message;
		}
    	// An empty rebuilt list, such as replacing the only pattern with an empty one, is neither
    	// applied nor saved; only the message is returned.
    	if(finalPattern != null && finalPattern.length() > 0)
    	{
        	Vector<BindAddressPattern> tmpBindAddressesPatternsList = ServersManager.tokenizePattern(finalPattern);
            Vector<String> tmpBindAddresesToBeAdded = ServersManager.resolveBindAddressesPatterns(tmpBindAddressesPatternsList);
            // A rebuilt list that matches no local IP is refused, leaving the servers and the file
            // unchanged.
            if(tmpBindAddresesToBeAdded != null && tmpBindAddresesToBeAdded.size() > 0)
            {
                String newMessage = this.setBindAddressesPatterns(finalPattern, initialBindAddressesPatterns);
        		saveToConfigurationFile();
        		// On an ERR message, whatever updateListOfServers returned is appended after
        		// "|". Nothing is appended when binding succeeded.
        		if(message.startsWith("ERR: "))
        		{
        			message += (newMessage == null || newMessage.length() == 0) ? "" : "|" + newMessage;
        		}
        		else if(newMessage != null && newMessage.startsWith("ERR: "))
        		{
        			message = newMessage;
        		}
            }
            else
            {
            	return "ERR: Cannot update this IP(s) pattern, because the new value does not match any IP(s).";
            }
    	}
        return message;
    }

    /**
     * Saves the configuration of this object to a persistent storage
     */
    public void saveToConfigurationFile()
    {
        // Reads the configuration file named by MuseProxy, replaces the BINDADDRESS text with
        // bindAddressesPatterns or appends a new BINDADDRESS element to the first ICE-CONFIG
        // element when none exists, and writes the document back through twoStageSaveToDisk using
        // TEMPORARY_DIRECTORY. A file that cannot be read or parsed is logged and nothing is
        // written.
        String fileName = MuseProxy.getConfigurationFileName();
        // Parsing the configuration file
        Document document = null;
        BufferedInputStream bufferedInputStream = null;

        try
        {
        	bufferedInputStream = new BufferedInputStream(new FileInputStream(fileName));
        	document = ICEXmlUtil.createXmlDocument(bufferedInputStream, false);
        }
        catch (SAXException e)
        {
            MuseProxy.log(ICELog.ERROR, this, "Could not load configuration file \"" + fileName + "\": " + e.getMessage());
        }
        catch (IOException e)
        {
            MuseProxy.log(ICELog.ERROR, this, "Could not load configuration file \"" + fileName + "\": " + e.getMessage());
        }
        finally
        {
            if (bufferedInputStream != null)
            {
                try { bufferedInputStream.close(); } catch (IOException e1) { MuseProxy.log(ICELog.DEBUG, this, "Could not close \"" + fileName + "\": " + e1.getMessage());}
            }
        }
            
        if (document != null)
        {
            if(document.getElementsByTagName("BINDADDRESS").getLength() > 0)
            {
                ICEXmlUtil.setSpecificTagValue(document, "BINDADDRESS", bindAddressesPatterns);
            }
            else
            {
                Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
                Node bindAddressNode = ICEXmlUtil.createElement(document, "BINDADDRESS", bindAddressesPatterns);
                iceConfig.appendChild(bindAddressNode);
            }
            // Only a successful save is logged here; a false result passes silently.
            boolean saved = MuseProxyServerUtils.twoStageSaveToDisk(new File(fileName), new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")),  ICEXmlUtil.documentToString(document, false));
            
            if (saved)
            {
                MuseProxy.log(ICELog.NOTICE, this, "Servers Manager configuration was successfully saved to \"" + fileName + "\" file.");
            }
        }
    }

	public void emptyCache()
	{
		Vector<Server> currentServers = new Vector<Server>();
		// Vector's own methods lock on the Vector, so copying under that monitor keeps addServer
		// and removeStoppedServers from changing it mid-iteration; the caches are then emptied
		// outside the lock.
		synchronized (servers)
		{
	       	for (Server server : servers)
	       	{
	       		currentServers.add(server);
	       	}
		}

    	for (Server server : currentServers)
       	{
    		// Servers without a cache are skipped.
    		if (server.getCache() == null) continue;
       		server.getCache().emptyCache();
       	}
	}
    Cache getCache(String serverIP)
    {
        // A null IP returns null without taking the lock.
        if(serverIP == null) return null;
        synchronized (cacheLock)
        {
            return cachePerServerIPMap.get(serverIP);
        }
    }

    void setCache(String serverIP, Cache cache)
    {
        // A null IP is ignored, since Hashtable rejects null keys.
        if(serverIP == null) return;
        synchronized (cacheLock)
        {
            cachePerServerIPMap.put(serverIP, cache);
        }
    }

    public Map<String, Cache> getCachePerServerIPMap()
    {
        // Returns the live map, not a copy; compound operations stay consistent with getCache and
        // setCache only when done while holding getCacheLock().
        return cachePerServerIPMap;
    }

    public Object getCacheLock()
    {
        return cacheLock;
    }

}
