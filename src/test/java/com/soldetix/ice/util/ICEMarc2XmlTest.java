/*
 * Builds converters from a root element name, a DTD and a map file, converts raw MARC text or
 * readable lines, and looks for expected fragments in the UTF-8 output. The relative paths resolve
 * against the working directory.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldetix.ice.core.ICEException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MARC to XML with the DTD, map and record shipped under ice/tools/marc2xml.
 */
public class ICEMarc2XmlTest {

  private static final String DIR = "ice/tools/marc2xml/";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static ICEMarc2Xml converter() throws Exception {
    return new ICEMarc2Xml("book", DIR + "book.dtd", DIR + "book.xml");
  }

  @Test
  public void convertsARecordAndThenAnotherWithTheSameInstance() throws Exception {
    String marc = new String(Files.readAllBytes(Paths.get(DIR + "record.mrc")), StandardCharsets.UTF_8);
    ICEMarc2Xml converter = converter();
    String first = new String(converter.convert(marc), StandardCharsets.UTF_8);
    assertTrue(first, first.contains("<id>ocm00012345</id>"));
    assertTrue(first, first.contains("<author>") && first.contains("<name>Melville, Herman.</name>"));
    assertTrue(first, first.contains("<title lang=\"eng\">Moby Dick</title>"));
    assertTrue(first, first.contains("<subject>Whaling</subject>") && first.contains("<subject>Sea stories.</subject>"));
    // A second conversion with the same instance must yield identical text, so nothing kept from
    // the first record may change the next one.
    assertEquals(first, new String(converter.convert(marc), StandardCharsets.UTF_8));
  }

  @Test
  public void convertsTheReadableLineForm() throws Exception {
    // The 650 line carries i1=12 instead of the 1 used on the other lines, and its subfield text
    // must not reach the output.
    String xml = new String(converter().convert(new String[] {
        "001 rec-2", "245 i1=1i2=0$aTypee", "no tag here", "650 i1=12i2=0$aSkipped" }), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<id>rec-2</id>") && xml.contains("<title>Typee</title>"));
    assertTrue(xml, !xml.contains("Skipped"));
  }

  @Test(expected = ICEException.class)
  public void invalidMarcIsRefused() throws Exception {
    converter().convert("not a MARC record");
  }

  @Test(expected = ICEException.class)
  public void missingMapIsRefused() throws Exception {
    // The constructor already reads the map, so a missing map file fails at construction rather
    // than at conversion.
    new ICEMarc2Xml("book", DIR + "book.dtd", DIR + "none.xml");
  }

  @Test
  public void attributeRuleThatMakesItsElementKeepsTheRestOfTheLines() throws Exception {
    File map = folder.newFile("indicator.xml");
    // The 245.i1 rule names its element through of="title", so converting has to create title for
    // the attribute and still go on to the 650 line after it.
    Files.write(map.toPath(), ("<map>"
        + "<target marc=\"001\"><element name=\"id\">trim($)</element></target>"
        + "<target marc=\"245.i1\"><attribute name=\"lang\" of=\"title\">$</attribute></target>"
        + "<target marc=\"650.a\"><element name=\"subject\">$</element></target>"
        + "</map>").getBytes(StandardCharsets.UTF_8));
    String xml = new String(new ICEMarc2Xml("book", DIR + "book.dtd", map.getPath()).convert(new String[] {
        "001 rec-3", "245 i1=1i2=0$aTypee", "650 i1=1i2=0$aWhaling" }), StandardCharsets.UTF_8);
    // lang takes the indicator value itself, 1 from i1=1.
    assertTrue(xml, xml.contains("<title lang=\"1\"") && xml.contains("<subject>Whaling</subject>"));
  }
}
