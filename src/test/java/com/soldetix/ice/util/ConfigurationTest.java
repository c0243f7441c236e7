/*
 * Reads a small XML text and a properties-style text through ICEConfigurationFactory and checks
 * which ${...} references each kind of lookup replaces. Two system properties are set before all
 * tests and cleared after them, and every expected path depends on their values.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Configuration files read through ICEConfigurationFactory, with ${VAR} resolved from the
 * configuration's properties first and the system properties after.
 */
public class ConfigurationTest {

  /**
   * Each reference uses one lookup source: ICEUTIL_TEST_HOME only in system properties, box in
   * both, secure only in the test's properties, nosuch nowhere.
   */
  private static final String XML = "<ICE>"
      + "<WORKROOM>${ICEUTIL_TEST_HOME}/workroom</WORKROOM>"
      + "<MAILBOX>${box}/in</MAILBOX>"
      + "<PORT secure=\"${secure}\">2504</PORT>"
      + "<LOGGER><LOG>${nosuch}/ice.log</LOG></LOGGER>"
      + "</ICE>";

  @BeforeClass
  public static void home() {
    // The first test gives box a second value in its properties, so MAILBOX shows which source
    // wins.
    System.setProperty("ICEUTIL_TEST_HOME", "/srv/ice");
    System.setProperty("box", "/from/system");
  }

  @AfterClass
  public static void clear() {
    System.clearProperty("ICEUTIL_TEST_HOME");
    System.clearProperty("box");
  }

  private static ICEConfiguration load(String className, String text) throws Exception {
    // A null class name takes the factory's default kind, which these tests load with XML text.
    ICEConfiguration configuration = className == null
        ? ICEConfigurationFactory.makeConfiguration() : ICEConfigurationFactory.makeConfiguration(className);
    configuration.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    return configuration;
  }

  @Test
  public void xmlValuesResolvePropertiesBeforeSystemProperties() throws Exception {
    ICEConfiguration configuration = load(null, XML);
    ICEProperties properties = new ICEProperties();
    properties.setValue("box", "/from/properties");
    properties.setValue("secure", "true");
    configuration.setProperties(properties);

    assertEquals("/srv/ice/workroom", configuration.getValue("WORKROOM"));
    assertEquals("/from/properties/in", configuration.getValue("MAILBOX"));
    assertEquals("${box}/in", configuration.getRawValue("MAILBOX"));
    assertEquals("true", configuration.getAttributeValue("PORT", "secure"));
    // an unknown variable is left as written
    assertEquals("${nosuch}/ice.log", configuration.getValueBySelector("LOGGER/LOG", null));
    // A missing element falls back to the given default, which getRawValue returns unresolved and
    // getValue resolves.
    assertEquals("${ICEUTIL_TEST_HOME}/profiles", configuration.getRawValue("PROFILES", "${ICEUTIL_TEST_HOME}/profiles"));
    assertEquals("/srv/ice/profiles", configuration.getValue("PROFILES", "${ICEUTIL_TEST_HOME}/profiles"));
    assertNull(configuration.getAttributeValue("PORT", "missing"));
  }

  @Test
  public void xmlWithoutPropertiesUsesSystemPropertiesOnly() throws Exception {
    assertEquals("/from/system/in", load(null, XML).getValue("MAILBOX"));
  }

  @Test
  public void propertiesFileTakesAttributesAsDottedKeys() throws Exception {
    // An attribute is written as element.attribute, so PORT.secure is what
    // getAttributeValue("PORT", "secure") reads.
    ICEConfiguration configuration = load("com.soldetix.ice.util.configuration.ICEPropertiesConfiguration",
        "WORKROOM=${ICEUTIL_TEST_HOME}/workroom\nPORT.secure=${box}\n");
    assertEquals("/srv/ice/workroom", configuration.getValue("WORKROOM"));
    assertEquals("/from/system", configuration.getAttributeValue("PORT", "secure"));
    assertEquals("/srv/ice/workroom", configuration.getValueBySelector("WORKROOM", null));
  }

  @Test(expected = ClassCastException.class)
  public void factoryRefusesAClassThatIsNoConfiguration() throws Exception {
    // A class that is not an ICEConfiguration ends in ClassCastException instead of a returned
    // object.
    ICEConfigurationFactory.makeConfiguration("java.lang.Object");
  }

  @Test
  public void resolveVariablesLeavesUnclosedAndRawReferences() {
    ICEProperties properties = new ICEProperties();
    properties.setValue("a", "${ICEUTIL_TEST_HOME}/a");
    // Without a closing brace the text is no reference and stays as it is.
    assertEquals("x${ICEUTIL_TEST_HOME", ICEConfiguration.resolveVariables("x${ICEUTIL_TEST_HOME"));
    // without system lookup, values come raw from the properties
    assertEquals("${ICEUTIL_TEST_HOME}/a/b", ICEConfiguration.resolveVariables("${a}/b", properties, false));
    // With system lookup on, the value taken from the properties is resolved again: ${a} gives
    // ${ICEUTIL_TEST_HOME}/a, which becomes /srv/ice/a.
    assertEquals("/srv/ice/a/b", ICEConfiguration.resolveVariables("${a}/b", properties, true));
    // The last two arguments replace the brace delimiters, so $(NAME) is read as a reference; the
    // properties may be null here.
    assertEquals("[/srv/ice]", ICEConfiguration.resolveVariables("[$(ICEUTIL_TEST_HOME)]", null, true, "(", ")"));
  }
}
