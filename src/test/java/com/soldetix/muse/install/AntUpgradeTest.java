package com.soldetix.muse.install;

import com.installshield.example.MuseWizardExample;
import com.installshield.wizard.Wizard;
import com.soldetix.muse.install.upgrade.UpgradeBase;

import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Ant-driven upgrade as ProxyAntWizard runs it: the targets of proxy_build.xml chosen by
 * proxy_upgrades.xml (version, product type, operation time) run their upgrade steps on the old
 * install; the upgrades panel then tells what was done and what is left to the user.
 */
public class AntUpgradeTest {

    @Rule
    public InstallTry t = new InstallTry();

    @Test
    public void targetsNewerThanTheInstallRunAndTheFailedOneIsShown() throws Exception {
        InstallTry.copyResource("upgrade-home", t.museHome);
        InstallTry.write(t.file("proxy/MuseProxy.xml"), "<ICE-CONFIG><PORT>"); // upgrade2610_4 fails on it
        File ismp = new File(t.dir, "ismp");
        emptyJar(new File(ismp, "lib/bootstrap.jar"));
        emptyJar(new File(ismp, "distributables/engine/engine.jar"));
        InstallTry.write(new File(t.dir, "build/muse/proxy/Upgrades.xml"), "<targets>\n"
                + "<target name=\"Upgrade from Proxy 2.5.1.1 to Proxy 2.6.0.0\"><task uid=\"old\">- Nothing.</task></target>\n"
                + "<target name=\"Upgrade from Proxy 2.6.0.0 to Proxy 2.6.1.0\">\n"
                + "<task uid=\"upgrade2610_3\">- Login modules of jaas.config become requisite.</task>\n"
                + "<task uid=\"upgrade2610_4\">- Move PROXY_USER_NAME to PROXY_AUTHORIZATION_USER_NAME in MuseProxy.xml.</task>\n"
                + "</target>\n</targets>\n");

        Wizard wizard = t.wizard();
        wizard.getServices().setVariable("ISMP_HOME", ismp.getPath());
        upgradesJar(new File(wizard.getServices().resolveString("$A(MUSE_INSTALL_HOME)/beans/lib/muse_setup_upgrades.jar")));
        emptyJar(new File(wizard.getServices().resolveString("$A(MUSE_INSTALL_HOME)/beans/lib/jakarta-regexp-1.3.jar")));
        MuseWizardExample.add(wizard, "findProxyLocation", "ProxyInstallLocationFromVPDRegistry");
        MuseWizardExample.add(wizard, "proxyAnt", "ProxyAntWizard", "installedProxyVersion", "2.6.0.0",
                "currentProxyVersion", "4.5.0.3", "productType", "1", "operationType", "0");
        MuseWizardExample.add(wizard, "upgrades", "ProxyUpgradesPanel");
        String out = t.run(wizard, "\n");

        assertTrue(t.log() + out, t.read("proxy/jaas.config").contains("ICELoginModuleIP requisite hosts"));
        assertTrue(t.file("proxy/jaas.config.bak").exists());
        assertTrue(t.read("upgrades.log").contains("SAXParseException"));
        assertTrue(out.contains("- Move PROXY_USER_NAME to PROXY_AUTHORIZATION_USER_NAME in MuseProxy.xml."));
        assertFalse(out.contains("Login modules of jaas.config"));
        String notes = t.read("proxy/Upgrades.txt");
        assertTrue(notes, notes.contains("- [Done] Login modules of jaas.config become requisite."));
        assertFalse(notes.contains("Nothing."));
    }

    @Test
    public void aStepWhoseFileIsMissingFailsAndLogsWhy() throws Exception {
        t.museHome.mkdirs();
        try {
            UpgradeStepsTest.runStep("Upgrade2610_3", t.museHome);
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof java.io.FileNotFoundException);
        }
        assertTrue(t.read("upgrades.log").contains("FileNotFoundException"));
    }

    /** The jar of upgrade steps the setup carries: the upgrade and utils packages of the built classes. */
    private static void upgradesJar(File f) throws Exception {
        f.getParentFile().mkdirs();
        File classes = new File(UpgradeBase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(f))) {
            for (String pkg : new String[] {"com/soldetix/muse/install/upgrade/", "com/soldetix/muse/install/utils/"}) {
                for (File c : new File(classes, pkg).listFiles()) {
                    jar.putNextEntry(new JarEntry(pkg + c.getName()));
                    Files.copy(c.toPath(), jar);
                }
            }
        }
    }

    private static void emptyJar(File f) throws IOException {
        f.getParentFile().mkdirs();
        new JarOutputStream(new FileOutputStream(f)).close();
    }
}
