package com.soldetix.ice.util.sip2;

/**
 * Abstract class used to create various encryptors.
 * It is used to encrypt PWD User password values in SIP messages.
 * 
 */
public abstract class SIPPWDEncryptor
{
    /** ID of the encryptor algorithm to be used by the current object */
    private byte algorithmID;
    
    /**
     * Creates a new password encryptor with the given algorithm ID.
	 */
    public SIPPWDEncryptor(byte algorithmID)
    {
        super();       
        // The ID is fixed for the life of the encryptor. SIPConfiguration treats 0 as meaning "not
        // encrypted" when no encryptor is present, so a subclass that passes 0 cannot be told
        // apart from that case by its ID alone.
        this.algorithmID = algorithmID;
    }

    /** 
    * Returns the ID of the encryptor algorithm
    * 
    * @return ID of the encryptor algorithm to be used by the current object
    */
    public byte getPWDEncryptAlgorithmID()
    {
        return algorithmID;
    }
    
	/**
	 * Encrypts a PWD password value using the current algorithm  
	 *    
	 * @return the encrypted value
	 * 
	 * @param userPwd ist the clear password value to be encrypted
	 */
    public abstract String encryptPwd(String userPwd);
}
