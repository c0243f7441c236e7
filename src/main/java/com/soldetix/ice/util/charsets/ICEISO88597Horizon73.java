/*
 * Translates between ISO-8859-7 and a byte encoding described only by a pair of map files, one per
 * direction. On first use, toUnicode and toBytes each parse their own map into two parallel static
 * Vectors. They then walk the input, substitute the first listed pattern found at the current
 * position, and copy the byte through when nothing matches. toUnicode decodes the mapped bytes as
 * ISO-8859-7, while toBytes encodes its string as ISO-8859-7 before mapping. The fallback resource
 * lookup and the demo main go through ICEISO88597HorizonIP.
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
public class ICEISO88597Horizon73 {

  //maps files
  public static final String ISO_MAP_FILE_NAME = "ISO-8859-72Horizon73.map";
  /**
   * Both names are searched first under ${ICE_HOME}/encodings/ and then, when that file is absent,
   * at the classpath root.
   */
  public static final String HORIZON_MAP_FILE_NAME = "Horizon732ISO-8859-7.map";

  //Attributes used for converting from Horizon to iso88597
  static Vector horizonMapPattern = null;
  /**
   * Parallel lists filled by toUnicode: the pattern at index i is replaced by the value at index
   * i, in the order the map file lists them; both are null until loaded.
   */
  static Vector horizonMapValues = null;

  //Attributes used for converting from iso88597 to Horizon
  static Vector iso88597MapPattern = null;
  /**
   * Filled by toBytes; after a failed load only the pattern list is null, and the || test still
   * triggers a reload.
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
        // Only FileNotFoundException leads to the classpath fallback; any other error while
        // opening aborts the load.
        try {
          input = new BufferedReader(
                      new InputStreamReader(
                          new FileInputStream(
                              ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+ISO_MAP_FILE_NAME))));
        } catch(FileNotFoundException fnfe) {
          // The leading slash makes the name absolute, so it is resolved from the classpath root
          // through ICEISO88597HorizonIP's class loader.
          input = new BufferedReader(new InputStreamReader(ICEISO88597HorizonIP.class.getResourceAsStream("/"+ISO_MAP_FILE_NAME)));
        }

        iso88597MapPattern = new Vector();
        iso88597MapValues = new Vector();
        String line = null;
        // Each line needs two whitespace-separated tokens of comma-separated decimals; "162,225
        // 236" turns the bytes 0xA2 0xE1 into 0xEC. A blank or single-token line throws from
        // nextToken and aborts the whole load.
        while((line = input.readLine()) != null) {
          StringTokenizer pairTokenizer = new StringTokenizer(line, " \t");
          String first = pairTokenizer.nextToken();
          String last = pairTokenizer.nextToken();
          StringTokenizer st = new StringTokenizer(first, ",");
          byte[] bytePattern = new byte[st.countTokens()];
          int index = 0;
          while(st.hasMoreTokens()) {
            // Going through short allows values 128–255 in the file: 226 narrows to (byte) -30,
            // which has the bit pattern 0xE2.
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
        // Parse errors and a missing resource both land here; the caller receives an empty array
        // and nothing partial is kept for the next call.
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
      // The first pattern in file order that fully matches is used, so longer entries must precede
      // their prefixes; with "162" ahead of "162,225", the pair 162,225 is never replaced as a
      // unit.
      for (int i=0; i < iso88597MapPattern.size(); i++) {
        byte[] match = (byte[]) iso88597MapPattern.elementAt(i);
        byte[] temp = new byte[match.length];
        if(index+match.length > strBytes.length) {
          continue;
        }
        System.arraycopy(strBytes, index, temp, 0, temp.length);
        if(!equals(match,temp)) {
          // On a mismatch the current byte becomes the tentative output, and it is kept only if no
          // later pattern matches here.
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
        // Without a match patternLength is still 1, so one byte is copied; a matched two-byte
        // pattern advances index from 0 to 2.
        index = index + patternLength;
      } catch (IOException e) {
        e.printStackTrace();
        return new byte[0];
      }
    }

    return baos.toByteArray();
  }

  /**
   * Compares element by element; the conversion loops always pass arrays of the same length.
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
          // valuesArray is empty again at each input position, so the one-byte array is created at
          // the first mismatch and later mismatches rewrite the same byte.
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
      // The collected bytes are read as ISO-8859-7 to form the result; an empty input array yields
      // an empty string.
      encodedString = new String(baos.toByteArray(),"ISO-8859-7");
    } catch(UnsupportedEncodingException e){
      e.printStackTrace();
      return "";
    }
    return encodedString;
  }

  /**
   * Prints eight sample bytes, runs them through ICEISO88597HorizonIP.toUnicode and then through
   * its toBytes, and prints the bytes returned.
   */
  public static void main(String[] args){
    ICEISO88597HorizonIP iceIso88597_HorizonIP = new ICEISO88597HorizonIP();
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
        // A negative byte plus 256 is its unsigned value: (byte) 0xA2 is -94 and prints as 162.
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
