package com.soldetix.ice.util.charsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ANSEL to Unicode and back, with a map under ${ICE_HOME}/encodings.
 */
public class ICEANSELTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void spacingModifierLettersKeepTheirPlace() throws Exception {
    // The map is looked up under ICE_HOME/encodings, so the folder must carry exactly this name.
    File encodings = folder.newFolder("encodings");
    // ayn and alif are spacing letters, the acute a combining mark
    Files.write(new File(encodings, ICEANSEL.ANSEL_UNICODE_FILE_NAME).toPath(),
        "B0=02BB\nAE=02BC\nE2=0301\n".getBytes(StandardCharsets.ISO_8859_1));
    // ICE_HOME is a JVM-wide property, so the old value is kept and put back in the finally block;
    // otherwise later tests in the same JVM would read this temporary folder.
    String saved = System.getProperty("ICE_HOME");
    System.setProperty("ICE_HOME", folder.getRoot().getPath());
    try {
      // The spacing letter must stay where it stands in the bytes and not be moved around its
      // neighbour the way a combining mark would be.
      assertEquals("Ka\u02BBbah", ICEANSEL.toUnicode(new byte[] {'K', 'a', (byte) 0xB0, 'b', 'a', 'h'}));
      assertArrayEquals(new byte[] {'Q', 'u', 'r', (byte) 0xAE, 'a', 'n'}, ICEANSEL.toBytes("Qur\u02BCan"));
    } finally {
      if (saved == null) {
        System.clearProperty("ICE_HOME");
      } else {
        System.setProperty("ICE_HOME", saved);
      }
    }
  }
}
