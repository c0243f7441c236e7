package com.soldetix.muse.install;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Upgrade steps, run as the upgrade scripts run them, on old files where an entry they read is empty
 * or stands only in its old place: the step runs through and no setting is lost.
 */
public class UpgradeEmptyOrOldOnlyEntriesTest {

    @Rule
    public InstallTry t = new InstallTry();

    /** Writes the file (an XML declaration and the root element around body), runs the step, returns the file. */
    private String upgrade(String step, String file, String root, String body) throws Exception {
        InstallTry.write(t.file(file), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + body + "</" + root + ">");
        UpgradeStepsTest.runStep(step, t.museHome);
        return t.read(file);
    }

    @Test
    public void anEmptyFilterListIsLeftAndTheNextOneGetsTheNewFilter() throws Exception {
        String after = upgrade("Upgrade2507_1", "proxy/MuseProxy.xml", "ICE-CONFIG",
                "<ENABLED_FILTERS/><ENABLED_FILTERS>com.soldetix.muse.proxy.filter.Rewrite</ENABLED_FILTERS>");
        assertTrue(after, after.contains("<ENABLED_FILTERS/>"));
        assertTrue(after, after.contains("Rewrite, com.soldetix.muse.proxy.filter.MusePostID</ENABLED_FILTERS>"));
    }

    @Test
    public void aDatabaseSettingOnlyInTheOldPlaceIsKept() throws Exception {
        String after = upgrade("Upgrade2600_2", "use/ice/ICECore.xml", "ICE-CONFIG",
                "\n\t<RDBMS>mysql</RDBMS>\n\t<PORT>9000</PORT>\n");
        assertTrue(after, after.contains("<RDBMS>mysql</RDBMS>"));
    }
}
