package com.soldetix.ice.util.sip2;

/**
 * Abstract class used for imlementation encryption of UID. <br>
 * Each concret class should overwrite the encryptUID method providing the encription algorithm
 * and pass its algorithm ID to the constructor.
 */

public abstract class SIPUIDEncryptor{
  /**
   * The ID is fixed at construction and cannot be changed later. Callers read it through
   * getUIDEncryptAlgorithmID.
   */
  private byte algorithmID;
  
  public SIPUIDEncryptor(byte algorithmID){
    this.algorithmID = algorithmID;
  }
  
  public byte getUIDEncryptAlgorithmID(){
    return algorithmID;
  }
  
  /**
   * encrypts the input using an aldorithm for which the ID is specified by the constructor
   * @param UID the string to be encrypted
   * @return the encrypted UID
   */
  public abstract String encryptUID(String UID);
 
}
