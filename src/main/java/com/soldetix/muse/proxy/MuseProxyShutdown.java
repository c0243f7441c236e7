/*
 * Asks a running proxy on this machine to shut down by sending an HTTP or HTTPS request to its
 * /admin/shutdown path, then sets the process exit status from the reply. shutdown parses the
 * command line into a Prefs and loads the configuration into the options field. It fills
 * administrator credentials from the XML passwords file named in the JAAS configuration, then lets
 * command-line values override them. It then picks a local address through createHttpConnection
 * and sends the request. The options field is shared state read by createHttpConnection(Object,
 * ...), useHTTPSConnection and createPOSTData, so those run only after shutdown has assigned it.
 */
package com.soldetix.muse.proxy;

import com.soldetix.ice.util.ICEJavaUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.net.MalformedIPAddressException;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.DecryptedHttps;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RetryRequestException;
import com.soldetix.muse.proxy.core.ServersManager;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;
import com.soldetix.muse.proxy.util.BindAddressPattern;
import com.soldetix.muse.proxy.util.JaasConfiguration;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance serves one shutdown run. The loaded Options are kept in a field so the connection
 * and request-building helpers can read port, SSL and credential settings without passing them as
 * parameters.
 */
public class MuseProxyShutdown  {

    // == Constants

    /** MuseProxyShutdown program version */   	
    private final static String VERSION 				= "0.1.0.3";   	

    // == Fields    
    Options options;    

    // == Methods

    /** Return MuseProxyShutdown version */   
    public static String getVersion() {
        return VERSION;
    }

    /**
     *  Parses the command line arguments and sends a shutdown request to the proxy.
     *
     * @param argv the command line arguments
     */
    public void shutdown(String[] argv) {

        System.out.println();
        System.out.println(Constants.getProperty("PRODUCT_NAME") + " Shutdown version "+getVersion());
        System.out.println("Copyright (c) 1998-2017 Example Software, Inc. All Rights Reserved.\n");

        // This check returns without calling System.exit, unlike the other failure paths, so the
        // problem is reported only on stderr.
        if (!ICEJavaUtil.checkMinJavaVersion("1.8")) {
            System.err.println("This program requires Java 1.8 or newer. Program will now exit.");
            return;
        }

        // Starts true and is cleared by each failure path of the request. The finally block at the
        // end of the method turns a false value into exit status 1.
        boolean successfullShutDown     = true;
        // Raw command-line values are collected apart from the configuration so they can be copied
        // over the loaded Options after the config file and passwords file have been read.
        Prefs args = new Prefs();

        // Arguments parsing
        Getopt getopt = new Getopt("MuseProxy", argv, "c:i:p:t:u:w:e:h");
        // In the option string, a letter followed by a colon takes an argument and 'h' takes none.
        // For example, "-p 9797 -u admin" yields 'p' with optarg "9797", then 'u' with optarg
        // "admin".
        int option;
        while ((option = getopt.getopt()) != -1)
            switch (option)
            {

                // Getopt returns '?' for an unrecognised option or a missing argument and prints
                // its own message, so the tool just exits with status 1.
                case '?':   // Unknown option
                    System.exit(1);
                    break;

                case 'c':   // Configuration file
                    args.putString("CONFIGURATION_FILE", getopt.getOptarg());
                    break;

                case 'i':	// Host parameter
                    args.putString("HOST", getopt.getOptarg());
                    break;

                case 'p':
                    try {
                        String port=getopt.getOptarg();
                        // The parsed value is discarded. This only rejects non-numeric text such
                        // as "97x" before the string is stored; the range is not checked, so "-p
                        // 70000" passes.
                        Integer.parseInt(port);
                        args.putString("PORT", port);
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid port: " + getopt.getOptarg());
                        System.exit(1);
                    }                       
                    break;

                case 't':
                    try {
                        String time=getopt.getOptarg();
                        // TIME gets the same numeric-only check as PORT, so the documented values
                        // "-1" and "0" are accepted.
                        Integer.parseInt(time);
                        args.putString("TIME", time);
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid number: " + getopt.getOptarg());
                        System.exit(1);
                    }

                    break;

                case 'u':	// Administration UserName
                    args.putString("ADMIN_USER", getopt.getOptarg());
                    break;

                case 'w':	// Administration password
                    args.putString("ADMIN_PASSWORD", getopt.getOptarg());
                    break;

                case 'e':	// Administration password encryption
                    args.putString("ENCRYPTION", getopt.getOptarg());
                    break;

                // Prints usage and exits with status 0 without contacting the proxy. Options after
                // -h on the command line are never processed.
                case 'h':
                    System.out.println(Constants.getProperty("PRODUCT_NAME") + " Shutdown version "+getVersion());
                    System.out.println("Copyright (c) 1998-2017 Example Software, Inc. All Rights Reserved.\n");
                    System.out.println("Usage: stopMuseProxy [options]\n");
                    System.out.println("Options:");
                    System.out.println(" -h display this message");
                    System.out.println(" -u [user]");                    
                    System.out.println(" -w [password]");
                    System.out.println(" -e [encryption]");
                    System.out.println(" -i [IP address or host name] default: 127.0.0.1");
                    System.out.println(" -p [port] default: 9797");
                    System.out.println(" -t [milliseconds] default: 0; -1: shutdown now, 0: waits forever");
                    System.exit(0);
            }

        // The default configuration name comes from MuseProxy, and -c replaces it.
        String configurationFileName = MuseProxy.CONFIGURATION_FILE_NAME;

        if (args.exists("CONFIGURATION_FILE")) {
            configurationFileName = args.getString("CONFIGURATION_FILE");
        }

        // Read the config
        try {
            // Any exception while loading the configuration, such as an unreadable file, ends the
            // run with status 1 after printing the message and the file name.
            options = new Options(configurationFileName);

            options.setInitialized(false);
        } catch(Exception e) {
            System.err.println(e.getMessage() + " ["+configurationFileName+"].");

            System.exit(1);
        }

        // Credentials are first reset and then filled from the passwords file of the
        // "administrator" JAAS entry. That entry is found through the
        // java.security.auth.login.config system property. The command-line values below are
        // applied afterwards, so -u, -w and -e win over the file.
        extractAccessDetails(options, "administrator", System.getProperty("java.security.auth.login.config"));

        if (args.exists("ADMIN_USER")) {
            options.putString("ADMIN_USER",args.getString("ADMIN_USER"));
        }
        if (args.exists("ADMIN_PASSWORD")) {
            options.putString("ADMIN_PASSWORD",args.getString("ADMIN_PASSWORD"));
        }
        if (args.exists("ENCRYPTION")) {
            options.putString("ENCRYPTION",args.getString("ENCRYPTION"));
        }
        // Only PORT is overridden here. -i is not copied into options but passed directly to
        // createHttpConnection, and when HTTPS is chosen the connection uses SSL_PORT, so -p then
        // has no effect on the target port.
        if (args.exists("PORT")) {
            options.putString("PORT",args.getString("PORT"));
        }

        // Registered globally because the HTTPS branch of createHttpConnection reads its SSL
        // protocol settings back through MuseProxy.getOptions() rather than the field.
        MuseProxy.setOptions(options);

        // load the MuseProxyStatistics object; exit if it cannot be loaded
        MuseProxyStatistics museProxyStatistics = new MuseProxyStatistics();
        try{
            String statisticsConfigurationFileName = options.getString("STATISTICS_CONFIGURATION_FILE");
            // The statistics configuration is mandatory: any exception from load exits with status
            // 1 before a connection is attempted.
            museProxyStatistics.load(statisticsConfigurationFileName);
        }catch(Exception e){
            String errorMessage = e.getMessage();
            System.err.println(errorMessage);
            System.exit(1);
        }
        MuseProxy.setStatistics(museProxyStatistics);
        
        
        // determine the bind addresses

        boolean useHostAddress = false;
        String bindAddress = null;

        // BINDADDRESS is split into patterns and resolved to address strings. This list drives
        // both the local-address matching and the fallback target in createHttpConnection.
        Vector<BindAddressPattern> patternsList = ServersManager.tokenizePattern(options.getString("BINDADDRESS"));
        Vector<String> allBindAddress = ServersManager.resolveBindAddressesPatterns(patternsList);
                
        // createHttpConnection treats a null or blank value here as no -i given.
        bindAddress = args.getString("HOST");
        
        try { 
            // Returns an initialised connection, or throws IOException with an explanatory
            // message, which the catch blocks below report.
            Http connection = createHttpConnection(bindAddress, allBindAddress); 

            System.out.println("Sending shutdown request to IP: "+connection.getInetAddress().getHostAddress()+".");

            Client client = new Client(connection.getSocket());

            Request shutdownRequest = new Request(client);

            shutdownRequest.setCommand("GET");

            // The encryption name goes in the query string, not the body. For example "-e a b"
            // gives "/admin/shutdown?encryption=a+b". A key that exists with a null value still
            // sends an empty "?encryption=".
            String encryptionString = "";
            if (options.exists("ENCRYPTION")) {            	
                if ( options.getString("ENCRYPTION") != null ) {
                    encryptionString = "?encryption="+URLEncoder.encode(options.getString("ENCRYPTION"),"UTF-8");
                } else {
                    encryptionString = "?encryption=";
                }
            }

            shutdownRequest.setURL("/admin/shutdown"+encryptionString);
            shutdownRequest.setProtocol("HTTP/1.0");
            shutdownRequest.addHeaderField("Host", connection.getInetAddress().getHostAddress()+":"+options.getInteger("PORT"));
            // Credentials go in the request body as form-encoded userName and userPassword;
            // setData turns the command into POST, since the proxy reads a body only for POST.
            shutdownRequest.setData(createPOSTData());

            // Set after setData so getCommand() returns the command setData left. The path and
            // query repeat exactly what setURL received.
            shutdownRequest.setStatusLine(shutdownRequest.getCommand() + " /admin/shutdown"+encryptionString+" HTTP/1.0");

            // If an error occurs a exception is thrown
            connection.sendRequest(this, shutdownRequest);

            // Blocks until the proxy answers. Only status 200 counts as an accepted shutdown; any
            // other status line is printed and leads to exit status 1.
            Reply reply = connection.recvReply(this, shutdownRequest);

            if (reply.getStatusCode() == 200) {
                System.out.println("Shutting down "+Constants.getProperty("PRODUCT_NAME")+"...");
            } else {
                System.out.println("Reply: "+reply.getStatusLine());
                successfullShutDown = false;
            }

            try {
                // The reply body is drained and discarded before the socket is closed. Errors
                // while draining or closing are ignored because the outcome was already decided by
                // the status code.
                InputStream content = reply.getContent();

                if (content != null) {
                    // read content
                    byte[] buffer = new byte[8192]; 
                    // count is not inspected; the loop only reads until end of stream returns -1.
                    int count = 0;
                    while((count = content.read(buffer, 0, buffer.length)) != -1) ;
                }

                // close connection
                connection.getSocket().close();
            } catch(Exception e) { }

        } catch (UnknownHostException ue) {
            // UnknownHostException extends IOException, so this catch must come before the
            // IOException one or the code would not compile.
            System.err.println("Cannot determine local hostname. Please check your DNS settings of the machine (local network).");
            System.err.println("Cannot connect to " + Constants.getProperty("PRODUCT_NAME") + " to shutdown it.");
            successfullShutDown = false;
            return;
        } catch (IOException ie) {
            System.err.println(ie.toString());
            successfullShutDown = false;
            return;
        } catch (RetryRequestException ee) {
            // A retry request ends the run with status 1 without printing anything.
            successfullShutDown = false;
            return;
        } finally {
            // Runs after every return in the catch blocks as well as after a normal finish. It is
            // the single place that turns a failed request into exit status 1.
            if(!successfullShutDown) {
                System.exit(1);
            }
        } 
    }

    /**
     *	Resets the administrative credentials and loads them from the XML passwords file
     *	referenced by the JAAS configuration for the given administration user.
     */
    private void extractAccessDetails(Options options, String adminUser, String jaasConfigurationFileName) {
        // Blanking these means values for ADMIN_USER or ADMIN_PASSWORD in the configuration file
        // never reach the request. ENCRYPTION is not reset, so a configured value survives unless
        // the passwords file or -e replaces it.
        options.putString("ADMIN_USER", "");
        options.putString("ADMIN_PASSWORD", "");

        // The only call site passes the literal "administrator", so this guard does not trigger
        // there.
        if(adminUser == null) return;

        String passwordsXMLFileName = extractPasswordsXMLFileName(adminUser, jaasConfigurationFileName);

        if(passwordsXMLFileName == null) return;

        // The path taken from the JAAS module options is resolved through the same variable
        // substitution as the JAAS file name itself.
        extractAccessDetailsFromPasswordsXML(options, adminUser, new File(ICEConfiguration.resolveVariables(passwordsXMLFileName)));
    }

    /**
     *  Method extracts the XML passwords file name
     *  from Jaas configuration file based on administration user
     */
    private String extractPasswordsXMLFileName(String adminUser, String jaasConfigurationFileName) {
        // An unset system property leaves the credentials empty; no message is printed.
        if(jaasConfigurationFileName == null || jaasConfigurationFileName.length() == 0) return null;
        StringBuilder sb = new StringBuilder();
        try {
            // The whole file is read into one string with CRLF line endings because
            // JaasConfiguration.load takes the text rather than a file.
            FileInputStream fstream = new FileInputStream(ICEConfiguration.resolveVariables(jaasConfigurationFileName));
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

            String strLine;

            while ((strLine = br.readLine()) != null)   {
                sb.append(strLine);
                sb.append("\r\n");
            }

            fstream.close();
        } catch (Exception e) {
            // A read failure only warns, and the shutdown continues with empty credentials.
            System.err.println("Cannot read the jaas.config file["+jaasConfigurationFileName+"]: "+e.toString());
            return null;
        }
        JaasConfiguration jaasConfiguration = new JaasConfiguration();
        try {
            jaasConfiguration.load(sb.toString());

            AbstractMap configuration = jaasConfiguration.getConfiguration();

            // Each value is expected to be a LinkedList of module entries. Any other type raises
            // ClassCastException, which the catch below reports as a load failure.
            LinkedList linkedList = (LinkedList)configuration.get(adminUser);

            if(linkedList == null) return null;

            JaasConfiguration.ModuleConfigurationEntry mce;

            // Entries are scanned in order, and the first XML login module whose "passwords"
            // option is a String wins. For example, if the entry lists another module first and
            // the XML module second, the second one's file is returned.
            for(Iterator iterator = linkedList.iterator(); iterator.hasNext();) {
                mce = (JaasConfiguration.ModuleConfigurationEntry)iterator.next();

                if(mce != null) {
                    String loginModuleName = mce.getLoginModuleName();

                    if(loginModuleName != null && loginModuleName.equals("com.soldetix.ice.security.authentication.ICELoginModuleXML")) {
                        Map mceOptions = mce.getOptions();

                        if(mceOptions != null) {
                            Object passwordsXMLFileName = mceOptions.get("passwords");

                            if(passwordsXMLFileName != null && passwordsXMLFileName instanceof String) {
                                return (String)passwordsXMLFileName;
                            }
                        }
                    }

                }
            }
        } catch(Exception e) {
            System.err.println("Cannot load the jaas.config file["+jaasConfigurationFileName+"]: "+e.toString());
            return null;
        }

        // No matching module means null, so the credentials stay empty.
        return null;
    }

    /**
     *  Method extract administrative user, password and password encryption 
     *  from XML passwords file based on administration user
     */
    private void extractAccessDetailsFromPasswordsXML(Options options, String adminUser, File passwordsXmlFile) {

        // A missing file is silent: no message is printed, and the request later carries an empty
        // userName and userPassword.
        if(passwordsXmlFile == null || !passwordsXmlFile.exists()) return;

        try {
            Document passwordsDocument = ICEXmlUtil.createXmlDocument(passwordsXmlFile, false);
            Element root = passwordsDocument.getDocumentElement();

            // User records are expected as direct child elements of the root. Text and comment
            // nodes between them are skipped by the node-type check.
            NodeList userRecordNodes = root.getChildNodes();
            if(userRecordNodes == null) return;

            for (int i = 0; i < userRecordNodes.getLength(); i++) {
                if (userRecordNodes.item(i).getNodeType() == Element.ELEMENT_NODE) {
                    Element userRecordNode = (Element)userRecordNodes.item(i);

                    String id = ICEXmlUtil.getChildValue(userRecordNode, new String("ID"));

                    // Records match on the exact, case-sensitive ID text. A matching record
                    // without a PWD element is passed over, and the search continues with later
                    // records.
                    if(id != null && id.equals(adminUser)) {
                        Element pwdElement = ICEXmlUtil.getElementByTagName(userRecordNode, new String("PWD"), 0);

                        if(pwdElement != null) {
                            String adminPassword = ICEXmlUtil.getNodeValue(pwdElement);
                            // DOM getAttribute returns an empty string when the attribute is
                            // absent. ENCRYPTION then becomes empty rather than keeping a
                            // configured value, and the URL ends in "?encryption=".
                            String passwordEncryption = pwdElement.getAttribute("encryption");
                            addAdministratorAccessDetails(options, adminUser, adminPassword, passwordEncryption);
                            // Only the first matching record with a PWD element is used.
                            break;
                        }
                    }
                }
            }
        } catch(java.io.IOException ie) {
            // I/O errors are printed, while XML parse errors are dropped silently. In both cases
            // the credentials stay as they were.
            System.err.println(ie.toString());
        } catch(org.xml.sax.SAXException se) {
        }
    }

    /**
     *  Method add administrative user, administrative password and password encryption into Options object
     */
    private void addAdministratorAccessDetails(Options options, String adminUser, String adminPassword, String passwordEncryption) {
        // A null value skips the overwrite, leaving the empty string set by extractAccessDetails.
        if(adminUser != null) options.putString("ADMIN_USER", adminUser);
        if(adminPassword != null) options.putString("ADMIN_PASSWORD", adminPassword);
        if(passwordEncryption != null) options.putString("ENCRYPTION", passwordEncryption);
    }

    /**
     *  Method is creating an Http connection with a host
     */
    private Http createHttpConnection(String hostAddress, Vector<String> allBindAddressPatterns) throws IOException {                

        // The local address the connection is made from. Http and DecryptedHttps receive it as
        // their source argument, and the catch below may replace it.
        InetAddress source = null;

        try{
            source = InetAddress.getLocalHost();
        }catch(java.io.IOException e){
            throw new IOException("Could not obtain the source address - unable to establish a connection with " + hostAddress + ".");
        }

        boolean anyHost = false;        

        // With neither -i nor any bind pattern, the first local address that survives the filter
        // below is taken.
        if((hostAddress == null || hostAddress.trim().length() == 0) && (allBindAddressPatterns == null || allBindAddressPatterns.size() == 0)){
            anyHost = true;
        }

        InetAddress inetHostAddress = null;

        // Candidates are tried in the order this list gives, so that order decides which address
        // wins when several qualify.
        Vector<String> allLocalMachineAddresses = MuseProxyServerUtils.getLocalIPAddresses(false);

        for(String localMachineAddressString: allLocalMachineAddresses){

            InetAddress localMachineAddress = InetAddress.getByName( localMachineAddressString );

            boolean hostProvidedAndFound = false;
            
            if(hostAddress != null && hostAddress.trim().length() > 0){
                // The -i name is resolved on every pass. An unknown name throws
                // UnknownHostException out of this method, which shutdown reports as a DNS
                // problem.
                InetAddress tmpInetHostAddress = InetAddress.getByName( hostAddress );
                
                if(tmpInetHostAddress.getHostAddress().equals(localMachineAddress.getHostAddress())){
                    hostProvidedAndFound = true;
                    
                    if(allBindAddressPatterns == null || allBindAddressPatterns.size() == 0){
                        inetHostAddress = localMachineAddress;
                        break;
                    }
                }
            }

            // Unless it is the -i target, a candidate goes on only if it is an IPv4 address that
            // is neither loopback nor link-local. IPv6 addresses are always skipped.
            if( !hostProvidedAndFound &&
                    (
                            localMachineAddress.isLinkLocalAddress() 
                            || localMachineAddress.isLoopbackAddress() 
                            || (localMachineAddress.isSiteLocalAddress() && !(localMachineAddress instanceof Inet4Address))
                            || !(localMachineAddress instanceof Inet4Address)
                            )
            ){
                continue;
            }

            if(anyHost){
                inetHostAddress = localMachineAddress;
                break;
            }


            String localMachineIPAddress = localMachineAddress.getHostAddress();

            boolean bindAddressMatchFound = false;

            if(allBindAddressPatterns != null){

                for(String bindAddressPattern: allBindAddressPatterns){                                                                


                    boolean currentBindAddressMatchFound = false;

                    try{                        
                        // A malformed pattern is treated as no match rather than an error.
                        currentBindAddressMatchFound = MuseProxyServerUtils.matchAddress(localMachineIPAddress, bindAddressPattern, true);

                    }catch(MalformedIPAddressException mae){}

                    if(currentBindAddressMatchFound && (hostAddress == null || hostAddress.trim().length() == 0 || hostProvidedAndFound)){
                        bindAddressMatchFound = true;                        
                        break;
                    }
                }
            }

            if(bindAddressMatchFound){
                inetHostAddress = localMachineAddress;
                break;
            }
        }

        // Records the target just before each attempt so the catch below knows which host failed.
        String tmpHostAddress = null;
        
        try{                        

            // With no accepted candidate, the first resolved bind address is tried from the
            // getLocalHost source. Without bind addresses, "localhost" is tried with localhost as
            // the source.
            if(inetHostAddress == null){

                if(hostAddress != null && hostAddress.trim().length() > 0){
                    System.out.println("The address "+hostAddress+" provided for shutting down does not belong to this machine non-loop back IPs or is not matching the BINDADDRESS pattern in the MuseProxy configuration file.");     		
                }else{
                    System.out.println("A MuseProxy IP which is not a loopback nor a link local address to issue a shutdown on it could not be identified."
                                      	 +" If the fallback will not work, try using \"-i IP\" option to specify an explicit IP.");                    	
                }

                if(allBindAddressPatterns != null && allBindAddressPatterns.size() > 0 ){                    
                    String bindAddress = allBindAddressPatterns.get(0);
                    System.out.println("As a fallback, trying to connect to: "+bindAddress+" as the first IP of the BINDADDRESS pattern, using source: "+source+".");

                    tmpHostAddress = bindAddress;
                    
                    return createHttpConnection(this, source, bindAddress);
                }else{
                    System.out.println("As a fallback, trying to connect to: localhost.");                    

                    tmpHostAddress = "localhost";
                    
                    source = InetAddress.getByName( "localhost" );

                    return createHttpConnection(this, source, "localhost");
                }
            }else{                    
                System.out.println("Trying to connect to the addresss: "+inetHostAddress.getHostAddress()+", using source: "+source.getHostAddress()+".");
                
                tmpHostAddress = inetHostAddress.getHostAddress();
                
                return createHttpConnection(this, source, inetHostAddress.getHostAddress());
            }
        }catch(Exception e){            
            // Empty only when the failure happened before any target was chosen. It is then
            // reported as localhost.
            if(tmpHostAddress == null || tmpHostAddress.length() == 0){
                tmpHostAddress = "localhost";
                throw new IOException("Unable to establish connection with \""+tmpHostAddress+"\". Most probably "+Constants.getProperty("PRODUCT_NAME")+" is not running.");
            }
            
            if(!source.getHostAddress().equals(tmpHostAddress)){

                source = InetAddress.getByName( tmpHostAddress );

                try{
                    System.out.println("Fallback - trying to connect to the addresss: "+tmpHostAddress+", using source: "+source.getHostAddress()+".");

                    return createHttpConnection(this, source, tmpHostAddress);
                }catch(Exception ex){
                    throw new IOException("Unable to establish connection with \""+tmpHostAddress+"\". Most probably "+Constants.getProperty("PRODUCT_NAME")+" is not running.");            	
                }
            }else{
                throw new IOException("Unable to establish connection with \""+tmpHostAddress+"\". Most probably "+Constants.getProperty("PRODUCT_NAME")+" is not running.");            	
            }
        }
    }

    /**
     * Chooses HTTPS or plain HTTP through useHTTPSConnection and opens the connection with init.
     * It must only be called after shutdown has assigned options, since it reads ports from the
     * field.
     */
    private Http createHttpConnection(Object owner, InetAddress source, String host) throws Exception{
        boolean useHttpsConnection = useHTTPSConnection();

        if(useHttpsConnection) {            
            int port        = options.getInteger("SSL_PORT");
            // Expected to hold a String array. Any exception here, including a failed cast,
            // reaches the outer createHttpConnection catch and becomes its connection error
            // message.
            String[] sslEnabledProtocol = (String[]) MuseProxy.getOptions().get("SSL_ENABLED_PROTOCOLS_SPLIT");

            String sslProtocol = MuseProxy.getOptions().getString("SSL_PROTOCOL");

            Http decHttp = new DecryptedHttps(owner, null, source, host, port, false, sslEnabledProtocol, sslProtocol, null, null);

            decHttp.init();

            return decHttp;
        }else {
            int port        = options.getInteger("PORT");

            Http http = new Http(owner, null, source, host, port);

            http.init();

            return http;
        }        
    }

    /**
     * HTTPS is chosen unless PORT_ENABLED equals "true" ignoring case. "true" gives plain HTTP on
     * PORT, while "false", "yes", an empty value or a missing key give HTTPS on SSL_PORT.
     */
    private boolean useHTTPSConnection() {
        String portEnabledString = options.getString("PORT_ENABLED");

        boolean useConnection = false;

        if(portEnabledString != null && portEnabledString.length() != 0 ) {
            try {
                useConnection = !Boolean.parseBoolean(portEnabledString);
            } catch (Exception e) {
                useConnection = true;
            }
        } else {
            useConnection = true;
        }

        return useConnection;
    }

    /**
     *  Method is creating the data necessary for a POST request 
     */
    private String createPOSTData() throws UnsupportedEncodingException {
        // Both fields are always present and empty when unset. For example, user "admin" with
        // password "p&w" gives "userName=admin&userPassword=p%26w".
        StringBuilder postData = new StringBuilder();

        if ( options.getString("ADMIN_USER") != null ) {
            postData.append("userName=").append(URLEncoder.encode(options.getString("ADMIN_USER"),"UTF-8"));
        } else {
            postData.append("userName=");
        }

        if ( options.getString("ADMIN_PASSWORD") != null ) {
            postData.append("&userPassword=").append(URLEncoder.encode(options.getString("ADMIN_PASSWORD"),"UTF-8"));
        } else {
            postData.append("&userPassword=");
        }

        return postData.toString();
    }
    
    /**
     * Failures and -h end the process through System.exit inside shutdown, while a successful
     * request returns normally.
     */
    public static void main(String[] argv) {
        MuseProxyShutdown program = new MuseProxyShutdown();
        program.shutdown(argv);
    }   
}
