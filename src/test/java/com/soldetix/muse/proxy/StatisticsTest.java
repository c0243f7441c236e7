/*
 * Starts one proxy for the whole class with JMX enabled and sends one authenticated request
 * through it to a LoopbackServer, so the statistics have traffic to count. The tests then check
 * the counters and the statistics log, and read, invoke and save MBeans over a JMX connector
 * logged in as the administrator. Before the proxy starts, four configuration files get a comment
 * inserted ahead of one element's value. The saveToDisk tests rewrite those files through their
 * MBean and read the element back with value, which joins only text and CDATA children. All tests
 * share the static proxy, target and JMX port.
 */
package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.filter.prefs.MuseProxyAuthenticationTokenPrefs;
import com.soldetix.muse.proxy.statistics.server.ServerIPsStatistics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

/**
 * Statistics (MuseProxyStatistics: the statistics log and the per server IP counters of
 * ServerIPsCustomStatistics, loaded from the shipped MuseProxyStatistics.xml) and the JMX MBeans of
 * ProxyMBeanManager, reached through its RMI connector on a loopback port with a user of the
 * "JMX.connection" JAAS entry.
 */
public class StatisticsTest {

    /**
     * A class rule gives all tests one temporary home, matching the static proxy that is started
     * only once.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ProxyHarness proxy;
    private static LoopbackServer target;
    /**
     * Set in start from ProxyHarness.jmxPort and used by jmx to build the RMI service URL.
     */
    private static int jmxPort;

    @BeforeClass
    public static void start() throws Exception {
        target = new LoopbackServer("counted");
        jmxPort = ProxyHarness.jmxPort();
        // JMX_ENABLED is set so that the connector tests have a JMX server to reach.
        proxy = new ProxyHarness(folder.getRoot()).option("JMX_ENABLED", "true");
        // settings whose value follows a comment, for the saveToDisk operations
        comment("proxy/MuseProxy.xml", "KEEP_ALIVE");
        comment("proxy/modules/handlers/RequestHandlerProxy.xml", "AUTHENTICATION_TIMEOUT");
        comment("proxy/webcontexts/Administrator/WebContext.xml", "DELETE_CLIENT_SESSION_ON_LOGOUT");
        comment("proxy/webcontexts/Services/TinyURL.xml", "TINY_URLS_TIMEOUT");
        // Started only after the four files are edited, so the commented versions are already in
        // place when the proxy starts.
        proxy.start();
        // The one request the statistics tests rely on: it goes through the proxy to the loopback
        // target with the user's proxy credentials and must come back 200.
        assertEquals(200, proxy.request("GET", target.url("/stats"), null, "Host: 127.0.0.1:" + target.port(),
                "Proxy-Authorization: " + ProxyHarness.basic("user", "user")).status);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null if start threw before the harness was created.
        if (proxy != null) {
            proxy.stop();
        }
        target.close();
    }

    @Test
    public void theServerIPCountersCountTheTraffic() throws Exception {
        // Null when the statistics configuration names no server IPs statistics; the message says
        // so.
        ServerIPsStatistics statistics = MuseProxy.getStatistics().getServerIPsStatistics();
        assertNotNull("MuseProxyStatistics.xml names the server IPs statistics", statistics);
        assertTrue(statistics.getPerIPStatisticsTable().toString(), statistics.getPerIPStatisticsTable().containsKey("127.0.0.1"));
        assertTrue(statistics.getTotalClientBytesIn("127.0.0.1").get() > 0);
        assertTrue(statistics.getTotalClientBytesOut("127.0.0.1").get() > 0);
        // The target totals take no address and are checked as overall counts.
        assertTrue(statistics.getTotalTargetBytesOut().get() > 0);
        assertTrue(statistics.getTotalTargetBytesIn().get() > 0);
    }

    @Test
    public void theStatisticsLogRecordsTheRequest() throws Exception {
        Path log = proxy.file("proxy/logs/MuseProxyStatistics.log");
        String text = "";
        // codes: 110 connection opened, 310 proxy login, 190 connection closed
        for (int i = 0; i < 50 && !text.contains("|190^"); i++) {
            // Polls every 100 ms, up to 50 times (about five seconds), until the closing record
            // appears or the time runs out.
            Thread.sleep(100);
            // A log that does not exist yet counts as empty text, so the loop keeps waiting
            // instead of failing on the read.
            text = Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
        }
        // Matches fragments only: each code sits between | and ^, and the user name is followed by
        // the client address.
        assertTrue(text, text.contains("|110^") && text.contains("^user^127.0.0.1") && text.contains("|190^"));
    }

    private static JMXConnector jmx(String user, String password) throws Exception {
        // The RMI connector is looked up in the registry on jmxPort under the name server.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/server");
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] {user, password});
        return JMXConnectorFactory.connect(url, env);
    }

    @Test
    public void theMBeansAreReadOverJMX() throws Exception {
        try (JMXConnector connector = jmx("administrator", "admin")) {
            MBeanServerConnection mbeans = connector.getMBeanServerConnection();
            ObjectName monitor = new ObjectName("com.soldetix.muse.proxy.jmx:type=ProxyMonitor");
            // Numeric attributes are read through Number, so the check holds whether the MBean
            // returns an int or a long.
            assertTrue(((Number) mbeans.getAttribute(monitor, "TotalConnectionsNr")).longValue() > 0);
            assertTrue(((Number) mbeans.getAttribute(monitor, "TotalBytesIn")).longValue() > 0);
            assertTrue(mbeans.isRegistered(new ObjectName("com.soldetix.muse.proxy.jmx:type=ServerIPs")));
            assertTrue(mbeans.isRegistered(new ObjectName("com.soldetix.muse.proxy.jmx:type=ProxyConfiguration")));
        }
    }

    @Test
    public void theMonitorViewsAreRenderedOverJMX() throws Exception {
        try (JMXConnector connector = jmx("administrator", "admin")) {
            MBeanServerConnection mbeans = connector.getMBeanServerConnection();
            ObjectName monitor = new ObjectName("com.soldetix.muse.proxy.jmx:type=ProxyMonitor");
            String servers = (String) mbeans.invoke(monitor, "serversList", null, null);
            assertTrue(servers, servers.contains("PORT: " + proxy.port()));
            String hosts = (String) mbeans.invoke(monitor, "hostsXmlFile", null, null);
            assertTrue(hosts, hosts.startsWith("File: " + proxy.file("proxy/hosts.xml")));
            String ips = (String) mbeans.invoke(new ObjectName("com.soldetix.muse.proxy.jmx:type=ServerIPs"), "getServerIPsInfo", null, null);
            assertTrue(ips, ips.contains("SERVERS: "));
        }
    }

    /** Every String attribute and no-argument "get" view of the proxy's MBeans is rendered by the
     * stylesheets of its web context; the Sample application's views show its shipped data. */
    @Test
    public void everyViewOfTheProxyMBeansIsRendered() throws Exception {
        try (JMXConnector connector = jmx("administrator", "admin")) {
            MBeanServerConnection mbeans = connector.getMBeanServerConnection();
            Map<String, Object> views = new HashMap<String, Object>();
            // The pattern matches every domain that starts with com.soldetix.muse.proxy, including
            // the handler and web context domains used below.
            for (ObjectName name : mbeans.queryNames(new ObjectName("com.soldetix.muse.proxy*:*"), null)) {
                for (MBeanAttributeInfo attribute : mbeans.getMBeanInfo(name).getAttributes()) {
                    // Only readable attributes of type String count as views.
                    if (attribute.isReadable() && String.class.getName().equals(attribute.getType())) {
                        views.put(name + " " + attribute.getName(), mbeans.getAttribute(name, attribute.getName()));
                    }
                }
                for (MBeanOperationInfo operation : mbeans.getMBeanInfo(name).getOperations()) {
                    // Only operations named get..., taking no arguments and returning String count
                    // as views, so they can be invoked with null parameters.
                    if (operation.getName().startsWith("get") && operation.getSignature().length == 0
                            && String.class.getName().equals(operation.getReturnType())) {
                        views.put(name + " " + operation.getName(), mbeans.invoke(name, operation.getName(), null, null));
                    }
                }
            }
            StringBuilder failed = new StringBuilder();
            // Each view whose text is exactly the stylesheet error string is listed by its MBean
            // and member name; an empty list means no view failed.
            views.forEach((view, text) -> failed.append("Error applying stylesheet.".equals(text) ? view + "\n" : ""));
            assertEquals("", failed.toString());
            // The keys of views are the ObjectName's string form plus a space and the member name,
            // so this text must match that form character for character, spaces included.
            String data = "com.soldetix.muse.proxy.handler.web.context:type=applications, type=Sample,  type=WebModules, name=Application,  name=DataModulesData";
            String index = (String) views.get(data + " getSourcesIndex");
            // The index must list the sources handler and must not list the groups handler.
            assertTrue(index, index.contains("SourcesHandlerXml") && !index.contains("SourcesGroupsHandlerXml"));
            // The Sources MBean's name is the data name with one more name key appended.
            String sources = (String) views.get(data + ",   name=Sources getSources");
            assertTrue(sources, sources.contains("IDENTIFIER: Catalogue"));
            // This operation takes one String parameter, so invoke needs both the argument array
            // and its type signature.
            String file = (String) mbeans.invoke(new ObjectName(data + ",   name=Sources"), "getSourceConfigurationFileByIdentifier",
                    new Object[] {"Catalogue"}, new String[] {String.class.getName()});
            assertTrue(file, file.contains("URL: http://catalogue.example/"));
        }
    }

    /** Puts a comment in front of the value of the element. */
    private static void comment(String file, String element) throws Exception {
        Path path = proxy.file(file);
        String text = Files.readString(path);
        // Fails early if the element is absent, because replace would otherwise leave the file
        // unchanged without any sign.
        assertTrue(file, text.contains("<" + element + ">"));
        // Every opening tag of the element gets the comment, not only the first one.
        Files.writeString(path, text.replace("<" + element + ">", "<" + element + "><!-- note -->"));
    }

    /** The text of the first such element of the file, as the loaders read it. */
    private static String value(String file, String element) throws Exception {
        // Only the first element with the tag is read; if there is none, item(0) gives null.
        Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(proxy.file(file).toFile())
                .getElementsByTagName(element).item(0);
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Comment nodes, such as the one added by comment, are skipped: for example
            // <KEEP_ALIVE><!-- note -->false</KEEP_ALIVE> reads as false.
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }

    private static void saveToDisk(String objectName) throws Exception {
        try (JMXConnector connector = jmx("administrator", "admin")) {
            // Opens a fresh connection for each call; saveToDisk takes no arguments, hence the
            // null parameter and signature arrays.
            connector.getMBeanServerConnection().invoke(new ObjectName(objectName), "saveToDisk", null, null);
        }
    }

    @Test
    public void theProxyConfigurationIsSavedOverJMX() throws Exception {
        // Passes only if, after the save, the text of the first KEEP_ALIVE element in
        // MuseProxy.xml is exactly false.
        saveToDisk("com.soldetix.muse.proxy.jmx:type=ProxyConfiguration");
        assertEquals("false", value("proxy/MuseProxy.xml", "KEEP_ALIVE"));
    }

    @Test
    public void theProxyHandlerConfigurationIsSavedOverJMX() throws Exception {
        saveToDisk("com.soldetix.muse.proxy.handler:type=RequestHandlers,name=RequestHandlerProxy");
        assertEquals("1800000", value("proxy/modules/handlers/RequestHandlerProxy.xml", "AUTHENTICATION_TIMEOUT"));
    }

    @Test
    public void theAdministratorModuleConfigurationIsSavedOverJMX() throws Exception {
        saveToDisk("com.soldetix.muse.proxy.handler.web.context:type=Administrator, name=WebModules,name=Administrator");
        assertEquals("true", value("proxy/webcontexts/Administrator/WebContext.xml", "DELETE_CLIENT_SESSION_ON_LOGOUT"));
    }

    @Test
    public void theTinyURLConfigurationIsSavedOverJMX() throws Exception {
        saveToDisk("com.soldetix.muse.proxy.handler.web.context:type=Services, name=WebModules,name=TinyURLGenerator, type=TinyURLConfiguration");
        assertEquals("1800000", value("proxy/webcontexts/Services/TinyURL.xml", "TINY_URLS_TIMEOUT"));
    }

    @Test
    public void jmxRefusesAWrongPassword() throws Exception {
        // The connect inside jmx is expected to throw, so fail is reached only if the wrong
        // password is accepted.
        try (JMXConnector connector = jmx("administrator", "wrong")) {
            fail("connected");
        } catch (SecurityException e) {
            // refused by the JMX.connection login
        }
    }
    /** The signature the MBean publishes for the operation. */
    private static MBeanParameterInfo[] published(MBeanServerConnection mbeans, ObjectName name, String operation) throws Exception {
        for (MBeanOperationInfo info : mbeans.getMBeanInfo(name).getOperations()) {
            if (info.getName().equals(operation)) {
                return info.getSignature();
            }
        }
        // Raised as an assertion failure, so a missing operation reads as a failed test.
        throw new AssertionError(operation + " is not published");
    }

    /**
     * Collects the parameter type names in order, which is the signature form that invoke expects.
     */
    private static String[] types(MBeanParameterInfo[] signature) {
        String[] types = new String[signature.length];
        for (int i = 0; i < signature.length; i++) {
            types[i] = signature[i].getType();
        }
        return types;
    }

    @Test
    public void theGlobalInfoBasePortIsSetThroughItsPublishedOperation() throws Exception {
        try (JMXConnector connector = jmx("administrator", "admin")) {
            MBeanServerConnection mbeans = connector.getMBeanServerConnection();
            ObjectName configuration = new ObjectName("com.soldetix.muse.proxy.jmx:type=ProxyConfiguration");
            // Kept so the finally block can write it back, because the class's other tests share
            // this proxy.
            Object old = mbeans.getAttribute(configuration, "GLOBAL_IB_PORT");
            String[] signature = types(published(mbeans, configuration, "setGlobalIBPort"));
            // Passes 2599 as an int or as its text, depending on the published type of the first
            // parameter; any type other than int gets the String.
            Object port = "int".equals(signature[0]) ? (Object) Integer.valueOf(2599) : "2599";
            try {
                mbeans.invoke(configuration, "setGlobalIBPort", new Object[] {port}, signature);
                // Compared with an Integer, so the attribute must come back as the Integer 2599.
                assertEquals(2599, mbeans.getAttribute(configuration, "GLOBAL_IB_PORT"));
            } finally {
                // Restored through the attribute rather than the operation, and restored even if
                // the assertion failed.
                mbeans.setAttribute(configuration, new Attribute("GLOBAL_IB_PORT", old));
            }
        }
    }

    @Test
    public void theSessionsAreListedThroughTheirPublishedOperation() throws Exception {
        try (JMXConnector connector = jmx("administrator", "admin")) {
            MBeanServerConnection mbeans = connector.getMBeanServerConnection();
            ObjectName monitor = new ObjectName("com.soldetix.muse.proxy.jmx:type=ProxyMonitor");
            String[] signature = types(published(mbeans, monitor, "sessions"));
            Object[] arguments = new Object[signature.length];
            // Counts the int parameters seen so far, so the ints alternate between 1 and 10: for a
            // signature (String, int, int, String, int, int) the arguments are "", 1, 10, "", 1,
            // 10.
            int ints = 0;
            for (int i = 0; i < signature.length; i++) {
                // the strings are filters (empty: none), the ints pairs of start and page size
                arguments[i] = "int".equals(signature[i]) ? (Object) Integer.valueOf(ints++ % 2 == 0 ? 1 : 10) : "";
            }
            String sessions = (String) mbeans.invoke(monitor, "sessions", arguments, signature);
            // Any non-null text other than the stylesheet error passes, including an empty
            // listing.
            assertTrue(sessions, sessions != null && !sessions.equals("Error applying stylesheet."));
        }
    }

    @Test
    public void theWebRequestMappingsViewShowsTheirDescriptions() throws Exception {
        try (JMXConnector connector = jmx("administrator", "admin")) {
            String mappings = (String) connector.getMBeanServerConnection().invoke(
                    new ObjectName("com.soldetix.muse.proxy.handler:type=RequestHandlers,name=RequestHandlerWeb"), "getRequestMappings", null, null);
            // Requires this exact pair of lines with their newlines, so any field placed between
            // them makes the check fail.
            assertTrue(mappings, mappings.contains("IDENTIFIER: Administrator\nDESCRIPTION: The administrator console.\n"));
        }
    }

    @Test
    public void theAuthenticationTokenTimeoutIsSavedWithoutItsOldText() throws Exception {
        // A standalone file in the class's temporary folder, not one the running proxy loaded.
        Path file = folder.newFile("AuthenticationToken.xml").toPath();
        Files.writeString(file, "<ICE-CONFIG><AUTHENTICATION_TOKEN_TIMEOUT><!-- note -->5</AUTHENTICATION_TOKEN_TIMEOUT></ICE-CONFIG>");
        MuseProxyAuthenticationTokenPrefs prefs = new MuseProxyAuthenticationTokenPrefs();
        // A new prefs object is pointed at that file through CONFIGURATION_FILE before it saves.
        prefs.putString("CONFIGURATION_FILE", file.toString());
        prefs.saveToDisk();
        // After the save the file's text must equal the timeout the prefs hold; if the old 5 were
        // left beside the new text, value would return both joined together.
        assertEquals("" + prefs.getAuthenticationTokenTimeout(), value(file.toString(), "AUTHENTICATION_TOKEN_TIMEOUT"));
    }
}
