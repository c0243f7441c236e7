/*
 * Checks how the proxy handles its licence at two levels. Two tests run without a proxy: one
 * starts MuseProxy.main in a child JVM against the muse folder and expects exit code 1 with a read
 * error, and the other hands a plain-text serial.properties to MuseProxySerialFactory and expects
 * InvalidMuseProxySerialException. The other three start a ProxyHarness with a TestLicence whose
 * two flags are set by the test. A failed flag must make proxying and the services answer 404,
 * while /admin/ still lets the administrator in.
 */
package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;
import com.soldetix.muse.proxy.util.serial.InvalidMuseProxySerialException;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence. MuseProxy.main refuses to start without a licence it can read (the licence is read
 * through ICEEncryptedInputStream, which refuses); no licence file is shipped or made. Behind the
 * check, a licence whose lifespan or upgrade check has failed makes the proxy, the services and
 * the applications answer "404 Not Found", and leaves the administrator console open.
 */
public class LicenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProxyHarness proxy;
    private LoopbackServer target;

    @After
    public void stop() throws Exception {
        // stop acts only if a proxy was started and is still waiting; the two tests without a
        // harness leave proxy null.
        if (proxy != null && proxy.isWaiting()) {
            proxy.stop();
        }
        if (target != null) {
            target.close();
        }
    }

    @Test
    public void mainRefusesToStartWithoutALicence() throws Exception {
        List<String> command = new ArrayList<String>();
        // The child uses the same java binary and class path as the test JVM, so it runs the same
        // MuseProxy classes.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // MUSE_HOME points at the muse folder under the working directory, where no readable
        // serial.properties is expected.
        command.add("-DMUSE_HOME=" + new File("muse").getAbsolutePath());
        command.add("com.soldetix.muse.proxy.core.MuseProxy");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // waitFor with a timeout returns false if the child is still running after 60 seconds,
        // which fails the test instead of leaving it hanging.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // redirectErrorStream merges stderr into this stream, so error text is found here as well.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 1, process.exitValue());
        assertTrue(output, output.contains("serial.properties] cannot be read"));
        // No Started line may appear, because the child must stop before startup completes.
        assertTrue(output, !output.contains("Started"));
    }

    @Test
    public void aLicenceFileIsNotRead() throws Exception {
        File serial = folder.newFile("serial.properties");
        // Plain properties text in ISO-8859-1, the encoding of properties files. Whatever it
        // holds, the factory must refuse it with a cannot be read message; if the call returns
        // normally, the test fails.
        Files.write(serial.toPath(), "serialNumber=0000-0000\nlifespan=20000101-29991231\n".getBytes(StandardCharsets.ISO_8859_1));
        try {
            MuseProxySerialFactory.createMuseProxySerial(serial.getPath());
            fail("a licence was accepted");
        } catch (InvalidMuseProxySerialException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cannot be read"));
        }
    }

    private void startWith(boolean lifeSpanValid, boolean upgradeValid) throws Exception {
        target = new LoopbackServer("target");
        // startWith(false, true) gives a licence with a failed lifespan and startWith(true, false)
        // one with a failed upgrade check; the harness starts the proxy with that licence.
        proxy = new ProxyHarness(folder.getRoot()).licence(new ProxyHarness.TestLicence(lifeSpanValid, upgradeValid)).start();
    }

    private void assertGuardedModulesAnswer404() throws Exception {
        // host names the proxy itself, for requests to its own services and console rather than
        // requests it relays.
        String host = "Host: 127.0.0.1:" + proxy.port();
        // A proxied GET with valid proxy credentials must still get 404, and target must receive
        // nothing.
        Reply reply = proxy.request("GET", target.url("/"), null, "Host: 127.0.0.1:" + target.port(),
                "Proxy-Authorization: " + ProxyHarness.basic("user", "user"));
        assertEquals(reply.toString(), 404, reply.status);
        assertEquals(0, target.pending());

        // The ProxyInformation service, posted with form credentials, must be closed in the same
        // way.
        reply = proxy.request("POST", "/services/ProxyInformation/", "userName=user&userPassword=user", host,
                "Content-Type: application/x-www-form-urlencoded");
        assertEquals(reply.toString(), 404, reply.status);

        // the administrator console stays open
        reply = proxy.request("GET", "/admin/", null, host);
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("name=\"userPassword\""));
        // login returns the cookie header of an administrator session, and with it the request
        // must reach the console page itself, not just the login form.
        String cookie = proxy.login("/admin/", "administrator", "admin");
        reply = proxy.request("GET", "/admin/", null, host, cookie);
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("Administrator console"));
    }

    @Test
    public void anExpiredLicenceClosesTheProxyButNotTheConsole() throws Exception {
        startWith(false, true);
        assertGuardedModulesAnswer404();
    }

    @Test
    public void aLicenceForAnotherVersionClosesTheProxyButNotTheConsole() throws Exception {
        startWith(true, false);
        assertGuardedModulesAnswer404();
    }

    @Test
    public void aValidLicenceLetsTheProxyWork() throws Exception {
        startWith(true, true);
        Reply reply = proxy.request("GET", target.url("/"), null, "Host: 127.0.0.1:" + target.port(),
                "Proxy-Authorization: " + ProxyHarness.basic("user", "user"));
        assertEquals(reply.toString(), 200, reply.status);
        // The proxy-wide serial read through MuseProxy reports a valid lifespan, which shows the
        // harness licence is the one in use.
        assertTrue(MuseProxy.getMuseProxySerial().isLifeSpanValid());
    }
}
