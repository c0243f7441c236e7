/*
 * Runs each upgrade step on a copy of the upgrade-home resource and checks, by substring, that the
 * file the step names gained the expected text and lost the old text. The Parameterized runner
 * makes one test object per row of steps and passes the row's four values to the constructor.
 * changesTheFileItNames then copies the resource into the rule's MUSE_HOME, reads the file, runs
 * the steps through runStep and reads the file again. runStep is also called by
 * UpgradeOldFilesTest; it loads each step class by name and calls its static main with no
 * arguments.
 */
package com.soldetix.muse.install;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each upgrade step, run as the Ant upgrade scripts run it (its main, with MUSE_HOME set), on a copy of
 * an old install (resource upgrade-home): the file it names afterwards holds the new text and no longer
 * the old.
 */
@RunWith(Parameterized.class)
public class UpgradeStepsTest {

    /**
     * The pattern {0} names each run after the step column, so a failing row shows as, for
     * example, changesTheFileItNames[Upgrade2404_3].
     */
    @Parameters(name = "{0}")
    public static List<Object[]> steps() {
        // Each row holds the step or steps, the file under MUSE_HOME, text that must be present
        // afterwards, and text that must be absent afterwards, with null meaning no absence check.
        // A null third value means the step deletes the file's folder instead. A comma list runs
        // in order, so Upgrade2300_2 works on the policy file as Upgrade2210_1 left it.
        return Arrays.asList(new Object[][] {
            {"Upgrade2002_1", "use/ice/jaas.policy", "ICE_HOME", "com.sun.net.ssl.SSLPermission"},
            {"Upgrade2002_2", "use/ice/jaas.policy", "\"javax.net.ssl.trustStore\", \"read\"", null},
            {"Upgrade2108_1", "use/ice/jaas.policy", "\"org.apache.xmlrpc.TypeFactory\", \"read\"", null},
            {"Upgrade2210_1", "use/ice/jaas.policy", "ICEGroupPrincipal \"control\"", null},
            {"Upgrade2220_3", "use/ice/jaas.policy", "${MODULES_HOME}${/}classes${/}-", null},
            {"Upgrade2210_1,Upgrade2300_2", "use/ice/jaas.policy", "\"getProtectionDomain\"", null},
            {"Upgrade2104_1", "admin/Users.properties", "designer.class=com.soldetix.muse.admin.FreemarkerAdminIBSession", "admin.FreemarkerAdminSession"},
            {"Upgrade2220_1", "admin/Users.properties", "mccs.properties=${MUSE_HOME}/admin/home/mccs/properties.xml", null},
            {"Upgrade2300_1", "proxy/jaas.config", "child::PROPERTY[@name='UID' and text()='$[UID]']", null},
            {"Upgrade2610_3", "proxy/jaas.config", "ICELoginModuleIP requisite hosts", " required "},
            {"Upgrade2321_2", "proxy/MuseProxy.xml", "Rewrite, com.soldetix.muse.proxy.filter.NavigationManagerMode</ENABLED", null},
            {"Upgrade2401_1", "proxy/MuseProxy.xml", "<PORT>", "ACCESS_LOG"},
            {"Upgrade2404_1", "proxy/MuseProxy.xml", "<UNCOMPRESS>", "TIME_OUT_CHECK"},
            {"Upgrade2501_1", "proxy/MuseProxy.xml", "<PORT>", "UNCOMPRESS"},
            {"Upgrade2507_1", "proxy/MuseProxy.xml", "Rewrite, com.soldetix.muse.proxy.filter.MusePostID", null},
            {"Upgrade2610_4", "proxy/MuseProxy.xml", "<PROXY_AUTHORIZATION_USER_NAME>proxyUser<", "<PROXY_USER_NAME>"},
            {"Upgrade2610_7", "proxy/MuseProxy.xml", "{0, date,yyyy-MM-dd'T'HH:mm:ss.SSS z}", "yy/MM/dd hh"},
            {"Upgrade2404_2", "proxy/passwords.xml", "<GROUP>control</GROUP><NAME>Muse JMX Monitoring and Controlling User", "<GROUP>jmx"},
            {"Upgrade2404_3", "proxy/hosts.xml", "<ID>default</ID><ALLOW>*</ALLOW>", "<ID>administrator</ID><ALLOW>*"},
            {"Upgrade2610_12", "proxy/passwords.xml", "adminHash", "oldHash"},
            {"Upgrade2105_1", "admin/MuseAdmin.xml", "<UPLOAD_TMP_DIRECTORY>${MUSE_HOME}/admin/tmp/upload</UPLOAD_TMP_DIRECTORY>", null},
            {"Upgrade2504_2", "sqtg/ICESQTG.xml", "<PORT>9001</PORT>", "RESOLVER"},
            {"Upgrade2504_3", "tomcat/conf/server.xml", "errorTemplate=\"${MUSE_HOME}/admin/stylesheets/errorTemplate.xsl\" path=\"/mmc/servlet/MuseAdmin\"", null},
            {"Upgrade2610_6", "proxy/webcontexts/Administrator/WEB-INF/web.xml", "<INCLUDE>/static/.*</INCLUDE>", "/public/.*"},
            {"Upgrade2610_11", "proxy/webcontexts/Administrator/WEB-INF/web.xml", "<TIMEOUT>30</TIMEOUT>", "session timeout"},
            {"Upgrade2700_1", "proxy/webcontexts/Administrator/WEB-INF/web.xml", "<DESCRIPTION>", "CONTEXT_ACTIVATION_RULES"},
            {"Upgrade2610_5", "proxy/webcontexts/Administrator/www/css/muse.css", null, null}, // the old folder is deleted
            {"Upgrade2102_1", "aas/passwords.xml", "<HOME>${MUSE_HOME}/admin/home/designer</HOME>", "admin/www/designer"},
            {"Upgrade2401_2", "admin/Users.properties", "designer.properties=${MUSE_HOME}/admin/home/designer/properties.xml", "admin/www/designer"},
            {"Upgrade2321_1", "proxy/MuseProxy.xml", "<STYLESHEETS>${MUSE_HOME}/proxy/www/stylesheets</STYLESHEETS>", "/proxy/stylesheets"},
            {"Upgrade2502_2", "aas/hosts.xml", "<ALLOW>127.0.0.1</ALLOW><ALLOW>203.0.113.20</ALLOW>", "203.0.113.10"},
            {"Upgrade2600_2", "use/ice/ICECore.xml", "<ICE-CONFIG>\n\t<PORT>9000</PORT>\n\t<RTS_CONFIG><RDBMS>mysql</RDBMS><JDBC_DRIVER>org.gjt.mm.mysql.Driver</JDBC_DRIVER>", null},
            {"Upgrade2600_9", "center/MuseCenter.xml", "Backup.tsk;${MUSE_HOME}/center/tasks/CollectingSearchData/CollectingSearchData.tsk;<", "tasks/CollectingSearchData.tsk"},
            {"Upgrade2610_2", "proxy/webcontexts/NavigationManager/WEB-INF/web.xml", "<DEFAULT_JAAS_USER_NAME>navigationManager</DEFAULT_JAAS_USER_NAME>", "guest"},
        });
    }

    /**
     * Each row runs with its own InstallTry instance, because the runner makes a new test object
     * for every row.
     */
    @Rule
    public InstallTry t = new InstallTry();

    private final String step;
    private final String file;
    /**
     * added and removed are the substrings checked after the step; either may be null, with the
     * meanings given in steps.
     */
    private final String added;
    private final String removed;

    public UpgradeStepsTest(String step, String file, String added, String removed) {
        this.step = step;
        this.file = file;
        this.added = added;
        this.removed = removed;
    }

    /** Runs the steps (comma-separated, in order) as the upgrade scripts do. */
    static void runStep(String steps, File museHome) throws Exception {
        // The steps read MUSE_HOME as a system property. The property is JVM-wide, so each call
        // replaces the folder set by the call before it.
        System.setProperty("MUSE_HOME", museHome.getPath());
        // For a single name, split gives a one-element array, so one step and a list go through
        // the same loop. Names are used exactly as given: a space after a comma would end up in
        // the class name and make Class.forName throw ClassNotFoundException.
        for (String step : steps.split(",")) {
            // main is static, so invoke gets null as its target. The empty String[] is cast to
            // Object so that it is passed as the one argument and not spread as the varargs array.
            // An exception from main arrives wrapped in InvocationTargetException and fails the
            // test.
            Class.forName("com.soldetix.muse.install.upgrade." + step).getMethod("main", String[].class)
                    .invoke(null, (Object) new String[0]);
        }
    }

    @Test
    public void changesTheFileItNames() throws Exception {
        // The old install is copied again for every row, so each step starts from the same
        // untouched files.
        InstallTry.copyResource("upgrade-home", t.museHome);
        String before = t.read(file);
        // This checks the row itself: a row that checks only added, with no removed, proves
        // nothing if the old file already holds that text, because a step that did nothing would
        // still pass.
        assertFalse(added != null && before.contains(added) && removed == null);
        runStep(step, t.museHome);
        // A null added marks a step that deletes a folder. The only check is that the named file's
        // parent folder is gone, as in the muse.css row.
        if (added == null) {
            assertFalse(t.file(file).getParentFile().exists());
            return;
        }
        // The failure message is the whole file, so a failed contains shows what the step actually
        // wrote.
        String after = t.read(file);
        assertTrue(after, after.contains(added));
        if (removed != null) {
            assertFalse(after, after.contains(removed));
        }
        // the steps built on UpgradeBase log to upgrades.log (Upgrade2102_1 is a plain tool)
        assertTrue(t.file("upgrades.log").exists() || step.equals("Upgrade2102_1"));
    }
}
