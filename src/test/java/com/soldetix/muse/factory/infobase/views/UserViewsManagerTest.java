package com.soldetix.muse.factory.infobase.views;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class UserViewsManagerTest {

	@Test
	public void loadsViewsFileWithViewWithoutID() throws Exception {
		Path home = Files.createTempDirectory("user-views");
		Path views = home.resolve("profile/views.xml");
		Files.createDirectories(views.getParent());
		Files.write(views, ("<VIEWS><VIEW><ID>list</ID><TYPE>list</TYPE><PATH>list.xml</PATH></VIEW>"
				+ "<VIEW><NAME>No ID</NAME><TYPE>list</TYPE></VIEW></VIEWS>").getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals("list.xml", new UserViewsManager(home.toString(), null).getViewFile("list"));
		} finally {
			Files.delete(views);
			Files.delete(views.getParent());
			Files.delete(home);
		}
	}
}
