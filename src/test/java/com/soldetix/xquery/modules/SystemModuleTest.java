/*
 * Exercises the system module through the shared embedded database. The first test reads package
 * sizes from a download folder under a temporary MUSE_HOME. The second runs a minimal SMTP
 * listener on a background thread, points send-mail at it and checks the commands it received.
 * Port 25 is bound before the query runs so that the module's connection is accepted, and the
 * transcript comes back through a CompletableFuture after the query returns.
 */
package com.soldetix.xquery.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

public class SystemModuleTest {

	private static final String IMPORT = "import module namespace system='com.soldetix.xquery.modules.system';\n";

	@Test
	public void packageSizeIsReadFromTheDownloadFolder() throws Exception {
		Path museHome = Files.createTempDirectory("modules-muse");
		Path download = Files.createDirectories(museHome.resolve("factory/global/download"));
		Files.write(download.resolve("test.sp"), new byte[1234]);
		// This resolves to factory/global/outside.sp, one level above the download folder, so the
		// third call checks that a name climbing out of the folder gives 0 and not 99.
		Files.write(download.resolve("../outside.sp"), new byte[99]);
		String previous = System.getProperty("MUSE_HOME");
		System.setProperty("MUSE_HOME", museHome.toString());
		try {
			assertEquals(Arrays.asList("1234", "0", "0"), EmbeddedExist.query(IMPORT
				+ "(system:get-package-size('test.sp'), system:get-package-size('missing.sp'),"
				+ " system:get-package-size('../outside.sp'))"));
		} finally {
			if (previous == null) {
				System.clearProperty("MUSE_HOME");
			} else {
				System.setProperty("MUSE_HOME", previous);
			}
			// Deletion goes leaf first: outside.sp sits in global, then come download, global,
			// factory and the temp root. Files.delete fails on a folder that is not empty.
			Files.delete(download.resolve("test.sp"));
			Files.delete(download.getParent().resolve("outside.sp"));
			Files.delete(download);
			Files.delete(download.getParent());
			Files.delete(download.getParent().getParent());
			Files.delete(museHome);
		}
	}

	/**
	 * send-mail takes only a host, so the mail goes to the SMTP port 25 of the loopback address,
	 * where this test listens (binding it needs the right to use port 25).
	 */
	@Test
	public void sendMailTalksToTheSmtpHost() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket server = new ServerSocket();
		try {
			server.bind(new InetSocketAddress(loopback, 25));
		} catch (IOException e) {
			server.close();
			// Throws an assumption failure, so JUnit reports the test as skipped rather than
			// failed when the port cannot be bound.
			Assume.assumeNoException("No SMTP listener on port 25 of the loopback address", e);
		}
		try {
			// accept runs on a pool thread so that this thread can run the query that connects to
			// it.
			CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(server));
			// An empty list means send-mail returned an empty sequence.
			assertEquals(Arrays.asList(), EmbeddedExist.query(IMPORT
				+ "system:send-mail('sender@example.com', 'reader@example.com', '', '', '', 'Test subject',"
				+ " 'Header', 'Body text', 'Footer', '" + loopback.getHostAddress() + "')"));
			// Waits at most 30 seconds for the listener, which returns after QUIT, at end of
			// stream or on a read error.
			String transcript = mail.get(30, TimeUnit.SECONDS);
			assertTrue(transcript, transcript.contains("MAIL FROM:<sender@example.com>"));
			assertTrue(transcript, transcript.contains("RCPT TO:<reader@example.com>"));
			assertTrue(transcript, transcript.contains("Subject: Test subject"));
			assertTrue(transcript, transcript.contains("Body text"));
		} finally {
			server.close();
		}
	}

	/** A tiny SMTP server: takes one mail and gives back all the lines the client sent. */
	private static String receiveMail(ServerSocket server) {
		StringBuilder transcript = new StringBuilder();
		try (Socket socket = server.accept()) {
			// Bounds each read, so a client that stops sending ends the loop with a timeout
			// exception (added to the transcript) instead of hanging the test.
			socket.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
			reply(out, "220 localhost SMTP test listener");
			String line;
			boolean data = false;
			while ((line = in.readLine()) != null) {
				transcript.append(line).append('\n');
				// Inside DATA only a line holding just "." ends the message, and message lines get
				// no reply, as SMTP requires.
				if (data) {
					if (line.equals(".")) {
						data = false;
						reply(out, "250 OK");
					}
				} else if (line.toUpperCase().startsWith("DATA")) {
					data = true;
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
				} else if (line.toUpperCase().startsWith("QUIT")) {
					reply(out, "221 Bye");
					break;
				} else {
					// Every other command, such as HELO, EHLO, MAIL FROM or RCPT TO, is answered
					// with 250.
					reply(out, "250 OK");
				}
			}
		} catch (IOException e) {
			// Errors are added to the transcript, so a broken exchange shows up in the assertion
			// messages.
			transcript.append(e);
		}
		return transcript.toString();
	}

	private static void reply(Writer out, String line) throws IOException {
		// SMTP replies end in CRLF. The flush sends each reply at once, because the client waits
		// for it before sending its next command.
		out.write(line + "\r\n");
		out.flush();
	}
}
