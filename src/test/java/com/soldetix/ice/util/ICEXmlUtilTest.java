/*
 * Parses small documents with ICEXmlUtil and checks a serialization round trip, error reporting
 * from the output stream and a tag lookup given an attribute path.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Paths and serialization of ICEXmlUtil.
 */
public class ICEXmlUtilTest {

  @Test
  public void characterBeyondSixteenBitsIsSerializedSoItParsesBack() throws Exception {
    // The two chars form one surrogate pair for a code point above U+FFFF, and the test passes
    // only if serialization writes it so that parsing rebuilds the same pair.
    Document doc = ICEXmlUtil.createXmlDocument("<NOTE>smile \uD83D\uDE00</NOTE>", false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ICEXmlUtil.serialize(doc, out);
    Document back = ICEXmlUtil.createXmlDocument(out.toString("UTF-8"), false);
    assertEquals("smile \uD83D\uDE00", back.getDocumentElement().getTextContent());
  }

  @Test(expected = TransformerException.class)
  public void failedWriteIsReported() throws Exception {
    Document doc = ICEXmlUtil.createXmlDocument("<NOTE>text</NOTE>", false);
    // Every byte write throws, so serialize must report the failure as a TransformerException
    // rather than finish normally.
    ICEXmlUtil.serialize(doc, new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    });
  }

  @Test
  public void pathToAnAttributeGivesNoTagValue() throws Exception {
    Document doc = ICEXmlUtil.createXmlDocument("<BOOK><TITLE lang=\"eng\">Moby Dick</TITLE></BOOK>", false);
    assertNull(ICEXmlUtil.getSpecificTagValue(doc, "TITLE/@lang"));
  }
}
