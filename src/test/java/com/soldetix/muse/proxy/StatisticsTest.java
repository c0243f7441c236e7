package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.statistics.server.ServerIPsStatistics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Statistics (MuseProxyStatistics: the statistics log and the per server IP counters of
 * ServerIPsCustomStatistics, loaded from the shipped MuseProxyStatistics.xml) and the JMX MBeans of
 * ProxyMBeanManager, reached through its RMI connector on a loopback port with a user of the
 * "JMX.connection" JAAS entry.
 */
public class StatisticsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ProxyHarness proxy;
    private static LoopbackServer target;
    private static int jmxPort;

    @BeforeClass
    public static void start() throws Exception {
        target = new LoopbackServer("counted");
        jmxPort = ProxyHarness.jmxPort();
        proxy = new ProxyHarness(folder.getRoot()).option("JMX_ENABLED", "true").start();
        assertEquals(200, proxy.request("GET", target.url("/stats"), null, "Host: 127.0.0.1:" + target.port(),
                "Proxy-Authorization: " + ProxyHarness.basic("user", "user")).status);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (proxy != null) {
            proxy.stop();
        }
        target.close();
    }

    @Test
    public void theServerIPCountersCountTheTraffic() throws Exception {
        ServerIPsStatistics statistics = MuseProxy.getStatistics().getServerIPsStatistics();
        assertNotNull("MuseProxyStatistics.xml names the server IPs statistics", statistics);
        assertTrue(statistics.getPerIPStatisticsTable().toString(), statistics.getPerIPStatisticsTable().containsKey("127.0.0.1"));
        assertTrue(statistics.getTotalClientBytesIn("127.0.0.1").get() > 0);
        assertTrue(statistics.getTotalClientBytesOut("127.0.0.1").get() > 0);
        assertTrue(statistics.getTotalTargetBytesOut().get() > 0);
        assertTrue(statistics.getTotalTargetBytesIn().get() > 0);
    }

    @Test
    public void theStatisticsLogRecordsTheRequest() throws Exception {
        Path log = proxy.file("proxy/logs/MuseProxyStatistics.log");
        String text = "";
        // codes: 110 connection opened, 310 proxy login, 190 connection closed
        for (int i = 0; i < 50 && !text.contains("|190^"); i++) {
            Thread.sleep(100);
            text = Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("|110^") && text.contains("^user^127.0.0.1") && text.contains("|190^"));
    }

    private static JMXConnector jmx(String user, String password) throws Exception {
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
            assertTrue(((Number) mbeans.getAttribute(monitor, "TotalConnectionsNr")).longValue() > 0);
            assertTrue(((Number) mbeans.getAttribute(monitor, "TotalBytesIn")).longValue() > 0);
            assertTrue(mbeans.isRegistered(new ObjectName("com.soldetix.muse.proxy.jmx:type=ServerIPs")));
            assertTrue(mbeans.isRegistered(new ObjectName("com.soldetix.muse.proxy.jmx:type=ProxyConfiguration")));
        }
    }

    @Test
    public void jmxRefusesAWrongPassword() throws Exception {
        try (JMXConnector connector = jmx("administrator", "wrong")) {
            fail("connected");
        } catch (SecurityException e) {
            // refused by the JMX.connection login
        }
    }
}
