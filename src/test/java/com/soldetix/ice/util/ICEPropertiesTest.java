/*
 * Parses a semicolon-separated property string with non-ASCII letters and reads raw values back by
 * their accented names, checking that no character is altered or dropped.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Property strings (name=value;...) as user profiles carry them.
 */
public class ICEPropertiesTest {

  @Test
  public void accentedLettersStayInNamesAndValues() throws Exception {
    ICEProperties properties = new ICEProperties("CITY=Z\u00fcrich;R\u00c9GION=\u00cele-de-France");
    assertEquals("Z\u00fcrich", properties.getRawValue("CITY"));
    assertEquals("\u00cele-de-France", properties.getRawValue("R\u00c9GION"));
  }
}
