package com.soldetix.muse.factory.infobase.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ProcessUtilTest {

	@Test(timeout = 30000)
	public void outputOfCommandWritingMuchToItsErrorStream() throws Exception {
		Path dir = Files.createTempDirectory("process-util");
		Path script = dir.resolve("noisy.sh");
		Files.write(script, "head -c 1000000 /dev/zero >&2\necho done\n".getBytes(StandardCharsets.US_ASCII));
		try {
			assertEquals("done\n", ProcessUtil.exec("sh", script.toString(), dir.toString()));
		} finally {
			Files.delete(script);
			Files.delete(dir);
		}
	}
}
