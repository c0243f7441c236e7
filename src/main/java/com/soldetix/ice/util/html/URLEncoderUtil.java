package com.soldetix.ice.util.html;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes parameter names and values (application/x-www-form-urlencoded, UTF-8), so they
 * can be joined with '=' and ',' and split again safely.
 */
public class URLEncoderUtil
{
    /**
     * The constructor is private, so the class is used only through its static method.
     */
    private URLEncoderUtil()
    {
    }

    /**
     * Encodes the text in UTF-8; null gives null.
     */
    public static String encode(String text)
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            // Spaces become '+', and '=' and ',' become %3D and %2C. For example "a b=c,d" gives
            // "a+b%3Dc%2Cd".
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
