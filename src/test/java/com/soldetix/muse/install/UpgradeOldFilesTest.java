/*
 * Runs single upgrade steps on small old configuration files written by hand and checks the text
 * each step leaves behind. Each test goes through upgrade, which writes the file into the folder
 * of the InstallTry rule, runs the step by reflection through UpgradeStepsTest.runStep and reads
 * the file back. The checks are substring tests and counts on that text. Each test writes its own
 * file, so no test depends on what another step left.
 */
package com.soldetix.muse.install;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Upgrade steps, run as the upgrade scripts run them, on old files as older versions left them: the
 * entries they change or remove are repeated or follow each other with nothing between them, are
 * empty, stand only in their old place or have their old form. Every one of them is handled and no
 * setting is lost.
 */
public class UpgradeOldFilesTest {

    /**
     * JUnit makes a new test object for each test method, so each test writes into the folder of
     * its own rule instance.
     */
    @Rule
    public InstallTry t = new InstallTry();

    /** Writes the file (an XML declaration and the root element around body), runs the step, returns the file. */
    private String upgrade(String step, String file, String root, String body) throws Exception {
        // body goes unchanged between the root tags, so the newlines and tabs a test puts in it
        // reach the step as written; for example, root HOSTS and body <A/> give the second line
        // <HOSTS><A/></HOSTS>.
        InstallTry.write(t.file(file), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + body + "</" + root + ">");
        // runStep sets MUSE_HOME to t.museHome before it calls the step, so the step finds the
        // file just written at the same relative path.
        UpgradeStepsTest.runStep(step, t.museHome);
        return t.read(file);
    }

    @Test
    public void everyAllowAllOfTheAdministratorIsRemoved() throws Exception {
        String after = upgrade("Upgrade2404_3", "proxy/hosts.xml", "HOSTS",
                "<USER_RULE><ID>administrator</ID><ALLOW>*</ALLOW><ALLOW>*</ALLOW><ALLOW>127.0.0.1</ALLOW></USER_RULE>");
        assertTrue(after, after.contains("<ID>administrator</ID><ALLOW>127.0.0.1</ALLOW>"));
    }

    @Test
    public void theNewSecureAddressIsNotAddedTwice() throws Exception {
        // The new address is already there. The step must not add it again, so it counts once, and
        // the old address must not appear anywhere in the file, not even outside an ALLOW element.
        String after = upgrade("Upgrade2502_1", "proxy/hosts.xml", "HOSTS",
                "<USER_RULE><ID>default</ID><ALLOW>203.0.113.10</ALLOW><ALLOW>203.0.113.20</ALLOW></USER_RULE>");
        assertEquals(after, 1, InstallTry.count(after, "<ALLOW>203.0.113.20</ALLOW>"));
        assertEquals(after, 0, InstallTry.count(after, "203.0.113.10"));
    }

    @Test
    public void everyContextActivationRulesEntryIsRemoved() throws Exception {
        // Two CONTEXT_ACTIVATION_RULES entries follow each other. The name must be gone from the
        // whole file, while the DESCRIPTION next to them stays.
        String after = upgrade("Upgrade2700_1", "proxy/webcontexts/Administrator/WEB-INF/web.xml", "ICE-CONFIG",
                "\n\t<DESCRIPTION>Administrator</DESCRIPTION>\n\t<CONTEXT_ACTIVATION_RULES>a</CONTEXT_ACTIVATION_RULES>"
                + "\n\t<CONTEXT_ACTIVATION_RULES>b</CONTEXT_ACTIVATION_RULES>\n");
        assertFalse(after, after.contains("CONTEXT_ACTIVATION_RULES"));
        assertTrue(after, after.contains("<DESCRIPTION>Administrator</DESCRIPTION>"));
    }

    @Test
    public void everyOldProxyUserNameIsRemovedAfterItsValueIsKept() throws Exception {
        // The old name appears twice and the new entry is empty. The value proxyUser must land in
        // the new entry, and no old entry may be left.
        String after = upgrade("Upgrade2610_4", "proxy/MuseProxy.xml", "ICE-CONFIG",
                "\n\t<PORT>9797</PORT>\n\t<PROXY_USER_NAME>proxyUser</PROXY_USER_NAME>\n\t<PROXY_USER_NAME>proxyUser</PROXY_USER_NAME>"
                + "\n\t<PROXY_AUTHORIZATION_USER_NAME></PROXY_AUTHORIZATION_USER_NAME>\n");
        assertFalse(after, after.contains("<PROXY_USER_NAME>"));
        assertTrue(after, after.contains("<PROXY_AUTHORIZATION_USER_NAME>proxyUser</PROXY_AUTHORIZATION_USER_NAME>"));
    }

    @Test
    public void everyNavigationSessionTimeoutOfTheType2ModuleIsRemoved() throws Exception {
        // Two timeouts stand in the module whose IDENTIFIER is rewrittenRequestType2. Both go, and
        // the COOKIE_NAME parameter beside them stays.
        String after = upgrade("Upgrade2610_2", "proxy/webcontexts/NavigationManager/WEB-INF/web.xml", "WEB_MODULES",
                "<WEB_MODULE><IDENTIFIER>rewrittenRequestType2</IDENTIFIER><PARAMETERS><NAVIGATION_SESSION_TIMEOUT>30</NAVIGATION_SESSION_TIMEOUT>"
                + "<NAVIGATION_SESSION_TIMEOUT>60</NAVIGATION_SESSION_TIMEOUT><COOKIE_NAME>nm</COOKIE_NAME></PARAMETERS></WEB_MODULE>");
        assertFalse(after, after.contains("NAVIGATION_SESSION_TIMEOUT"));
        assertTrue(after, after.contains("<COOKIE_NAME>nm</COOKIE_NAME>"));
    }

    @Test
    public void anEmptyFilterListIsLeftAndTheNextOneGetsTheNewFilter() throws Exception {
        // The first ENABLED_FILTERS is an empty element and must stay as written. MusePostID is
        // appended, after a comma and a space, to the non-empty list that follows it.
        String after = upgrade("Upgrade2507_1", "proxy/MuseProxy.xml", "ICE-CONFIG",
                "<ENABLED_FILTERS/><ENABLED_FILTERS>com.soldetix.muse.proxy.filter.Rewrite</ENABLED_FILTERS>");
        assertTrue(after, after.contains("<ENABLED_FILTERS/>"));
        assertTrue(after, after.contains("Rewrite, com.soldetix.muse.proxy.filter.MusePostID</ENABLED_FILTERS>"));
    }

    @Test
    public void aDatabaseSettingOnlyInTheOldPlaceIsKept() throws Exception {
        // RDBMS stands only at the top level of the file. After the step, the same element text
        // must still be found somewhere in the file.
        String after = upgrade("Upgrade2600_2", "use/ice/ICECore.xml", "ICE-CONFIG",
                "\n\t<RDBMS>mysql</RDBMS>\n\t<PORT>9000</PORT>\n");
        assertTrue(after, after.contains("<RDBMS>mysql</RDBMS>"));
    }

    @Test
    public void oldNavigationSessionActionsMoveToNewEntriesThatAreNotThereYet() throws Exception {
        // This is the same step as the activation-rules test, but on the navigation session
        // profile. The old value REDIRECT_TO_TARGET_URL must come out as ON_EXPIRY with REDIRECT,
        // and the old entry name must be gone.
        String after = upgrade("Upgrade2700_1", "proxy/webcontexts/NavigationManager/profiles/NavigationSession.xml", "NAVIGATION_SESSION",
                "\n\t<TIMEOUT>30</TIMEOUT>"
                + "\n\t<ACTION_DONE_WHEN_NAVIGATION_SESSION_HAS_EXPIRED>REDIRECT_TO_TARGET_URL</ACTION_DONE_WHEN_NAVIGATION_SESSION_HAS_EXPIRED>\n");
        assertTrue(after, after.contains("<ON_EXPIRY>REDIRECT</ON_EXPIRY>"));
        assertFalse(after, after.contains("ACTION_DONE_WHEN"));
    }
}
