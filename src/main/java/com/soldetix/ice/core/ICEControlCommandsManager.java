/*
 * Runs one background thread that listens on a configured port through ICESocketFactory, using
 * optional keystore settings, and handles each accepted client in turn on that same thread. For
 * each connection it reads one XML ICE input, converts it to an ICE message, splits the message
 * data into arguments, authenticates through JAAS using a "-PuserID=..." argument, and runs the
 * named control command under the authenticated Subject. The result, or an error with a numeric
 * status, goes back through the message factory and the output factory, and then the socket is
 * closed. The per-connection fields iceSubject, loginContext and logged are shared by runCommand
 * and logon, which works because connections are handled one after another and never overlap.
 * stopThread ends the loop by clearing runnable and closing the server socket.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.core.commands.CommandException;
import com.soldetix.ice.core.commands.ICEControlCommandRunner;
import com.soldetix.ice.core.commands.ICEControlCommandType;
import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEInputFactory;
import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.message.ICEMessageException;
import com.soldetix.ice.message.ICEMessageFactory;
import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.message.ICEOutputFactory;
import com.soldetix.ice.message.xml.ICEXmlInputFactory;
import com.soldetix.ice.message.xml.ICEXmlMessageFactory;
import com.soldetix.ice.message.xml.ICEXmlOutputFactory;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.ICECallbackHandler;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEConnect;
import com.soldetix.ice.util.net.ICESocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Class which manages the control commands.
 *
 */

public class ICEControlCommandsManager extends Thread {

    /**
     * The debug log output.
     */
    private ICELog log;

    /**
     * The port number on which the server listens to incoming connections.
     */
    private int port;

    /**
     * The ServerSocket socket
     */
    private ServerSocket serverSocket;


    /**
     * The keystore file.
     */
    private String keyStore = null;

    /**
     * The keystore password.
     */
    private String keyStorePassword = null;

    /**
     * The key manager factory
     */
    private String keyManagerFactory = null;


    /**
     * Turns the raw string read from a client into an ICEInput, which make then passes to the
     * message factory.
     */
    private ICEInputFactory iceInputFactory;

    /**
     * Builds ICE messages both from parsed input (in make) and from parameter tables alone for
     * replies (in sendError and putMessage).
     */
    private ICEMessageFactory iceMessageFactory;

    /**
     * Renders a reply message into the string that sendMessage writes to the socket.
     */
    private ICEOutputFactory iceOutputFactory;

    /**
     * This path is unresolved; the constructor resolves the ${ICE_HOME} variable through
     * ICEConfiguration and caches the result in styleSheetsLocation.
     */
    static final String STYLE_SHEETS_LOCATION = "${ICE_HOME}" +
            File.separator + "stylesheets";

    /**
     * runCommand replaces this with a new subject at the start of each connection, logon and the
     * callback handler fill it in, and runCommand's finally block sets it to null.
     */
    private ICESubject iceSubject;

    // the stylesheets location
    private static String styleSheetsLocation;

    // whether or not this thread is allowed to run
    private volatile boolean runnable = true;

	/**
	 * runCommand sets this from the result of logon and reads it again in its finally block to
	 * decide whether to log out.
	 */
	private boolean logged = false;
	
	// the authentication context
	private LoginContext loginContext;

    // the status sent back when the authentication fails
    int status = 0;

    /**
     * Holds only the text of the most recent authentication failure; each failed logon overwrites
     * it.
     */
    String failedReason = "";

    /*
      Creates the message factories used for the control commands.
    */
    public ICEControlCommandsManager(ICELog log, int port) {
        super("com.soldetix.ice.core.ICEControlCommandsManager");
        setPriority(Thread.NORM_PRIORITY);
        this.log = log;
        this.port = port;
        // Stays false until run has bound the server socket, so a call to stopThread made before
        // that point does nothing.
        this.runnable = false;
        this.serverSocket = null;
		
        // The resolved location is static, so only the first instance resolves it and every later
        // instance reuses that value.
        if (styleSheetsLocation == null) {
            styleSheetsLocation =
                    ICEConfiguration.resolveVariables(STYLE_SHEETS_LOCATION);
        }
		
        // All three factories receive the same stylesheet directory.
        iceInputFactory = new ICEXmlInputFactory(styleSheetsLocation);
        iceMessageFactory = new ICEXmlMessageFactory(styleSheetsLocation);
        iceOutputFactory = new ICEXmlOutputFactory(styleSheetsLocation);

        log(ICELog.NOTICE, "Starting ICE Control Commands Manager...");
    }

    /**
     * The execution loop of this thread.
     */
    public void run() {
        Socket clientSocket;
        String thisIPAddress;
        String thisHostName;
        ICESocketFactory socketFactory;

        // try to get the server socket
        try {
            // The keystore settings are read only here, so the setters must be called before the
            // thread starts; if they are never called, null values are passed to the factory.
            socketFactory =
                    new ICESocketFactory(keyStore, keyStorePassword, keyManagerFactory);
            serverSocket = socketFactory.createServerSocket(port);
            // These are fallback values that the lookup below overwrites; if the local host cannot
            // be resolved, thisHostName keeps "localhost".
            thisIPAddress="127.0.0.1";
            thisHostName="localhost";
        }
        catch (IOException e) {
            log(ICELog.ERROR, "Cannot listen on port "
                    + port + "." + " " + e.getMessage());
            return;
        }

        // resolve the local host
        try {
            thisIPAddress = InetAddress.getLocalHost().getHostAddress();
            thisHostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            thisIPAddress = "127.0.0.1";
        }

        // stopThread can take effect only from this point on, because it checks this flag.
        this.runnable = true;

        log(ICELog.NOTICE, "Started ICE Control Commands Manager on host " +
                thisHostName + " [" + thisIPAddress + "] on port " +
                port + ". ");

        log(ICELog.NOTICE, "Waiting for incoming clients...");
        while (runnable) {
            try {
                // Blocks until a client connects. runCommand handles each connection completely
                // before the next accept, so one slow client delays all the others.
                clientSocket = serverSocket.accept();

                // set buffers
                clientSocket.setReceiveBufferSize(4096);
                clientSocket.setSendBufferSize(4096);

                // Limits each blocking read on this client socket to 30000 ms, so a silent client
                // cannot hold this single thread for longer than that on any one read.
                clientSocket.setSoTimeout
                (30000); // ~ half a minute

                // the command
                if (runnable) {
                    // The flag is checked again because accept can return after stopThread has
                    // cleared it, and such a connection is then not processed.
                    runCommand(clientSocket);
                }
            } catch (SocketException e) {
            } catch (IOException e) {
                // The empty SocketException branch above is what runs when stopThread closes the
                // server socket during accept; the loop then checks runnable again and ends. Other
                // I/O failures are logged and the loop continues.
                log(ICELog.WARNING, "Accept failed on port "
                        + port + "." + " " + e.getMessage());
            }
            catch (ExceptionInInitializerError e) {
                // ExceptionInInitializerError is an Error, so it must be caught before the generic
                // Error branch below to be treated as fatal; clearing runnable ends the loop after
                // this iteration.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                log(ICELog.ERROR, "ExceptionInInitializerError while opening the session: "
                        + stringWriter.toString());
                runnable = false;
            }
            catch (Exception e) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                log(ICELog.ERROR, "Unknown exception: "
                        + stringWriter.toString());
                // Generic exceptions and errors keep the loop running so that one bad connection
                // does not stop the manager, unless a stop has been requested. A failing static
                // initializer is treated as fatal instead.
            }
            catch (Error e) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                log(ICELog.ERROR, "Unknown error: "
                        + stringWriter.toString());
                runnable = true;
            }
        }   // end of 'while'

        // close the server socket
        log(ICELog.NOTICE, "Stopping ICE Control Commands Manager...");
        try {
            // If stopThread has already run, serverSocket is null here, and the resulting
            // NullPointerException is swallowed by the branch below.
            serverSocket.close();
            serverSocket = null;
        } catch (IOException e) {
            log(ICELog.ERROR, "Cannot close server socket. " + e.getMessage());
        }
        catch (NullPointerException e) {
        }
        log(ICELog.NOTICE, "ICE Control Commands Manager stopped.");
    }

    /**
     * Stops the thread execution, closes the server socket and stops
     * the logging.
     */
    void stopThread() {
        // Acts only while the loop is marked as running, so repeated calls, or calls made before
        // run has bound the socket, do nothing.
        if (this.runnable) {
            // The flag is cleared before the socket is closed, so that when the SocketException
            // from the interrupted accept arrives, the loop already sees the flag as false.
            this.runnable = false;
            try {
                try {
                    // Closing the socket makes a thread blocked in accept throw SocketException.
                    this.serverSocket.close();
                } catch (IOException e) {
                    log(ICELog.ERROR, "Cannot close server socket. " + e.getMessage());
                }
                // connect once so that a blocked accept() returns
                new Socket(this.serverSocket
                        .getInetAddress()
                        .getHostAddress(), this.port);
                this.serverSocket = null;
            } catch (IOException e) {
                this.serverSocket = null;
            }
            catch (NullPointerException e) {
            }

            if (this.log != null) {
                this.log.stopLogging();
            }
        }
    }

    /**
     * Really do the job. Input, processing, output.
     */
    private void runCommand(Socket clientSocket) throws CommandException {

        InetAddress inetAddress;
        String hostAddress;
        String hostName;
        int port;

        ICEMessage message;

        String commandID;

        // Each connection gets a fresh subject using the core's locale; logon and the command run
        // both use this same instance.
        iceSubject = new ICESubject();
        iceSubject.setLocale(ICECore.locale);

        // host
        inetAddress = clientSocket.getInetAddress();
        hostAddress = inetAddress.getHostAddress();
        hostName = inetAddress.getHostName();
        port = clientSocket.getPort();
        log(ICELog.NOTICE, "Connection request from: " + hostName +
                " [" + hostAddress + "]:" + port);

        // These entries reach the callback handler through logon. They are added after the
        // client's own -P pairs, so they replace any client-supplied value with the same key.
        Hashtable<String, String> extraAuthParameters = new Hashtable<String, String>();
        extraAuthParameters.put("userAddress", hostAddress);
        extraAuthParameters.put("userHostname", hostName);

        // This call also blocks until the clock has moved on by at least one millisecond; see
        // getCommandID.
        commandID = getCommandID(clientSocket);
        extraAuthParameters.put("commandID", commandID);

        log(ICELog.DEBUG, "New connection established: " + commandID);

        // the message
        message = null;


        // Any exception while receiving or parsing the input ends the connection with status 801
        // and the type "UNKNOWN", because no command name is known yet.
        try {
            // the ICE-MESSAGE
            message = make(receiveMessage(clientSocket), commandID);
        } catch (Exception e) {
            sendError(clientSocket, "Error in input message: " +
                    e.getMessage(), 801, "UNKNOWN", "");
            try {
                clientSocket.close();
            } catch (IOException ioEx) {
            }
            log(ICELog.ERROR, "Error in input message: " + e.getMessage());
            return;
        }


        // The message destination names the control command and must match a constant of
        // ICEControlCommandType. Otherwise valueOf throws IllegalArgumentException inside doAs,
        // the generic catch below handles it, and the client gets status 905.
        String commandName = message.getMessageDestination();
        String referenceID = message.getReference();
        try {
            log(ICELog.DEBUG, "Waiting for incoming messages from client...");

            // process the message
            final String[] commandArguments = getArguments(message.getData());

            // checking the logon
            try {
                // If logon throws LoginException the status becomes 501, and if it throws
                // SecurityException the status becomes 805. If logon returns false because no
                // userID was given, no status is set here, and the error carries whatever the
                // status field last held, which is 0 on a new manager.
                logged = logon(commandArguments, extraAuthParameters);
            } catch (LoginException e) {
                this.logged = false;
                this.status = 501;
            } catch (SecurityException e) {
                this.logged = false;
                this.status = 805;
            }

            if (this.logged == false) {
                failedReason = "Authentication Failed. " +
                        "No Permission to run command without proper authentication.";
                sendError(clientSocket, failedReason, this.status, commandName, referenceID);
                clientSocket.close();

                return;
            }

            final String command2Execute = commandName;
            final String[] finalParameters = commandArguments;
            final Socket clientSocketFinal = clientSocket;
            final String commandNameFinal = commandName;
            final String referenceIDFinal = referenceID;

            // Runs the command with the authenticated subject on the access control context, so a
            // permission check inside the runner can throw SecurityException; that exception is
            // answered with status 805. The locals above are final copies because the anonymous
            // class can capture only final variables.
            Subject.doAs(iceSubject.getSubject(),
                    new PrivilegedAction() {
                        public Object run() {

                            ICEControlCommandRunner commandRunner =
                                    new ICEControlCommandRunner(log, ICEControlCommandType.valueOf(commandNameFinal), finalParameters);

                            String message;
                            try {
                                message = commandRunner.run();

                                // send the information back
                                putMessage(clientSocketFinal, message, 0, commandNameFinal, referenceIDFinal);
                            } catch (SecurityException e) {
                                log(ICELog.NOTICE, "No permission to execute the control command: " + command2Execute);
                                sendError(clientSocketFinal, "No permission to execute the control command: " + command2Execute,
                                        805, command2Execute, referenceIDFinal);
                            }


                            return null;
                        }
                    });


        } catch (SocketException e) {
            // A SocketException here means the connection broke; it is logged at debug level only,
            // and no reply is attempted.
            log(ICELog.DEBUG, e.getMessage());
        }
        catch (SSLHandshakeException e) {
            log(ICELog.ERROR, "Client connection error: " + e.getMessage());
        }
        catch (Exception e) {
            log(ICELog.ERROR, "Unknown error: " + e.getMessage());
            // Any other exception, including an unknown command name, gets a reply with status 905
            // and the exception text.
            sendError(clientSocket, "Cannot perform this instruction: " +
                    e.getMessage(), 905, commandName, referenceID);
        }
        catch (Error e) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            log(ICELog.ERROR, "Unknown error: " + stringWriter.toString());
            // An Error gets a reply with status 906, with the full stack trace as the reply data.
            sendError(clientSocket, "Unknown error: " +
                    stringWriter.toString(), 906, commandName, referenceID);
        }
        finally {
            // log out and close the opened socket
            if (logged && (loginContext != null)) {
                // Logout happens only after a successful login, and a failure during logout is
                // ignored.
                try {
                    loginContext.logout();
                    logged = false;
                }
                catch (LoginException e) {
                }
            }
            try {
                // Pauses 50 ms after the reply before the socket is closed; an interrupt only ends
                // the pause early.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }

            try {
                clientSocket.close();
            } catch (IOException e2) {
            }

            // Clearing both fields keeps the next connection from seeing this client's subject or
            // login context.
            iceSubject = null;
            loginContext = null;
        } // end of try-catch-finally
    }

    /**
     * Collects each "-Pname=value" argument into the table for the callback handler; an argument
     * without "=" is ignored, and a repeated name keeps its last value. The originator and
     * connection entries are added afterwards and win when keys are equal. The userID value serves
     * as both the user name and the JAAS login configuration name; without it the method returns
     * false before any LoginContext is created. A failed login throws LoginException from login()
     * instead of returning false.
     */
    private boolean logon(String[] args, Hashtable<String, String> extraAuthParameters)
            throws LoginException, SecurityException {
        String context = null;
        boolean logged = true;
        Hashtable<String, String> params = new Hashtable<String, String>();

        String property = null;
        String value = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-P")) {
                int k = args[i].indexOf("=");
                // property=value pair found
                if (k != -1) {
                    // For "-PuserID=ops", k is 8, so the property is substring(2, 8) = "userID"
                    // and the value is substring(9) = "ops".
                    property = args[i].substring("-P".length(), k);
                    k = k + "=".length();
                    value = args[i].substring(k);
                    params.put(property, value);
                }
            }
        }

        // parameters for the callback handler
        params.put("originator", ICESession.getServerName());
        params.putAll(extraAuthParameters);

        // the user ID is used as the login context name
        context = params.get("userID");

        if (context == null) {
            return false;
        }

        iceSubject.setUserName(context);

        ICECallbackHandler cbHandler = new ICECallbackHandler(params);
        cbHandler.setSubject(iceSubject);
        cbHandler.setLog(log);
        // The LoginContext constructor reads the JAAS configuration, and creating it here is
        // serialized on the lock shared with ICESession.
        synchronized (ICESession.mutexJaas) {
            loginContext = new LoginContext(context,
                    iceSubject.getSubject(),
                    cbHandler);
        }

        // the authentication process
        loginContext.login();
        logged = true;

        return logged;
    }

    /**
     * Writes to the log file with the given priority.
     *
     * @param level the priority of the message
     * @param messageCarrier the message
     */
    private void log(final int level, final Object messageCarrier) {
        // Without a log, every call is a no-op.
        if (this.log == null) {
            return;
        }
        final ICELog finalLog = this.log;
        final String thisString = this.toString();

        // Running the write inside doPrivileged checks it against this class's own permissions
        // instead of the whole calling stack, which matters when it is called from within the
        // Subject.doAs block in runCommand.
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                finalLog.log(level, (Object) thisString, messageCarrier);
                return null;
            }
        };
        AccessController.doPrivileged(action);
    }

    /**
     * Sets the keystore file to be used by the server.
     *
     * @param keyStore the keystore file
     */
    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Sets the password for the keystore file to be used by the server.
     *
     * @param keyStorePassword the keystore password
     */
    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Sets the key manager factory which will be used
     *
     * @param keyManagerFactory the key manager factory
     */
    public void setKeyManagerFactory(String keyManagerFactory) {
        this.keyManagerFactory = keyManagerFactory;
    }


    static synchronized String getCommandID(Socket clientSocket) {
        StringBuffer commandID = new StringBuffer();
        Date date = new Date();
        commandID.append(clientSocket.getInetAddress().getHostAddress());
        commandID.append('@');
        commandID.append(String.valueOf(date.getTime()));

        // wait for the clock to advance so that the next ID differs
        while (date.getTime() == new Date().getTime()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                ;
            }
        }
        return commandID.toString();
    }

    /**
     * Builds a reply from the parameter table alone, with error set to "true", and returns the
     * sent message, or null when building or sending fails. Hashtable rejects null values, so a
     * null type, errorMessage or referenceID ends up in the NullPointerException branch below.
     */
    ICEMessage sendError(Socket clientSocket, String errorMessage, int status, String type, String referenceID) {
        ICEMessage iceMessage;

        try { // send the error as an ICE-OUTPUT message
            // do template - wise
            Hashtable<String, String> conversionParameters = new Hashtable<String, String>();
            conversionParameters.put("recvFrom", type);
            conversionParameters.put("data", errorMessage);
            conversionParameters.put("error", "true");
            conversionParameters.put("status", Integer.toString(status));
            conversionParameters.put("referenceID", referenceID);


            iceMessage = iceMessageFactory.
                    makeICEMessage((ICEMessage) null, conversionParameters);

            log(ICELog.DEBUG, "Created ICE-MESSAGE message from template: ");
            log(ICELog.DEBUG, iceMessage);

            // send it
            return sendMessage(clientSocket, iceMessage);

        } catch (NullPointerException e) {
            log(ICELog.ERROR, e.getMessage());
        } catch (ICEMessageException e) {
            log(ICELog.ERROR, e.getMessage());
        }
        return null;
    }

    /**
     * Works like sendError, except that error is "false" and referenceID is left out when it is
     * null; a null message or commandName still ends in the NullPointerException branch and a null
     * return.
     */
    public ICEMessage putMessage(Socket clientSocket, String message, int status, String commandName, String referenceID) {
        ICEMessage iceMessage;

        try { // send the command results as an ICE-OUTPUT message
            // do template - wise
            Hashtable<String, String> conversionParameters = new Hashtable<String, String>();
            conversionParameters.put("recvFrom", commandName);
            conversionParameters.put("data", message);
            conversionParameters.put("error", "false");
            conversionParameters.put("status", Integer.toString(status));
            if (referenceID != null) {
                conversionParameters.put("referenceID", referenceID);
            }

            iceMessage = iceMessageFactory.makeICEMessage((ICEMessage) null, conversionParameters);

            log(ICELog.DEBUG, "Created ICE-MESSAGE message from template: ");
            log(ICELog.DEBUG, iceMessage);

            // send it
            return sendMessage(clientSocket, iceMessage);

        } catch (NullPointerException e) {
            log(ICELog.ERROR, e.getMessage());
        } catch (ICEMessageException e) {
            log(ICELog.ERROR, e.getMessage());
        }
        return null;
    }

    ICEMessage sendMessage(Socket clientSocket, ICEMessage iceMessage) {
        ICEOutput iceOutput;
        String iceOutputString;

        // Returns null for an already closed socket without building any output.
        if (clientSocket.isClosed()) {
            return null;
        }

        try { // send the message as an ICE-OUTPUT message
            // do template - wise
            iceOutput = iceOutputFactory.
                    makeICEOutput(iceMessage, null);
            iceOutputString = iceOutput.toString();

            log(ICELog.DEBUG, "Created ICE-OUTPUT message: ");
            log(ICELog.DEBUG, iceOutputString);

            // send it
            ICEConnect.sendMessage(clientSocket, iceOutputString);

            log(ICELog.DEBUG, "Sent ICE-OUTPUT message type: " + iceOutput.getType());

            // On success, the message passed in is returned unchanged.
            return iceMessage;

        } catch (ICEMessageException e) {
            log(ICELog.ERROR, e.getMessage());
        } catch (IOException e) {
            log(ICELog.ERROR, e.getMessage());
        }
        return null;
    }


    /**
     * Receive an ICE message.
     */
    String receiveMessage(Socket clientSocket) throws SocketException, IOException {
        // Once a stop has been requested, this returns null, and make receives that null as its
        // input string.
        if (!this.runnable) {
            return null;
        }
        return ICEConnect.receiveMessage(clientSocket);
    }

    /**
     * Converts in two stages: the raw string becomes an ICEInput, then that input plus the
     * commandID parameter becomes an ICEMessage, whose destination, reference and data runCommand
     * reads next. Any failure in the factories propagates as ICEMessageException.
     */
    ICEMessage make(String stringMessage, String commandID) throws ICEMessageException {
        // input message
        ICEInput iceInput = iceInputFactory.
                makeICEInput(stringMessage);

        log(ICELog.DEBUG, "Received ICE-INPUT message: ");
        log(ICELog.DEBUG, iceInput);

        Hashtable<String, String> conversionParameters = new Hashtable<String, String>();
        conversionParameters.put("commandID", commandID);

        ICEMessage iceMessage = iceMessageFactory.
                makeICEMessage(iceInput, conversionParameters);

        log(ICELog.DEBUG, "Created ICE-MESSAGE message: ");
        log(ICELog.DEBUG, iceMessage);

        log(ICELog.DEBUG, "Received ICE-INPUT message type: " + iceInput.getType());

        return iceMessage;
    }

    /**
     * breaks an input string in individual parameters.
     */


    protected String[] getArguments(String parameters) {
        // Null data gives an empty array, so logon finds no userID and returns false.
        if (parameters == null) {
            return new String[0];
        }
        // Tokenizes using StreamTokenizer's default syntax: quoted strings lose their quotes,
        // numbers come back as parsed values, and other characters that are not part of words
        // become one-character tokens. For the input 3 2.5 "a b" = the result is "3", "2.5", "a b"
        // and "=".
        StreamTokenizer streamTokenizer = new StreamTokenizer(new StringReader(parameters));
        streamTokenizer.eolIsSignificant(false);
        streamTokenizer.slashStarComments(false);
        streamTokenizer.slashSlashComments(false);

        Hashtable<String, String> hashTable = new Hashtable<String, String>();
        String argument;

        int i = 0;
        try {
            while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF) {

                argument = streamTokenizer.sval;
                if (argument == null && streamTokenizer.ttype == StreamTokenizer.TT_NUMBER) {
                    // Whole numbers are printed without a fractional part: 3 parses as 3.0 and is
                    // stored as "3", while 2.5 stays "2.5".
                    if (streamTokenizer.nval == ((long) streamTokenizer.nval)) {
                        argument = Long.toString((long) streamTokenizer.nval);
                    }
                    else {
                        argument = Double.toString(streamTokenizer.nval);
                    }
                }

                if (argument == null) {
                    // For an ordinary character, ttype holds the character code, so '=' becomes
                    // "=".
                    argument = new Character((char) streamTokenizer.ttype).toString();
                }

                // Each token is keyed by its position written as a string, so the copy loop below
                // restores the original order.
                hashTable.put(Integer.toString(i), argument);
                // property values may hold credentials, so they are masked in the log
                String loggedArgument = argument;
                // For example, "-PuserID=bob" is logged as "-PuserID=***".
                if (argument.startsWith("-P") && argument.indexOf("=") != -1) {
                    loggedArgument = argument.substring(0, argument.indexOf("=") + 1) + "***";
                }
                this.log(ICELog.DEBUG, "Argument [" + i + "]: " + loggedArgument);
                i = i + 1;
            }
        } catch (IOException ioEx) {
        }

        String[] args = new String[hashTable.size()];
        for (i = 0; i < hashTable.size(); i++) {

            args[i] = hashTable.get(Integer.toString(i));

        }

        return args;
    }


}
