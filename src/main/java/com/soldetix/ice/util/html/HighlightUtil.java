/*
 * Turns plain text into HTML-safe markup, optionally wrapping character ranges in caller-supplied
 * open and close tags. highlight cuts the raw source at the given offsets and XHTML-encodes each
 * piece with FreeMarker's StringUtil.XHTMLEnc. It then passes each piece through escapeCodePoints,
 * so offsets refer to the unencoded text. When the offset list is blank, unusable or fails to
 * parse, the whole text comes back encoded with no tags.
 */
package com.soldetix.ice.util.html;

import freemarker.template.utility.StringUtil;

public class HighlightUtil {

    /**
     * Returns "" for null. Code points below 127 are copied unchanged, while 127 and above become
     * decimal references; for example, "é" (233) gives "&#233;".
     */
    public static String escapeCodePoints(String strToEscape){

        if (strToEscape == null) {
            return "";
        }
        StringBuilder escapedStr = new StringBuilder();
        int i = 0;
        int cpCount = strToEscape.length();
        int cp;
        while (i < cpCount) {
            cp = strToEscape.codePointAt(i);
            // Steps by code point, so a surrogate pair becomes one reference. For example,
            // U+1000E5 gives "&#1049829;", not two half-escapes.
            i += Character.charCount(cp);
            
            if ( cp < 127 ) {
                escapedStr.append((char) cp);
            } else {
                escapedStr.append("&#").append(cp).append(';');
            }
        }
        return escapedStr.toString();
        
        
    }
    /**
     * highlightIndexes holds semicolon-separated "start,end" pairs of char offsets, which must
     * ascend without overlapping. A pair that reaches back before the previous end makes substring
     * throw, and the catch then drops all highlighting.
     */
    public static String highlight(String strSource, String highlightIndexes, String openHLTag, String closeHLTag ) {

        if ((highlightIndexes ==null) || (highlightIndexes.trim().length() == 0)) {
            return escapeCodePoints(StringUtil.XHTMLEnc(strSource));
        }

        StringBuilder result = new StringBuilder();
        String[] indexes = highlightIndexes.split(";");

        // A string made only of semicolons, such as ";;", splits to an empty array.
        if (indexes.length == 0) {
            return escapeCodePoints(StringUtil.XHTMLEnc(strSource));
        }

        int currIndex = 0;
        int strLength = strSource.length();

        for (String nextHighlight : indexes) {
            try {
                String[] limits = nextHighlight.split(",");
                if (limits.length < 2) {
                    continue;
                }

                int start = Integer.valueOf(limits[0].trim());
                if (start > strLength) break; //Avoid index out of bounds
                int end = Integer.valueOf(limits[1].trim());
                // With "&This is a <nice> short title" and "1,4;10,14;21,26", the output starts
                // "&amp;<B>Thi</B>s is a<B> &lt;ni</B>".
                result.append(escapeCodePoints(StringUtil.XHTMLEnc(strSource.substring(currIndex, start)))); //Append raw non-highlighted part between last position and beginning of highlight

                result.append(openHLTag); //Open highlight
                if (end > strLength) end = strLength; //Avoid index out of bounds
                result.append( escapeCodePoints(StringUtil.XHTMLEnc(strSource.substring(start, end)))); //Append highlighted text

                result.append(closeHLTag); //Close highlight

                currIndex = end;
                
                // Once a range reaches the end of the text, any later pairs are ignored.
                if (end == strLength) break;
            } catch (Exception ex) {
                return escapeCodePoints(StringUtil.XHTMLEnc(strSource)); //Fallback in case of problems with the indexes
            }
        }
        
        //If nothing was parsed don't highlight
        if (result.length() == 0) {
            return escapeCodePoints(StringUtil.XHTMLEnc(strSource));
        }

        result.append( escapeCodePoints(StringUtil.XHTMLEnc(strSource.substring(currIndex)))); //Append the rest of the text

        return result.toString();
    }

    public static void main(String [] args){

        String str = "0123\udbc0\udce5abc";
        
        System.out.println(escapeCodePoints(str));

        System.out.println(HighlightUtil.highlight(str,"4, 6", "<b>", "</b>"));

        System.out.println(HighlightUtil.highlight("this is ar\u0207t  for people","8,12", "<b>","</b>"));

        System.out.println(HighlightUtil.highlight("this is ar\u0207t  for people","", "<b>", "</b>"));
		String strSource1 = "&This is a <nice> short title";
		String list1 = "1,4;10,14;21,26";
        String list2 = "0,4;4,14;29,35";
        String list3 = "35,40";
        System.out.println("value initial:"+strSource1);
		System.out.println("value modified:"+HighlightUtil.highlight(strSource1,list1, "<B>","</B>"));
        System.out.println("value modified:"+HighlightUtil.highlight(strSource1,list2, "<B>","</B>"));
        // Start 35 lies past the 29-char text, so the loop stops with nothing added and the text
        // comes back unhighlighted.
        System.out.println("value modified:"+HighlightUtil.highlight(strSource1,list3, "<B>","</B>"));

        String iniStr = "Water is a transparent fluid ";
        // The text is 29 chars long, so end 300 is clamped to 29 and "luid " is wrapped.
        System.out.println(HighlightUtil.highlight(iniStr, "24,300", "<B>", "</B>"));

    }
}
