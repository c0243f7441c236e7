/*
 * Converts between Unicode strings and a byte form produced by rewriting ISO-8859-7 bytes with
 * substitution tables. Each of the two tables is a list of byte patterns paired with replacement
 * bytes, loaded lazily from a file the first time the matching direction is used. toBytes encodes
 * the string as ISO-8859-7 and rewrites it with one table, while toUnicode rewrites the input with
 * the other table and decodes the result as ISO-8859-7. Both share the same scan: at each position
 * the first listed pattern that matches is replaced and skipped, and otherwise one byte passes
 * through unchanged.
 */
package com.soldetix.ice.util.charsets;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This utility has as purpose conversion greek unicode or iso88597 advance to byte array using iso88597Map or advanceMap
 * and also to convert byte array to string(unicode or iso88597)
 *
 *
 */
public class ICEISO88597Advance {
    /**
     * ISO-8859-7 to Advance map
     */
    public static final String ISO_MAP_FILE_NAME="ISO-8859-72Advance.map";

    /**
     * Advance to ISO-8859-7 map
     */
    public static final String ADVANCE_MAP_FILE_NAME="Advance2ISO-8859-7.map";

    /**
     * used for advanceMap patterns
     */
    static Vector advanceMapPattern=null;

    /**
     * used for advanceMap values
     */
    static Vector advanceMapValues=null;

    /**
     * used for iso88597Map pattern
     */
    static Vector iso88597MapPattern=null;

    /**
     * used for iso88597Map values
     */
    static Vector iso88597MapValues=null;


    /**
     * This method encodes the string as ISO-8859-7 and replaces the byte patterns found in the iso88597Map
     * with their mapped values. Bytes matching no pattern are copied unchanged.
     * @param str String
     * @return byte array with the mapped patterns replaced
     */
    public static byte[] toBytes(String str){
        // The table loads only while it is missing. On failure the pattern vector is reset to
        // null, so the next call loads it again.
        if (iso88597MapPattern==null || iso88597MapValues==null){
            BufferedReader input = null;

            try{                                
                try{
                    // A file under the configured ICE_HOME encodings folder is tried first. Only
                    // when it is not found is the class-path root searched.
                    input = new BufferedReader(new InputStreamReader(new FileInputStream(ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+ISO_MAP_FILE_NAME))));
                } catch (FileNotFoundException e) {                    
                    input = new BufferedReader(new InputStreamReader(ICEISO88597Advance.class.getResourceAsStream("/"+ISO_MAP_FILE_NAME)));                                                                       
                }

                iso88597MapPattern = new Vector();
                iso88597MapValues = new Vector();

                String line = null;

                // Each line holds two whitespace-separated fields, each a comma-separated list of
                // decimal byte values: the pattern to find and the bytes that replace it. For
                // example, "10,20 30" replaces the pair 10,20 with the single byte 30.
                while ( (line = input.readLine())!=null){
                    StringTokenizer pairTokenizer = new StringTokenizer(line," \t");

                    String first = pairTokenizer.nextToken();
                    String last = pairTokenizer.nextToken();

                    StringTokenizer st = new StringTokenizer(first, ",");

                    byte[] bytePattern = new byte[st.countTokens()];
                    int i = 0;
                    while (st.hasMoreTokens()){
                        // Short.parseShort accepts values up to 255, and the cast keeps the low
                        // eight bits, e.g. 225 becomes byte -31.
                        bytePattern[i++]=(byte)Short.parseShort(st.nextToken());
                    }                    

                    st = new StringTokenizer(last, ",");
                    byte[] valuePattern = new byte[st.countTokens()];
                    i = 0;
                    while (st.hasMoreTokens()){
                        valuePattern[i++]=(byte)Short.parseShort(st.nextToken());
                    }

                    iso88597MapPattern.add(bytePattern);
                    iso88597MapValues.add(valuePattern);
                }
            }catch(Exception e){e.printStackTrace(); iso88597MapPattern = null; return new byte[0];}
            finally{
                if(input!=null){
                    try{input.close();}catch(IOException e){}
                }
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] strBytes = null;
        try{
            // Characters are encoded first, so patterns are matched against ISO-8859-7 bytes, not
            // against chars.
            strBytes = str.getBytes("ISO-8859-7");
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            return new byte[0];
        }

        int index = 0;
        while (index < strBytes.length){
            int i = 0;

            byte[] valuesArray = new byte[0];
            int patternLength = 1;

            // Patterns are tried in file order, and the first one that matches at index wins even
            // if a longer one would also match. Patterns longer than the remaining bytes are
            // skipped.
            while (i<iso88597MapPattern.size()){
                byte[] match=(byte[])iso88597MapPattern.elementAt(i);
                byte[] temp = new byte[match.length];

                if ((index + match.length)>strBytes.length){
                    i++;
                    continue;
                }

                System.arraycopy(strBytes, index, temp, 0, temp.length);

                if (!equals(match, temp)){
                    // Until a pattern matches, the output for this position is the current byte
                    // alone, so unmatched bytes pass through unchanged.
                    valuesArray = new byte[1];
                    valuesArray[0]=strBytes[index];

                    i++;
                    continue;
                }else{
                    patternLength = match.length;
                    valuesArray = (byte[])iso88597MapValues.elementAt(i);
                    break;
                }
            }

            try{
                baos.write(valuesArray);
            }catch(IOException ex){
                ex.printStackTrace();
                return new byte[0];
            }

            // Moves past the matched pattern, or past one byte when none matched.
            index = index + patternLength;
        }

        return baos.toByteArray();
    }    

    /**
     * This method compares two byte arrays
     */
    private static boolean equals(byte[] a, byte[] b){
        // Arrays of different lengths never match, and otherwise every position is compared.
        if (a.length!=b.length) return false;
        for (int i=0; i<a.length; i++)
            if (a[i]!=b[i]) return false;

        return true;
    }

    /**
     * This method converts an Advance byte array to a unicode string, replacing the byte patterns found
     * in the advanceMap and decoding the result as ISO-8859-7
     * @param b byte array
     * @return String
     */
    public static String toUnicode(byte[] b){        
        // Loads the reverse table the same way, from ADVANCE_MAP_FILE_NAME.
        if (advanceMapPattern==null || advanceMapValues==null){
            BufferedReader input = null;

            try{
                try{
                    input = new BufferedReader(new InputStreamReader(new FileInputStream(ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+ADVANCE_MAP_FILE_NAME))));
                } catch (FileNotFoundException e) {                    
                    input = new BufferedReader(new InputStreamReader(ICEISO88597Advance.class.getResourceAsStream("/"+ADVANCE_MAP_FILE_NAME)));                                                                       
                }
                
                advanceMapPattern = new Vector();
                advanceMapValues = new Vector();

                String line = null;

                while ( (line = input.readLine())!=null){
                    StringTokenizer pairTokenizer = new StringTokenizer(line," \t");

                    String first = pairTokenizer.nextToken();
                    String last = pairTokenizer.nextToken();

                    StringTokenizer st = new StringTokenizer(first, ",");

                    byte[] bytePattern = new byte[st.countTokens()];
                    int i = 0;
                    while (st.hasMoreTokens()){
                        bytePattern[i++]=(byte)Short.parseShort(st.nextToken());
                    }

                    st = new StringTokenizer(last, ",");
                    byte[] valuePattern = new byte[st.countTokens()];
                    i = 0;
                    while (st.hasMoreTokens()){
                        valuePattern[i++]=(byte)Short.parseShort(st.nextToken());
                    }

                    advanceMapPattern.add(bytePattern);
                    advanceMapValues.add(valuePattern);
                }
            }catch(Exception e){e.printStackTrace(); advanceMapPattern = null; return "";}
            finally{
                if(input!=null){
                    try{input.close();}catch(IOException e){}
                }
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int index = 0;
        while (index < b.length){
            int i = 0;

            byte[] valuesArray = new byte[0];
            int patternLength = 1;

            // Same first-match scan as toBytes, but over the input bytes directly.
            while (i<advanceMapPattern.size()){
                byte[] match=(byte[])advanceMapPattern.elementAt(i);
                byte[] temp = new byte[match.length];

                if ((index + match.length)>b.length){
                    i++;
                    continue;
                }

                System.arraycopy(b, index, temp, 0, temp.length);

                if (!equals(match, temp)){
                    // The one-byte holder is created once per position and then only overwritten
                    // for each pattern that fails.
                    if (valuesArray.length < 1){
                        valuesArray = new byte[1];
                    }
                    valuesArray[0]=b[index];

                    i++;
                    continue;
                }else{
                    patternLength = match.length;
                    valuesArray = (byte[])advanceMapValues.elementAt(i);
                    break;
                }
            }

            try{
                baos.write(valuesArray);
            }catch(IOException ex){
                ex.printStackTrace();
                return "";
            }

            index = index + patternLength;
        }

        String encodedString = null;
        try{
            // The rewritten bytes are decoded as ISO-8859-7 to form the result.
            encodedString = new String(baos.toByteArray(), "ISO-8859-7");        
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            return "";
        }

        return encodedString;
    }

    /**
     * Just for test
     */
    public static void main(String args[]){
        // Prints eight sample bytes as unsigned values and decodes them. It then re-encodes the
        // decoded string and prints those bytes the same way, so the round trip can be compared.
        new ICEISO88597Advance();

        byte[] ttt = new byte[8];

        ttt[0] = (byte)162;
        ttt[1] = (byte)225;
        ttt[2] = (byte)193;
        ttt[3] = (byte)162;
        ttt[4] = (byte)234;
        ttt[5] = (byte)50;
        ttt[6] = (byte)162;
        ttt[7] = (byte)234;

        for (int i=0; i<ttt.length; i++){
            if (ttt[i]<0)
                System.out.print(256 + ttt[i] + " ");
            else
                System.out.print(ttt[i] + " ");
        }
        System.out.println("");

        new String(ttt);
        toUnicode(ttt);
        byte[] b1 = toBytes(toUnicode(ttt));

        for (int i=0; i<b1.length; i++){
            if (b1[i]<0)
                System.out.print(256 + b1[i] + " ");
            else
                System.out.print(b1[i] + " ");
        }
    }
}
