package com.soldetix.muse.install;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Upgrade steps, run as the upgrade scripts run them, on old files laid out as older versions wrote
 * them: the entries a step moves get their new form.
 */
public class UpgradeOldFilesTest {

    @Rule
    public InstallTry t = new InstallTry();

    @Test
    public void oldNavigationSessionActionsMoveToNewEntriesThatAreNotThereYet() throws Exception {
        String file = "proxy/webcontexts/NavigationManager/profiles/NavigationSession.xml";
        InstallTry.write(t.file(file), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NAVIGATION_SESSION>\n\t<TIMEOUT>30</TIMEOUT>"
                + "\n\t<ACTION_DONE_WHEN_NAVIGATION_SESSION_HAS_EXPIRED>REDIRECT_TO_TARGET_URL</ACTION_DONE_WHEN_NAVIGATION_SESSION_HAS_EXPIRED>"
                + "\n</NAVIGATION_SESSION>");
        UpgradeStepsTest.runStep("Upgrade2700_1", t.museHome);

        String after = t.read(file);
        assertTrue(after, after.contains("<ON_EXPIRY>REDIRECT</ON_EXPIRY>"));
        assertFalse(after, after.contains("ACTION_DONE_WHEN"));
    }
}
