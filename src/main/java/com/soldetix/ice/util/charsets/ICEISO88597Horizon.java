/*
 * Converts text between ISO-8859-7 and a byte encoding that is defined entirely by two map files,
 * one for each direction. Each public method loads its own map on first use into two parallel
 * static Vectors. It then scans the input left to right, replacing the first listed byte pattern
 * that matches at the current position and otherwise copying the current byte through. toUnicode
 * maps encoded bytes to ISO-8859-7 bytes and decodes them, while toBytes encodes a string as
 * ISO-8859-7 and maps those bytes. The two directions keep separate state, so either may be called
 * first.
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
 * This class intend to support ISO-8859-7 Horizon encoding.
 * 
 */
public class ICEISO88597Horizon {

  //maps files
  public static final String ISO_MAP_FILE_NAME = "ISO-8859-72Horizon.map";
  /**
   * Each name is looked up as a file under ${ICE_HOME}/encodings/ and, if that file is absent, as
   * a resource at the classpath root.
   */
  public static final String HORIZON_MAP_FILE_NAME = "Horizon2ISO-8859-7.map";

  //Attributes used for converting from Horizon to iso88597
  static Vector horizonMapPattern = null;
  /**
   * Entry i of the pattern Vector is the byte sequence to find and entry i of the values Vector is
   * its replacement, in map-file line order; both stay null until the first toUnicode call.
   */
  static Vector horizonMapValues = null;

  //Attributes used for converting from iso88597 to Horizon
  static Vector iso88597MapPattern = null;
  /**
   * Used by toBytes; a failed load nulls only the pattern Vector, which is enough for the null
   * check to retry loading on the next call.
   */
  static Vector iso88597MapValues = null;

  /**
   * Converts a unicode string to Horizon charset.
   *
   * @param str the string to convert
   * @return byte[] the Horizon bytes, or an empty array on error
   */
  public static byte[] toBytes(String str) {
    // Load ISO -> Horizon conversion map
    if(iso88597MapPattern == null || iso88597MapValues == null) {
      BufferedReader input = null;
      try {
        // Only FileNotFoundException switches to the classpath copy; any other failure while
        // opening goes to the outer catch.
        try {
          input = new BufferedReader(
                      new InputStreamReader(
                          new FileInputStream(
                              ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+ISO_MAP_FILE_NAME))));
        } catch(FileNotFoundException fnfe) {
          input = new BufferedReader(new InputStreamReader(ICEISO88597Horizon.class.getResourceAsStream("/"+ISO_MAP_FILE_NAME)));
        }

        iso88597MapPattern = new Vector();
        iso88597MapValues = new Vector();
        String line = null;
        // Every line must hold at least two tokens separated by spaces or tabs, each a
        // comma-separated list of decimal numbers; "162,225 236" maps the pair 0xA2 0xE1 to 0xEC.
        // An empty or one-token line makes nextToken throw and aborts the whole load, and tokens
        // after the second are ignored.
        while((line = input.readLine()) != null) {
          StringTokenizer pairTokenizer = new StringTokenizer(line, " \t");
          String first = pairTokenizer.nextToken();
          String last = pairTokenizer.nextToken();
          StringTokenizer st = new StringTokenizer(first, ",");
          byte[] bytePattern = new byte[st.countTokens()];
          int index = 0;
          while(st.hasMoreTokens()) {
            // Parsing as short and then narrowing lets the file write unsigned values: 226 becomes
            // (byte) -30, the bit pattern 0xE2.
            bytePattern[index++] = (byte) Short.parseShort(st.nextToken());
          }
          st = new StringTokenizer(last, ",");
          byte[] valuePattern = new byte[st.countTokens()];
          index = 0;
          while(st.hasMoreTokens()) {
            valuePattern[index++] = (byte) Short.parseShort(st.nextToken());
          }
          iso88597MapPattern.add(bytePattern);
          iso88597MapValues.add(valuePattern);
        }
      } catch(Exception e) {
        // A missing resource or a malformed line ends here, and the caller gets an empty array
        // instead of a partial conversion.
        e.printStackTrace();
        iso88597MapPattern = null;
        return new byte[0];
      } finally {
        if(input != null) {
          try{
            input.close();
          } catch (IOException e) { /* void */}
        }
      }
    }

    // Convert
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] strBytes = null;
    try{
      strBytes = str.getBytes("ISO-8859-7");
    } catch (UnsupportedEncodingException e){
      e.printStackTrace();
      return new byte[0];
    }
    int index = 0;
    while (index < strBytes.length) {
      byte[] valuesArray = new byte[0];
      int patternLength = 1;
      // Patterns are tried in file order and the first full match wins, so a longer pattern must
      // come before its own prefixes: with "162" listed before "162,225", the input 162,225 is
      // never replaced as a pair.
      for (int i=0; i < iso88597MapPattern.size(); i++) {
        byte[] match = (byte[]) iso88597MapPattern.elementAt(i);
        byte[] temp = new byte[match.length];
        // A pattern that would run past the end of the input is skipped, so near the end only
        // shorter patterns can match.
        if(index+match.length > strBytes.length) {
          continue;
        }
        System.arraycopy(strBytes, index, temp, 0, temp.length);
        if(!equals(match,temp)) {
          // A mismatch keeps the current byte as the provisional output, which is written only if
          // no later pattern matches at this position.
          valuesArray = new byte[1];
          valuesArray[0] = strBytes[index];
          continue;
        } else {
          patternLength = match.length;
          valuesArray = (byte[]) iso88597MapValues.elementAt(i);
          break;
        }
      }
      try {
        baos.write(valuesArray);
        // patternLength is 1 unless a pattern matched, so each step consumes either one whole
        // match or one copied byte; a two-byte match moves index from 0 to 2.
        index = index + patternLength;
      } catch (IOException e) {
        e.printStackTrace();
        return new byte[0];
      }
    }

    return baos.toByteArray();
  }

  /**
   * Compares element by element; the conversion loops always pass arrays of equal length.
   */
  private static boolean equals(byte[] arr1, byte[] arr2) {
    if(arr1.length != arr2.length) {
      return false;
    }
    for(int i=0; i<arr1.length; i++){
      if(arr1[i] != arr2[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Converts Horizon charset to unicode string.
   *
   * @param b the Horizon bytes to convert
   * @return the decoded string, or an empty string on error
   */
  public static String toUnicode(byte[] b) {
    // Load Horizon -> ISO map
    if(horizonMapPattern == null || horizonMapValues == null) {
      BufferedReader input = null;
      try {
        try{
          input = new BufferedReader(new InputStreamReader(new FileInputStream(ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+HORIZON_MAP_FILE_NAME))));
        } catch (FileNotFoundException fnfe){
          input = new BufferedReader(new InputStreamReader(ICEISO88597Horizon.class.getResourceAsStream("/"+HORIZON_MAP_FILE_NAME)));
        }

        horizonMapPattern = new Vector();
        horizonMapValues = new Vector();
        String line = null;
        while((line = input.readLine()) != null) {
          StringTokenizer pairTokenizer = new StringTokenizer(line, " \t");
          String first = pairTokenizer.nextToken();
          String last = pairTokenizer.nextToken();
          StringTokenizer st = new StringTokenizer(first, ",");
          byte[] bytePattern = new byte[st.countTokens()];
          int index = 0;
          while(st.hasMoreTokens()) {
            bytePattern[index++] = (byte) Short.parseShort(st.nextToken());
          }
          st = new StringTokenizer(last, ",");
          byte[] valuePattern = new byte[st.countTokens()];
          index = 0;
          while(st.hasMoreTokens()) {
            valuePattern[index++] = (byte) Short.parseShort(st.nextToken());
          }
          horizonMapPattern.add(bytePattern);
          horizonMapValues.add(valuePattern);
        }
      } catch(Exception e) {
        e.printStackTrace();
        horizonMapPattern = null;
        return "";
      } finally {
        if(input != null) {
          try{
            input.close();
          } catch (IOException e) { /* void */}
        }
      }
    }

    // Convert
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int index = 0;
    while (index < b.length) {
      byte[] valuesArray = new byte[0];
      int patternLength = 1;
      for (int i=0; i < horizonMapPattern.size(); i++) {
        byte[] match = (byte[]) horizonMapPattern.elementAt(i);
        byte[] temp = new byte[match.length];
        if(index+match.length > b.length) {
          continue;
        }
        System.arraycopy(b, index, temp, 0, temp.length);
        if(!equals(match,temp)) {
          // valuesArray starts empty at every input position, so the one-byte array is allocated
          // at the first mismatch and later mismatches overwrite the same slot with the same byte.
          if(valuesArray.length < 1) {
            valuesArray = new byte[1];
          }
          valuesArray[0] = b[index];
          continue;
        } else {
          patternLength = match.length;
          valuesArray = (byte[]) horizonMapValues.elementAt(i);
          break;
        }
      }
      try {
        baos.write(valuesArray);
        index = index + patternLength;
      } catch (IOException e) {
        e.printStackTrace();
        return "";
      }
    }
    String encodedString = null;
    try {
      // The mapped bytes are decoded as ISO-8859-7 into the returned string; an empty input gives
      // an empty string.
      encodedString = new String(baos.toByteArray(),"ISO-8859-7");
    } catch(UnsupportedEncodingException e){
      e.printStackTrace();
      return "";
    }
    return encodedString;
  }

  /**
   * Prints eight sample bytes, decodes them with toUnicode, encodes that result back with toBytes
   * and prints the resulting bytes for comparison.
   */
  public static void main(String[] args){
    ICEISO88597Horizon ICEISO88597Horizon1 = new ICEISO88597Horizon();
    byte[] ttt = new byte[8];
    ttt[0]=(byte)0xa2;
    ttt[1]=(byte)0xe1;
    ttt[2]=(byte)0xc1;
    ttt[3]=(byte)0xa2;
    ttt[4]=(byte)0xea;
    ttt[5]=(byte)0x32;
    ttt[6]=(byte)0xa2;
    ttt[7]=(byte)0xea;

    for(int i=0; i<ttt.length; i++) {
      if(ttt[i]<0){
        // Adding 256 shows a negative byte as its unsigned value: (byte) 0xA2 is -94 and prints as
        // 162.
        System.out.print(256+ttt[i]+" ");
      }else{
        System.out.print(ttt[i]+" ");
      }
    }
    System.out.println("");

    String uni = new String(ttt);
    uni = ICEISO88597Horizon.toUnicode(ttt);
    byte[] b = ICEISO88597Horizon.toBytes(ICEISO88597Horizon.toUnicode(ttt));
    for(int i=0; i < b.length; i++) {
      if(b[i]<0){
        System.out.print(256+b[i]+" ");
      }else{
        System.out.print(b[i]+" ");
      }
    }
  }
}
