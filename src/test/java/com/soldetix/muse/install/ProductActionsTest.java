/*
 * Runs product actions and configurators against files seeded in the try's MUSE_HOME and checks
 * the rewritten text. Some tests hang a configured bean under the example tree's adminComponent
 * and let an InstallAction carry it out through t.run. Others call a document, configurator or
 * merge class directly and save. Configurator tests start from freshManager, so the per-process
 * ConfigurationManager reads the files just written, and they fetch the dependent configurators
 * before a change so it also reaches those files. Whitespace between tags is stripped before XML
 * comparisons where the writer may indent.
 */
package com.soldetix.muse.install;

import com.installshield.example.MuseWizardExample;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.wizardbeans.InstallAction;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.soldetix.muse.install.configurations.ConfigurationManager;
import com.soldetix.muse.install.configurations.ConfigurationUtils;
import com.soldetix.muse.install.configurations.HTTPConfigurator;
import com.soldetix.muse.install.configurations.ICEConfigurator;
import com.soldetix.muse.install.configurations.TomcatConfigurator;
import com.soldetix.muse.install.configurations.UseToolsConfigurator;
import com.soldetix.muse.install.configurations.Z3950Configurator;
import com.soldetix.muse.install.configurations.documents.ContextsXmlUserDocument;
import com.soldetix.muse.install.configurations.documents.ServerXmlUserDocument;
import com.soldetix.muse.install.ismp.beans.MergeConfigScriptsFiles;
import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;
import com.soldetix.muse.install.configurations.documents.PasswordsXmlDocument;
import com.soldetix.muse.install.ismp.beans.XmlMergeProductAction;
import com.soldetix.muse.install.ismp.beans.XmlMergeProxyWeb;
import com.soldetix.muse.install.utils.KeyStoreWraper;

import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Product actions and configurators editing their files in the try's MUSE_HOME; conditions deciding what runs. */
public class ProductActionsTest {

    @Rule
    public InstallTry t = new InstallTry();

    @Test
    public void installAddsTheProductsUsersAndUninstallTakesThemOut() throws Exception {
        // These five files must gain the mcaa entries on install and lose them on uninstall, while
        // the guru entries stay throughout.
        String[] files = {"admin/Users.properties", "aas/jaas.config", "aas/jaas.policy", "aas/passwords.xml", "aas/hosts.xml"};
        Wizard wizard = t.wizard();
        MuseWizardExample.add(wizard, "install", new InstallAction());
        t.run(wizard, "");

        for (String f : files) {
            String text = t.read(f);
            assertTrue(f + ": " + text, text.contains("mcaa"));
            assertTrue(f + ": " + text, text.contains("guru"));
        }
        assertTrue(t.read("admin/Users.properties").contains("mcaa.documentRoot=${MUSE_HOME}/admin/www/mcaa"));
        assertTrue(t.read("aas/jaas.config").contains("ICELoginModule required"));

        // A second InstallAction in uninstall mode is run directly on the same wizard, without
        // another t.run.
        InstallAction uninstall = new InstallAction();
        uninstall.setUninstall(true);
        uninstall.setWizard(wizard);
        uninstall.execute(new WizardBeanEvent(wizard, uninstall));
        for (String f : files) {
            String text = t.read(f);
            if (f.endsWith("jaas.config")) { // its removed entries are kept as comments
                // The non-greedy pattern removes each comment block on its own, so text between
                // two comments survives.
                text = text.replaceAll("(?s)/\\*.*?\\*/", "");
            }
            // An mcaa only counts when both neighbours are characters other than a slash. A path
            // such as www/mcaa followed by a newline does not match, but a key such as
            // mcaa.documentRoot on a fresh line does.
            assertFalse(f + ": " + text, text.matches("(?s).*[^/]mcaa[^/].*"));
            assertTrue(f + ": " + text, text.contains("guru"));
        }
    }

    @Test
    public void conditionsDecideWhichFeaturesAreInstalled() throws Exception {
        InstallTry.write(t.file("admin/www/mcaa/products/products.db"), "<include \"products/admin/admin.db\">\n");
        Wizard wizard = t.wizard();
        ProductTree tree = wizard.getProductTree();
        // The proxy line depends on a feature present and selected in the example tree. The center
        // line depends on an id not in the tree, so only the proxy include may appear.
        addLineFeature(tree, "ProxyFeature", "MuseAdministratorConsoleFeature", "<include \"products/proxy/proxy.db\">");
        addLineFeature(tree, "CenterFeature", "NotInTheTree", "<include \"products/center/center.db\">");
        MuseWizardExample.add(wizard, "install", new InstallAction());
        t.run(wizard, "");

        String db = t.read("admin/www/mcaa/products/products.db");
        assertTrue(db, db.contains("products/proxy/proxy.db"));
        assertFalse(db, db.contains("products/center/center.db"));
    }

    /** A feature installed only when the feature named selectedId is selected, adding one line to products.db. */
    private static void addLineFeature(ProductTree tree, String id, String selectedId, String line) {
        ProductFeature feature = new ProductFeature();
        feature.setBeanId(id);
        // The condition bean is created by name and given the id of the feature that must be
        // selected for this one to install.
        feature.addCondition((com.installshield.product.ProductBeanCondition) MuseWizardExample.set(
                MuseWizardExample.bean("IsProductSelectedInTreeProductBeanCondition"), "productTreeID", selectedId));
        tree.add(tree.getRoot(), feature);
        // The action is hung under a component, not straight under the feature, as the tree holds
        // it.
        ProductComponent component = new ProductComponent();
        tree.add(feature, component);
        // The file path is relative; the test reads the result under museHome.
        ProductAction action = (ProductAction) MuseWizardExample.set(MuseWizardExample.bean("AsciiFileAddLine"),
                "file", "admin/www/mcaa/products/products.db", "lineToReplace", line, "productTreeID", id);
        // The action's id is derived from the feature's, for example ProxyFeatureLine, so the two
        // actions added here keep distinct ids.
        action.setBeanId(id + "Line");
        tree.add(component, action);
    }

    @Test
    public void theShippedDefaultIsMergedWithTheUsersFile() throws Exception {
        // The user's file and the shipped default differ in both PORT and LOG, and only the
        // default has NEW_OPTION. This shows which side wins for each kind of node.
        InstallTry.write(t.file("proxy/MuseProxy.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><PORT>8080</PORT><LOG>user.log</LOG></ICE-CONFIG>");
        InstallTry.write(t.file("proxy/MuseProxy.xml.default"),
                "<?xml version=\"1.0\"?>\n<ICE-CONFIG><PORT>9797</PORT><LOG>proxy.log</LOG><NEW_OPTION>on</NEW_OPTION></ICE-CONFIG>");
        Wizard wizard = t.wizard();
        ProductTree tree = wizard.getProductTree();
        ProductAction merge = (ProductAction) MuseWizardExample.set(MuseWizardExample.bean("XmlMergeProductAction"),
                "xmlPathAtInstall", "/proxy/MuseProxy.xml");
        merge.setBeanId("mergeMuseProxy");
        // The merge action goes under the example tree's adminComponent, so the InstallAction
        // added next runs it.
        tree.add(tree.getBean("adminComponent"), merge);
        MuseWizardExample.add(wizard, "install", new InstallAction());
        t.run(wizard, "");

        String merged = t.read("proxy/MuseProxy.xml").replaceAll(">\\s+<", "><");
        // The user's values win where both files have a node, and the default only adds
        // NEW_OPTION.
        assertTrue(merged, merged.contains("<PORT>8080</PORT>"));
        assertTrue(merged, merged.contains("<LOG>user.log</LOG>"));
        assertTrue(merged, merged.contains("<NEW_OPTION>on</NEW_OPTION>"));
        // The .default file is consumed by the merge, and the user's previous file is kept as
        // .bak, still holding port 8080.
        assertFalse(t.file("proxy/MuseProxy.xml.default").exists());
        assertTrue(t.read("proxy/MuseProxy.xml.bak").contains("8080"));
    }

    @Test
    public void aSingleNodeOfTheUsersFileReplacesAllOfItsNameUnderTheParent() throws Exception {
        InstallTry.write(t.file("proxy/MuseProxy.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><LOGS><LOG level=\"debug\">mine</LOG></LOGS></ICE-CONFIG>");
        InstallTry.write(t.file("proxy/MuseProxy.xml.default"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><LOGS>"
                + "<LOG level=\"info\">a</LOG><LOG level=\"warn\">b</LOG><LOG level=\"error\">c</LOG></LOGS></ICE-CONFIG>");
        Wizard wizard = t.wizard();
        ProductTree tree = wizard.getProductTree();
        XmlMergeProductAction merge = (XmlMergeProductAction) MuseWizardExample.set(MuseWizardExample.bean("XmlMergeProductAction"),
                "xmlPathAtInstall", "/proxy/MuseProxy.xml");
        // Naming LOG as a single node means the user's LOG elements replace every LOG under the
        // same parent, rather than being merged one by one.
        merge.setSingleNodesUnderParent(new String[] {"LOG"});
        merge.setBeanId("mergeMuseProxy");
        tree.add(tree.getBean("adminComponent"), merge);
        MuseWizardExample.add(wizard, "install", new InstallAction());
        t.run(wizard, "");

        String merged = t.read("proxy/MuseProxy.xml").replaceAll(">\\s+<", "><");
        // The default's three LOG entries are gone and only the user's debug entry is left.
        assertTrue(merged, merged.contains("<LOGS><LOG level=\"debug\">mine</LOG></LOGS>"));
    }

    @Test
    public void anICEPortChangeReachesEveryConfiguratorFile() throws Exception {
        InstallTry.write(t.file("use/ice/ICECore.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><PORT>9000</PORT>"
                + "<USE_SECURE_CONNECTION>no</USE_SECURE_CONNECTION><KEYSTORE password=\"changeit\">${ICE_HOME}/ice.keystore</KEYSTORE></ICE-CONFIG>");
        InstallTry.write(t.file("use/tools/ICEClient.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><HOST>localhost</HOST><PORT>9000</PORT></ICE-CONFIG>");
        InstallTry.write(t.file("z3950/MuseZBridge.properties"),
                "ICEHosts=localhost\nICEPorts=9000\nkeyStorePath=${MUSE_HOME}/z3950/z3950.keystore\nkeyStorePassword=changeit\n"
                + "useSecureConnection=no\nnavigationManagerHost=localhost\nnavigationManagerPort=9797\nnavigationManagerMode=proxy\n");
        // freshManager clears the static managers so this one reads the files just written. The
        // two extra configurators are fetched before setPort, which is how the change reaches
        // their files.
        ConfigurationManager manager = t.freshManager();
        ICEConfigurator ice = (ICEConfigurator) manager.getProductConfigurator(ICEConfigurator.class);
        manager.getProductConfigurator(UseToolsConfigurator.class);
        manager.getProductConfigurator(Z3950Configurator.class);
        ice.setPort(9100);

        assertEquals(9100, ice.getPort());
        assertTrue(t.read("use/ice/ICECore.xml").contains("<PORT>9100</PORT>"));
        assertTrue(t.read("use/tools/ICEClient.xml").contains("<PORT>9100</PORT>"));
        // One setPort call rewrites three files in two formats: the server XML, the client XML,
        // and the ICEPorts key of the bridge properties.
        assertTrue(t.read("z3950/MuseZBridge.properties").contains("ICEPorts=9100"));
    }

    @Test
    public void aTomcatPortChangeRewritesServerXml() throws Exception {
        // Two HTTP connectors: the first has no path, the second has path /muse. The port getter
        // and setter act on the first.
        InstallTry.write(t.file("tomcat/conf/server.xml"), "<?xml version=\"1.0\"?>\n<Server><Service>"
                + "<Connector protocol=\"HTTP/1.1\" port=\"8080\" socketBuffer=\"9000\" tcpNoDelay=\"true\" useBodyEncodingForURI=\"true\"/>"
                + "<Connector protocol=\"HTTP/1.1\" port=\"8081\" path=\"/muse\" socketBuffer=\"9000\" tcpNoDelay=\"true\" useBodyEncodingForURI=\"true\"/>"
                + "<Engine><Host name=\"localhost\" appBase=\"webapps\"/></Engine></Service></Server>");
        TomcatConfigurator tomcat = (TomcatConfigurator) t.freshManager().getProductConfigurator(TomcatConfigurator.class);
        // getTomcatPort reads 8080, the connector without a path, and the server name comes from
        // the Host element.
        assertEquals(8080, tomcat.getTomcatPort());
        assertEquals("localhost", tomcat.getServerName());
        tomcat.setTomcatPort(8180);

        String server = t.read("tomcat/conf/server.xml");
        assertTrue(server, server.contains("port=\"8180\""));
        assertTrue(server, server.contains("port=\"8081\"")); // the product's own connector stays
    }

    @Test
    public void aBridgePortChangeLeavesTheHttpsPort() throws Exception {
        // The shared opening of each connector that uses the HTTP handler. The three connectors
        // seeded below are plain on 8080, SSL on 8443, and one with path /web2 on 8001.
        String tcp = "<Connector className=\"com.soldetix.muse.http.connectors.TcpConnector\">"
                + "<Parameter name=\"handler\" value=\"com.soldetix.muse.http.handlers.HttpConnectionHandler\"/>";
        InstallTry.write(t.file("http/conf/contexts.xml"), "<?xml version=\"1.0\"?>\n<Contexts><ContextManager>"
                + tcp + "<Parameter name=\"port\" value=\"8080\"/></Connector>"
                + tcp + "<Parameter name=\"socketFactory\" value=\"ssl\"/><Parameter name=\"port\" value=\"8443\"/></Connector>"
                + "<Connector className=\"com.soldetix.muse.http.connectors.TcpConnector\"><Parameter name=\"path\" value=\"/web2\"/>"
                + "<Parameter name=\"port\" value=\"8001\"/></Connector></ContextManager></Contexts>");
        InstallTry.write(t.file("http/MuseHTTPServer.xml"), "<?xml version=\"1.0\"?>\n<MUSE-HTTP-CONFIG><SERVER_NAME>localhost</SERVER_NAME></MUSE-HTTP-CONFIG>");
        HTTPConfigurator http = new HTTPConfigurator(t.museHome.getPath());
        // The path picks the bridge connector, so only its 8001 becomes 8005.
        http.setBridgePort(8005, "/web2");

        assertTrue(t.read("http/conf/contexts.xml").contains("value=\"8005\""));
        // The SSL connector keeps 8443, so the bridge change did not touch the connector with the
        // socketFactory parameter.
        assertEquals(8443, http.getHttpsPort());
    }

    @Test
    public void anICESecureConnectionChangeReachesTheClientAndBridgeFiles() throws Exception {
        InstallTry.write(t.file("use/ice/ICECore.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><PORT>9000</PORT>"
                + "<USE_SECURE_CONNECTION>no</USE_SECURE_CONNECTION><KEYSTORE password=\"changeit\">${ICE_HOME}/ice.keystore</KEYSTORE></ICE-CONFIG>");
        InstallTry.write(t.file("use/tools/ICEClient.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><HOST>localhost</HOST><PORT>9000</PORT>"
                + "<USE_SECURE_CONNECTION>no</USE_SECURE_CONNECTION></ICE-CONFIG>");
        InstallTry.write(t.file("z3950/MuseZBridge.properties"),
                "ICEHosts=localhost\nICEPorts=9000\nkeyStorePath=${MUSE_HOME}/z3950/z3950.keystore\nkeyStorePassword=changeit\n"
                + "useSecureConnection=no\nnavigationManagerHost=localhost\nnavigationManagerPort=9797\nnavigationManagerMode=proxy\n");
        ConfigurationManager manager = t.freshManager();
        ICEConfigurator ice = (ICEConfigurator) manager.getProductConfigurator(ICEConfigurator.class);
        manager.getProductConfigurator(UseToolsConfigurator.class);
        manager.getProductConfigurator(Z3950Configurator.class);
        // Turning the secure connection on is pushed to the registered configurators: the client
        // XML flag and the bridge properties key both read yes.
        ice.setUseSecureConnection(true);

        assertTrue(t.read("use/tools/ICEClient.xml").contains("<USE_SECURE_CONNECTION>yes</USE_SECURE_CONNECTION>"));
        assertTrue(t.read("z3950/MuseZBridge.properties").contains("useSecureConnection=yes"));
    }

    @Test
    public void aJaasUrlChangeThatCannotReplaceTheFileIsNotReportedAsDone() throws Exception {
        File jaas = t.file("aas/jaas.config");
        InstallTry.write(jaas, "other {\n  ICELoginModule required url=\"http://localhost:8080/ice\";\n};\n");
        new File(jaas.getPath() + ".tmp2", "in").mkdirs(); // a folder where the original would be moved aside
        // With the file in the way, the change returns null. The config keeps its old http URL
        // because the original was never replaced.
        assertNull(ConfigurationUtils.changeUrlInJaasConfig(jaas.getPath(), "url", "https", null, 8443));
        assertTrue(t.read("aas/jaas.config").contains("url=\"http://localhost:8080/ice\""));
    }

    @Test
    public void aScriptValueEndingInSetDoesNotStopTheMerge() throws Exception {
        File base = t.file("tomcat/bin/setenv.bat");
        File merged = t.file("tomcat/bin/setenv.bat.old");
        // The base file's last line, MODE=reset, ends in the letters set and has no trailing
        // newline. The merge must carry on past it.
        InstallTry.write(base, "set PORT=8080\nMODE=reset");
        InstallTry.write(merged, "set PORT=9090\n");
        // The first argument is the older file whose values are kept; the second is rewritten in
        // place.
        new MergeConfigScriptsFiles().mergeConfigurationScriptsFiles(merged.getPath(), base.getPath());

        // PORT takes 9090 from the older file, and MODE=reset stays as the base had it, still
        // without a final newline.
        assertEquals("set PORT=9090\nMODE=reset", InstallTry.read(base));
    }

    @Test
    public void aUserIsNotTakenForAnotherWhoseIdStartsWithIt() throws Exception {
        File contexts = t.file("http/conf/contexts.xml");
        // The only existing context is /web2, whose path starts with /web, so a prefix match would
        // wrongly treat the new user as already there.
        InstallTry.write(contexts, "<?xml version=\"1.0\"?>\n<Contexts><ContextManager><Context path=\"/web2\"/></ContextManager></Contexts>");
        ContextsXmlUserDocument doc = new ContextsXmlUserDocument(contexts.getPath());
        doc.setUserEntries(new String[] {"web", "<Context path=\"/web\"/>"}, doc.getDefaultOverwriteOption());
        doc.save();

        assertTrue(InstallTry.read(contexts).contains("<Context path=\"/web\"/>"));
    }

    @Test
    public void aUsersConnectorFirstInServerXmlIsNotAddedAgain() throws Exception {
        File server = t.file("tomcat/conf/server.xml");
        InstallTry.write(server, "<?xml version=\"1.0\"?>\n<Server><Service><Connector path=\"/web\" port=\"8001\"/>"
                + "<Engine><Host name=\"localhost\"/></Engine></Service></Server>");
        ServerXmlUserDocument doc = new ServerXmlUserDocument(server.getPath());
        // With the default overwrite option, the connector already first in the Service is found,
        // so the entry is not inserted a second time.
        doc.setConnectorEntries(new String[] {"web", "<Connector path=\"/web\" port=\"8001\"/>"}, doc.getDefaultOverwriteOption());
        doc.save();

        // count returns the number of occurrences, so exactly one path="/web" in the file proves
        // no copy was added.
        assertEquals(1, InstallTry.count(InstallTry.read(server), "path=\"/web\""));
    }

    @Test
    public void overwritingAUsersContextKeepsTheConnectorJustSet() throws Exception {
        File server = t.file("tomcat/conf/server.xml");
        InstallTry.write(server, "<?xml version=\"1.0\"?>\n<Server><Service><Connector port=\"8080\"/>\n"
                + "<Engine><Host name=\"localhost\"/></Engine></Service></Server>");
        ServerXmlUserDocument doc = new ServerXmlUserDocument(server.getPath());
        // Both calls overwrite, and the connector is set before the context. Setting the context
        // must not drop the connector held by the same document.
        doc.setConnectorEntries(new String[] {"web", "<Connector path=\"/web\" port=\"8001\"/>"}, true);
        doc.setContextEntries(new String[] {"web", "<Context path=\"/web\"/>"}, true);
        doc.save();

        String text = InstallTry.read(server);
        assertTrue(text, text.contains("<Connector path=\"/web\" port=\"8001\"/>") && text.contains("<Context path=\"/web\"/>"));
    }

    @Test
    public void aKeystoreStoredAtBuildIsPlacedAtItsInstallPath() throws Exception {
        // An empty JKS store is written under build/muse in the try folder, and the bean finds it
        // through its relative at-build path.
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(null, null);
        File atBuild = new File(t.dir, "build/muse/conf/build.keystore");
        atBuild.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(atBuild)) {
            keystore.store(out, "changeit".toCharArray());
        }
        Wizard wizard = t.wizard();
        ProductAction copy = (ProductAction) MuseWizardExample.set(MuseWizardExample.bean("CopyKeystore"),
                "keystorePathAtBuild", "conf/build.keystore", "keystorePathAtInstall", "tomcat/conf/keystore");
        copy.setBeanId("copyKeystore");
        t.file("tomcat/conf").mkdirs(); // the install's folders are there before the keystore
        wizard.getProductTree().add(wizard.getProductTree().getBean("adminComponent"), copy);
        MuseWizardExample.add(wizard, "install", new InstallAction());
        t.run(wizard, "");

        // The keystore exists at its install path relative to museHome once the install has run.
        assertTrue(t.file("tomcat/conf/keystore").exists());
    }

    /** The build's certificate, added beside an installed one of the same alias, is the one taken out again. */
    @Test
    public void removingTheBuildCertificatesDeletesTheEntryHoldingThemHere() throws Exception {
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        // The JDK's cacerts file is loaded with a null password, which reads the entries without
        // checking the store's integrity. It must hold at least two aliases, as two certificates
        // are taken from it.
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            cacerts.load(in, null);
        }
        Enumeration<String> cas = cacerts.aliases();
        Certificate own = cacerts.getCertificate(cas.nextElement());
        File installed = t.file("tomcat/conf/keystore");
        File atBuild = new File(t.dir, "build.keystore");
        for (File f : new File[] {installed, atBuild}) {
            KeyStore keystore = KeyStore.getInstance("JKS");
            keystore.load(null, null);
            // Both stores use the alias root but hold different certificates: the installed one
            // the first from cacerts, the build one the next.
            keystore.setCertificateEntry("root", f == installed ? own : cacerts.getCertificate(cas.nextElement()));
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                keystore.store(out, "changeit".toCharArray());
            }
        }
        KeyStoreWraper keystore = new KeyStoreWraper(installed.getPath());
        keystore.loadKeyStore("changeit".toCharArray());
        keystore.addSecurityCertificates(atBuild.getPath(), "changeit".toCharArray(), "install"); // as "root-install"
        // Removal must find the build certificate under its suffixed alias and leave the installed
        // root entry alone.
        keystore.removeSecurityCertificates(atBuild.getPath(), "changeit".toCharArray());

        KeyStore after = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(installed)) {
            after.load(in, "changeit".toCharArray());
        }
        assertEquals(own, after.getCertificate("root"));
        assertFalse(after.containsAlias("root-install"));
    }

    @Test
    public void everyMatchedNodeGetsTheNewValueEvenAnEmptyOne() throws Exception {
        // One LOG element is empty and the other has text, so the update must handle a node
        // without a text child.
        InstallTry.write(t.file("proxy/MuseProxy.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><LOG/><LOG>old.log</LOG></ICE-CONFIG>");
        Wizard wizard = t.wizard();
        ProductTree tree = wizard.getProductTree();
        ProductAction update = (ProductAction) MuseWizardExample.set(MuseWizardExample.bean("UpdateXMLNodesValue"),
                "xmlFilePath", "proxy/MuseProxy.xml", "xpathToNodeStr", "/ICE-CONFIG/LOG", "newNodeValue", "proxy.log");
        update.setBeanId("updateLogs");
        tree.add(tree.getBean("adminComponent"), update);
        MuseWizardExample.add(wizard, "install", new InstallAction());
        t.run(wizard, "");

        String xml = t.read("proxy/MuseProxy.xml");
        // Both nodes carry the new value, written next to each other with no whitespace between
        // them.
        assertTrue(xml, xml.contains("<LOG>proxy.log</LOG><LOG>proxy.log</LOG>"));
    }

    @Test
    public void usersDeletedTogetherAreAllGoneFromThePasswordsFile() throws Exception {
        InstallTry.write(t.file("aas/passwords.xml"), "<?xml version=\"1.0\"?>\n<PASSWORDS><USER_RECORD><ID>a</ID></USER_RECORD>"
                + "<USER_RECORD><ID>b</ID></USER_RECORD><USER_RECORD><ID>c</ID></USER_RECORD></PASSWORDS>");
        PasswordsXmlDocument passwords = new PasswordsXmlDocument(t.file("aas/passwords.xml").getPath());
        // Two ids are deleted in one call before a single save, so removing the first must not
        // stop the second from being found.
        passwords.deleteUserEntries(new String[] {"a", "b"});
        passwords.save();

        String text = t.read("aas/passwords.xml");
        assertFalse(text, text.contains("<ID>a</ID>") || text.contains("<ID>b</ID>"));
        // The kept user appears exactly once, so the delete neither dropped it nor duplicated it.
        assertEquals(text, 1, InstallTry.count(text, "<ID>c</ID>"));
    }

    @Test
    public void twoJaasEntriesSetBeforeSaveAreBothSaved() throws Exception {
        InstallTry.write(t.file("aas/jaas.config"), "other {\n  ICELoginModule required;\n};\n");
        JaasConfigDocument jaas = new JaasConfigDocument(t.file("aas/jaas.config").getPath());
        // Two entries are set before one save, so the second setUserEntry must not replace the
        // first in the pending changes.
        jaas.setUserEntry("one", "one {\n  ICELoginModule required;\n};", true);
        jaas.setUserEntry("two", "two {\n  ICELoginModule required;\n};", true);
        jaas.save();

        String text = t.read("aas/jaas.config");
        // Both new entries are saved, and the existing other entry stays.
        assertTrue(text, text.contains("one {") && text.contains("two {") && text.contains("other {"));
    }

    @Test
    public void anOldProxyWebFileWithoutFileSetsKeepsItsModuleParameters() throws Exception {
        // The new web.xml has FILE_SETS and MIME_MAPPINGS. The old .bak has only the module, with
        // a different TIMEOUT.
        InstallTry.write(t.file("proxy/web.xml"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><WEB_MODULE><IDENTIFIER>m</IDENTIFIER>"
                + "<PARAMETERS><TIMEOUT>10</TIMEOUT></PARAMETERS></WEB_MODULE><FILE_SETS><FILE_SET>new</FILE_SET></FILE_SETS>"
                + "<MIME_MAPPINGS><MIME>new</MIME></MIME_MAPPINGS></ICE-CONFIG>");
        InstallTry.write(t.file("proxy/web.xml.bak"), "<?xml version=\"1.0\"?>\n<ICE-CONFIG><WEB_MODULE><IDENTIFIER>m</IDENTIFIER>"
                + "<PARAMETERS><TIMEOUT>60</TIMEOUT></PARAMETERS></WEB_MODULE></ICE-CONFIG>");
        // The new file is the first argument and the user's backup the second; the result is
        // written to the new file.
        new XmlMergeProxyWeb().merge(t.file("proxy/web.xml").getPath(), t.file("proxy/web.xml.bak").getPath());

        String merged = t.read("proxy/web.xml");
        // The merged file takes the module's TIMEOUT of 60 from the backup and keeps the new
        // FILE_SET, even though the backup has no FILE_SETS.
        assertTrue(merged, merged.contains("<TIMEOUT>60</TIMEOUT>") && merged.contains("<FILE_SET>new</FILE_SET>"));
    }
}
