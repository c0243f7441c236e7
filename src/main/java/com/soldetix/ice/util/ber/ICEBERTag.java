package com.soldetix.ice.util.ber;

/**
 * Tag of a BER unit.
 * Contains the tag, its style and the type
 * @class ICEBERTag
 */
public class ICEBERTag
{
   /**
    * Only the low bit of style and the low two bits of type reach the encoding.
    */
   int tag;
   byte style;
   byte type;
   
   public ICEBERTag( int tagNumber, byte tagStyle, byte tagType)
   {
      tag = tagNumber;
      style = tagStyle;
      type = tagType;
   }
}
