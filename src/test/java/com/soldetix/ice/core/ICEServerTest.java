/*
 * Starts the ICE server's session and control-command threads once for the class, against a
 * temporary copy of the repository's "ice" folder, and drives them over loopback sockets.
 * startServer copies the folder and points the home properties and the JAAS configuration at the
 * copy. It loads ICECore.xml into the static settings of ICECore and ICESession, then starts both
 * managers on ports found free. Data-port tests share one sessions manager that allows a single
 * session, so closeClients waits for each test's session to end before the next test connects.
 * stopServer stops both threads and restores the JVM-wide state it changed.
 */
package com.soldetix.ice.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.soldetix.ice.core.commands.ICEControlCommand;
import com.soldetix.ice.core.commands.ICEControlCommandType;
import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.message.xml.ICEXmlMessage;
import com.soldetix.ice.message.xml.ICEXmlOutput;
import com.soldetix.ice.message.xml.ICEXmlOutputFactory;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.data.workroom.ICEWorkroom;
import com.soldetix.ice.util.data.workroom.ICEWorkroomCleaner;
import com.soldetix.ice.util.log.ICELogFactory;
import com.soldetix.ice.util.net.ICEConnect;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.xml.ICEXmlISRFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ICE server behind its licence check: the test starts the server's own threads the way
 * ICECore.main does once the check has passed (configuration, log, session settings, data models,
 * sessions manager on the data port, control commands manager on the control port), with a copy
 * of the ICE_HOME shipped in the repository (folder "ice"), and talks to them over loopback
 * sockets with the ICE protocol (ICEConnect).
 */
public class ICEServerTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * These system properties are overwritten by startServer; savedProperties keeps the earlier
     * value at the same index, null when it was unset, so stopServer can restore or clear each
     * one.
     */
    private static final String[] PROPERTIES = {"ICE_HOME", "USE_HOME", "MODULES_HOME", "java.security.auth.login.config"};

    private static final String[] savedProperties = new String[PROPERTIES.length];

    /**
     * Shared by every test and stopped once in stopServer, which checks for null because
     * startServer may fail before creating it.
     */
    private static ICESessionsManager sessionsManager;

    private static ICEControlCommandsManager controlCommandsManager;

    /**
     * Chosen by freePort before the sessions manager is built; connect, the LOGON tests and the
     * busy check all use this port.
     */
    private static int dataPort;

    /**
     * Control commands go to this port, both from command() and from the ICECheck and ICEShutdown
     * tools, which receive it with -p.
     */
    private static int controlPort;

    /**
     * Path of the copied ICECore.xml, passed to the command-line tools with -c so they read the
     * same settings as the server started here.
     */
    private static String configurationFileName;

    /**
     * JUnit builds a new instance for each test, so this holds only the sockets of the running
     * test; closeClients closes them afterwards.
     */
    private final List<Socket> clients = new ArrayList<Socket>();

    @BeforeClass
    public static void startServer() throws Exception {
        File iceHome = home.newFolder("ice");
        // A relative path, resolved against the working directory, so the tests must run from the
        // folder that holds the shipped "ice" tree.
        Path shipped = new File("ice").toPath();
        try (Stream<Path> files = Files.walk(shipped)) {
            // Files.walk yields the start folder first and each directory before its contents, so
            // the createDirectories call always precedes copying the files inside it.
            for (Path file : (Iterable<Path>) files::iterator) {
                // For example, "ice/stylesheets/AboutInput.xsl" relativizes to
                // "stylesheets/AboutInput.xsl" and lands under the temporary ice folder; the start
                // folder itself relativizes to an empty path and maps onto iceHome.
                Path target = iceHome.toPath().resolve(shipped.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    // createDirectories accepts a folder that already exists, which covers iceHome
                    // itself, already made by newFolder.
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The old values are saved before anything is overwritten, so stopServer can put back
        // exactly what was there.
        for (int i = 0; i < PROPERTIES.length; i++) {
            savedProperties[i] = System.getProperty(PROPERTIES[i]);
        }
        // The three homes are set before the configuration, log and managers below are created, so
        // code reading them at that point sees the copy.
        System.setProperty("ICE_HOME", iceHome.getPath());
        System.setProperty("USE_HOME", iceHome.getPath());
        System.setProperty("MODULES_HOME", iceHome.getPath());
        // a control user whose login module cannot run (its library is missing), a user whose credentials have expired
        Files.write(new File(iceHome, "jaas.config").toPath(), ("\ncontrol.broken {\n    "
                + BrokenLoginModule.class.getName() + " required;\n};\nexpired {\n    "
                + BrokenLoginModule.class.getName() + " required expired=\"true\";\n};\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
        // The two entries are appended rather than written, so the entries already in the shipped
        // jaas.config, such as the one used for demo, stay in place.
        System.setProperty("java.security.auth.login.config", new File(iceHome, "jaas.config").getPath());
        // The JAAS Configuration may already be cached in the JVM; refresh makes it reread the
        // file now named by java.security.auth.login.config, including the two appended entries.
        Configuration.getConfiguration().refresh();

        // as ICECore.main after the licence check
        configurationFileName = new File(iceHome, "ICECore.xml").getPath();
        // The settings from here to the data-model index mirror ICECore.main, each value read from
        // the copied ICECore.xml.
        ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
        configuration.load(configurationFileName);
        // ICECore.log is static and shared by the server threads; stopServer sets it back to null.
        ICECore.log = ICELogFactory.makeLogDispatcher(configurationFileName);
        ICECore.locale = configuration.getValue("LOCALE");
        ICESession.setServerName("ICE[test]");
        ICESession.setStyleSheetsLocation(configuration.getValue("STYLE_SHEETS"));
        ICESession.setProfilesLocation(configuration.getValue("PROFILES"));
        ICESession.setWorkroomLocation(configuration.getValue("WORKROOM"));
        ICESession.setXMLDBLocation(configuration.getValue("XMLDB"));
        // Integer.parseInt throws NumberFormatException if MAX_USER_CONCURRENT_SESSIONS is missing
        // or not a number, which fails the whole class in setup.
        ICESession.setMaxSessionsPerUser(Integer.parseInt(configuration.getValue("MAX_USER_CONCURRENT_SESSIONS")));
        // The DM-INDEX file is parsed and handed to MuseNamespaces; the LOGON data-model check and
        // the MUSE query test rely on these models.
        MuseNamespaces.getInstance(ICEXmlUtil.createXmlDocument(new File(configuration.getValue("DM-INDEX")), false));

        // freePort closes its probe socket before returning, so each manager can bind to the port
        // it is given.
        dataPort = freePort();
        controlPort = freePort();
        sessionsManager = new ICESessionsManager(ICECore.log, dataPort);
        // Long.parseLong fails setup in the same way when DEFAULT_SESSION_START_INTERVAL is not a
        // number.
        sessionsManager.setDefaultSleepTime(Long.parseLong(configuration.getValue("DEFAULT_SESSION_START_INTERVAL")));
        // one session at a time, so that a second client finds the system busy
        sessionsManager.setMaxConcurrentSessions(1);
        sessionsManager.start();
        controlCommandsManager = new ICEControlCommandsManager(ICECore.log, controlPort);
        controlCommandsManager.start();
        // Both ports are probed until they accept a connection, so no test connects before the
        // managers listen.
        waitForPort(controlPort);
        waitForPort(dataPort);
        // the probe above opened a session: wait for it to end
        long end = System.currentTimeMillis() + 10000;
        // The total-sessions check keeps the loop from ending before the probe's session has been
        // counted, while the active count is still zero. Without the wait, the first test's LOGON
        // could meet the one-session limit and get a busy reply. After ten seconds the loop gives
        // up without failing.
        while ((ICESession.getTotalSessions() == 0 || ICESession.getActiveSessions() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        try {
            if (controlCommandsManager != null) {
                // join waits at most ten seconds; if the thread has not ended by then, teardown
                // goes on regardless.
                controlCommandsManager.stopThread();
                controlCommandsManager.join(10000);
            }
            if (sessionsManager != null) {
                sessionsManager.stopThread();
                sessionsManager.join(10000);
            }
        } finally {
            // stopping the sessions manager stopped the workroom cleaner and the log shared by the JVM
            if (!ICEWorkroom.cleaner.isAlive()) {
                // The cleaner is a public static field; a new started one replaces the stopped
                // one, so later code in the same JVM finds one running.
                ICEWorkroom.cleaner = new ICEWorkroomCleaner();
                ICEWorkroom.cleaner.start();
            }
            // Cleared so nothing later in the JVM reuses the dispatcher that stopping the sessions
            // manager shut down.
            ICECore.log = null;
            for (int i = 0; i < PROPERTIES.length; i++) {
                // A property that was unset before the class must be cleared, because
                // System.setProperty does not accept a null value.
                if (savedProperties[i] == null) {
                    System.clearProperty(PROPERTIES[i]);
                } else {
                    System.setProperty(PROPERTIES[i], savedProperties[i]);
                }
            }
        }
    }

    @After
    public void closeClients() throws Exception {
        for (Socket client : clients) {
            client.close();
        }
        long end = System.currentTimeMillis() + 10000;
        while (ICESession.getActiveSessions() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    // ---------------------------------------------------------------- data port

    @Test
    public void logonAuthenticatesWithThePasswordsFile() throws Exception {
        Socket client = connect(dataPort);
        // Arguments are quoted -P pairs; requestDataModels=true asks for the data-model names in
        // the reply checked below.
        ICEXmlOutput logon = instruction(client, "LOGON", "\"-PuserID=demo\" \"-PuserPwd=demo\" \"-PrequestDataModels=true\"");
        assertEquals("LOGON", logon.getType());
        // The reply text is passed as the assertion message so a failure shows what the server
        // answered.
        assertFalse(logon.getData(), logon.getError());
        assertTrue(logon.getData(), logon.getData().contains(">demo<"));
        assertTrue(logon.getData(), logon.getData().contains(">Demo User<"));
        // the data models of dtd/data-models.xml (MuseNamespaces keeps the first ones loaded in the JVM)
        for (String dataModel : MuseNamespaces.getInstance().getDataModelNames()) {
            assertTrue(dataModel, logon.getData().contains(">" + dataModel + "<"));
        }
    }

    @Test
    public void aboutTellsTheVersions() throws Exception {
        Socket client = logon(connect(dataPort));
        ICEXmlOutput about = instruction(client, "About", "");
        assertFalse(about.getError());
        // Versions appear as element text, hence the surrounding angle brackets in the search.
        assertTrue(about.getData(), about.getData().contains(">" + ICECore.getVersion() + "<"));
        assertTrue(about.getData(), about.getData().contains(">" + System.getProperty("java.version") + "<"));
    }

    @Test
    public void availableTellsWhetherASessionPropertyIsSet() throws Exception {
        Socket client = logon(connect(dataPort));
        // The reply carries both the flag and the value; over loopback the address the server saw
        // equals the client's local address.
        ICEXmlOutput available = instruction(client, "Available", "userAddress");
        assertTrue(available.getData(), available.getData().contains(">true<"));
        assertTrue(available.getData(), available.getData().contains(">" + client.getLocalAddress().getHostAddress() + "<"));

        // A property the session never set answers false rather than an error.
        ICEXmlOutput missing = instruction(client, "Available", "noSuchProperty");
        assertTrue(missing.getData(), missing.getData().contains(">false<"));
    }

    @Test
    public void elapsedTellsTheRunningTimeOfAnInstruction() throws Exception {
        Socket client = logon(connect(dataPort));
        ICEXmlOutput about = instruction(client, "About", "");
        // instructions are numbered in the session: the next one is the Elapsed asking about itself
        int last = Integer.parseInt(about.getID().substring(about.getID().indexOf('@') + 1));
        ICEXmlOutput elapsed = instruction(client, "Elapsed", "\"Elapsed@" + (last + 1) + "\"");
        assertFalse(elapsed.getData(), elapsed.getError());
        assertTrue(elapsed.getData(), Long.parseLong(elapsed.getData()) >= 0);

        // About has already ended, so asking its elapsed time is refused with
        // MIE_INSTRUCTION_NOT_RUNNING and a text naming its ID.
        ICEXmlOutput ended = instruction(client, "Elapsed", "\"" + about.getID() + "\"");
        assertTrue(ended.getError());
        assertEquals(ICEInterpreterExtension.MIE_INSTRUCTION_NOT_RUNNING, ended.getStatus());
        assertEquals("Instruction not running: " + about.getID() + ".", ended.getData());
    }

    @Test
    public void localeSetsAndGetsTheSessionLocale() throws Exception {
        Socket client = logon(connect(dataPort));
        // "-s" sets the locale to fr and "-g" reads it back; any other flag, such as "-x" below,
        // is a wrong parameter.
        ICEXmlOutput set = instruction(client, "Locale", "\"-s\" fr");
        assertFalse(set.getData(), set.getError());
        ICEXmlOutput get = instruction(client, "Locale", "\"-g\"");
        assertTrue(get.getData(), get.getData().contains(">fr<"));

        ICEXmlOutput wrong = instruction(client, "Locale", "\"-x\"");
        assertTrue(wrong.getError());
        assertEquals(ICEInterpreterExtension.MIE_WRONG_PARAMETER, wrong.getStatus());
    }

    @Test
    public void logoffEndsTheLogon() throws Exception {
        Socket client = logon(connect(dataPort));
        ICEXmlOutput logoff = instruction(client, "LOGOFF", "");
        assertFalse(logoff.getError());
        assertEquals("Logged off.", logoff.getData());

        // After LOGOFF only one reply is read, not the start, reply and end triple, since the
        // refusal is a single message.
        ICEXmlOutput refused = receive(send(client, "About", ""));
        assertTrue(refused.getError());
        assertEquals(ICESessionInterpreter.MSI_LOGON_FIRST, refused.getStatus());
    }

    @Test
    public void signinSignoffAndAbortRunInASession() throws Exception {
        Socket client = logon(connect(dataPort));
        // Signin asks for the password again inside a session that has already logged on.
        ICEXmlOutput signin = instruction(client, "Signin", "\"-PuserPwd=demo\"");
        assertFalse(signin.getData(), signin.getError());
        assertTrue(signin.getData(), signin.getData().contains(">true</signin:SIGNIN>"));
        ICEXmlOutput signoff = instruction(client, "Signoff", "");
        assertFalse(signoff.getData(), signoff.getError());
        assertTrue(signoff.getData(), signoff.getData().contains(">true</signoff:SIGNOFF>"));

        // the instruction has ended: the message text comes back, not its key
        ICEXmlOutput abort = instruction(client, "Abort", "\"" + signoff.getID() + "\"");
        assertTrue(abort.getError());
        assertEquals(503, abort.getStatus());
        assertEquals("No such operation in progress.", abort.getData());
    }

    @Test
    public void signinAnswersWithoutThePassword() throws Exception {
        Socket client = logon(connect(dataPort));
        ICEXmlOutput signin = instruction(client, "Signin", "\"-PuserPwd=demo\"");
        // The echoed password parameter is masked as four stars.
        assertTrue(signin.getData(), signin.getData().contains("name=\"userPwd\">****</signin:PARAMETER>"));
    }

    @Test
    public void instructionArgumentKeepsTheDigitsOfALongNumber() throws Exception {
        Socket client = logon(connect(dataPort));
        // 12345678901 is larger than Integer.MAX_VALUE (2147483647); the check proves the argument
        // comes back with all eleven digits.
        ICEXmlOutput available = instruction(client, "Available", "12345678901");
        assertTrue(available.getData(), available.getData().contains(">12345678901<"));
    }

    @Test
    public void mailboxHandsOrdinaryMessagesOutInTheOrderTheyCame() throws Exception {
        // The mailbox is attached before messages are put in it.
        ICEMailbox mailbox = new ICEMailbox(null, "mailbox-test");
        mailbox.attach();
        // Both messages have the same content, so assertSame on identity is what shows the order
        // was kept.
        ICEMessage first = new ICEXmlMessage(ICEXmlUtil.createXmlDocument("<ICE-MESSAGE/>", false));
        ICEMessage second = new ICEXmlMessage(ICEXmlUtil.createXmlDocument("<ICE-MESSAGE/>", false));
        mailbox.putMessage(first);
        mailbox.putMessage(second);
        assertSame(first, mailbox.getMessage());
        assertSame(second, mailbox.getMessage());
    }

    @Test
    public void museQueryUsesTheShippedDataModels() throws Exception {
        // The query string is parsed using the data models that startServer loaded into
        // MuseNamespaces.
        ICEISR isr = new ICEXmlISRFactory().makeISR("music :AUTHOR mozart");
        assertTrue(isr.toString(), isr.toString().contains("<AUTHOR>mozart</AUTHOR>"));
    }

    @Test
    public void sessionRefusesWrongLogonsAndInstructionsBeforeLogon() throws Exception {
        // No LOGON is sent on this connection, so every instruction until a successful logon is
        // refused.
        Socket client = connect(dataPort);

        ICEXmlOutput first = receive(send(client, "About", ""));
        assertTrue(first.getError());
        assertEquals(ICESessionInterpreter.MSI_LOGON_FIRST, first.getStatus());
        assertEquals("Cannot perform this instruction [About]. Logon first.", first.getData());

        ICEXmlOutput wrongPassword = instruction(client, "LOGON", "\"-PuserID=demo\" \"-PuserPwd=wrong\"");
        assertTrue(wrongPassword.getError());
        assertEquals(ICEInterpreterExtension.MIE_INCORRECT_LOGON, wrongPassword.getStatus());
        assertEquals("Authentication failed: wrong user ID or password.", wrongPassword.getData());

        ICEXmlOutput unknownUser = instruction(client, "LOGON", "\"-PuserID=nobody\" \"-PuserPwd=demo\"");
        assertTrue(unknownUser.getError());
        assertEquals(ICEInterpreterExtension.MIE_INCORRECT_LOGON, unknownUser.getStatus());
        assertEquals("Authentication failed: unknown user.", unknownUser.getData());

        // The expired entry appended to jaas.config runs BrokenLoginModule with the expired
        // option, which throws CredentialExpiredException.
        ICEXmlOutput expired = instruction(client, "LOGON", "\"-PuserID=expired\"");
        assertTrue(expired.getError());
        assertEquals("The credentials have expired.", expired.getData());

        // The three failed logons leave the connection where it started: still not logged on.
        ICEXmlOutput still = receive(send(client, "About", ""));
        assertEquals(ICESessionInterpreter.MSI_LOGON_FIRST, still.getStatus());

        // no stylesheet makes a message of this request
        ICEXmlOutput unknown = receive(send(client, "Unknown", ""));
        assertTrue(unknown.getError());
        assertEquals(ICESessionInterpreter.MSI_WRONG_FORMAT, unknown.getStatus());
        // The refusal names UnknownInput.xsl, the stylesheet the server looked for from the
        // instruction name plus "Input.xsl".
        assertTrue(unknown.getData(), unknown.getData().contains("UnknownInput.xsl"));
    }

    @Test
    public void instructionNamingAClassThatIsNoInstructionIsRefused() throws Exception {
        File styleSheets = new File(home.getRoot(), "ice/stylesheets");
        // Copying AboutInput.xsl under the name java.util.DateInput.xsl lets the request pass the
        // stylesheet step and reach the instruction lookup with an existing class that is not an
        // instruction. The copy stays in the class-wide home for the tests that follow.
        Files.copy(new File(styleSheets, "AboutInput.xsl").toPath(), new File(styleSheets, "java.util.DateInput.xsl").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Socket client = logon(connect(dataPort));
        ICEXmlOutput refused = receive(send(client, "java.util.Date", ""));
        assertTrue(refused.getError());
        assertEquals(ICESessionInterpreter.MSI_UNKNOWN_INSTRUCTION, refused.getStatus());
        // the session goes on
        assertFalse(instruction(client, "About", "").getError());
    }

    @Test
    public void sessionLimitAnswersSystemBusy() throws Exception {
        // This logged-on session takes the only slot allowed by setMaxConcurrentSessions(1).
        Socket first = logon(connect(dataPort));

        Socket second = connect(dataPort);
        // The busy reply is a single ERROR message, so it is read with receive rather than the
        // instruction helper.
        ICEXmlOutput busy = receive(send(second, "LOGON", "\"-PuserID=demo\" \"-PuserPwd=demo\""));
        assertEquals("ERROR", busy.getType());
        assertTrue(busy.getError());
        assertEquals(ICESessionInterpreter.MSI_SYSTEM_BUSY, busy.getStatus());
        assertEquals("LOGON-ref", busy.getReference());
        // The 1 in the text is the limit set in startServer.
        assertEquals("System busy: the limit of 1 concurrent sessions is reached. Please try again later.", busy.getData());
        // read returns -1 when the server has closed the connection; the ten-second socket timeout
        // keeps this from hanging.
        assertEquals("the busy client is let go", -1, second.getInputStream().read());

        // the first session goes on
        assertFalse(instruction(first, "About", "").getError());
    }

    // ---------------------------------------------------------------- control port

    @Test
    public void checkToolGetsTheServerStatus() throws Exception {
        // ICECheck is run with the same configuration and the control port, and its standard
        // output is captured. "Active sessions: 0" holds because closeClients waited for earlier
        // sessions to end.
        String printed = run(() -> ICECheck.main(new String[] {"-c", configurationFileName, "-i", loopback(), "-p", Integer.toString(controlPort)}));
        assertTrue(printed, printed.contains("Information Connection Engine version " + ICECore.getVersion()));
        assertTrue(printed, printed.contains("is running. Active sessions: 0"));
    }

    @Test
    public void shutdownToolWakesTheLauncher() throws Exception {
        // A permit left by an earlier shutdown command is drained, so the tryAcquire below can
        // only succeed through this one.
        ICEStartup.shutdownSemaphore.drainPermits();
        String printed = run(() -> ICEShutdown.main(new String[] {"-c", configurationFileName, "-i", loopback(), "-p", Integer.toString(controlPort), "-t", "-1"}));
        assertTrue(printed, printed.contains("Information Connection Engine: Shutting down..."));
        // ICEStartup.main waits on this to stop the server, here without waiting for it (time -1)
        assertTrue(ICEStartup.shutdownSemaphore.tryAcquire(5, TimeUnit.SECONDS));
        assertTrue(ICEStartup.isShutdownFromCommand());
        assertEquals(-1, ICEStartup.getTime());
        // The static time is reset so a later shutdown test does not see the -1 set here.
        ICEStartup.setTime(0);
    }

    @Test
    public void shutdownToolTellsWhenNoServerAnswers() throws Exception {
        // freePort returns a port whose socket is already closed, so nothing listens there and the
        // tool's connection is refused.
        int closedPort = freePort();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The error goes to standard error, which is captured separately here since run only
        // captures standard output.
        System.setErr(new PrintStream(printed, true));
        try {
            run(() -> ICEShutdown.main(new String[] {"-c", configurationFileName, "-i", loopback(), "-p", Integer.toString(closedPort)}));
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString(), printed.toString().contains("Cannot establish a connection to ICE Server Startup: " + loopback() + ":" + closedPort));
    }

    @Test
    public void controlCommandArgumentsKeepCharactersAndLongNumbers() throws Exception {
        // Splitting on spaces keeps "=" as its own argument, and 3000000000 (above the int range)
        // as text with every digit.
        assertArrayEquals(new String[] {"a", "=", "3000000000"}, controlCommandsManager.getArguments("a = 3000000000"));
    }

    @Test
    public void controlPortRefusesUnknownUsersAndCommands() throws Exception {
        // Drained so that the assertFalse on the semaphore below reflects only the refused
        // SHUTDOWN.
        ICEStartup.shutdownSemaphore.drainPermits();
        // A SHUTDOWN with a wrong password; the empty semaphore afterwards shows the refused
        // command did not start a shutdown.
        ICEControlCommand stranger = ICEControlCommand.newInstance(ICEControlCommandType.SHUTDOWN, "s2");
        stranger.addAuthenticationParameter("userID", "demo");
        stranger.addAuthenticationParameter("userPwd", "wrong");
        ICECoreControlCommandResponse refused = command(stranger.toXml());
        assertEquals("SHUTDOWN", refused.getCommandName());
        assertTrue(refused.getError());
        assertEquals("501", refused.getStatus());
        assertTrue(refused.getData(), refused.getData().startsWith("Authentication Failed."));
        assertFalse(ICEStartup.shutdownSemaphore.tryAcquire());

        // A CHECK carrying no authentication parameters is refused in the same way.
        ICECoreControlCommandResponse noUser = command(ICEControlCommand.newInstance(ICEControlCommandType.CHECK, "c2").toXml());
        assertTrue(noUser.getError());
        assertTrue(noUser.getData(), noUser.getData().startsWith("Authentication Failed."));

        // Raw XML names RESTART, which is no control command, and the server answers status 801.
        ICECoreControlCommandResponse unknown = command("<ICE-INPUT><RESTART>\"-PuserID=control.administrator\"</RESTART><REFERENCE_ID>r1</REFERENCE_ID></ICE-INPUT>");
        assertTrue(unknown.getError());
        assertEquals("801", unknown.getStatus());
    }

    @Test
    public void controlPortReportsAnErrorOfALoginModule() throws Exception {
        // The control.broken entry runs BrokenLoginModule without the expired option, so its login
        // throws NoClassDefFoundError. The reply reports it with status 906, its text starting
        // with the error's toString.
        ICECoreControlCommandResponse broken = command(
                "<ICE-INPUT><CHECK>\"-PuserID=control.broken\"</CHECK><REFERENCE_ID>b1</REFERENCE_ID></ICE-INPUT>");
        assertTrue(broken.getError());
        assertEquals("906", broken.getStatus());
        assertTrue(broken.getData(), broken.getData().startsWith("Unknown error: java.lang.NoClassDefFoundError: org/example/Missing"));
    }

    /**
     * A login module that fails as one does whose library is not installed, or (option expired) as
     * one finding the user's credentials expired.
     */
    public static class BrokenLoginModule implements LoginModule {
        /**
         * Set from the module options in initialize; only the key's presence counts, not its
         * value.
         */
        private boolean expired;

        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
            // The appended expired entry passes expired="true"; the control.broken entry passes no
            // options, so expired is false.
            expired = options.containsKey("expired");
        }

        /**
         * login throws on every call, so the module never authenticates anyone.
         */
        public boolean login() throws LoginException {
            if (expired) {
                throw new CredentialExpiredException();
            }
            throw new NoClassDefFoundError("org/example/Missing");
        }

        /**
         * Returning false from commit, abort and logout tells LoginContext to ignore this module
         * in those phases.
         */
        public boolean commit() {
            return false;
        }

        public boolean abort() {
            return false;
        }

        public boolean logout() {
            return false;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port on the loopback address; the try closes the
        // socket, so the port is free again when returned.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Retries every 20 ms for up to ten seconds, then rethrows the last connection failure.
     */
    private static void waitForPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The probe connects and closes at once; on the data port this is the session that
            // startServer then waits out.
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    private Socket connect(int port) throws IOException {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), port);
        // With a ten-second read timeout, a missing reply fails the test with
        // SocketTimeoutException instead of hanging.
        client.setSoTimeout(10000);
        clients.add(client);
        return client;
    }

    private static Socket send(Socket client, String instruction, String arguments) throws IOException {
        // For About with no arguments this sends
        // "<ICE-INPUT><About></About><REFERENCE_ID>About-ref</REFERENCE_ID></ICE-INPUT>"; the
        // arguments are inserted as given, without escaping.
        ICEConnect.sendMessage(client, "<ICE-INPUT><" + instruction + ">" + arguments + "</" + instruction + ">"
                + "<REFERENCE_ID>" + instruction + "-ref</REFERENCE_ID></ICE-INPUT>");
        // Returning the socket lets a call read as receive(send(...)).
        return client;
    }

    private static ICEXmlOutput receive(Socket client) throws Exception {
        // The cast relies on the XML output factory building an ICEXmlOutput.
        return (ICEXmlOutput) new ICEXmlOutputFactory().makeICEOutput(ICEConnect.receiveMessage(client));
    }

    /**
     * Sends an instruction and returns its reply, checking the start and end of the message flow
     * around it.
     */
    private static ICEXmlOutput instruction(Socket client, String instruction, String arguments) throws Exception {
        // The first message echoes the instruction name and reference with status MIE_SOM, the
        // second is the reply returned, and the third carries MIE_EOM. A reply arriving in any
        // other order fails the test here.
        ICEXmlOutput start = receive(send(client, instruction, arguments));
        assertEquals(instruction, start.getType());
        assertEquals(ICEInterpreterExtension.MIE_SOM, start.getStatus());
        assertEquals(instruction + "-ref", start.getReference());
        ICEXmlOutput reply = receive(client);
        assertEquals(instruction + "-ref", reply.getReference());
        ICEXmlOutput end = receive(client);
        assertEquals(ICEInterpreterExtension.MIE_EOM, end.getStatus());
        return reply;
    }

    private static Socket logon(Socket client) throws Exception {
        // Logs on as demo/demo, the account the shipped passwords file accepts in
        // logonAuthenticatesWithThePasswordsFile.
        assertFalse(instruction(client, "LOGON", "\"-PuserID=demo\" \"-PuserPwd=demo\"").getError());
        return client;
    }

    private ICECoreControlCommandResponse command(String command) throws Exception {
        // Each control command opens its own connection, registered through connect so
        // closeClients closes it after the test.
        Socket client = connect(controlPort);
        ICEConnect.sendMessage(client, command);
        // One message is sent and one read; the response parses the command name, status, error
        // flag and data.
        return new ICECoreControlCommandResponse(ICEConnect.receiveMessage(client));
    }

    private static String loopback() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Runs a command-line tool and returns what it printed.
     */
    private static String run(Runnable tool) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the finally puts System.out back
        // even if the tool throws.
        System.setOut(new PrintStream(printed, true));
        try {
            tool.run();
        } finally {
            System.setOut(out);
        }
        // toString decodes the captured bytes with the platform's default charset.
        return printed.toString();
    }
}
