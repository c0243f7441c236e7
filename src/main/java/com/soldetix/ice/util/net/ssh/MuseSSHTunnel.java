package com.soldetix.ice.util.net.ssh;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;

/**
 * A tunnel of SSH connection. You can used this object
 * to creating a secure tunnel to a remote server through
 * an SSH connection.
 *
 */
public class MuseSSHTunnel{

    public static final int DEFAULT_SSH_PORT = 22; // Standard SSH port

    /**
     * A single JSch instance is kept per tunnel, so the known hosts and identities set in
     * openTunnel stay in it across reopens.
     */
    private JSch jsch = new JSch();
    private Session session = null;
    private String sshHost;
    private int sshPort = DEFAULT_SSH_PORT;
    private String username;
    private String password;
    private String privateKeyFileName;
    private String passPhrase;
    /**
     * -1 means openTunnel picks a free port. The chosen port is kept and reused when the tunnel is
     * reopened.
     */
    private int localPort = -1; // Chosen automatically
    private String remoteHost;
    private int remotePort;

    /**
     * Creates a tunnel to a remote server through the specified SSH connection.
     *
     * @param sshHost SSH host to be used.
     * @param sshPort SSH port to be used.
     * @param username Username for created SSH connection.
     * @param password Password for created SSH connection.
     * @param remoteHost Remote host to be reached through the tunnel.
     * @param remotePort Remote port to be reached through the tunnel.
     */
    public MuseSSHTunnel(String sshHost, int sshPort, String username, String password, String remoteHost, int remotePort){
        this.sshHost = sshHost;
        this.sshPort = sshPort;
        this.username = username;
        this.password = password;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    /**
     * Creates a tunnel to a remote server through the specified SSH connection.
     *
     * @param sshHost SSH host to be used.
     * @param sshPort SSH port to be used.
     * @param username Username for created SSH connection.
     * @param privateKeyFileName Name of the file containning the privat key for username
     * @param passPhrase Passphrase of the private key.
     * @param remoteHost Remote host to be reached through the tunnel.
     * @param remotePort Remote port to be reached through the tunnel.
     */
    public MuseSSHTunnel(String sshHost, int sshPort, String username, String privateKeyFileName, String passPhrase, String remoteHost, int remotePort){
        this.sshHost = sshHost;
        this.sshPort = sshPort;
        this.username = username;
        this.privateKeyFileName = privateKeyFileName;
        this.passPhrase = passPhrase;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    /**
     * Sets the local port of SSH tunnel connection.
     *
     * @param localPort Local port of SSH tunnel connection.
     */
    public void setLocalPort(int localPort){
        this.localPort = localPort;
    }

    /**
     * Opens the tunnel to the remote server.
     *
     * @return local port of the tunnel through wich you can reach
     *         the remote server using localhost address.
     * @throws JSchException if the tunnel could not be created.
     */
    public int openTunnel() throws JSchException {

        // While a session is connected nothing is done, so repeated calls return the same port.
        if (this.session == null || !this.session.isConnected()) {

            UserInfo ui = null;

            // A private key file takes precedence over the password when both are set.
            if (this.privateKeyFileName != null) {
                byte[] readFile = null;
                try {
                    readFile = readFile(this.privateKeyFileName);
                } catch (IOException e) {
                    throw new JSchException("Failed to get private key file: ["+this.privateKeyFileName+"]: "+e.getMessage());
                }
                // Only the private key bytes are passed. The passphrase reaches JSch through
                // MyUserInfo.getPassphrase.
                this.jsch.addIdentity(this.username, readFile, null, null);
                ui = new MyUserInfo(null, this.passPhrase);

            } else {
                ui = new MyUserInfo(this.password, null);
            }

            // Host keys are checked against the user's ~/.ssh/known_hosts. Because promptYesNo
            // answers false, an unknown host key is not accepted.
            this.jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
            this.session = this.jsch.getSession(this.username, this.sshHost, this.sshPort);
            this.session.setUserInfo(ui);
            // If connect throws, the unconnected session stays assigned, so the next openTunnel
            // call tries again.
            this.session.connect();

            JSchException exception = null;
            if(this.localPort == -1){ // Local port not specified
                ServerSocket serverSocket = null;
                try{
                    serverSocket = new ServerSocket(0); //Automatically asign port
                    this.localPort = serverSocket.getLocalPort();
                }
                catch(IOException e){
                    // The error is held rather than thrown so the session is disconnected first.
                    // An error from the forwarding below replaces it.
                    exception = new JSchException("Failed to get a free local port: " + e.getMessage());
                }
                finally{
                    if(serverSocket != null){
                        try{ serverSocket.close(); } catch(IOException ex){}
                    }
                }
            }
            // Forwards localhost:localPort to remoteHost:remotePort through the SSH host.
            try {
                this.session.setPortForwardingL(this.localPort, this.remoteHost, this.remotePort);
            } catch (JSchException e) {
                exception = e;
            }
            if (exception != null) {
                this.session.disconnect();
                throw exception;
            }

        }
        return this.localPort;
    }

    /**
     * Closes this SSH tunnel.
     */
    public void closeTunnel(){
        if (this.session != null)
            this.session.disconnect();
    }

    /**
     * Gets the status of underline SSH connection for this tunnel.
     *
     * @return true if the SSH connection is open.
     */
    public boolean isConnected(){
        if (this.session == null)
            return false;
        return this.session.isConnected();
    }

    /**
     * Gets the local port associated with this tunnel.
     *
     * @return the local port number associated with this tunnel.
     */
    public int getLocalPort(){
        return this.localPort;
    }

    /**
     * Finalization of this tunnel.
     */
    protected void finalize() throws Throwable{
        super.finalize();
        this.closeTunnel();
    }

    private byte[] readFile(String fileName) throws IOException {
        byte[] result = null;
        byte[] buffer = new byte[4096];

        // Configuration variables in the key path are resolved before the file is opened.
        fileName = ICEConfiguration.resolveVariables(fileName);

        File keyFile = new File(fileName);

        // A missing path or a directory raises FileNotFoundException, which openTunnel reports as
        // a JSchException.
        if (keyFile.exists() && !keyFile.isDirectory()) {
            InputStream is = null;
            try {
                is = new FileInputStream(keyFile);
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                int n = 0;
                while (-1 != (n = is.read(buffer))) {
                    os.write(buffer, 0, n);
                }

                result = os.toByteArray();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {}
                }
            }
        } else
            throw new FileNotFoundException("No such file: " + fileName);

        return result;
    }

    /**
     * Answers JSch's prompts without user interaction. The password and passphrase prompts accept
     * the stored values, yes/no questions are declined, and messages are dropped.
     */
    static class MyUserInfo implements UserInfo {
        String passwd=null;
        String passphrase=null;

        MyUserInfo(String password, String passphrase) {
            this.passwd = password;
            this.passphrase = passphrase;
        }

        public String getPassword() {
            return passwd;
        }

        public boolean promptYesNo(String message) {
            return false;
        }

        public String getPassphrase() {
          return this.passphrase;
        }

        public boolean promptPassphrase(String message) {
              return true;
        }

        public boolean promptPassword(String message) {
            return true;
        }

        public void showMessage(String message) {

        }
    }
}
