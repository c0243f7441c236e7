package com.soldetix.muse.proxy.authentication;

/**
 * All encryption technics, which are supported by the proxy server are in this class.
 */
public enum Encryption {

  /**
   * The empty name matches null or empty input, so missing settings resolve to NONE.
   */
  NONE(""),
  SHA1("SHA1"),
  MD5("MD5"),
  SHA256("SHA-256"),
  SHA384("SHA-384"),
  SHA512("SHA-512");
  
  private final String algorithm;
  
  /**
   * Returns true if e is the algorithm name of this encryption, false otherwise
   * 
   * @param someAlgorithm the algorithm name
   * @return true if is correct, false otherwise
   */
  public boolean equalsAlgorithm(String someAlgorithm) {
    if (someAlgorithm == null) {
      someAlgorithm = "";
    }
    return algorithm.equals(someAlgorithm);
  }

  private Encryption(String algorithm) {
    this.algorithm = algorithm;
  }
  
  /**
   * Returns the Encryption enum that is used by the given String.
   * 
   * @param encryptionString the String that defines the encryption
   * @return the Encryption enum used
   */
  public static Encryption stringToEncryption(String encryptionString) {
    // Unknown names also fall back to NONE; matching is exact and case-sensitive, so "sha1" gives
    // NONE.
    Encryption encryption = Encryption.NONE;
    for (Encryption enc : Encryption.values()) {
      if (enc.equalsAlgorithm(encryptionString)) {
        encryption = enc;
        break;
      }
    }
    return encryption;
  }
  
  /**
   * Returns the algorithm name, such as "SHA-256", not the constant name.
   */
  public String toString() {
    return algorithm;
  }
}
