/*
 * Tests a file path against a regular expression and answers false instead of throwing for a null
 * path, a null or empty pattern, or a pattern that fails to compile.
 */
package com.soldetix.muse.proxy.handler.mapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilePatternMatcher {

    public static boolean matchFilePathPattern(String path, String pattern) {

        if (pattern==null || pattern.length()==0) {
            return false;
        }

        if (path==null) {
            return false;
        }

        Pattern compiledPattern = null;
        Matcher matcher         = null;

        try {

            // Both sides are wrapped in literal quote characters, so a pattern such as a.*txt must
            // span the whole path a/b.txt to match.
            compiledPattern = Pattern.compile("\\\"" + pattern + "\\\"");

            matcher = compiledPattern.matcher("\"" + path + "\"");

            return matcher.matches();

        } catch (Exception ignore) {
            return false;
        }
    }
}
