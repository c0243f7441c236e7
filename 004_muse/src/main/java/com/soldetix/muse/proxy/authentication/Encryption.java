package com.soldetix.muse.proxy.authentication;

/**
 * <p>
 * Encryption specifies the algorithm used for encrypt the passwords.
 * </p>  
 *
 */
public enum Encryption {
    
    /**
     * Do not encrypt.
     */
    NONE,
    
    /**
     * Encrypt using the SHA-1 algorithm.
     */
    SHA1,
    
    /**
     * Encrypt using the MD5 algorithm.
     */
    MD5
}
