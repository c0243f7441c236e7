/*
 * Converts text to and from XML-safe form. The two escape entry points share one loop that
 * replaces the five special characters and, for escapeEntities, writes each character above 0x7F
 * as a decimal reference. The two unescape entry points share one scanner that turns those
 * entities back into characters, and for unescapeEntities also decimal and hex references. Null
 * gives null in both directions.
 */
package com.soldetix.muse.factory.infobase.util;

/**
 * Escaping of text put into XML and the reverse.
 */
public class XmlUtil
{
    /**
     * Replaces the XML special characters (&amp; &lt; &gt; &quot; &apos;) with their entities.
     */
    public static String escape(String text)
    {
        return escape(text, false);
    }

    /**
     * Replaces the XML special characters with their entities and every character outside ASCII
     * with a numeric character reference.
     */
    public static String escapeEntities(String text)
    {
        return escape(text, true);
    }

    /**
     * In entity mode a non-ASCII char is read as a full code point, so "é" gives "&#233;" and a
     * surrogate pair becomes one reference, with the loop skipping its second char.
     */
    private static String escape(String text, boolean nonAscii)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (nonAscii && c > 0x7f)
                    {
                        int codePoint = text.codePointAt(i);
                        sb.append("&#").append(codePoint).append(';');
                        i += Character.charCount(codePoint) - 1;
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the entities of the XML special characters with the characters.
     */
    public static String unescape(String text)
    {
        return unescape(text, false);
    }

    /**
     * Replaces the entities of the XML special characters and the numeric character references
     * (&amp;#233; &amp;#xE9;) with the characters.
     */
    public static String unescapeEntities(String text)
    {
        return unescape(text, true);
    }

    private static String unescape(String text, boolean numeric)
    {
        // Text with no '&' is returned as the same instance, untouched.
        if (text == null || text.indexOf('&') < 0)
        {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            // Only an '&' followed within ten chars by ';' is tried as an entity. Any other char,
            // including an '&' with no closing ';', is copied as is.
            int end = c == '&' ? text.indexOf(';', i) : -1;
            if (end > i && end - i <= 10)
            {
                String entity = text.substring(i + 1, end);
                String value = null;
                if (entity.equals("amp")) value = "&";
                else if (entity.equals("lt")) value = "<";
                else if (entity.equals("gt")) value = ">";
                else if (entity.equals("quot")) value = "\"";
                else if (entity.equals("apos")) value = "'";
                else if (numeric && entity.startsWith("#") && entity.length() > 1)
                {
                    try
                    {
                        // "#xE9" and "#XE9" are read as hex and "#233" as decimal, and each gives
                        // é. A bad number, or a code point Character.toChars rejects, leaves value
                        // null, so the text stays literal.
                        int codePoint = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
                                ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                        value = new String(Character.toChars(codePoint));
                    }
                    catch (IllegalArgumentException e)
                    {
                        value = null;
                    }
                }
                if (value != null)
                {
                    sb.append(value);
                    // Jumping past ';' means output is never scanned again, so "&amp;lt;" becomes
                    // "&lt;", not "<".
                    i = end + 1;
                    continue;
                }
            }
            // An unknown entity such as "&nbsp;" is kept: its '&' is copied here and the rest
            // follows char by char.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
