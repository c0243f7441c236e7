package com.soldetix.ice.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.Crypt;

/**
 * Unix crypt(3), as used for LDAP {CRYPT} passwords: the traditional DES form (two-character
 * salt) and the "$1$", "$5$" and "$6$" forms, chosen by the salt.
 */
public class ICECrypt
{
    /**
     * Hashes the password with the salt taken from the start of <code>salt</code>, which may be a
     * whole earlier hash; hashing a password with its own stored hash gives that hash back.
     * @param password the clear text password bytes
     * @param salt the salt, or an earlier hash to take the salt from
     * @return the hash, in the same form as the salt
     */
    public byte[] crypt(byte[] password, byte[] salt)
    {
        // ISO-8859-1 maps each byte to one char and back, so the salt bytes and the returned hash
        // survive the round trip unchanged.
        String saltText = new String(salt, StandardCharsets.ISO_8859_1);
        return Crypt.crypt(password, saltText).getBytes(StandardCharsets.ISO_8859_1);
    }
}
