/*
 * Command-line client that asks a running ICE server to shut down. main builds the options with
 * initOptions and loads the configuration file (the -c path or ICECore.xml) to get the control
 * port, the SSL flag and the keystore settings. Command-line options then override those values.
 * It opens a socket through ICESocketFactory, sends one SHUTDOWN control command as XML carrying
 * the wait time, reads a single reply and prints its data. Order matters: configuration is read
 * before options so that options win, and the socket is opened only once all settings are final.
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

public class ICEShutdown {

	// Version number of this tool.
	private final static String VERSION = "0.0.1";

	/**
	 * Fallback values used when neither the configuration nor the command line supplies one. The
	 * keystore path goes through ICEConfiguration.resolveVariables only when the configuration
	 * loads; a -ks value or a failed load leaves it as written.
	 */
	static final String KEYSTORE = "${ICE_HOME}/iceKeyStore";
	static final String KEYSTORE_PASSWORD = "changeit";
	/**
	 * Platform default key manager algorithm from the JSSE KeyManagerFactory, also shown as the
	 * -km default in the help text.
	 */
	static final String KEY_MANAGER_FACTORY = KeyManagerFactory.getDefaultAlgorithm();
	static final boolean USE_SSL =false;
	
	private ICEShutdown() {
	}

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * OptionBuilder keeps its settings in static state that create() consumes and resets. Each
	 * withArgName/hasArg/withDescription group must therefore be closed by create before the next
	 * group starts; interleaving the groups would mix arguments and descriptions between options.
	 * h, v and ssl are plain flags, and every other option takes one argument.
	 */
	private static Options initOptions() {
		   // showHelp option
		   Option   showHelp   =   new   Option("h",   "Print this message.");
		   // showVersion option
		   Option   showVersion   =   new   Option("v",   "Print the version information and exit.");
		   // ssl option
		   Option   ssl   =   new   Option("ssl",   "Use SSL encrypted connections.");

		   
		   // keystore path option
			OptionBuilder.withArgName( "file" );
			OptionBuilder.hasArg(  );
			OptionBuilder.withDescription( "Keystore path. Default: ${ICE_HOME}/iceKeyStore." );
			Option keyStore = OptionBuilder.create( "ks" );

		   // keystore password option
			OptionBuilder.withArgName( "password" );
			OptionBuilder.hasArg(  );
			OptionBuilder.withDescription( "Keystore password. Default: " + KEYSTORE_PASSWORD + "." );
			Option keyStorePassword = OptionBuilder.create( "kp" );

		   
		   // key manager factory option
			OptionBuilder.withArgName( "factory" );
			OptionBuilder.hasArg(  );
			OptionBuilder.withDescription( "Key manager factory. Default: " + KEY_MANAGER_FACTORY + "." );
			Option keyManagerFactory = OptionBuilder.create( "km" );
			
			// configurationFile option
			OptionBuilder.withArgName( "configuration file" );
			OptionBuilder.hasArg(  );
			OptionBuilder.withDescription( "Full path to configuration file." );
			Option configuration = OptionBuilder.create( "c" );

			// time
			OptionBuilder.withArgName( "milliseconds" );
			OptionBuilder.hasArg(  );
			// The value is only parsed here and forwarded in the SHUTDOWN command; the server
			// applies its meaning.
			OptionBuilder.withDescription( "Time to wait for ICE Server to shutdown: -1: shutdown now, 0: waits forever. Default: 0.");
			Option timeout = OptionBuilder.create( "t" );

			// ip
			OptionBuilder.withArgName( "IP Address or host name") ;
			OptionBuilder.hasArg(  );
			OptionBuilder.withDescription( "IP Address or host name where the ICE Server is installed. Default: 127.0.0.1." );
			Option ipAddress = OptionBuilder.create( "i" );
			
			// port
			OptionBuilder.withArgName( "port" );
			OptionBuilder.hasArg(  );
			OptionBuilder.withDescription( "ICE Server's control port. Default: 2505." );
			Option controlPort = OptionBuilder.create( "p" );

		   Options   options   =   new   Options();
		   options.addOption(showHelp);
		   options.addOption(configuration);
		   options.addOption(showVersion);
		   options.addOption(timeout);
		   options.addOption(ipAddress);
		   options.addOption(controlPort);
		   options.addOption(ssl);
		   options.addOption(keyStore);
		   options.addOption(keyStorePassword);
		   options.addOption(keyManagerFactory);

		   return   options;   
	}
	
	
	/**
	 * Exits without contacting the server on an old JVM, a parse error, a missing -c file, -v or
	 * -h. Settings are layered: built-in defaults first, then configuration values, then
	 * command-line options.
	 */
	public static void main(final String args[]) {

		String host = "127.0.0.1";
		int port = ICECore.CONTROL_PORT;
		int time = 0;
		String CONFIGURATION_FILE_NAME = "ICECore.xml";
		String configurationFileName = "ICECore.xml";
		boolean useSsl = USE_SSL;
		String keyStore = KEYSTORE;
		String keyManagerFactory = KEY_MANAGER_FACTORY;
		String keyStorePassword = KEYSTORE_PASSWORD;
		
		// Checked before parsing, so even -h and -v are refused on a JVM below 1.5.
		if(!ICEJavaUtil.checkMinJavaVersion("1.5")) {
			System.out.println("Information Connection Engine - ICEShutdown version " + getVersion());
			System.out.println("Copyright (c) 1998-2010 Example Corp. All Rights Reserved.\n");
			System.out.println("This program requires JAVA 1.5 or newer. Program will now exit.");
			return;
		}
		
		CommandLineParser parser = new GnuParser();

		Options options = initOptions();

		CommandLine line = null;
		try {
			line = parser.parse( options, args );

			// A -c path is opened only to test that it exists. FileNotFoundException becomes a
			// ParseException, so it leaves through the same error message and return as a bad
			// option.
			if (line.hasOption("c")) {
				configurationFileName = line.getOptionValue("c");
				//Create a BufferedInputStream for configuration file.
				try {
					@SuppressWarnings("unused")
					BufferedInputStream bfs = new BufferedInputStream(new FileInputStream(configurationFileName));
				}
				catch (FileNotFoundException e) {
					throw new ParseException("Configuration file not found [" + configurationFileName + "].");
				}
			}

			// The configuration is loaded even without -c, using the default name relative to the
			// working directory. A missing file keeps all defaults. Any other failure prints its
			// message and keeps whatever values were set before the failing step.
			try {
				ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
				configuration.load(configurationFileName);
				
				try {
					// getValue falls back to the current port as text. A non-numeric entry is
					// ignored: CONTROL_PORT=abc leaves ICECore.CONTROL_PORT in place.
					port = Integer.valueOf(configuration.getValue("CONTROL_PORT", Integer.toString(port)));
				} catch (NumberFormatException e) {}
				
				// Only the exact value yes enables SSL; a missing or different value sets false,
				// replacing the USE_SSL default.
				useSsl = "yes".equals(configuration.getValue("USE_SECURE_CONNECTION"));
				// The path has its variables such as ${ICE_HOME} resolved, while the password and
				// factory attributes of the same entry are read raw.
				keyStore = ICEConfiguration.resolveVariables(configuration.getValue("KEYSTORE", KEYSTORE));
				keyStorePassword = configuration.getAttributeRawValue("KEYSTORE", "password", KEYSTORE_PASSWORD);
				keyManagerFactory = configuration.getAttributeRawValue("KEYSTORE", "factory", KEY_MANAGER_FACTORY);
			} catch (FileNotFoundException e) {
				configurationFileName=null;
			} catch (Exception e) {
				System.err.println(e.getMessage() + " [" + configurationFileName + "]." );
			}
		
		}
		catch(ParseException exp) {
		    // opps, something went wrong
		    System.err.println("Error: " + exp.getMessage());
		    System.err.println("Please use option -h for help.");
		    return;   
		}

		// Version and help are handled after the configuration step, so a bad -c path is reported
		// even when -v or -h is given. -v wins if both are present.
		if(line.hasOption("v")) {
			System.out.println("ICEShutdown version - " + getVersion());
			System.out.println("Copyright (c) 1998-2010 Example Corp. All Rights Reserved.\n");
			return;
		}
		if(line.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("com.soldetix.ice.core.ICEShutdown", options, true);
			return;
		}
		
		if(line.hasOption("i")) {
			host = line.getOptionValue("i");
		} 

		// An unparsable -p prints a message and keeps the port from the configuration or the
		// default instead of exiting.
		if(line.hasOption("p")) {
			try {
				port = Integer.parseInt(line.getOptionValue("p"));
			}
			catch (NumberFormatException e) {
				System.err.println("Invalid control port [" + line.getOptionValue("p") + "].");
			}
		} 

		// Same rule for -t: a bad value is reported and the time stays 0.
		if(line.hasOption("t")) {
			try {
				time = Integer.parseInt(line.getOptionValue("t"));
			}
			catch (NumberFormatException e) {
				System.err.println("Invalid time [" + line.getOptionValue("t") + "].");
			}
		} 

		if(line.hasOption("ks")) {
			keyStore = line.getOptionValue("ks");
		} 

		if(line.hasOption("kp")) {
			keyStorePassword = line.getOptionValue("kp");
		} 

		if(line.hasOption("km")) {
			keyManagerFactory = line.getOptionValue("km");
		} 


		// The flag can only turn SSL on; it cannot undo a yes from the configuration.
		if(line.hasOption("ssl")) {
			useSsl = line.hasOption("ssl");
		} 
		
		// Without SSL, the keystore path and password reach the socket factory as null, while the
		// key manager factory name is still passed.
		if(!useSsl) {
			keyStore = null;
			keyStorePassword = null;
		}

		System.out.println("Information Connection Engine - ICEShutdown version " + getVersion());
		System.out.println("Copyright (c) 1998-2010 Example Corp. All Rights Reserved.\n");
	
		ICESocketFactory socketFactory = new ICESocketFactory(keyStore, keyStorePassword, keyManagerFactory);
		
		String message = "";

		Socket iceClientSocketHandler = null;
		try {
			iceClientSocketHandler = socketFactory.createSocket(host, port);
			
	
			// The current time in milliseconds is passed as the command's second value.
			ICEControlCommand iceControlCommand = ICEControlCommand.newInstance(ICEControlCommandType.SHUTDOWN, String.valueOf(System.currentTimeMillis()));
			// Fixed authentication parameters: the control administrator user with an empty
			// password.
			iceControlCommand.addAuthenticationParameter("userID", "control.administrator");
			iceControlCommand.addAuthenticationParameter("userPwd", "");
			iceControlCommand.addCommandParameter("time", Integer.toString(time));
			message = iceControlCommand.toXml();
			// One request, one reply: the send is followed by a blocking read of the server's
			// response on the same socket.
			ICEConnect.sendMessage(iceClientSocketHandler, message);
	
			// display the server response
			message = ICEConnect.receiveMessage(iceClientSocketHandler);
			// The reply text is parsed into a response object, and its data is printed whether or
			// not it reports an error.
			ICECoreControlCommandResponse responseCommand = new ICECoreControlCommandResponse(message);
			if(!responseCommand.getError()) {
				System.out.println(responseCommand.getData());
			}else {
				System.out.println(responseCommand.getData());
			}
		    // Closing and nulling here keeps the cleanup below from closing the socket a second
		    // time.
		    iceClientSocketHandler.close();
		    iceClientSocketHandler=null;
		}
		catch (IOException e) {
			// I/O errors, a refused connection included, are reported with the target host and port.
			System.err.println("Cannot establish a connection to ICE Server Startup: " + host + ":" + port + " [" + e.getMessage() + "]");
		}
		catch(Exception e) {
		}

		// Runs after success or any caught exception. It closes a socket left open when an
		// exception struck between connect and the close above, and ignores close errors.
		try {
			if(iceClientSocketHandler != null) {
				iceClientSocketHandler.close();
				iceClientSocketHandler = null;
			}
		}
		catch(IOException e)
		{
		}
	}
}
