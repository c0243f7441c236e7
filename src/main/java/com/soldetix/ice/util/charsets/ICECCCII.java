/*
 * Converts between CCCII three-byte codes and Unicode using two lookup tables, each loaded lazily
 * from a text file the first time it is needed. toUnicode builds ccciiMap, a 3-D table addressed
 * through the indexA, indexB and indexC byte-position tables. It then walks the input with a small
 * state machine driven by escape sequences that switch between single-byte and three-byte modes.
 * toBytes builds unicodeMap, whose rows are picked through indexHi by a char's high byte, and
 * writes an escape sequence whenever the output switches between ASCII and three-byte mode. The
 * private generate method writes both map files, in the exact line formats the two loaders read,
 * from one list of CCCII-to-Unicode pairs.
 */
package com.soldetix.ice.util.charsets;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * This class has as purpose to convert string to bytes array (by using the CCC II pattern) and to convert bytes array to string (taken 
 * from CCC II pattern)
 *
 *
 */
public class ICECCCII {
    /**
     * CCC II to unicode file
     */
    public static final String CCIII_UNICODE_FILE_NAME="";
    /**
     * Unicode to CCC II file
     */
    public static final String UNICODE_CCIII_FILE_NAME="";

    /**
     * Used for conversion of CCC II to unicode
     */
    static char[][][] ccciiMap = null;
    /**
     * Used for conversion of unicode to CCC II
     */
    static byte[][] unicodeMap = null;

    /**
     * Help arrays used to index "ccciiMap" and "unicodeMap"
     */
    static int[] indexA = null;
    static int[] indexB = null;
    static int[] indexC = null;
    static int[] indexHi = null;
    /**
     * Map dimensions read from the map files: index1, index2 and index3 size ccciiMap, and index4
     * and index5 give the row count and per-row width of unicodeMap.
     */
    static int index1 = 0;
    static int index2 = 0;
    static int index3 = 0;
    static int index4 = 0;
    static int index5 = 0;


    /**
     * This method converts a CCC II byte array to a unicode string
     * @param b byte array
     * @return String
     */
    public static String toUnicode(byte[] b){
        //first initialize mapping between CCC II characters and UNICODE characters
        if (ccciiMap==null){
            // Loading runs only while ccciiMap is null. A failure before the dimensions are read
            // leaves it null, so a later call tries again.
            BufferedReader input = null;

            try{                                
                try{
                    // A path resolved through ICEConfiguration is tried first. Only when that file
                    // is not found is the same name looked up as a class-path resource.
                    input = new BufferedReader(new InputStreamReader(new FileInputStream(ICEConfiguration.resolveVariables(CCIII_UNICODE_FILE_NAME))));
                } catch (FileNotFoundException e) {                    
                    input = new BufferedReader(new InputStreamReader(ICECCCII.class.getResourceAsStream(CCIII_UNICODE_FILE_NAME)));                                                                       
                }

                String line = null;

                int i = 0;
                // Each index row has one slot per unsigned byte value, 0 to 255.
                int n = 1*256;

                indexA = new int[n];
                indexB = new int[n];
                indexC = new int[n];

                //get first row                
                line = input.readLine();
                // The first three lines give, for each byte value, its position along the first,
                // second and third axis of ccciiMap, or -1 when no code uses that byte in that
                // position.
                StringTokenizer strTok = new StringTokenizer(line);
                while (strTok.hasMoreTokens()){
                    indexA[i] = Integer.parseInt(strTok.nextToken());
                    i++;
                }

                //get second row                
                line = input.readLine();
                strTok = new StringTokenizer(line);
                i = 0;
                while (strTok.hasMoreTokens()){
                    indexB[i] = Integer.parseInt(strTok.nextToken());
                    i++;
                }

                //get third row                
                line = input.readLine();
                strTok = new StringTokenizer(line);
                i = 0;
                while (strTok.hasMoreTokens()){
                    indexC[i] = Integer.parseInt(strTok.nextToken());
                    i++;
                }

                //get the fourth row (it is only an emptyline)                
                line = input.readLine();

                //get the fifth row (the map dimensions)                
                line = input.readLine();

                strTok = new StringTokenizer(line);
                // This line holds the sizes of the three axes of ccciiMap.
                index1 = Integer.parseInt(strTok.nextToken());
                index2 = Integer.parseInt(strTok.nextToken());
                index3 = Integer.parseInt(strTok.nextToken());

                ccciiMap = new char[index1][index2][index3];

                int row = 0;
                int col = 0;
                int depth = 0;

                // The remaining non-blank lines fill ccciiMap in row-major order. Each line is one
                // [row][col] cell listing its depth values, so index1*index2 lines are needed.
                // Blank lines, such as those generate writes between row blocks, are skipped.
                while ((line=input.readLine()) != null){
                    if (line.trim().length() > 0){
                        depth = 0;

                        strTok = new StringTokenizer(line);
                        while (strTok.hasMoreTokens()){
                            // Values are Unicode code points stored as char, and zero marks an
                            // unused cell.
                            ccciiMap[row][col][depth]=(char)Integer.parseInt(strTok.nextToken());
                            depth++;
                        }

                        col++;
                        if (col == index2){
                            row++;
                            col=0;
                        }

                        if (row == index1)
                            break;
                    }
                }
            }
            catch(Exception e){
                // Any load or parse error ends this call with an empty result.
                e.printStackTrace();
                return "";
            }
            finally{
                if(input!=null){
                    try{input.close();}catch(IOException e){}
                }
            }
        }

        StringBuffer strBuf = new StringBuffer();

        // State 0 copies bytes as chars until escape byte 27, and state 1 reads the two bytes
        // after an escape. State 2 decodes three-byte codes, state 3 copies single bytes again,
        // and -1 ends the loop.
        int state = 0;

        int i = 0;
        // Any exception thrown while decoding ends the loop, but the chars collected so far are
        // still returned.
        try{
            while (state != -1){
                if (i>=b.length){
                    state=-1;
                    continue;
                }

                switch(state){
                    case 0:
                            //this state means that the bytes 27 != b[pos]
                            if (b[i]==27){
                                state=1;
                            }else{
                                strBuf.append((char)b[i]);
                            }
                            i++;
                            break;
                    case 1:
                            // this state means that bytes 27 is received --> this is the beggining token of the escape sequence
                            // this state means that  b[pos-1]== 27
                            if (b[i]==36 && (b[i+1]==49 || b[i+1]==65))
                                state=2;
                            if (b[i]==40 && b[i+1]==66)
                                state=3;
                            // Two bytes are consumed whatever they are. If they match neither
                            // introducer, the state stays 1, so the next two bytes are read as an
                            // introducer as well.
                            i=i+2;
                            break;
                    case 2:
                            //this state means that the last four bytes received ar
                            //27, 36, 49, b[pos]
                            //or
                            //b[pos-3], b[pos-2], b[pos-1], b[pos]
                            if (i+1>b.length){
                                state=-1;
                                break;
                            }

                            //if condition true, an escape sequence starts
                            if (b[i]==27){
                                //ESCAPE CHARACTER
                                state=1;
                                // Only the escape byte is consumed here, and state 1 then reads
                                // the two introducer bytes.
                                i++;

                                break;
                            }

                            // Each byte is turned into its unsigned value before indexing, e.g.
                            // byte -95 becomes 256 - 95 = 161.
                            int b1 = b[i];
                            if (b1 < 0) b1 = 256 + b1;

                            int b2 = b[i+1];
                            if (b2 < 0) b2 = 256 + b2;

                            int b3 = b[i+2];
                            if (b3 < 0) b3 = 256 + b3;

                            // A -1 in any index table means that byte never appears in that
                            // position, so the triple is dropped. A zero cell is also dropped, so
                            // unmapped codes add nothing to the output.
                            if (indexA[b1]!=-1 && indexB[b2]!=-1 && indexC[b3]!=-1){
                                char unicode = ccciiMap[indexA[b1]][indexB[b2]][indexC[b3]];

                                if (unicode!=0) strBuf.append(unicode);
                            }
                            // All three bytes are consumed whether or not they mapped to a char.
                            i=i+3;
                            break;
                    case 3:
                            //this state means that the last four byte received are
                            //27, 40, 66, b[pos]
                            if (i+1>b.length){
                                state=-1;
                                break;
                            }

                            //if condition true, an escape sequence starts
                            if (b[i]==27){
                                //ESCAPE CHARACTER
                                state=1;
                                i++;

                                break;
                            }

                            // In single-byte mode each byte becomes one char, until the next
                            // escape byte.
                            strBuf.append((char)b[i]);
                            i++;

                            break;
                    }
            }
        }catch(Exception e){e.printStackTrace();}

        return strBuf.toString();
    }

    /**
     * This method converts string to bytes array by using the CCC II pattern
     * @param str String
     * @return byte array
     */
    public static byte[] toBytes(String str){        
        // Loading runs only while unicodeMap is null, with the same file-then-resource lookup as
        // toUnicode.
        if (unicodeMap==null){
            BufferedReader input = null;

            try{                
                try{
                    input = new BufferedReader(new InputStreamReader(new FileInputStream(ICEConfiguration.resolveVariables(UNICODE_CCIII_FILE_NAME))));
                } catch (FileNotFoundException e) {                        
                    input = new BufferedReader(new InputStreamReader(ICECCCII.class.getResourceAsStream(UNICODE_CCIII_FILE_NAME)));                                                                       
                }

                String line = null;

                int i = 0;
                int n = 1*256;

                indexHi = new int[n];

                //get first row                
                line = input.readLine();
                // The first line maps each high byte of a char to its row in unicodeMap, or -1
                // when no char has that high byte.
                StringTokenizer strTok = new StringTokenizer(line);
                while (strTok.hasMoreTokens()){
                    indexHi[i] = Integer.parseInt(strTok.nextToken());
                    i++;
                }

                //get the second row (it is only an emptyline)                
                line = input.readLine();

                //get the third row (the map dimensions)                
                line = input.readLine();

                strTok = new StringTokenizer(line);
                // This line holds the row count and the number of low-byte slots per row.
                index4 = Integer.parseInt(strTok.nextToken());
                index5 = Integer.parseInt(strTok.nextToken());

                // Each row stores three CCCII bytes per low byte value, so a char with low byte L
                // uses columns 3L to 3L+2.
                unicodeMap = new byte[index4][index5*3];

                int hiRow = 0;
                int lowCol = 0;

                // Every line, blank or not, counts as one row, and reading stops after index4
                // rows.
                while ((line=input.readLine()) != null){
                    lowCol = 0;

                    strTok = new StringTokenizer(line);
                    while (strTok.hasMoreTokens()){
                        unicodeMap[hiRow][lowCol]=(byte)Integer.parseInt(strTok.nextToken());
                        lowCol++;
                    }

                    hiRow++;
                    if (hiRow == index4)
                        break;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                return new byte[0];
            }
            finally{
                if(input!=null){
                    try{input.close();}catch(IOException e){}
                }
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try{

            // wasChinese records which mode was last announced, so an escape sequence is written
            // only when the mode changes. The i == 0 test makes sure the first char always gets
            // one.
            boolean wasChinese = false;

            for (int i=0; i<str.length(); i++){
                char ch = str.charAt(i);

                if (ch<128){
                    //the characters lowes than 128 are ASCII characters
                    if (wasChinese || i == 0){
                        //the escape sequence is added only one time
                        baos.write(27);
                        baos.write(40);
                        baos.write(66);

                        wasChinese = false;
                    }

                    // ASCII chars are written as one byte each.
                    baos.write(ch);
                }else{
                    //the characters from 128 up are CCC characters
                    if (!wasChinese || i == 0){
                        //the escape sequence is added only one time
                        baos.write(27);
                        baos.write(36);
                        baos.write(49);

                        wasChinese = true;
                    }

                    // Splits the char into its two bytes, e.g. 0x4E2D gives hi 0x4E = 78 and low
                    // 0x2D = 45, and its CCCII bytes sit at columns 135 to 137 of row indexHi[78].
                    int hi = ch >> 8;
                    int low = ch % 256;

                    // A char whose high byte has no row writes nothing, although its escape
                    // sequence may already have been written.
                    if (indexHi[hi]!=-1){
                        byte[] bytes = new byte[3];                        

                        bytes[0]=unicodeMap[indexHi[hi]][3*low];
                        bytes[1]=unicodeMap[indexHi[hi]][3*low+1];
                        bytes[2]=unicodeMap[indexHi[hi]][3*low+2];

                        // An all-zero triple is an unfilled cell, so nothing is written for that
                        // char.
                        if (bytes[0]!=0 || bytes[1]!=0 || bytes[2]!=0){                            
                            baos.write(bytes);
                        }
                    }                                        
                }
            }

        }catch (Exception e){
            // A failure stops encoding, and the bytes written so far are returned.
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    /**
     * Decodes a byte array and prints each resulting char as its code point. It then re-encodes
     * that string, and a second one built from a char array, printing the bytes each time.
     */
    public static void main(String args[]){
        String str = ICECCCII.toUnicode(new byte[]{});

        for (int i = 0; i < str.length(); i++){
            System.out.print((int)str.charAt(i) + " ");
        }
        System.out.println("");

        byte[] b = ICECCCII.toBytes(str);


        for (int i = 0; i < b.length; i++){
            System.out.print(b[i] + " ");
        }
        System.out.println("");

        b = ICECCCII.toBytes(new String(new char[] {}));
        for (int i = 0; i < b.length; i++){
            System.out.print(b[i] + " ");
        }
    }

    /**
     * Reads lines of five numbers: three CCCII bytes a, b and c, then the high and low bytes of
     * the matching Unicode char. It writes the CCCII-to-Unicode and Unicode-to-CCCII map files and
     * then checks that the second table gives back every original triple.
     */
    private static void generate(){
        try{
            FileReader fr = new FileReader("");
            BufferedReader input = new BufferedReader(fr);

            String line = null;

            FileWriter fw = new FileWriter("");            
            PrintWriter out = new PrintWriter(fw);

            FileWriter fw2 = new FileWriter("");
            PrintWriter out2 = new PrintWriter(fw2);

            int n = 24324;  

            int i = 0;

            int index1 = 0;
            int index2 = 0;
            int index3 = 0;
            int index4 = 0;
            int index5 = 0;

            int[] indexA = new int[256];
            int[] indexB = new int[256];
            int[] indexC = new int[256];
            int[] indexHi = new int[256];
            int[] indexLow = new int[256];

            int[] aValues = new int[n];
            int[] bValues = new int[n];
            int[] cValues = new int[n];
            int[] hi = new int[n];
            int[] low = new int[n];

            // -1 marks a byte value not yet seen in that column, which is also what the loaders
            // treat as "no mapping".
            for (int j = 0; j < indexA.length;j++){
                indexA[j] = -1;
                indexB[j] = -1;
                indexC[j] = -1;
                indexHi[j] = -1;
                indexLow[j] = -1;
            }

            while ((line=input.readLine())!=null){
                StringTokenizer strTok = new StringTokenizer(line,"");

                aValues[i] = Integer.parseInt(strTok.nextToken());                
                bValues[i] = Integer.parseInt(strTok.nextToken());                
                cValues[i] = Integer.parseInt(strTok.nextToken());                
                hi[i] = Integer.parseInt(strTok.nextToken());
                low[i] = Integer.parseInt(strTok.nextToken());

                // Each distinct value in a column gets the next compact index in order of first
                // appearance. For example, if the first line's a is 33, then indexA[33] becomes 0
                // and index1 becomes 1, and the final counters are the map dimensions.
                if (indexA[aValues[i]]==-1){
                    indexA[aValues[i]] = index1;
                    index1++;
                }
                if (indexB[bValues[i]]==-1){
                    indexB[bValues[i]] = index2;
                    index2++;
                }
                if (indexC[cValues[i]]==-1){
                    indexC[cValues[i]] = index3;
                    index3++;
                }
                if (indexHi[hi[i]]==-1){
                    indexHi[hi[i]] = index4;
                    index4++;
                }
                if (indexLow[low[i]]==-1){
                    indexLow[low[i]] = index5;
                    index5++;
                }

                i++;
            }

            // This writes the three index rows, a blank line and the dimension line, which is the
            // header toUnicode reads.
            for (int j = 0; j < indexA.length; j++)
                out.print(indexA[j]+ " ");
            out.println("");

            for (int j = 0; j < indexB.length; j++)
                out.print(indexB[j]+ " ");
            out.println("");

            for (int j = 0; j < indexC.length; j++)
                out.print(indexC[j]+ " ");
            out.println("");

            out.println("");

            out.print(index1 + " " + index2 + " " + index3);
            out.println("");

            int matr[][][] = new int[index1][index2][index3];
            for (int j = 0; j < n; j++){
                // Each cell stores the char code hi*256 + low, e.g. hi 78 and low 45 give 20013.
                matr[indexA[aValues[j]]][indexB[bValues[j]]][indexC[cValues[j]]] = hi[j] * 256 + low[j];
            }

            // One line is written per [row][col] cell, with a blank line after each row block,
            // which toUnicode skips.
            for (int row = 0; row < index1; row++){
                for (int col = 0; col < index2; col ++){
                    for (int depth = 0; depth < index3; depth++){
                        out.print(matr[row][col][depth] + " ");
                    }
                    out.println("");
                }
                out.println("");
            }

            out.close();

            // This is the header toBytes reads: the indexHi row, a blank line, then the
            // dimensions. The rows that follow have no blank lines between them, because toBytes
            // counts every line as a row.
            for (int j = 0; j < indexHi.length;j++){
                out2.print(indexHi[j] + " ");
            }
            out2.println("");
            out2.println("");
            out2.println(index4 + " " + index5);

            byte[][] matrUnicode = new byte[index4][index5*3];

            for (int j = 0; j < n; j++){
                // The raw low byte, not indexLow, picks the column, which matches the 3*low lookup
                // in toBytes.
                matrUnicode[indexHi[hi[j]]][3*low[j]] = (byte)aValues[j];
                matrUnicode[indexHi[hi[j]]][3*low[j]+1] = (byte)bValues[j];
                matrUnicode[indexHi[hi[j]]][3*low[j]+2] = (byte)cValues[j];
            }
            for (int row = 0; row < index4; row++){
                for (int col = 0; col < index5*3; col ++){
                    out2.print(matrUnicode[row][col] + " ");
                }
                out2.println("");
            }

            out2.close();

            // Reads each triple back out of the Unicode table and prints any entry whose bytes
            // differ from the input.
            for (int j = 0; j < n; j++){
                int b1 = matrUnicode[indexHi[hi[j]]][3*low[j]];
                int b2 = matrUnicode[indexHi[hi[j]]][3*low[j]+1];
                int b3 = matrUnicode[indexHi[hi[j]]][3*low[j]+2];

                // The stored bytes are signed, so they are made unsigned before being compared
                // with the parsed values.
                if (b1 < 0) b1 = 256 + b1;
                if (b2 < 0) b2 = 256 + b2;
                if (b3 < 0) b3 = 256 + b3;

                if (aValues[j]!=b1 || bValues[j]!=b2 || cValues[j]!=b3){
                    System.out.println(aValues[j] + " " + bValues[j] + " " + cValues[j] + "" + b1 + " " + b2 + " " + b3);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
