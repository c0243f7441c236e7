/*
 * Sends one CHECK control command to an ICE server and prints the server's reply. Settings are
 * resolved in layers: built-in defaults first, then values read from an XML configuration file,
 * then command-line options, with each layer overriding the one before it. The connection is
 * opened through ICESocketFactory, which receives key store details only when SSL is on. The
 * command is sent as XML under the anonymous control user, and the single reply is parsed into an
 * ICECoreControlCommandResponse and printed.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.core.commands.ICEControlCommand;
import com.soldetix.ice.core.commands.ICEControlCommandType;
import com.soldetix.ice.util.ICEJavaUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.net.ICEConnect;
import com.soldetix.ice.util.net.ICESocketFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public class ICECheck {
    private final static String VERSION = "0.0.1";
    /**
     * The ${ICE_HOME} placeholder is expanded only when this value goes through
     * ICEConfiguration.resolveVariables, on the configuration path; a path given with -ks is used
     * exactly as typed.
     */
    final static String KEYSTORE = "${ICE_HOME}/iceKeyStore";
    final static String KEYSTORE_PASSWORD = "changeit";
    /**
     * Defaults to whatever key manager algorithm the running JVM reports as its default.
     */
    final static String KEY_MANAGER_FACTORY = KeyManagerFactory.getDefaultAlgorithm();
    /**
     * SSL stays off unless the configuration file or the -ssl option turns it on.
     */
    final static boolean USE_SSL = false;
    
    private ICECheck() {}
    
    public static String getVersion(){
        return VERSION;
    }
    
    /**
     * OptionBuilder keeps its pending settings in static state that create() uses and then resets,
     * so each withArgName/hasArg/withDescription group must end with its own create() before the
     * next group begins.
     */
    private static Options initOptions() {
        Option help = new Option("h", "Print this message.");
        Option version = new Option("v", "Print the version information and exit.");
        
        Option ssl = new Option("ssl", "Use SSL encrypted connections.");
        
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Keystore path. Default: " + KEYSTORE + ".");
        Option keystorePath = OptionBuilder.create("ks");
        
        OptionBuilder.withArgName("password");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Keystore password. Default: " + KEYSTORE_PASSWORD + ".");
        Option keystorePass = OptionBuilder.create("kp");
        
        OptionBuilder.withArgName("factory");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Key manager factory. Default: " + KEY_MANAGER_FACTORY + ".");
        Option keyManagerFactory = OptionBuilder.create("km");
        
        OptionBuilder.withArgName("configuration file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Full path to configuration file.");
        Option configuration = OptionBuilder.create("c");
        
        OptionBuilder.withArgName("IP Address or host name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "IP Address or host name where the ICE Server is installed. Default: 127.0.0.1." );
        Option ipAddress = OptionBuilder.create("i");
        
        OptionBuilder.withArgName( "port" );
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "ICE Server's control port. Default: 2505." );
        Option controlPort = OptionBuilder.create("p");
        
        Options options = new Options();
        options.addOption(help);
        options.addOption(configuration);
        options.addOption(version);
        options.addOption(ipAddress);
        options.addOption(controlPort);
        options.addOption(ssl);
        options.addOption(keystorePath);
        options.addOption(keystorePass);
        options.addOption(keyManagerFactory);
        
        return options;
    }
    
    public static void main(String[] args) {
        String host = "127.0.0.1";
        int port = ICECore.CONTROL_PORT;
        // Without -c, this relative name is looked up in the current working directory.
        String CONFIGURATION_FILE_NAME = "ICECore.xml";
        String configurationFileName = CONFIGURATION_FILE_NAME;
        boolean useSsl = USE_SSL;
        String keyStore = KEYSTORE;
        String keyManagerFactory = KEY_MANAGER_FACTORY;
        String keyStorePassword = KEYSTORE_PASSWORD;
        
        // The version check runs before any argument parsing, so even -h or -v fails on an older
        // JVM.
        if ( ! ICEJavaUtil.checkMinJavaVersion("1.5")) {
            System.out.println("Information Connection Engine - ICECheck version " + getVersion());
            System.out.println("Copyright (c) 1998-2017 Sample Vendor Corp. All Rights Reserved.\n");
            System.out.println("This program requires JAVA 1.5 or newer. Program will now exit.");
            return;
        }
        
        CommandLineParser parser = new GnuParser();
        Options options = initOptions();
        CommandLine line = null;
        try {
            // Throws ParseException for unknown options or missing arguments; the catch below
            // prints the message and exits.
            line = parser.parse(options, args);
            
            if ( line.hasOption("c") ) {
                configurationFileName = line.getOptionValue("c");
                // Opening a stream here only proves that the file exists, and a missing file is
                // rethrown as ParseException so it is reported like a bad option.
                try {
                    // only checks that the configuration file exists
                    BufferedInputStream s = new BufferedInputStream(new FileInputStream(configurationFileName));
                }
                catch (FileNotFoundException e) {
                    
                    throw new ParseException("Configuration file not found [" + configurationFileName + "].");
                }
            }
            
            // Loading is attempted even without -c; if the default file is absent, the name is set
            // to null and every default stays, while any other failure is printed and keeps
            // whatever values were assigned before it.
            try {
                
                ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
                configuration.load(configurationFileName);
                
                
                // The current port is the fallback when CONTROL_PORT is absent; a non-numeric
                // value such as "abc" is ignored and leaves ICECore.CONTROL_PORT in place.
                try { port = Integer.valueOf(configuration.getValue("CONTROL_PORT", Integer.toString(port))); }
                catch ( NumberFormatException e ) { /* nothing to do */ }
                
                // Only the exact string "yes" enables SSL; any other value, or no value at all,
                // sets it to false and so overrides USE_SSL.
                useSsl = "yes".equals(configuration.getValue("USE_SECURE_CONNECTION"));
                keyStore = ICEConfiguration.resolveVariables(configuration.getValue("KEYSTORE", KEYSTORE));
                // The password and the factory come from attributes of the KEYSTORE element, read
                // raw without variable resolution.
                keyStorePassword = configuration.getAttributeRawValue("KEYSTORE", "password", KEYSTORE_PASSWORD);
                keyManagerFactory = configuration.getAttributeRawValue("KEYSTORE", "factory", KEY_MANAGER_FACTORY);
            } catch (FileNotFoundException e) {
                configurationFileName = null;
            } catch (Exception e) {                
                System.err.println(e.getMessage() + " [" + configurationFileName + "].");
            }
        }
        catch (ParseException exp) {
            System.err.println("Error: " + exp.getMessage());
            System.err.println("Please use option -h for help.");
            return;
        }
        
        // -v and -h are checked only after the configuration has loaded, so a bad -c path fails
        // even with -h; if both are given, -v wins.
        if( line.hasOption("v") ) {
            System.out.println("ICECheck version - " + getVersion());
            System.out.println("Copyright (c) 1998-2017 Sample Vendor Corp. All Rights Reserved.\n");
            return;
        }
        
        if ( line.hasOption("h") ) {
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "com.soldetix.ice.core.ICECheck", options, true );
            return;
        }
        
        // Command-line values are applied last, so they override the configuration file.
        if ( line.hasOption("i") ) {
            host = line.getOptionValue("i");
        }
        if ( line.hasOption("p") ) {
            try {
                // An invalid -p value only prints a message, and the port keeps its earlier value
                // instead of the program exiting.
                port = Integer.parseInt(line.getOptionValue("p"));
            } catch ( NumberFormatException e ) {
                System.err.println("Invalid control port [" + line.getOptionValue("p") + "].");
            }
        }
        if ( line.hasOption("ks") ) {
            keyStore = line.getOptionValue("ks");
        }
        if ( line.hasOption("kp") ) {
            keyStorePassword = line.getOptionValue("kp");
        }
        if ( line.hasOption("km") ) {
            keyManagerFactory = line.getOptionValue("km");
        }
        
        if ( line.hasOption("ssl") ) {
            // hasOption is already true inside this branch, so this can only turn SSL on; the
            // command line cannot switch off SSL that the configuration enabled.
            useSsl = line.hasOption("ssl");
        }
        // With SSL off the factory gets no key store path or password, although the key manager
        // factory name is still passed.
        if ( !useSsl ) {
            keyStore = null;
            keyStorePassword = null;
        }
        
        System.out.println("Information Connection Engine - ICECheck version " + getVersion());
        System.out.println("Copyright (c) 1998-2017 Sample Vendor Corp. All Rights Reserved.\n");
        
        ICESocketFactory socketFactory = new ICESocketFactory(keyStore, keyStorePassword, keyManagerFactory);
        Socket serverSocket = null;
        
        try {
            serverSocket = socketFactory.createSocket(host, port);
            // The current time in milliseconds is used as the command's identifying argument.
            ICEControlCommand checkCommand = ICEControlCommand.newInstance(ICEControlCommandType.CHECK, String.valueOf(System.currentTimeMillis()));
            // Authenticates as the anonymous control user with an empty password.
            checkCommand.addAuthenticationParameter("userID", "control.anonymous");
            checkCommand.addAuthenticationParameter("userPwd", "");
            
            // Exactly one request and one reply are exchanged on the same socket.
            ICEConnect.sendMessage(serverSocket, checkCommand.toXml());
            String message = ICEConnect.receiveMessage(serverSocket);
            
            ICECoreControlCommandResponse responseCommand = new ICECoreControlCommandResponse(message);
            // Both branches print the data, so the error flag changes neither the output nor how
            // the program exits.
            if ( !responseCommand.getError() ) {
                System.out.println(responseCommand.getData());
            } else {
                System.out.println(responseCommand.getData());
            }
            
            // Closing and nulling the socket here lets the cleanup block below skip it after a
            // successful exchange.
            serverSocket.close();
            serverSocket = null;
        } catch (IOException e) {
            // Catches failures both while connecting and while exchanging messages, and reports
            // the target host and port.
            System.err.println("Cannot establish a connection to ICE Server Startup: " + host + ":" + port + " [" + e.getMessage() + "]");
        } catch ( Exception e ) {
            System.err.println(e.getMessage());
        }
        
        try {
            // Closes a socket left open when an exception struck after createSocket succeeded; an
            // error on close is ignored.
            if ( serverSocket == null ) return;
            
            serverSocket.close();
            serverSocket = null;
        } catch (IOException e) { /* nothing to do */ }
    }
}
