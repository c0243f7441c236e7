package com.soldetix.ice.util.ber;

import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Static BER helpers. A unit must go through encodeUnit before getLength or getEncodedUnit, which
 * only read the fields it fills.
 */
public class ICEBERUtil
{
   // ASN.1 universal types
   public final static int BOOLEAN_TAG = 1;
   public final static int INTERGER_TAG = 2;
   public final static int BIT_STRING_TAG = 3;
   public final static int OCTET_STRING_TAG = 4;
   public final static int NULL_TAG = 5;
   public final static int OBJECT_IDENTIFIER_TAG= 6;
   public final static int OBJECT_DESCRIPTOR_TAG = 7;
   public final static int EXTERNAL_TAG = 8;
   public final static int REAL_TAG = 9;
   public final static int ENUMERATED_TAG = 10;
   public final static int CHOICE_TAG = 11;
   public final static int SEQUENCE_TAG = 16 ;
   public final static int SET_TAG = 17;
   public final static int NUMERIC_STRING_TAG = 18;
   public final static int PRINTABLE_STRING_TAG = 19;
   public final static int T61STRING = 20;
   public final static int VIDEO_TEX_STRING_TAG = 21;
   public final static int IA5STRING_TAG = 22;
   public final static int UTC_TIME_STRING = 23;
   public final static int GENERALIZED_TIME_TAG = 24;
   public final static int GRAPHICS_STRING_TAG = 25;
   public final static int VISIBLE_STRING_TAG = 26;
   public final static int GENERAL_STRING_TAG = 27;
   public final static int HIGH_TAG = 31; // tags of 31 or more are encoded in the high-tag-number form
                                          // using several octets after the first one

   public final static byte PRIMITIVE = 0;
   /**
    * Shifted into bit 6 of the first tag octet.
    */
   public final static byte CONSTRUCTED = 1;

   /**
    * Shifted into bits 8-7 of the first tag octet.
    */
   public final static byte UNIVERSAL = 0;
   public final static byte APPLICATION = 1;
   public final static byte CONTEXT_SPECIFIC = 2;
   public final static byte PRIVATE = 3;  

   // tag is int
   // style is an of the above 0,1
   // type is an of the above 0,1,2,3
   public static byte[] encodeTag (int tag, byte style, byte type) 
   {
      int tagLength = 1;

      // >=31 these are the encoding rules for tags
      if (tag >= HIGH_TAG)
      {
         // Counts 7-bit groups: 700 >> 7 = 5 and 5 >> 7 = 0, so two groups and three octets in
         // all.
         int temp = tag;
         while ( temp > 0)
         {
            temp = (temp >> 7);
            tagLength ++;
         }
      }
    
      byte[] ANSTag = new byte[tagLength];
    
      if (tagLength == 1) // 1 byte for tag
      {
         ANSTag[0] = (byte) ( (type&3)<<6 | (style&1)<<5 | (byte)tag&31);  // class in bits 8-7, constructed in bit 6, tag in low 5 bits
      }
      else   // many bytes for tag (each up to 7 bits)
      {
         ANSTag[0] = (byte) ((type&3)<<6 | (style&1)<<5 | 31);    // 31 decimal is reserved
    
         // fill the bytes from the last one backwards, 7 bits each,
         // marking each with 10000000 to show that more bytes follow
         for(int i=tagLength;i>1;i--)
         {
            // The cast keeps the low 8 bits and OR 128 overwrites the eighth, so each octet
            // carries 7 bits. For 700 (0x2BC) as APPLICATION CONSTRUCTED the result is 7F 85 3C,
            // since 5*128 + 60 = 700.
            ANSTag[i-1] = (byte)(((byte)tag) | 128);
            tag = (tag>>7);
         }
         // the last byte has the continuation bit cleared
         ANSTag[tagLength-1] = (byte) (ANSTag[tagLength-1]&127);  
      }
      return ANSTag;
   }
    
   // gets the tag from the unit
   // and returns the byte array of the tag
   public static byte[] encodeTag (ICEBERTag decodedTag)
   {
      return encodeTag( decodedTag.tag, decodedTag.style, decodedTag.type);
   }
    
   // encodes the length of the content
   public static byte[] encodeLength ( int length)
   {
      // check if length<128
      byte lengthLength = 1; //1 byte for storing the length      
      // Long form uses one octet per 8 bits of length plus the count octet, so 300 becomes 82 01
      // 2C.
      if ((length >= 128))
      {
         // set the  length of the indicator for the length length
         int temp = length;
         while ( temp > 0)
         {
            temp = (temp >> 8);
            lengthLength++;  //read from the next byte if length>127
         }
      }

      byte[] ANSLength =  new byte[lengthLength];                
    
      if (lengthLength == 1)
      {
         // Short form: values 0..127 are stored as they are.
         ANSLength[0] = (byte) (((byte) (length))&127);
      }
      else
      {
         ANSLength[0] = (byte) ( ((byte)((lengthLength-1)))|128);

         for(int i=lengthLength;i>1;i--)
         {
            // Filled from the end, so the most significant octet comes first.
            ANSLength[i-1] = (byte)length;
            length = (length>>8);
         }
      }
    
      return ANSLength;        
   }

   // encodes a given content with BER encoding rules
   // content is either String or byte[] or an ICEBERUnit or a Vector of units
   // returns null for any other content
   public static byte[] encodeContent(Object content)
   {
      // Stays null for any other content type, including null.
      byte[] ANSContent = null;
    
      if (content instanceof String ) // string of bytes
      {  
         // NB -> supports only strings in ASCII
         ANSContent = ((String)content).getBytes();
      }
      else if (content instanceof byte[]) 
      {
        // The caller's array is used directly, not copied.
        ANSContent = (byte[]) content;
      }
      else if (content instanceof ICEBERUnit)
      {
        // the unit is encoded first so that its length is known
        encodeUnit( content );
        // getLength reads lengthOfSelf, which only the encodeUnit call above sets.
        ANSContent = new byte[ getLength(content) ];
        // copy all the 3 parts to one another
        int pos = 0;
        System.arraycopy (((ICEBERUnit)content).encodedTag,0,ANSContent,pos,((ICEBERUnit)content).encodedTag.length);
        pos += ((ICEBERUnit)content).encodedTag.length;
        System.arraycopy (((ICEBERUnit)content).encodedLength,0,ANSContent,pos,((ICEBERUnit)content).encodedLength.length);
        pos += ((ICEBERUnit)content).encodedLength.length;
        System.arraycopy (((ICEBERUnit)content).encodedContent,0,ANSContent,pos,((ICEBERUnit)content).encodedContent.length);
      }
      else if (content instanceof java.util.Vector)
      {
        encodeUnit( content );
        // Children are concatenated in order. An empty Vector yields a zero-length array, whose
        // length octet is 00.
        ANSContent = getEncodedUnit( content );
      }
    
      return ANSContent;
    }

   // returns the length of a given unit    
   public static int getLength(Object unit)
   {
      // Returns 0 for anything that is neither a unit nor a Vector, and for units not yet encoded.
      int length = 0;
      
      if (unit instanceof ICEBERUnit)
                length = ((ICEBERUnit)unit).lengthOfSelf;
            else if (unit instanceof Vector)
            {
               for(int i=0;i<((Vector)unit).size();i++)
                  length += getLength(((Vector)unit).elementAt(i));
         }
         return length;
      }
         
   // encodes a unit, or a vector that contains units,
   // by encoding the three parts of each unit
   public static void encodeUnit(Object unit)
   {
      // Content is encoded before length because the length is taken from encodedContent, and
      // setLengthOfSelf runs last because it needs all three arrays. Encoding a constructed unit
      // recurses into its children, so nested units are re-encoded each time an ancestor is.
      if (unit instanceof ICEBERUnit)
      {           
         ((ICEBERUnit)unit).encodedTag = encodeTag(((ICEBERUnit)unit).tag);
         ((ICEBERUnit)unit).encodedContent = encodeContent(((ICEBERUnit)unit).content);
         ((ICEBERUnit)unit).setLengthOfContent ();
         ((ICEBERUnit)unit).encodedLength = encodeLength (((ICEBERUnit)unit).lengthOfContent);
         ((ICEBERUnit)unit).setLengthOfSelf ();
      }
      else if (unit instanceof Vector)
      {
         for(int i=0;i<((Vector)(unit)).size();i++)
            encodeUnit(((Vector)unit).elementAt(i));
      }
   }

   // retrieves the byte array corresponding to a given unit
   public static byte[] getEncodedUnit(Object unit)
   {        
      byte[] encodedUnit = null;    
      // Returns null for anything that is neither a unit nor a Vector.
      if (unit instanceof ICEBERUnit)
      {
         // a single unit - just concatenate its three parts
            int pos = 0;
            encodedUnit = new byte[ getLength(unit) ];
            System.arraycopy (((ICEBERUnit)unit).encodedTag,0,encodedUnit,pos,((ICEBERUnit)unit).encodedTag.length);
            pos += ((ICEBERUnit)unit).encodedTag.length;
            System.arraycopy (((ICEBERUnit)unit).encodedLength,0,encodedUnit,pos,((ICEBERUnit)unit).encodedLength.length);
            pos += ((ICEBERUnit)unit).encodedLength.length;
            System.arraycopy (((ICEBERUnit)unit).encodedContent,0,encodedUnit,pos,((ICEBERUnit)unit).encodedContent.length);
         }
         else if (unit instanceof java.util.Vector)
         {
            // a vector of components: the encoded components
            // are added to the end of each other in order
            int encodedUnitLength = 0;
            for(int i=0;i<((Vector)unit).size();i++)
               encodedUnitLength += getLength(((Vector)unit).elementAt(i));
            encodedUnit = new byte[ encodedUnitLength ];
            int pos = 0;
            for(int i=0;i<((Vector)unit).size();i++)
            {
               // The recursion flattens nested Vectors into one run of bytes.
               System.arraycopy (getEncodedUnit(((Vector)unit).elementAt(i)) ,0,encodedUnit,pos, getLength(((Vector)unit).elementAt(i))  );
               pos += getLength(((Vector)unit).elementAt(i)) ;
         }
      }    
    
      return encodedUnit;    
   }

   // ======================================
   // some testing functions
   // ======================================

   public static void main(String[] args)
   {
      // the top level unit containing the record and its holdings
      ICEBERUnit mainBer = new ICEBERUnit( 700 , CONSTRUCTED, APPLICATION);  

      // when making units BER rules of normalization of unit should be followed
      // 1. unit should be constructed if one of its components are also constructed
    
      ICEBERUnit marcBer = new ICEBERUnit( 1, PRIMITIVE, CONTEXT_SPECIFIC, "USMARC Record data goes here.");

      ICEBERUnit instId1  = new ICEBERUnit( GENERAL_STRING_TAG, PRIMITIVE, UNIVERSAL, "C1AC" );
      ICEBERUnit instId2  = new ICEBERUnit( GENERAL_STRING_TAG, PRIMITIVE, UNIVERSAL, "B1TB" );
      ICEBERUnit callNumber  = new ICEBERUnit( GENERAL_STRING_TAG, PRIMITIVE, UNIVERSAL, "X TWA" );

      ICEBERUnit someHolding10 = new ICEBERUnit( 0 , CONSTRUCTED , CONTEXT_SPECIFIC, callNumber);   
      ICEBERUnit someHolding1 = new ICEBERUnit( 0 , CONSTRUCTED , CONTEXT_SPECIFIC, instId1);
      ICEBERUnit someHolding2 = new ICEBERUnit( 0 , CONSTRUCTED , CONTEXT_SPECIFIC, instId2);
      ICEBERUnit holdingsSequence1 = new ICEBERUnit( SEQUENCE_TAG, CONSTRUCTED , UNIVERSAL, someHolding1);
      holdingsSequence1.addComponent( someHolding10);
      ICEBERUnit holdingsSequence2  = new ICEBERUnit( SEQUENCE_TAG, CONSTRUCTED , UNIVERSAL, someHolding2);
      // INTERGER_TAG here is just the number 2 used as a context-specific tag, giving a first
      // octet of A2.
      ICEBERUnit holdingsBer = new ICEBERUnit( INTERGER_TAG, CONSTRUCTED , CONTEXT_SPECIFIC , holdingsSequence1);  // composed of several holding sequences
      holdingsBer.addComponent(holdingsSequence2);
    
      mainBer.addComponent(marcBer);
      mainBer.addComponent(holdingsBer);
    
      System.out.println( ((ICEBERUnit)((Vector)mainBer.content).elementAt(0)).content);   
      // Must precede getEncodedUnit, which only reads the arrays filled here.
      encodeUnit( mainBer);
      System.out.println( new String( ((ICEBERUnit)((Vector)mainBer.content).elementAt(0)).encodedContent));
      byte[] test = getEncodedUnit(mainBer);
      try {
         FileOutputStream fout = new FileOutputStream("C:\\jdk1.3.0_02\\bin\\test.ber",false);
         fout.write(test);
      }
      catch(Exception e) {
         e.printStackTrace();
      }
      // Java bytes are signed, so octets of 128 or more print negative; for example, 0x85 prints
      // as -123.
      for(int i=0;i<Array.getLength(test);i++)
         System.out.println(test[i]);
   } 
}
