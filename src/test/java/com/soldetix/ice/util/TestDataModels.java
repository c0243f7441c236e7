package com.soldetix.ice.util;

import java.lang.reflect.Field;

/**
 * Puts the data models of the test resource data-models.xml (System, default, People) in place of
 * whatever MuseNamespaces instance the JVM holds (it keeps the first one loaded, e.g. by a server
 * test), and puts the previous one back afterwards.
 */
final class TestDataModels {

  /**
   * The instance this replaced. Only one replacement is held at a time, hence the synchronized
   * methods.
   */
  private static Object previous;

  private TestDataModels() {
  }

  private static Field instanceField() throws Exception {
    Field field = MuseNamespaces.class.getDeclaredField("instance");
    field.setAccessible(true);
    return field;
  }

  static synchronized void use() throws Exception {
    Field field = instanceField();
    previous = field.get(null);
    // The field is cleared so getInstance builds from the given document instead of returning the
    // instance it holds.
    field.set(null, null);
    MuseNamespaces.getInstance(ICEXmlUtil.createXmlDocument(
        TestDataModels.class.getResourceAsStream("data-models.xml"), false));
  }

  static synchronized void restore() throws Exception {
    // This puts back whatever was held before, including null.
    instanceField().set(null, previous);
    previous = null;
  }
}
