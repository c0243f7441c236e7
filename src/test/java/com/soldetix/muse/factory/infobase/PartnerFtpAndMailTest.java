/*
 * Tests the /global commands that talk to other servers. start tries port 21 on the loopback
 * address and, if it can bind it, runs an in-memory FTP server holding /packages/ABC.sp for the
 * account partner/secret. It then edits the app's jetty.xml and MuseInfoBase.xml so the servlet's
 * FTP and SMTP hosts are the loopback address, and writes a manual file to disk. After logging on
 * it stores the partner record of admin with that FTP account, plus two manual records. The tests
 * download packages and sizes through the partner account, fetch manuals, and send a mail to a
 * one-shot SMTP listener on port 25, skipping via Assume when a port cannot be bound.
 */
package com.soldetix.muse.factory.infobase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.factory.infobase.InfoBaseWebApp.Client;
import com.soldetix.muse.factory.infobase.InfoBaseWebApp.Page;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * The global InfoBase commands that reach other servers: the packages of the partner's FTP
 * account (an in-memory FTP server on port 21 of the loopback address, the port the servlet
 * always uses; its host is the FTP_SERVER property set by the copy's jetty.xml), the manuals,
 * and sendMail (a tiny SMTP listener on port 25, the servlet's SMTP_HOST set in the copy's
 * MuseInfoBase.xml). Binding ports 21 and 25 needs the right to use them; otherwise those tests
 * are skipped.
 */
public class PartnerFtpAndMailTest {

	/**
	 * The content of ABC.sp on the FTP server: compared byte for byte with the download, and its
	 * length checked against the SIZE reply.
	 */
	private static final byte[] PACKAGE = "package bytes".getBytes(StandardCharsets.UTF_8);
	/**
	 * Written into FTP_SERVER and SMTP_HOST so the servlet connects back to the servers in this
	 * class; it also appears in the FTP login error message.
	 */
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

	private static FakeFtpServer ftp;
	private static InfoBaseWebApp app;
	private static Client client;

	@BeforeClass
	public static void start() throws Exception {
		// The probe socket is closed right away so the FTP server can bind the port itself; when
		// binding fails, ftp stays null and partnerFtpPackages is skipped.
		ServerSocket probe = bind(21);
		if (probe != null) {
			probe.close();
			ftp = new FakeFtpServer();
			ftp.setServerControlPort(21);
			UnixFakeFileSystem files = new UnixFakeFileSystem();
			files.add(new DirectoryEntry("/packages"));
			files.add(new FileEntry("/packages/ABC.sp", new String(PACKAGE, StandardCharsets.UTF_8)));
			ftp.setFileSystem(files);
			// Home "/" lets the relative path packages/ABC.sp resolve to /packages/ABC.sp; the
			// password matches storePartner("secret").
			ftp.addUserAccount(new UserAccount("partner", "secret", "/"));
			// SIZE, which the fake server lacks
			ftp.setCommandHandler("SIZE", new AbstractFakeCommandHandler() {
				@Override
				protected void handle(Command command, Session session) {
					verifyLoggedIn(session);
					// The path is resolved against the session's current directory, as for the
					// server's other commands.
					FileSystemEntry entry = getFileSystem().getEntry(getRealPath(session, command.getRequiredParameter(0)));
					// A missing file or a directory gets 550 and a file gets 213 with its size;
					// musePackageInformation then reports -1 for NONE.sp.
					session.sendReply(entry == null || entry.isDirectory() ? 550 : 213, entry == null ? "No such file." : String.valueOf(entry.getSize()));
				}
			});
			ftp.start();
		}
		app = InfoBaseWebApp.start(home -> {
			// The property call goes in just before the marker comment; replace changes nothing if
			// the marker is absent, so the host would then not be set.
			replace(home.resolve("jetty.xml"), "<!-- the embedded eXist", "<Call class=\"java.lang.System\" name=\"setProperty\"><Arg>FTP_SERVER</Arg><Arg>"
					+ LOOPBACK + "</Arg></Call>\n  <!-- the embedded eXist");
			replace(home.resolve("WEB-INF/factory/global/MuseInfoBase.xml"), "</CONFIGURATION>", "<SMTP_HOST>" + LOOPBACK + "</SMTP_HOST></CONFIGURATION>");
			// The folder docs and the file guide.txt match the path and ID of MANUAL.guide.xml.
			Files.createDirectories(home.resolve("data/manuals/docs"));
			Files.write(home.resolve("data/manuals/docs/guide.txt"), "the guide".getBytes(StandardCharsets.UTF_8));
		});
		client = app.client("global");
		assertEquals("SUCESS", client.get("command", "logon", "userID", "admin", "userPwd", "admin").status());
		storePartner("secret");
		store("/db/infobase/CUSTOMER/MANUAL", "MANUAL.guide.xml", "<MANUAL available=\"true\"><ID>guide.txt</ID><path>docs</path></MANUAL>");
		// This record has no file on disk, which gives the "not found" error checked in manuals.
		store("/db/infobase/CUSTOMER/MANUAL", "MANUAL.lost.xml", "<MANUAL available=\"true\"><ID>lost.txt</ID></MANUAL>");
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (app != null) {
				app.stop();
			}
		} finally {
			// FTP_SERVER is a JVM-wide property, so it is cleared even when app.stop throws,
			// keeping it from reaching later test classes in the same JVM.
			System.clearProperty("FTP_SERVER");
			if (ftp != null) {
				ftp.stop();
			}
		}
	}

	private static void replace(Path file, String text, String by) throws IOException {
		// Reads the whole file as UTF-8, replaces every occurrence and writes it back over the
		// file.
		Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(text, by).getBytes(StandardCharsets.UTF_8));
	}

	private static void store(String collection, String name, String xml) throws Exception {
		// Needs the client logged on to /global; a failed store stops the test here.
		assertEquals("SUCESS", client.upload("uploadFile", name, xml.getBytes(StandardCharsets.UTF_8), "command", "storeFileIntoDatabase",
				"collection", collection, "fileName", name).status());
	}

	/** The partner record of the user admin, with its FTP account. */
	private static void storePartner(String ftpPassword) throws Exception {
		// Storing again under the same name replaces the record, which lets partnerFtpPackages
		// switch the password and back.
		store("/db/infobase/CUSTOMER/PIR", "PIR.admin.xml", "<PIR><ID>admin</ID><NAME>Admin partner</NAME><FTP_USER>partner</FTP_USER><FTP_PASSWORD>"
				+ ftpPassword + "</FTP_PASSWORD></PIR>");
	}

	/** The loopback port bound, or null (the test is then skipped) when it cannot be. */
	private static ServerSocket bind(int port) throws IOException {
		ServerSocket socket = new ServerSocket();
		try {
			// Binding fails when the port is in use or the process lacks the right to use it; the
			// socket is then closed and null is returned.
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			return socket;
		} catch (IOException e) {
			socket.close();
			return null;
		}
	}

	@Test
	public void partnerFtpPackages() throws Exception {
		Assume.assumeTrue("No FTP server on port 21 of the loopback address", ftp != null);
		Page access = client.get("command", "getPartnerFTPAccess");
		assertEquals("partner", access.value("FTP_USER"));
		assertEquals("secret", access.value("FTP_PASSWORD"));

		Page download = client.get("command", "downloadMusePackage", "server", "0", "fullPath", "packages/ABC.sp", "fileName", "ABC.sp");
		assertEquals("attachment; filename=\"ABC.sp\"", download.disposition);
		assertArrayEquals(PACKAGE, download.bytes);
		// Only the start is compared, since the message goes on after the 550 code; the path in it
		// has gained a leading slash.
		assertTrue(client.get("command", "downloadMusePackage", "server", "0", "fullPath", "packages/NONE.sp", "fileName", "NONE.sp").errors()
				.startsWith("I/O Exception: Cannot read /packages/NONE.sp: 550"));

		// Two file parameters are sent, and each gets its own FILE element in the response.
		Page sizes = client.get("command", "musePackageInformation", "server", "0", "fullPath", "packages", "file", "ABC.sp", "file", "NONE.sp",
				"recordFormat", "NULL.xsl", "responseTemplate", "response.html");
		assertTrue(sizes.text(), sizes.text().contains("<FILE name=\"ABC.sp\">" + PACKAGE.length + "</FILE>"));
		assertTrue(sizes.text(), sizes.text().contains("<FILE name=\"NONE.sp\">-1</FILE>"));

		storePartner("wrong");
		try {
			assertEquals("Cannot login to FTP server [" + LOOPBACK + "]. Invalid username or password.\n",
					client.get("command", "downloadMusePackage", "server", "0", "fullPath", "packages/ABC.sp", "fileName", "ABC.sp").errors());
		} finally {
			// Put back even when the assertion fails, so the stored password matches the FTP
			// account again.
			storePartner("secret");
		}
	}

	@Test
	public void manuals() throws Exception {
		Page manual = client.get("command", "downloadMuseManual", "manualID", "guide.txt", "saveToDisk", "true");
		assertEquals("attachment; filename=\"guide.txt\"", manual.disposition);
		assertEquals("the guide", manual.text());
		assertEquals("The manual name is not specified.\n", client.get("command", "downloadMuseManual").errors());
		assertEquals("Manual \"lost.txt\" not found.\n", client.get("command", "downloadMuseManual", "manualID", "lost.txt").errors());
		// none.txt has no MANUAL record at all, which gives an access error instead of the "not
		// found" of lost.txt.
		assertEquals("You do not have access to download \"none.txt\" manual.\n",
				client.get("command", "downloadMuseManual", "manualID", "none.txt").errors());
	}

	@Test
	public void sendMail() throws Exception {
		// Bound on the test thread before the request, so the port is already listening when the
		// servlet connects; the finally block always closes it.
		ServerSocket smtp = bind(25);
		Assume.assumeTrue("No SMTP listener on port 25 of the loopback address", smtp != null);
		try {
			// Accepting runs on another thread, since client.get blocks while the servlet talks to
			// this listener.
			CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(smtp));
			Page sent = client.get("command", "sendMail", "from", "sender@example.com", "to", "reader@example.com", "subject", "Test subject",
					"body", "Body text");
			assertEquals(sent.text(), "reader@example.com", sent.value("MAIL"));
			// Waits at most 30 seconds, so a servlet that never connects fails the test instead of
			// hanging it.
			String transcript = mail.get(30, TimeUnit.SECONDS);
			assertTrue(transcript, transcript.contains("MAIL FROM:<sender@example.com>"));
			assertTrue(transcript, transcript.contains("RCPT TO:<reader@example.com>"));
			assertTrue(transcript, transcript.contains("Subject: Test subject"));
			assertTrue(transcript, transcript.contains("Body text"));
		} finally {
			smtp.close();
		}
		assertEquals("No recipient given.\n", client.get("command", "sendMail", "from", "sender@example.com").errors());
	}

	/** A tiny SMTP server: takes one mail and gives back all the lines the client sent. */
	private static String receiveMail(ServerSocket server) {
		StringBuilder transcript = new StringBuilder();
		try (Socket socket = server.accept()) {
			// A silent client then makes readLine throw after 30 seconds, and that exception ends
			// up in the transcript.
			socket.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
			reply(out, "220 localhost SMTP test listener");
			String line;
			// Once DATA is seen, lines are message text and get no reply until the lone "." that
			// ends them.
			boolean data = false;
			while ((line = in.readLine()) != null) {
				transcript.append(line).append('\n');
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
					// Any other command, such as the greeting, MAIL or RCPT, is accepted with 250.
					reply(out, "250 OK");
				}
			}
		} catch (IOException e) {
			// The exception text goes into the transcript, so the failed assertion shows it.
			transcript.append(e);
		}
		return transcript.toString();
	}

	private static void reply(Writer out, String line) throws IOException {
		// SMTP lines end with CR LF, and the flush sends each reply at once, since the client
		// waits for it before its next line.
		out.write(line + "\r\n");
		out.flush();
	}
}
