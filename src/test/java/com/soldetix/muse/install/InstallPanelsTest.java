/*
 * Drives single installer panels through the example wizard's console. Each test adds only the
 * beans it names and feeds one scripted answer per line. The InstallTry rule gives every test a
 * fresh temporary MUSE_HOME and clears the installer's static caches, so panel state and seeded
 * files start over in each test. Tests seed the files a panel edits, run the wizard, then check
 * the printed console text, the rewritten files, or state read back from the bean. A few calls
 * skip the wizard: the init dependency helpers, a lone port editor, and InstallUtil against a
 * local stub server.
 */
package com.soldetix.muse.install;

import com.installshield.example.MuseWizardExample;
import com.installshield.product.ProductFeature;
import com.installshield.product.wizardbeans.InstallAction;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.commandline.GenerateOptionsRecord;
import com.installshield.wizard.service.system.SystemUtilService;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.muse.install.ismp.MuseServiceNonWindows;
import com.soldetix.muse.factory.infobase.util.InstallUtil;
import com.soldetix.muse.infobase.stub.InfoBaseStubServer;
import com.soldetix.muse.install.configurations.LexsConfigurator;
import com.soldetix.muse.install.configurations.SesConfigurator;
import com.soldetix.muse.install.ismp.beans.RegistrationPreviewPanel;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The installer's panels running their own logic through their console views, in the example's wizard. */
public class InstallPanelsTest {

    /**
     * A new InstallTry serves each test. Its before() clones the system properties, creates the
     * temporary folder and clears the installer's statics; after() restores the properties and
     * standard error and deletes the folder.
     */
    @Rule
    public InstallTry t = new InstallTry();

    @Test
    public void administratorPasswordIsAskedAgainUntilItIsConfirmed() throws Exception {
        Wizard wizard = t.wizard();
        MuseWizardExample.add(wizard, "administrator", "AdministratorPanel", "passwordsFile",
                "$P(absoluteInstallLocation)/aas/passwords.xml", "encryption", "SHA");
        // The script answers password and confirmation three times: a mismatched pair, then a pair
        // of blanks that brings the empty-password message, then a matching pair. The last empty
        // line moves the wizard on.
        String out = t.run(wizard, "first\nother\n \n \nsecret\nsecret\n\n");

        assertTrue(out.contains("Admin user name is administrator"));
        assertTrue(out.contains("The administrator password and confirmation you have typed does not match."));
        assertTrue(out.contains("Empty passwords are not allowed."));
        // The passwordsFile property resolves through $P(absoluteInstallLocation), which run()
        // sets to museHome, so t.read finds the written file under the try's MUSE_HOME.
        String passwords = t.read("aas/passwords.xml");
        assertTrue(passwords.contains("<ID>guru</ID>"));
        assertTrue(passwords, passwords.contains("<ID>administrator</ID>"));   // added from the shipped default
        // The stored value must equal the SHA encoding from ICEPasswordUtil with the same flag,
        // directly followed by the closing PWD tag. A change to either the encoder call or the
        // element layout fails this line.
        assertTrue(passwords, passwords.contains(ICEPasswordUtil.encodeToString("secret", "SHA", true) + "</PWD>"));
    }

    @Test
    public void allowedIpsAreAddedToEveryConsoleRule() throws Exception {
        Wizard wizard = t.wizard();
        MuseWizardExample.add(wizard, "allowedIp", "AllowedIpPanel");
        t.run(wizard, "1\n127.0.*.*\n0\n\n"); // drops the detected address, adds a template

        // Whitespace between tags is removed so the contains checks below do not depend on how the
        // writer indents the file.
        String hosts = t.read("aas/hosts.xml").replaceAll(">\\s+<", "><");
        // Each console rule must end up holding the loopback address followed by the typed
        // template, in that order. The mcaa line checks the same for a second rule.
        assertTrue(hosts, hosts.contains("<ID>guru</ID><ALLOW>127.0.0.1</ALLOW><ALLOW>127.0.*.*</ALLOW>"));
        assertTrue(hosts, hosts.contains("<ID>mcaa</ID><ALLOW>127.0.0.1</ALLOW><ALLOW>127.0.*.*</ALLOW>"));
        assertFalse(hosts.contains("administrator")); // no shipped rule for it
    }

    /** The host's system service, recording what is to be deleted when the installer exits. */
    static class DeleteRecorder implements SystemUtilService {
        /**
         * Both delete methods append to this one list, so files and directories are recorded in
         * call order without being told apart.
         */
        final List<String> deleted = new ArrayList<>();

        public Properties getOSProperties() {
            return new Properties();
        }

        public void deleteDirectoryOnExit(String path, boolean recursive) {
            deleted.add(path);
        }

        public void deleteFileOnExit(String path) {
            deleted.add(path);
        }
    }

    @Test
    public void deletePanelsRemoveTheHomeOnExitAndTheProxyEntryAtOnce() throws Exception {
        // products.db is seeded with one include line per product, so the proxy delete panel has
        // an entry of its own to remove while the admin line must stay.
        InstallTry.write(t.file("admin/www/mcaa/products/products.db"),
                "<include \"products/admin/admin.db\">\n<include \"products/proxy/proxy.db\">\n");
        t.file("proxy").mkdirs();
        Wizard wizard = t.wizard();
        DeleteRecorder recorder = new DeleteRecorder();
        // The recorder replaces the wizard's systemUtilService, so the paths scheduled for
        // deletion on exit land in recorder.deleted where the assertions can read them.
        wizard.getServices().putService("systemUtilService", recorder);
        MuseWizardExample.add(wizard, "deleteProxy", "ProxyDeleteDirPanel");
        MuseWizardExample.add(wizard, "delete", "DeleteDirPanel");
        String out = t.run(wizard, "0\n\n1\n0\n\n");

        assertTrue(out.contains("[X]   - 1. Delete all Muse related files"));
        // The rewritten file ends each line with the platform separator, so the expected text is
        // built with System.lineSeparator() rather than a literal newline.
        assertEquals("<include \"products/admin/admin.db\">" + System.lineSeparator(), t.read("admin/www/mcaa/products/products.db"));
        assertEquals(Collections.singletonList(t.museHome.getPath()), recorder.deleted); // proxy folder kept: not chosen
    }

    @Test
    public void aLicenceFileThatIsMissingIsRefused() throws Exception {
        Wizard wizard = t.wizard();
        MuseWizardExample.add(wizard, "proxySerial", "ProxySerialNumberPanel", "productID", "MUSE_PROXY_SERVER");
        // This file is never created, so the path typed at the console names nothing and the
        // panel's existence check fails.
        File missing = new File(t.dir, "serial.properties");
        String out = t.run(wizard, missing.getPath() + "\n\n\n\n\n\n3\n");

        assertTrue(out.contains("Cannot find the License Key File path."));
        assertTrue(out.contains("The License Key File does not have Muse Proxy enabled."));
        // Exit code 1 shows the wizard ended on the refusal. The last assertion shows the refused
        // path was not created as a side effect.
        assertEquals(1, wizard.getExitCode());
        assertFalse(missing.exists());
    }

    @Test
    public void aProxyPortAlreadyTakenIsReported() throws Exception {
        // Both sockets take ephemeral ports. The taken socket stays bound for the whole block, so
        // its port is busy. The probe is closed at once, leaving its port free for the SSL_PORT
        // check; the second close by try-with-resources has no effect.
        try (ServerSocket taken = new ServerSocket(0); ServerSocket probe = new ServerSocket(0)) {
            int free = probe.getLocalPort();
            probe.close();
            String proxyXml = "<?xml version=\"1.0\"?>\n<ICE-CONFIG><PORT>" + taken.getLocalPort() + "</PORT><SSL_PORT>"
                    + free + "</SSL_PORT><BINDADDRESS/></ICE-CONFIG>";
            String hosts = "<?xml version=\"1.0\"?>\n<HOSTS><USER_RULE><ID>default</ID><ALLOW>127.0.0.1</ALLOW></USER_RULE></HOSTS>";
            InstallTry.write(t.file("proxy/MuseProxy.xml"), proxyXml);
            InstallTry.write(t.file("proxy/hosts.xml"), hosts);
            // A copy of the hosts file is also written under build/muse, for the hostsFileAtBuild
            // property that resolves through $A(MUSE_HOME).
            InstallTry.write(new File(t.dir, "build/muse/proxy/hosts.xml"), hosts);
            Wizard wizard = t.wizard();
            MuseWizardExample.add(wizard, "proxyHost", "ProxyHostInformationPanel",
                    "pathToMuseProxyXml", "$P(absoluteInstallLocation)/proxy/MuseProxy.xml",
                    "pathToXMLDoc", "$P(absoluteInstallLocation)/proxy/hosts.xml",
                    "hostsFileAtBuild", "$A(MUSE_HOME)/proxy/hosts.xml", "userRuleID", "default");
            String out = t.run(wizard, "\n");

            // The panel reports each configured port on its own line; the busy PORT and the free
            // SSL_PORT must be judged differently.
            assertTrue(out, out.contains("listen is: " + taken.getLocalPort() + ". This port is not available for use at this time."));
            assertTrue(out, out.contains("listen is: " + free + ". This port is available for use at this time."));
        }
    }

    @Test
    public void registrationIsRefusedByTheServerAndFailsCleanlyWithoutOne() throws Exception {
        InfoBaseStubServer server = new InfoBaseStubServer("installer", "secret", "registration");
        // start(0) binds any free port and returns it. The finally block stops the server whatever
        // the test's outcome.
        int port = server.start(0);
        try {
            // InstallUtil, as the panel calls it, to the registration server: logged on, the serial refused
            InstallUtil direct = new InstallUtil(null, null, "localhost:" + port, "installer", "secret");
            // Both calls go through the stub, so their answers must carry the stub's REFUSED
            // marker rather than a connection error.
            String answer = direct.verifySerialNumber("ABCD-1234-EFGH-5678");
            assertTrue(answer, answer.contains(InfoBaseStubServer.REFUSED));
            assertTrue(direct.downloadSerialProperties("ABCD-1234-EFGH-5678").contains(InfoBaseStubServer.REFUSED));

            String hostIP = null;
            // The loop keeps overwriting hostIP, so it ends holding the last non-loopback IPv4
            // address found over all interfaces. It stays null when the host has none.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        hostIP = a.getHostAddress();
                    }
                }
            }
            Assume.assumeNotNull(hostIP); // the panel refuses to register a loopback address
            // the panel speaks SSL to the registration server: here to a loopback port where none listens
            int closedPort;
            // The socket is closed as soon as its port is read, so later connections to closedPort
            // find nothing listening and fail.
            try (ServerSocket s = new ServerSocket(0)) {
                closedPort = s.getLocalPort();
            }
            KeyStore keyStore = KeyStore.getInstance("JKS"); // the trust store the setup carries, here empty
            keyStore.load(null, null);
            Wizard wizard = t.wizard();
            // MUSE_INSTALL_HOME was set by t.wizard() to the shared packed-archives folder, so the
            // empty store, saved with password install, lands where the panel looks for its trust
            // store.
            try (FileOutputStream out = new FileOutputStream(wizard.getServices().resolveString("$A(MUSE_INSTALL_HOME)/install.keystore"))) {
                keyStore.store(out, "install".toCharArray());
            }
            for (String jar : new String[] {"museinfobase.jar", "museinfobaseutil.jar"}) { // InstallUtil's archives, classes on the class path
                File f = new File(t.dir, "build/muse/factory/lib/" + jar);
                f.getParentFile().mkdirs();
                // Each archive is an empty jar. Only its path has to exist.
                new java.util.jar.JarOutputStream(new FileOutputStream(f)).close();
            }
            MuseWizardExample.add(wizard, "registration", "RegistrationPanel").setActive(false); // its form was filled before
            RegistrationPreviewPanel preview = (RegistrationPreviewPanel) MuseWizardExample.add(wizard, "registrationPreviewPanel",
                    "RegistrationPreviewPanel", "hostRegistration", "localhost:" + closedPort, "userRegistration", "installer",
                    "passRegistration", "secret", "serialNumber", "ABCD-1234-EFGH-5678", "hostIP", hostIP, "sendEmail", "true");
            // Answer 0 then an empty line moves through the preview panel. customQueryExit
            // returning true shows the panel still lets the wizard leave after the failure.
            t.run(wizard, "0\n\n");
            assertTrue(preview.customQueryExit());

            // Since nothing answers on closedPort, the status is FAILED and the message names the
            // connection failure. No serial.properties is written under use/ice.
            assertEquals(RegistrationPreviewPanel.RegistrationStatus.FAILED, preview.getRegistrationStatus());
            assertTrue(preview.getSerialPropertiesMessage(),
                    preview.getSerialPropertiesMessage().contains("Could not connect to Muse Registration Server"));
            assertFalse(t.file("use/ice/serial.properties").exists());
        } finally {
            server.stop();
        }
    }

    /** The feature panel's console view lists the features shown and the user turns one off: it is not installed. */
    @Test
    public void featuresOfferedFollowTheirConditionsAndOneIsTurnedOff() throws Exception {
        Wizard wizard = t.wizard();
        // A feature marked not visible is added under the tree root, so the console list must
        // leave it out even though it is in the tree.
        ProductFeature hidden = new ProductFeature();
        hidden.setBeanId("HiddenFeature");
        hidden.setDisplayName("Hidden Feature");
        hidden.setVisible(false);
        wizard.getProductTree().add(wizard.getProductTree().getRoot(), hidden);
        WizardBean features = MuseWizardExample.add(wizard, "features", "CustomFeaturePanel", "description", "The features to install.");
        MuseWizardExample.add(wizard, "install", new InstallAction());
        // Answer 1 toggles the first listed feature and 0 goes on. The list is printed before and
        // after the toggle, hence one checked and one unchecked line for the console.
        String out = t.run(wizard, "1\n0\n\n");

        assertTrue(out, out.contains("[X]  1  -  Muse Administrator Console\n\n") && out.contains("[ ]  1  -  Muse Administrator Console"));
        assertFalse(out.contains("Hidden Feature"));
        // Users.properties without mcaa shows the turned-off feature's install actions did not
        // run.
        assertFalse(t.read("admin/Users.properties").contains("mcaa"));
        // In record mode the feature panel yields exactly one entry, the deselected feature
        // written as a product property set to false.
        OptionsTemplateEntry[] entries = features.getOptionsTemplateEntries(GenerateOptionsRecord.RECORD);
        assertEquals(1, entries.length);
        assertEquals("-P MuseAdministratorConsoleFeature.active=false", entries[0].getValue());
    }

    @Test
    public void theServiceIsListedOnceInTheInitDependencies() throws Exception {
        File depend = new File(t.dir, "etc/init.d/.depend.start");
        InstallTry.write(depend, "TARGETS = network sshd\nsshd: network\n");
        // The static path is set before the helper runs; the expected name muse is its last
        // segment.
        MuseServiceNonWindows.nonWindowsServicesFileNameNew = "/etc/init.d/muse";
        MuseServiceNonWindows.addServiceToDependFile(depend.getPath());
        // The second add leaves the file unchanged, so the TARGETS line holds muse once and the
        // dependency lines below it stay as written.
        MuseServiceNonWindows.addServiceToDependFile(depend.getPath());
        assertTrue(InstallTry.read(depend).startsWith("TARGETS = network sshd muse" + System.lineSeparator() + "sshd: network"));
        // Removal takes the name out of every line, so no muse remains anywhere in the file.
        MuseServiceNonWindows.removeServiceFromDependFile(depend.getPath());
        assertFalse(InstallTry.read(depend).contains("muse"));
    }

    @Test
    public void aNewProxyPortTypedAtTheConsoleIsKept() throws Exception {
        int stored, typed;
        // Both ports are released when the block ends, so the stored and the typed values are
        // distinct ports free at the time of the run.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            stored = a.getLocalPort();
            typed = b.getLocalPort();
        }
        InstallTry.write(t.file("proxy/MuseProxy.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><PORT>" + stored + "</PORT></ICE-CONFIG>");
        InstallTry.write(t.file("proxy/hosts.xml"),
                "<?xml version=\"1.0\"?>\n<HOSTS><USER_RULE><ID>default</ID><ALLOW>127.0.0.1</ALLOW></USER_RULE></HOSTS>");
        Wizard wizard = t.wizard();
        MuseWizardExample.add(wizard, "hostEditor", "HostEditorPanel", "userRuleID", "default",
                "pathToMuseProxyXml", "$P(absoluteInstallLocation)/proxy/MuseProxy.xml",
                "pathToXMLDoc", "$P(absoluteInstallLocation)/proxy/hosts.xml");
        // The script picks item 0, the port, types the new number, then picks 0 again and confirms
        // with an empty line.
        t.run(wizard, "0\n" + typed + "\n0\n\n");

        assertTrue(t.read("proxy/MuseProxy.xml").contains("<PORT>" + typed + "</PORT>"));
    }

    @Test
    public void theOptionsTemplateAsksAPasswordForEachConsole() throws Exception {
        Wizard wizard = t.wizard();
        WizardBean admin = MuseWizardExample.add(wizard, "administrator", "AdministratorPanel", "passwordsFile",
                "$P(absoluteInstallLocation)/aas/passwords.xml", "encryption", "SHA");
        admin.setActive(false); // a template is written without the panel having been shown
        t.run(wizard, "");
        // The first template entry must be a -W option for the administrator panel's password
        // field, even though the panel was never shown.
        OptionsTemplateEntry[] entries = admin.getOptionsTemplateEntries(1);

        assertTrue(entries[0].getValue(), entries[0].getValue().startsWith("-W administrator.password_"));
    }

    @Test
    public void aPortThatIsNotANumberOrOutOfRangeIsAskedAgain() throws Exception {
        // The editor reads from a console scripted with three answers: abc is not a number, 70000
        // is above 65535, and 9100 is in range.
        com.soldetix.muse.install.ismp.beans.PropertyEditorConsoleImpl port = new com.soldetix.muse.install.ismp.beans.PropertyEditorConsoleImpl(
                new java.net.URL("http://localhost:8080/"), "port", "Port", "The port.", t.console("abc\n70000\n9100\n").getTTY());
        port.setRestriction(com.soldetix.muse.install.ismp.beans.PropertyEditorConsoleImpl.PORT_RESTRICTION);
        // readNewValue keeps asking until an answer passes PORT_RESTRICTION, so the two bad
        // answers are refused and 9100 is kept.
        port.readNewValue();

        String shown = t.output();
        assertEquals("9100", port.getString());
        // count splits with limit -1 so trailing matches are kept. For example, count("xAyA", "A")
        // splits into x, y and an empty string, three parts, giving 2.
        assertEquals(shown, 2, InstallTry.count(shown, "Please enter a legal value: values range from 1 to 65535"));
    }

    @Test
    public void anEmptyBridgePortIsRefusedAtTheConsoleBeforeTheHostIsWritten() throws Exception {
        // The LEXS and SES bridges run through the same steps: config file, root element, panel
        // bean.
        for (String[] bridge : new String[][] {{"lexs/MuseLEXSBridge.xml", "MUSE-LEXS-CONFIG", "LexsConfigurationPanel"},
                {"ses/MuseSESBridge.xml", "MUSE-SES-CONFIG", "SesConfigurationPanel"}}) {
            InstallTry.write(t.file(bridge[0]),
                    "<?xml version=\"1.0\"?>\n<" + bridge[1] + "><HOST>old.example.org</HOST><PORT></PORT></" + bridge[1] + ">");
            // freshManager drops the per-process manager, and the matching configurator is fetched
            // so it reads the bridge file just written with its empty PORT.
            t.freshManager().getProductConfigurator(bridge[2].startsWith("Lexs") ? LexsConfigurator.class : SesConfigurator.class);
            Wizard wizard = t.wizard();
            // The bean id is the first four characters of the path: lexs for
            // lexs/MuseLEXSBridge.xml, and ses/ for ses/MuseSESBridge.xml.
            MuseWizardExample.add(wizard, bridge[0].substring(0, 4), bridge[2]);
            String out = t.run(wizard, "1\nnew.example.org\n0\n1\n0\n0\n0\n\n");

            assertTrue(out, out.contains("Error: Please complete all necessary fields"));
            // After the error the host file still holds the old host, so nothing was written while
            // a required field was empty.
            assertTrue(t.read(bridge[0]).contains("<HOST>old.example.org</HOST>"));
        }
    }

    @Test
    public void theProxyHostsOfOtherRulesKeepTheirDenyAfterTheAllowedIps() throws Exception {
        // Only the administrator rule ends in a DENY; the editor itself is set on the default
        // rule.
        String hosts = "<?xml version=\"1.0\"?>\n<HOSTS><USER_RULE><ID>default</ID><ALLOW>127.0.0.1</ALLOW></USER_RULE>"
                + "<USER_RULE><ID>administrator</ID><ALLOW>127.0.0.1</ALLOW><DENY>*</DENY></USER_RULE></HOSTS>";
        InstallTry.write(t.file("proxy/MuseProxy.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><PORT>9797</PORT><SSL_PORT>9443</SSL_PORT></ICE-CONFIG>");
        InstallTry.write(t.file("proxy/hosts.xml"), hosts);
        InstallTry.write(new File(t.dir, "build/muse/proxy/hosts.xml"), hosts);
        Wizard wizard = t.wizard();
        MuseWizardExample.add(wizard, "proxyHostEditor", "ProxyHostEditorPanel",
                "pathToMuseProxyXml", "$P(absoluteInstallLocation)/proxy/MuseProxy.xml",
                "pathToXMLDoc", "$P(absoluteInstallLocation)/proxy/hosts.xml",
                "hostsFileAtBuild", "$A(MUSE_HOME)/proxy/hosts.xml", "userRuleID", "default");
        t.run(wizard, "192.0.2.10\n0\n0\n0\n\n");

        String after = t.read("proxy/hosts.xml").replaceAll(">\\s+<", "><");
        assertTrue(after, after.matches("(?s).*<ID>administrator</ID><ALLOW>127.0.0.1</ALLOW>(<ALLOW>[^<]*</ALLOW>)*<ALLOW>192.0.2.10</ALLOW>"
                + "(<ALLOW>[^<]*</ALLOW>)*<DENY>\\*</DENY></USER_RULE>.*"));
    }

    @Test
    public void anAllowedIpFromTheOptionsFileKeepsTheDenyOfTheRule() throws Exception {
        InstallTry.write(t.file("proxy/hosts.xml"),
                "<?xml version=\"1.0\"?>\n<HOSTS><USER_RULE><ID>default</ID><ALLOW>127.0.0.1</ALLOW><DENY>*</DENY></USER_RULE></HOSTS>");
        Wizard wizard = t.wizard();
        WizardBean hostEditor = MuseWizardExample.add(wizard, "hostEditor", "HostEditorPanel", "userRuleID", "default",
                "displayProxyPort", "false", "pathToXMLDoc", "$P(absoluteInstallLocation)/proxy/hosts.xml",
                "IPEntry", "192.0.2.10");   // as set by an options file
        hostEditor.setActive(false);   // a silent run does not show the panel
        // The empty run builds the setup without showing the inactive panel. Calling execute(null)
        // then applies the IPEntry as a silent install would.
        t.run(wizard, "");
        hostEditor.execute(null);

        String after = t.read("proxy/hosts.xml").replaceAll(">\\s+<", "><");
        // Here the added ALLOW is placed after the rule's existing DENY, which is kept.
        assertTrue(after, after.contains("<ALLOW>127.0.0.1</ALLOW><DENY>*</DENY><ALLOW>192.0.2.10</ALLOW>"));
    }
}
