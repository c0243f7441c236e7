/*
 * Checks that a failed download of a remote file leaves the local permanent copy as it was and
 * leaves nothing behind in the temp folder. A fake FTP server holds one file under /pub, and its
 * RETR handler refuses every transfer. FileUtil connects to that server and runs downloadNewFiles
 * with separate permanent and temp folders, and the test then reads both folders back. The finally
 * block disconnects and stops the server even when an assertion fails.
 */
package com.soldetix.muse.factory.infobase.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.soldetix.ice.util.log.ICELog2Slf4j;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FileUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void failedDownloadOfNewerFileKeepsThePermanentCopy() throws Exception {
		FakeFtpServer ftp = new FakeFtpServer();
		// Port 0 lets the server take any free port; the port it got is read back when connecting.
		ftp.setServerControlPort(0);
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/pub"));
		files.add(new FileEntry("/pub/data.txt", "newer"));
		ftp.setFileSystem(files);
		ftp.addUserAccount(new UserAccount("user", "pwd", "/"));
		// the download fails
		ftp.setCommandHandler("RETR", new AbstractFakeCommandHandler() {
			@Override
			protected void handle(Command command, Session session) {
				// The 550 reply refuses the file, so every RETR fails without sending data.
				session.sendReply(550, "Cannot read.");
			}
		});
		ftp.start();
		Path permanent = folder.newFolder("permanent").toPath();
		Path temp = folder.newFolder("temp").toPath();
		Path kept = Files.write(permanent.resolve("data.txt"), "older".getBytes(StandardCharsets.UTF_8));
		FileUtil util = new FileUtil();
		try {
			util.connect("127.0.0.1", ftp.getServerControlPort(), "user", "pwd");
			assertEquals(1, util.downloadNewFiles("/pub", permanent.toString(), temp.toString(), new ICELog2Slf4j(), false));
			assertEquals("older", new String(Files.readAllBytes(kept), StandardCharsets.UTF_8));
			// the file the failed download opened in temp is removed again
			assertArrayEquals(new String[0], temp.toFile().list());
		} finally {
			util.disconnect();
			ftp.stop();
		}
	}
}
