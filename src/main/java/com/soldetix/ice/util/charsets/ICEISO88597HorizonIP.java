/*
 * Converts between ISO-8859-7 and a byte encoding whose mapping comes only from two map files, one
 * for each direction. toUnicode and toBytes each lazily read their own file into a pair of
 * parallel static Vectors. They then rewrite the input from the left, replacing the first listed
 * pattern that matches at the current position and passing the byte through unchanged when none
 * does. toUnicode finishes by decoding as ISO-8859-7, and toBytes starts by encoding as
 * ISO-8859-7. Neither direction depends on the other having been loaded.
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
 * This class intend to support ISO-8859-7 HorizonIP encoding.
 * 
 */
public class ICEISO88597HorizonIP {

  //maps files
  public static final String ISO_MAP_FILE_NAME = "ISO-8859-72HorizonIP.map";
  /**
   * Each name is tried as a file in ${ICE_HOME}/encodings/ and, if that file does not exist, as a
   * resource at the classpath root.
   */
  public static final String HORIZON_MAP_FILE_NAME = "HorizonIP2ISO-8859-7.map";

  //Attributes used for converting from HorizonIP to iso88597
  static Vector horizonMapPattern = null;
  /**
   * Filled by toUnicode in map-file order: the pattern at index i is replaced by the value at
   * index i; both remain null until the first load.
   */
  static Vector horizonMapValues = null;

  //Attributes used for converting from iso88597 to HorizonIP
  static Vector iso88597MapPattern = null;
  /**
   * Filled by toBytes; a failed load resets just the pattern list, and that alone makes the next
   * call reload.
   */
  static Vector iso88597MapValues = null;

  /**
   * Converts a unicode string to HorizonIP charset.
   *
   * @param str the string to convert
   * @return byte[] the HorizonIP bytes, or an empty array on error
   */
  public static byte[] toBytes(String str) {
    // Load ISO -> HorizonIP conversion map
    if(iso88597MapPattern == null || iso88597MapValues == null) {
      BufferedReader input = null;
      try {
        // A FileNotFoundException is the only case that falls back to the classpath copy; other
        // opening errors abort the load.
        try {
          input = new BufferedReader(
                      new InputStreamReader(
                          new FileInputStream(
                              ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+ISO_MAP_FILE_NAME))));
        } catch(FileNotFoundException fnfe) {
          // The leading slash makes the resource name absolute, so it is resolved from the
          // classpath root.
          input = new BufferedReader(new InputStreamReader(ICEISO88597HorizonIP.class.getResourceAsStream("/"+ISO_MAP_FILE_NAME)));
        }

        iso88597MapPattern = new Vector();
        iso88597MapValues = new Vector();
        String line = null;
        // A line must contain two tokens separated by spaces or tabs, each made of comma-separated
        // decimals; "162,225 236" rewrites 0xA2 0xE1 as 0xEC. An empty or one-token line throws
        // from nextToken and aborts the whole load, and any third token is ignored.
        while((line = input.readLine()) != null) {
          StringTokenizer pairTokenizer = new StringTokenizer(line, " \t");
          String first = pairTokenizer.nextToken();
          String last = pairTokenizer.nextToken();
          StringTokenizer st = new StringTokenizer(first, ",");
          byte[] bytePattern = new byte[st.countTokens()];
          int index = 0;
          while(st.hasMoreTokens()) {
            // Parsing as short and then casting lets the file use unsigned values: 226 becomes
            // (byte) -30, which is 0xE2.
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
        // Reached for a missing resource or a malformed line; the caller gets an empty array
        // rather than a partial result.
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
      // The first full match in file order wins, so a longer pattern has to appear before its
      // prefixes; if "162" precedes "162,225", the pair 162,225 is never converted together.
      for (int i=0; i < iso88597MapPattern.size(); i++) {
        byte[] match = (byte[]) iso88597MapPattern.elementAt(i);
        byte[] temp = new byte[match.length];
        // Patterns longer than the remaining input are skipped, leaving only shorter ones to match
        // near the end.
        if(index+match.length > strBytes.length) {
          continue;
        }
        System.arraycopy(strBytes, index, temp, 0, temp.length);
        if(!equals(match,temp)) {
          // On a mismatch the current byte is kept as a fallback, which a later match at this
          // position replaces.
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
        // patternLength stays 1 when nothing matched, so exactly one byte is consumed; a matched
        // two-byte pattern moves index from 0 to 2.
        index = index + patternLength;
      } catch (IOException e) {
        e.printStackTrace();
        return new byte[0];
      }
    }

    return baos.toByteArray();
  }

  /**
   * Compares element by element; both conversion loops call it with equal-length arrays.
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
   * Converts HorizonIP charset to unicode string.
   *
   * @param b the HorizonIP bytes to convert
   * @return the decoded string, or an empty string on error
   */
  public static String toUnicode(byte[] b) {
    // Load HorizonIP -> ISO map
    if(horizonMapPattern == null || horizonMapValues == null) {
      BufferedReader input = null;
      try {
        try{
          input = new BufferedReader(new InputStreamReader(new FileInputStream(ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+HORIZON_MAP_FILE_NAME))));
        } catch (FileNotFoundException fnfe){
          input = new BufferedReader(new InputStreamReader(ICEISO88597HorizonIP.class.getResourceAsStream("/"+HORIZON_MAP_FILE_NAME)));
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
          // valuesArray is reset to empty for each position, so the first mismatch allocates the
          // one-byte array and further mismatches overwrite the same byte.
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
      // The mapped bytes are decoded as ISO-8859-7 into the result; an empty input array produces
      // an empty string.
      encodedString = new String(baos.toByteArray(),"ISO-8859-7");
    } catch(UnsupportedEncodingException e){
      e.printStackTrace();
      return "";
    }
    return encodedString;
  }

  /**
   * Prints eight sample bytes, decodes them with toUnicode, re-encodes the text with toBytes and
   * prints the bytes returned.
   */
  public static void main(String[] args){
    ICEISO88597HorizonIP ICEISO88597HorizonIP1 = new ICEISO88597HorizonIP();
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
        // Adding 256 prints a negative byte as unsigned: (byte) 0xA2 is -94 and appears as 162.
        System.out.print(256+ttt[i]+" ");
      }else{
        System.out.print(ttt[i]+" ");
      }
    }
    System.out.println("");

    String uni = new String(ttt);
    uni = ICEISO88597HorizonIP.toUnicode(ttt);
    byte[] b = ICEISO88597HorizonIP.toBytes(ICEISO88597HorizonIP.toUnicode(ttt));
    for(int i=0; i < b.length; i++) {
      if(b[i]<0){
        System.out.print(256+b[i]+" ");
      }else{
        System.out.print(b[i]+" ");
      }
    }
  }
}
