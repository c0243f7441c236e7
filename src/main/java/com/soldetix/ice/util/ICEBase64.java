package com.soldetix.ice.util;

import java.util.Base64;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet), as used for HTTP Basic credentials,
 * serial numbers, certificates and serialized status objects.
 */
public class ICEBase64
{
    /**
     * Only static methods, so no instance is ever made.
     */
    private ICEBase64()
    {
    }

    /**
     * Encodes the bytes on a single line, without line breaks.
     * @param data the bytes to encode
     * @return the Base64 text
     */
    public static String encode(byte[] data)
    {
        // The basic encoder never adds line breaks; decode below accepts text with or without
        // them.
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text. Line breaks and other characters outside the alphabet are skipped,
     * so wrapped text decodes too.
     * @param data the Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode(String data)
    {
        return Base64.getMimeDecoder().decode(data);
    }
}
