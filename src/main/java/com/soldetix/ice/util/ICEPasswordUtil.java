package com.soldetix.ice.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Password helpers: message digests of passwords (MD5, SHA...), DES/DESede encryption of
 * parameters, and hexadecimal conversion.
 */
public class ICEPasswordUtil
{
    private ICEPasswordUtil()
    {
    }

    /**
     * Digests the UTF-8 bytes of the password with the given algorithm.
     * @param password the clear text password
     * @param algorithm a MessageDigest algorithm, e.g. "MD5", "SHA", "SHA-256"
     * @param base64 true to return the Base64 text of the digest (as bytes), false for the raw digest
     * @return the digest
     */
    public static byte[] encode(String password, String algorithm, boolean base64)
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // The password is always read as UTF-8, so the digest does not depend on the platform
        // charset. A null password throws NullPointerException.
        byte[] digest = md.digest(password.getBytes("UTF-8"));
        if (base64)
        {
            // Base64 text uses only ASCII characters, so each character becomes one byte here.
            return ICEBase64.encode(digest).getBytes("UTF-8");
        }
        return digest;
    }

    /**
     * Digests the password like {@link #encode(String, String, boolean)} and returns the
     * digest as text: Base64 when base64 is true, otherwise hexadecimal.
     */
    public static String encodeToString(String password, String algorithm, boolean base64)
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        byte[] digest = encode(password, algorithm, base64);
        // The Base64 branch turns those ASCII bytes back into text. The hex branch works on the
        // raw digest, so a 16-byte MD5 digest gives 32 hex digits.
        return base64 ? new String(digest, "UTF-8") : toHex(digest);
    }

    /**
     * Encrypts the text with DES or DESede (ECB, PKCS5 padding).
     * @param algorithm "DES" (key of at least 8 characters) or "DESede" (at least 24 characters)
     * @param key the key text; only the first 8 or 24 bytes are used
     * @param text the clear text
     * @param charset the charset of the clear text bytes, e.g. "UTF-16BE"
     * @return the encrypted bytes
     */
    public static byte[] encrypt(String algorithm, String key, String text, String charset)
        throws GeneralSecurityException, UnsupportedEncodingException
    {
        Cipher cipher = Cipher.getInstance(algorithm);
        // The same algorithm name selects both the cipher and the key factory, so the key spec
        // must fit that name.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec(algorithm, key)));
        return cipher.doFinal(text.getBytes(charset));
    }

    /**
     * Decrypts bytes made by {@link #encrypt(String, String, String, String)}.
     * @return the clear text, read in the given charset
     */
    public static String decrypt(String algorithm, String key, byte[] data, String charset)
        throws GeneralSecurityException, UnsupportedEncodingException
    {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec(algorithm, key)));
        return new String(cipher.doFinal(data), charset);
    }

    private static KeySpec keySpec(String algorithm, String key) throws GeneralSecurityException, UnsupportedEncodingException
    {
        // DESKeySpec reads the first 8 bytes and DESedeKeySpec the first 24, and each throws
        // InvalidKeyException when given fewer. A non-ASCII character counts as 2 or 3 UTF-8
        // bytes. Any name other than "DESede" (in any case) gets a DES key.
        byte[] keyBytes = key.getBytes("UTF-8");
        if ("DESede".equalsIgnoreCase(algorithm))
        {
            return new DESedeKeySpec(keyBytes);
        }
        return new DESKeySpec(keyBytes);
    }

    /**
     * Returns the lower-case hexadecimal text of the bytes, two digits per byte.
     */
    public static String toHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++)
        {
            // The high nibble comes first. The mask drops the sign extension of negative bytes:
            // (byte) 0xAB is -85, -85 >> 4 is -6 (0xFFFFFFFA), and & 0xF gives 0xA, so the byte is
            // written as "ab".
            sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(data[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Converts hexadecimal text (two digits per byte, any case) back to bytes.
     * @throws NumberFormatException if the text has an odd length or a non-hex digit
     */
    public static byte[] hexToString(String hex)
    {
        // The loop reads digits in pairs, so an odd length is rejected before it starts. Empty
        // text gives an empty array.
        if (hex.length() % 2 != 0)
        {
            throw new NumberFormatException("Odd length of hexadecimal text.");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
            {
                throw new NumberFormatException("Not a hexadecimal digit in: " + hex);
            }
            // For example, "aB" gives high 10 and low 11, which is 0xAB, stored as -85.
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
