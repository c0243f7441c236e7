/*
 * example() adds MuseWizardExample's bean sequence to the try's wizard and builds the setup with a
 * script of console answers. Each test then runs it and checks the console output, the exit code
 * and files under the try folder. With vpd.properties in place the earlier install is found and no
 * destination is shown, while deleting it first brings the destination message up. Both runs stop
 * at the serial panel with exit code 1.
 */
package com.soldetix.muse.install;

import com.installshield.example.MuseWizardExample;
import com.installshield.product.GenericSoftwareObject;
import com.installshield.wizard.Wizard;

import org.junit.Rule;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The example's whole wizard, as a user answers it on the console. */
public class InstallWizardTest {

    @Rule
    public InstallTry t = new InstallTry();

    /** The example's wizard, as MuseWizardExample.create joins it. */
    private Wizard example(String input) throws Exception {
        Wizard wizard = t.wizard();
        MuseWizardExample.sequence(wizard, t.museHome);
        return t.build(wizard, input);
    }

    @Test
    public void earlierInstallIsFoundAndAMadeUpSerialStopsTheInstall() throws Exception {
        Wizard wizard = example("ABCD-1234-EFGH-5678\n\n\n\n3\n");
        // Read before the run so the checks after it show these files untouched.
        String users = t.read("admin/Users.properties");
        String jaas = t.read("aas/jaas.config");
        wizard.run();

        String out = t.output();
        assertFalse(out.contains("will be installed in"));     // earlier install found: no destination panel
        assertEquals(t.museHome.getPath(), ((GenericSoftwareObject) wizard.getProductTree().getRoot()).getAbsoluteInstallLocation());
        assertTrue(out.contains("does not match with the licensed one"));
        assertTrue(out.contains("[ABCD-1234-EFGH-5678]"));    // shown again on the serial panel
        assertEquals(1, wizard.getExitCode());               // cancelled there
        assertEquals(users, t.read("admin/Users.properties")); // nothing installed
        assertEquals(jaas, t.read("aas/jaas.config"));
        // The options record keeps the typed serial even though the install stopped at the serial
        // panel.
        String record = InstallTry.read(new File(t.dir, "home/Muse Products-options.txt"));
        assertTrue(record.contains("-W serialNumber.serialNumber=\"ABCD-1234-EFGH-5678\""));
        assertTrue(new File(t.dir, "home/.bash_login").exists());
    }

    @Test
    public void withoutEarlierInstallTheDestinationIsShown() throws Exception {
        Wizard wizard = example("\n\n\n\n\n3\n");
        // Removing the vpd record after the build and before the run leaves no earlier install to
        // find.
        new File(t.dir, "vpd/vpd.properties").delete();
        wizard.run();

        String out = t.output();
        assertTrue(out.contains("Muse will be installed in " + t.museHome.getPath() + "."));
        assertTrue(out.contains("does not match with the licensed one")); // an empty serial is refused too
        assertEquals(1, wizard.getExitCode());
    }
}
