/*
 * Starts the proxy through ProxyHarness in a temporary home, runs MuseProxyShutdown against it as
 * a separate JVM process, and checks the child's exit code, its printed output and whether the
 * proxy's waiting main thread was released. The shutdown helper builds the child's command from
 * the running JVM's java binary and class path, plus the harness home and JAAS file. The run
 * helper waits for the child and returns its merged output. Each test creates its own harness, and
 * the @After hook stops whichever harness is still assigned.
 */
package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MuseProxyShutdown, run as a user runs it (its own JVM, MUSE_HOME and jaas.config of the proxy),
 * sends "/admin/shutdown" with the administrator of passwords.xml; the administrator console
 * (ShutDown page) then stops the servers and releases the thread that waits on them in main.
 */
public class ShutdownTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProxyHarness proxy;

    @After
    public void stop() throws Exception {
        // The field is null if a test never built a harness or cleared it afterwards.
        if (proxy != null) {
            proxy.stop();
        }
    }

    private Process shutdown(String... arguments) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-DMUSE_HOME=" + proxy.home());
        command.add("-Djava.security.auth.login.config=" + proxy.file("proxy/jaas.config"));
        command.add("com.soldetix.muse.proxy.MuseProxyShutdown");
        command.addAll(Arrays.asList(arguments));
        // Standard error is merged into standard output so run can search every message in one
        // string.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static String run(Process process) throws Exception {
        // The test fails if the child is still running after 60 seconds, and its output is read
        // only once it has exited.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void museProxyShutdownStopsARunningProxy() throws Exception {
        proxy = new ProxyHarness(folder.getRoot()).start();
        assertTrue(proxy.isWaiting());
        Process process = shutdown("-c", proxy.file("proxy/MuseProxy.xml").toString(), "-p", "" + proxy.port());
        String output = run(process);
        assertEquals(output, 0, process.exitValue());
        assertTrue(output, output.contains("Shutting down Muse Proxy..."));
        // join returns after 5000 ms even if the thread is still alive; the next assertion then
        // reports that main was not released.
        proxy.joinThread().join(5000);
        assertFalse("main is released", proxy.isWaiting());
        assertFalse(MuseProxy.isAlive());
    }

    @Test
    public void aWrongAdministratorPasswordDoesNotStopTheProxy() throws Exception {
        proxy = new ProxyHarness(folder.getRoot()).start();
        Process process = shutdown("-p", "" + proxy.port(), "-u", "administrator", "-w", "wrong");
        String output = run(process);
        assertEquals(output, 1, process.exitValue());
        assertTrue(output, output.contains("Reply: HTTP/1.0 403"));
        // A short pause, so that a stop caused by the refused request would already show in
        // isWaiting.
        Thread.sleep(300);
        assertTrue(proxy.isWaiting());
    }

    @Test
    public void withoutARunningProxyShutdownSaysSo() throws Exception {
        proxy = new ProxyHarness(folder.getRoot());
        // The harness is never started here, so no proxy listens on this port and the child cannot
        // connect.
        int closed = ProxyHarness.freePort();
        Process process = shutdown("-p", "" + closed);
        String output = run(process);
        assertEquals(output, 1, process.exitValue());
        assertTrue(output, output.contains("Most probably Muse Proxy is not running."));
        // Cleared so the @After hook does not stop a harness that was never started.
        proxy = null;
    }
}
