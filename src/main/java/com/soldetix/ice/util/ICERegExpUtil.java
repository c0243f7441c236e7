package com.soldetix.ice.util;

/**
 * Wildcard matching of names against patterns such as "*.net.example" or
 * "com.example.modules.*": '*' stands for any run of characters (also none), '?' for exactly
 * one character; every other character must match itself.
 */
public class ICERegExpUtil
{
    private ICERegExpUtil()
    {
    }

    /**
     * Tells whether the whole value matches the wildcard pattern. The match is case sensitive.
     * @param value the text to test
     * @param pattern the wildcard pattern
     * @return true if the value matches; false when either is null
     */
    public static boolean match(String value, String pattern)
    {
        if (value == null || pattern == null)
        {
            return false;
        }
        int v = 0;
        int p = 0;
        // position after the last '*' seen in the pattern, and the value position it stands at
        int starP = -1;
        int starV = 0;
        while (v < value.length())
        {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v)))
            {
                v++;
                p++;
            }
            else if (p < pattern.length() && pattern.charAt(p) == '*')
            {
                // The position after '*' is recorded. The '*' first matches nothing.
                starP = ++p;
                starV = v;
            }
            else if (starP != -1)
            {
                // let the last '*' take one more character and retry
                p = starP;
                // Only the last '*' is widened, one character at a time. Earlier stars never need
                // to take more, because the last '*' can already absorb any extra text.
                v = ++starV;
            }
            else
            {
                return false;
            }
        }
        // Trailing stars match an empty rest, so "ab" matches "ab**". An empty pattern matches
        // only an empty value.
        while (p < pattern.length() && pattern.charAt(p) == '*')
        {
            p++;
        }
        return p == pattern.length();
    }
}
