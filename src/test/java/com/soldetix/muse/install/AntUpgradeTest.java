/*
 * Runs the installer's upgrade beans through InstallTry and checks what they leave behind. Each
 * wizard test lays out an install under the try's MUSE_HOME and writes the jars the beans load,
 * plus an Upgrades.xml of targets with their task notes. It then adds only the needed beans to the
 * example's wizard, runs it on a console fed one empty line, and reads back the rewritten files,
 * upgrades.log, the wizard log, Upgrades.txt and the console. Steps that ran come back marked
 * [Done] in Upgrades.txt, the console lists only the notes still left (failed steps included), and
 * targets ending at or below the installed version show in neither.
 */
package com.soldetix.muse.install;

import com.installshield.example.MuseWizardExample;
import com.installshield.wizard.Wizard;

import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Ant-driven upgrade as ProxyAntWizard and AntWizard run it: the targets of the shipped build script
 * (install/resources/Ant/proxy_build.xml, build.xml) chosen by the upgrades list (version, product type, operation time)
 * run their upgrade steps on the old install; the upgrades panel then tells what was done and what
 * is left to the user.
 */
public class AntUpgradeTest {

    /**
     * Gives each test its own try folder and clears the installer's static caches first, so no
     * wizard state carries over between tests.
     */
    @Rule
    public InstallTry t = new InstallTry();

    @Test
    public void targetsNewerThanTheInstallRunAndTheFailedOneIsShown() throws Exception {
        InstallTry.copyResource("upgrade-home", t.museHome);
        // The unclosed element makes the XML parser throw, which the test expects to find logged
        // as a SAXParseException in upgrades.log.
        InstallTry.write(t.file("proxy/MuseProxy.xml"), "<ICE-CONFIG><PORT>"); // upgrade2610_4 fails on it
        File ismp = new File(t.dir, "ismp");
        MuseWizardExample.jar(new File(ismp, "lib/bootstrap.jar"));
        MuseWizardExample.jar(new File(ismp, "distributables/engine/engine.jar"));
        InstallTry.write(new File(t.dir, "build/muse/proxy/Upgrades.xml"), "<targets>\n"
                + "<target name=\"Upgrade from Proxy 2.5.1.1 to Proxy 2.6.0.0\"><task uid=\"old\">- Nothing.</task></target>\n"
                + "<target name=\"Upgrade from Proxy 2.6.0.0 to Proxy 2.6.1.0\">\n"
                + "<task uid=\"upgrade2610_3\">- Login modules of jaas.config become requisite.</task>\n"
                + "<task uid=\"upgrade2610_4\">- Move PROXY_USER_NAME to PROXY_AUTHORIZATION_USER_NAME in MuseProxy.xml.</task>\n"
                + "</target>\n</targets>\n");

        Wizard wizard = t.wizard();
        wizard.getServices().setVariable("ISMP_HOME", ismp.getPath());
        // $A(MUSE_INSTALL_HOME) resolves to the shared archive folder InstallTry.wizard set, so
        // the jars written here are the ones the beans read; the upgrades jar carries the compiled
        // upgrade steps.
        upgradesJar(new File(wizard.getServices().resolveString("$A(MUSE_INSTALL_HOME)/beans/lib/muse_setup_upgrades.jar")));
        MuseWizardExample.jar(new File(wizard.getServices().resolveString("$A(MUSE_INSTALL_HOME)/beans/lib/jakarta-regexp-1.3.jar")));
        MuseWizardExample.add(wizard, "findProxyLocation", "ProxyInstallLocationFromVPDRegistry");
        MuseWizardExample.add(wizard, "proxyAnt", "ProxyAntWizard", "installedProxyVersion", "2.6.0.0",
                "currentProxyVersion", "4.5.0.3", "productType", "1", "operationType", "0");
        MuseWizardExample.add(wizard, "upgrades", "ProxyUpgradesPanel");
        String out = t.run(wizard, "\n");

        // The message carries the wizard log and console output, so a failure shows what the beans
        // did; the requisite login module is the work of upgrade2610_3.
        assertTrue(t.log() + out, t.read("proxy/jaas.config").contains("ICELoginModuleIP requisite hosts"));
        assertTrue(t.file("proxy/jaas.config.bak").exists());
        assertTrue(t.read("proxy/hosts.xml").contains("<ID>administrator</ID><ALLOW>*")); // upgrade2404_3: older than the install
        assertTrue(t.read("upgrades.log").contains("SAXParseException"));
        // The failed step's note stays on the console for the user, while the step that succeeded
        // is not listed there.
        assertTrue(out.contains("- Move PROXY_USER_NAME to PROXY_AUTHORIZATION_USER_NAME in MuseProxy.xml."));
        assertFalse(out.contains("Login modules of jaas.config"));
        String notes = t.read("proxy/Upgrades.txt");
        assertTrue(notes, notes.contains("- [Done] Login modules of jaas.config become requisite."));
        assertFalse(notes.contains("Nothing."));
    }

    /**
     * The main product's upgrade as AntWizard runs it: the installed version the upgrades panel finds
     * (none on record here: the earliest) chooses the targets of build.xml listed in upgrades.xml;
     * the panel's console view then shows the current version (from GetVersionWizardBean) and the
     * steps left to the user.
     */
    @Test
    public void museProductsTargetsRunAndThePanelShowsWhatIsLeft() throws Exception {
        File ismp = new File(t.dir, "ismp");
        MuseWizardExample.jar(new File(ismp, "lib/bootstrap.jar"));
        MuseWizardExample.jar(new File(ismp, "distributables/engine/engine.jar"), "com/installshield"); // the host classes Util needs
        InstallTry.write(new File(t.dir, "build/muse/Upgrades.xml"), "<targets>\n"
                + "<target name=\"Upgrade from Muse 1.0.0.0 to Muse 1.1.0.0\"><task uid=\"upgrade2600_2\">- Old.</task></target>\n"
                + "<target name=\"Upgrade from Muse 2.3.2.1 to Muse 2.4.0.1\">\n"
                + "<task uid=\"upgrade2401_2\">- The console users of Users.properties move to mcaa.</task>\n"
                + "<task uid=\"restart\">- Restart the Muse services.</task>\n</target>\n</targets>\n");

        Wizard wizard = t.wizard();
        // Copied after the wizard is made, so these files are the ones that end up in MUSE_HOME.
        InstallTry.copyResource("upgrade-home", t.museHome); // over the example's earlier install
        wizard.getServices().setVariable("ISMP_HOME", ismp.getPath());
        String lib = wizard.getServices().resolveString("$A(MUSE_INSTALL_HOME)/beans/lib/");
        upgradesJar(new File(lib, "muse_setup_upgrades.jar"));
        // Whatever holds org.apache.regexp.RE on the test class path is copied to the jar name in
        // the beans' lib folder, replacing any file already there.
        Files.copy(new File(org.apache.regexp.RE.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath(),
                new File(lib, "jakarta-regexp-1.3.jar").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        MuseWizardExample.jar(new File(lib, "museproxy.jar"));
        MuseWizardExample.add(wizard, "findInstallLocation", "InstallLocationFromVPDRegistry");
        MuseWizardExample.add(wizard, "getVersion", "GetVersionWizardBean");
        MuseWizardExample.add(wizard, "serialNumber", "SerialNumberPanel").setActive(false); // no serial: none is made
        MuseWizardExample.add(wizard, "ant", "AntWizard");
        // The upgradesInfo text is resolved when shown, so the console should read the version
        // found in the copied install and the version of ICECore on the class path.
        MuseWizardExample.add(wizard, "upgrades", "UpgradesPanel",
                "upgradesInfo", "Upgrading Muse $(installedICEVersion) in $(MUSE_HOME) to $(currentICEVersion).");
        String out = t.run(wizard, "\n");

        assertTrue(t.log() + out, t.read("admin/Users.properties").contains("designer.documentRoot=${MUSE_HOME}/admin/www/mcaa"));
        assertTrue(t.read("use/ice/ICECore.xml").contains("<RTS_CONFIG><RDBMS>mysql</RDBMS>")); // upgrade2600_2 ran too
        assertFalse(t.read("use/ice/jaas.policy").contains("com.sun.net.ssl")); // upgrade2002_1, on JaasPolicyDocument
        String log = t.log(); // every target ran its step but upgrade2500_1: no serial is made, its check refuses it
        // Counts the phrase by splitting: a log holding it once splits into two pieces, giving 2 -
        // 1 = 1 failed target.
        assertEquals(log, 1, log.split("Exception running ant target").length - 1);
        assertTrue(log.contains("Invalid Serial Number.") && !log.contains("NoClassDefFoundError"));
        // The expected path uses forward slashes, so on Windows the panel must print them that way
        // too.
        assertTrue(out, out.contains("Upgrading Muse 1.1.2.0 in " + t.museHome.getPath().replace('\\', '/')
                + " to " + com.soldetix.ice.core.ICECore.getVersion() + "."));
        assertTrue(out.contains("- Restart the Muse services."));
        assertFalse(out.contains("move to mcaa"));
        String notes = t.read("Upgrades.txt");
        assertTrue(notes, notes.contains("- [Done] The console users of Users.properties move to mcaa."));
        assertFalse(notes.contains("Old."));
    }

    /** Without the Ant upgrade the panel shows the install's own Upgrades.txt, up to the version being installed. */
    @Test
    public void withoutTheAntUpgradeThePanelShowsTheNotesUpToThisVersion() throws Exception {
        Wizard wizard = t.wizard();
        // Sections run newest first; the top one goes beyond the version being installed and must
        // be left out.
        InstallTry.write(t.file("Upgrades.txt"), "* Upgrading from Muse 2.5.0.0 to Muse 2.6.0.0\n- Newer than this setup.\n"
                + "* Upgrading from Muse 2.4.0.0 to Muse 2.5.0.0\n- Notes of 2.5.\n"
                + "* Upgrading from Muse 1.0.0.0 to Muse 2.4.0.0\n- Notes of 2.4.\n");
        MuseWizardExample.add(wizard, "findInstallLocation", "InstallLocationFromVPDRegistry");
        MuseWizardExample.add(wizard, "getVersion", "GetVersionWizardBean");
        MuseWizardExample.add(wizard, "upgrades", "UpgradesPanel");
        String out = t.run(wizard, "\n");

        // The panel lists the kept sections oldest first, joined by a blank line: the 2.4 notes,
        // then the 2.5 header and notes, the reverse of the file's order.
        assertTrue(out, out.contains("- Notes of 2.4.\n\n* Upgrading from Muse 2.4.0.0 to Muse 2.5.0.0\n- Notes of 2.5."));
        assertFalse(out.contains("Newer"));
    }

    /**
     * Runs one step straight by reflection against an empty MUSE_HOME, so the file it edits does
     * not exist.
     */
    @Test
    public void aStepWhoseFileIsMissingFailsAndLogsWhy() throws Exception {
        t.museHome.mkdirs();
        try {
            // The reflective call wraps what the step throws, hence an InvocationTargetException
            // with the FileNotFoundException as its cause.
            UpgradeStepsTest.runStep("Upgrade2610_3", t.museHome);
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof java.io.FileNotFoundException);
        }
        // The step logs the cause to upgrades.log as well as throwing it.
        assertTrue(t.read("upgrades.log").contains("FileNotFoundException"));
    }

    @Test
    public void anUpgradeToMinorVersion10ShowsItsSteps() throws Exception {
        InstallTry.write(new File(t.dir, "build/muse/proxy/Upgrades.xml"), "<targets>\n"
                + "<target name=\"Upgrade from Proxy 2.9.0.0 to Proxy 2.10.0.0\"><task uid=\"manual\">- Check the new filters.</task></target>\n"
                + "</targets>\n");
        File ismp = new File(t.dir, "ismp");
        MuseWizardExample.jar(new File(ismp, "lib/bootstrap.jar"));
        MuseWizardExample.jar(new File(ismp, "distributables/engine/engine.jar"));
        Wizard wizard = t.wizard();
        wizard.getServices().setVariable("ISMP_HOME", ismp.getPath());
        // Both jars are made with no package list, as only the note the panel prints is checked
        // here.
        for (String jar : new String[] {"muse_setup_upgrades.jar", "jakarta-regexp-1.3.jar"}) {
            MuseWizardExample.jar(new File(wizard.getServices().resolveString("$A(MUSE_INSTALL_HOME)/beans/lib/" + jar)));
        }
        MuseWizardExample.add(wizard, "findProxyLocation", "ProxyInstallLocationFromVPDRegistry");
        MuseWizardExample.add(wizard, "proxyAnt", "ProxyAntWizard", "installedProxyVersion", "2.9.0.0",
                "currentProxyVersion", "2.10.0.0", "productType", "1", "operationType", "0");
        MuseWizardExample.add(wizard, "upgrades", "ProxyUpgradesPanel");
        String out = t.run(wizard, "\n");

        assertTrue(t.log() + out, out.contains("- Check the new filters."));
    }

    /** The jar of upgrade steps the setup carries: the built upgrade, utils and configurations packages, and the Util they use. */
    private static void upgradesJar(File f) throws Exception {
        // Whole packages are named by folder and the two ismp classes file by file, so the rest of
        // the ismp package stays out of the jar.
        MuseWizardExample.jar(f, "com/soldetix/muse/install/upgrade", "com/soldetix/muse/install/utils",
                "com/soldetix/muse/install/configurations", "com/soldetix/muse/install/ismp/Util.class",
                "com/soldetix/muse/install/ismp/CustomURLClassLoader.class");
    }
}
