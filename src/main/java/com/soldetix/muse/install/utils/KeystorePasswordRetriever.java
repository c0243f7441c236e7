/*
 * Returns a fixed password string and ignores both the keystore URL and the properties-file
 * arguments.
 */
package com.soldetix.muse.install.utils;

import java.net.URL;

public class KeystorePasswordRetriever{
  public static String getPass(URL keystoreURL, String propertiesFile){
    return "changeit";
  }
}
