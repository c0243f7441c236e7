/*
 * Two JUnit checks on the views package. A views.xml whose second VIEW has no ID still loads and
 * resolves the first view's file. A FIELD element's position attribute survives a round trip
 * through MetaDataFactory and toXMLNode.
 */
package com.soldetix.muse.factory.infobase.views;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserViewsManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsViewsFileWithViewWithoutID() throws Exception {
		Path home = folder.getRoot().toPath();
		// The manager is given the temporary root as its home and the test expects it to find
		// views.xml under profile, so the file is written at that relative path before the manager
		// is built.
		Path views = home.resolve("profile/views.xml");
		Files.createDirectories(views.getParent());
		Files.write(views, ("<VIEWS><VIEW><ID>list</ID><TYPE>list</TYPE><PATH>list.xml</PATH></VIEW>"
				+ "<VIEW><NAME>No ID</NAME><TYPE>list</TYPE></VIEW></VIEWS>").getBytes(StandardCharsets.UTF_8));
		assertEquals("list.xml", new UserViewsManager(home.toString(), null).getViewFile("list"));
	}

	@Test
	public void fieldKeepsItsPositionWhenWrittenBack() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = doc.createElement("FIELD");
		element.setAttribute("position", "3");
		MetaData field = MetaDataFactory.createMetaData(element);
		assertEquals("3", field.toXMLNode(doc, null).getAttribute("position"));
	}
}
