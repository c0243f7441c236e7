/*
 * Tests a URL file part against a regular expression; a null URL file, a null or empty pattern, or
 * a pattern that cannot compile yields false.
 */
package com.soldetix.muse.proxy.handler.mapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLPatternMatcher {

    public static boolean matchURLFilePattern(String urlFile, String pattern) {

        if (pattern==null || pattern.length()==0) {
            return false;
        }

        if (urlFile==null) {
            return false;
        }

        Pattern compiledPattern = null;
        Matcher matcher         = null;

        try {

            // The escaped quotes become literal quote characters around the given pattern, and
            // they are matched against the quoted URL file.
            compiledPattern = Pattern.compile("\\\"" + pattern + "\\\"");

            matcher = compiledPattern.matcher("\"" + urlFile + "\"");

            return matcher.matches();

        } catch (Exception ignore) {
            return false;
        }
    }
}
