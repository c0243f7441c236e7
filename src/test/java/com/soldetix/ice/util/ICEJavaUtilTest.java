package com.soldetix.ice.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Java version check that the server, the proxy and their tools run at start-up.
 */
public class ICEJavaUtilTest {

  @Test
  public void versionOfJustTheMajorNumberPassesTheCheck() {
    // Saved so that the other tests in the same JVM see the real version again.
    String saved = System.getProperty("java.version");
    // a release build of a recent JVM reports only its major number
    System.setProperty("java.version", "21");
    try {
      // "21" has no dot and no minor part, yet it must still compare as newer than 1.8.
      assertTrue(ICEJavaUtil.checkMinJavaVersion("1.8"));
    } finally {
      System.setProperty("java.version", saved);
    }
  }
}
