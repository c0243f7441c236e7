package com.soldetix.ice.util.net.ssh;

import com.soldetix.ice.util.cache.ObjectCache;
import com.soldetix.ice.util.cache.ObjectCleaner;
import com.jcraft.jsch.JSchException;

import java.io.StringWriter;

public class MuseSSHTunnelManager {

    private static ObjectCache<MuseSSHTunnelReference> tunnels = new ObjectCache<MuseSSHTunnelReference>(10000L, true, new SSHTunnelCleaner());

    /**
     * Creates a secure SSH tunnel to a remote server.
     * During creating the SSH connection, password interacting is handled automatically.
     *
     * @param sshHost SSH host.
     * @param sshPort SSH port.
     * @param username Username.
     * @param password Password.
     * @param remoteHost Remote server to connect in order to open the tunnel.
     * @param remotePort Remote port to conenct in order to open the tunnel.
     * @return a tunnel reference.
     * @throws JSchException if the tunnel could not be created.
     */
    public static synchronized MuseSSHTunnelReference createTunnel(String sshHost, int sshPort, String username, String password, String remoteHost, int remotePort) throws JSchException{
        return MuseSSHTunnelManager.createTunnel(sshHost,sshPort,username,password,-1,remoteHost,remotePort);
    }

    /**
     * Creates a secure SSH tunnel to a remote server.
     * During creating the SSH connection, password interacting is handled automatically.
     *
     * @param sshHost SSH host.
     * @param sshPort SSH port.
     * @param username Username.
     * @param password Password.
     * @param localPort the local port to be used for creating the tunnel.
     * @param remoteHost Remote server to connect in order to open the tunnel.
     * @param remotePort Remote port to conenct in order to open the tunnel.
     * @return a tunnel reference.
     * @throws JSchException if the tunnel could not be created.
     */
    public static synchronized MuseSSHTunnelReference createTunnel(String sshHost, int sshPort, String username, String password, int localPort, String remoteHost, int remotePort) throws JSchException{
        // The key leaves out the password, key file, passphrase and local port, so a second call
        // for the same host, port, user and remote end gets the cached tunnel whatever credentials
        // or local port it asks for.
        String key = createHashKey(sshHost,sshPort,username,remoteHost,remotePort);
        MuseSSHTunnelReference tunnelReference = tunnels.getObject(key);
        if (tunnelReference == null) {
            MuseSSHTunnel tunnel = new MuseSSHTunnel(sshHost,sshPort,username,password,remoteHost,remotePort);
            tunnel.setLocalPort(localPort);
            tunnelReference = new MuseSSHTunnelReference(tunnel, key);
            // The tunnel is opened before it is cached, so if openTunnel throws, nothing is stored
            // and the next call builds a new tunnel.
            tunnel.openTunnel();
            tunnels.addObject(key,tunnelReference);
            // This returns whatever the cache holds under the key rather than the local reference.
            tunnelReference = tunnels.getObject(key);
        } else {
            MuseSSHTunnel tunnel = tunnelReference.getTunnel();
            // A cached tunnel whose connection dropped is reopened in place, keeping its reference
            // and ID; the localPort argument is not applied here.
            if(!tunnel.isConnected()){
                tunnel.openTunnel();
            }
        }
        return tunnelReference;
    }

    /**
     * Creates a secure SSH tunnel to a remote server.
     * During creating the SSH connection, password interacting is handled automatically.
     *
     * @param sshHost SSH host.
     * @param sshPort SSH port.
     * @param username Username.
     * @param privateKeyFileName Name of the file containing the private key for username
     * @param passPhrase Password
     * @param remoteHost Remote server to connect in order to open the tunnel.
     * @param remotePort Remote port to conenct in order to open the tunnel.
     * @return a tunnel reference.
     * @throws JSchException if the tunnel could not be created.
     */
    public static synchronized MuseSSHTunnelReference createTunnel(String sshHost, int sshPort, String username, String privateKeyFileName, String passPhrase, String remoteHost, int remotePort) throws JSchException{
        return MuseSSHTunnelManager.createTunnel(sshHost, sshPort, username, privateKeyFileName, passPhrase, -1, remoteHost, remotePort);
    }

    /**
     * Creates a secure SSH tunnel to a remote server.
     * During creating the SSH connection, password interacting is handled automatically.
     *
     * @param sshHost SSH host.
     * @param sshPort SSH port.
     * @param username Username.
     * @param privateKeyFileName Name of the file containing the private key for username
     * @param passPhrase Password
     * @param localPort the local port to be used for creating the tunnel.
     * @param remoteHost Remote server to connect in order to open the tunnel.
     * @param remotePort Remote port to conenct in order to open the tunnel.
     * @return a tunnel reference.
     * @throws JSchException if the tunnel could not be created.
     */
    public static synchronized MuseSSHTunnelReference createTunnel(String sshHost, int sshPort, String username, String privateKeyFileName, String passPhrase, int localPort, String remoteHost, int remotePort) throws JSchException{
        String key = createHashKey(sshHost,sshPort,username,remoteHost,remotePort);
        MuseSSHTunnelReference tunnelReference = tunnels.getObject(key);
        if (tunnelReference == null) {
            MuseSSHTunnel tunnel = new MuseSSHTunnel(sshHost,sshPort,username,privateKeyFileName, passPhrase,remoteHost,remotePort);
            tunnel.setLocalPort(localPort);
            tunnelReference = new MuseSSHTunnelReference(tunnel,key);
            tunnel.openTunnel();
            tunnels.addObject(key,tunnelReference);
            tunnelReference = tunnels.getObject(key);
        } else {
            MuseSSHTunnel tunnel = tunnelReference.getTunnel();
            if(!tunnel.isConnected()){
                tunnel.openTunnel();
            }
        }
        return tunnelReference;
    }

    /**
     * Reconnects the tunnel.
     *
     * @param tunnelReference the reference of the tunnel to reconnect.
     * @throws JSchException if the specified tunnel could not be reconnected.
     */
    public static void reconnectTunnel(MuseSSHTunnelReference tunnelReference) throws JSchException{
        // -1 stays if the reference is null, no longer cached, or has no tunnel, or if openTunnel
        // itself returns -1; each of these becomes a JSchException.
        int localPort = -1;
        if(tunnelReference != null && tunnels.contains(tunnelReference.getTunnelID())){
            MuseSSHTunnel tunnel = tunnelReference.getTunnel();
            if(tunnel != null){
                localPort = tunnel.openTunnel();
            }
        }
        if(localPort == -1){
            throw new JSchException("Failed to reconnect tunnel.");
        }
    }

    /**
     * Closes this SSH tunnel.
     *
     * @param tunnelReference SSH tunnel reference.
     */
    public static synchronized void closeTunnel(MuseSSHTunnelReference tunnelReference){
        if(tunnelReference != null){
            // Only the cache entry is released here; closing the connection is left to the cache
            // and the SSHTunnelCleaner it was built with.
            tunnels.freeObject(tunnelReference.getTunnelID());
        }
    }

    /**
     * Parts are joined with no separator, for example host "h1", port 22, user "u", remote "r",
     * port 5432 gives "h122ur5432".
     */
    private static String createHashKey(String sshHost, int sshPort, String username, String remoteHost, int remotePort){
        StringWriter wr = new StringWriter();
        wr.append(sshHost).append(sshPort+"");
        wr.append(username);
        wr.append(remoteHost).append(remotePort+""); //NOI18N
        return wr.toString();
    }

    /**
     * This closes the tunnel of a released reference and ignores other objects or a reference
     * without a tunnel.
     */
    private static class SSHTunnelCleaner implements ObjectCleaner {
        public void cleanUpObject(Object o) {
            if(o instanceof MuseSSHTunnelReference){
                MuseSSHTunnelReference tunnelReff = (MuseSSHTunnelReference)o;
                MuseSSHTunnel tunnel = tunnelReff.getTunnel();
                if(tunnel != null){
                    tunnel.closeTunnel();
                }
            }
        }
    }

    /**
     * The constructor and getters are private, so only the manager creates references or reaches
     * the tunnel; callers get just the local port.
     */
    public static class MuseSSHTunnelReference{

        private MuseSSHTunnel tunnel;
        private String tunnelID;

        private MuseSSHTunnelReference(MuseSSHTunnel tunnel, String tunnelID){
            this.tunnel = tunnel;
            this.tunnelID = tunnelID;
        }

        private MuseSSHTunnel getTunnel(){
            return this.tunnel;
        }

        private String getTunnelID(){
            return this.tunnelID;
        }

        /**
         * For a reused tunnel this is the port it was first opened with, which may differ from the
         * port the latest caller asked for.
         */
        public int getLocalPort(){
            return this.tunnel.getLocalPort();
        }
    }
}
