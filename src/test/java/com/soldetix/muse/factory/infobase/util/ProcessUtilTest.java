/*
 * Checks that ProcessUtil.exec returns only the standard output of a script that first writes a
 * million bytes to its error stream. The 30-second timeout turns a run that stalls on that much
 * error output into a failure.
 */
package com.soldetix.muse.factory.infobase.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 30000)
	public void outputOfCommandWritingMuchToItsErrorStream() throws Exception {
		Path dir = folder.getRoot().toPath();
		Path script = dir.resolve("noisy.sh");
		Files.write(script, "head -c 1000000 /dev/zero >&2\necho done\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals("done\n", ProcessUtil.exec("sh", script.toString(), dir.toString()));
	}
}
