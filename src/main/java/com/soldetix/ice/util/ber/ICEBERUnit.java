package com.soldetix.ice.util.ber;

import java.util.Vector;

/**
 * A unit of encoding of the ICEBER format.
 *
 * Each unit in the hierarchy is composed of:
 * 1. tag - identifies the unit of data
 * 2. length 
 * 3. value- the containing data
 *    3a) value may be 1 or more units (nested or aggregated)
 *
 * Tag 
 *  first octet:
 *  bits 8 and 7 state the class of the tag:
 *  0 universal
 *  1 application
 *  2 context-specific
 *  3 private
 *  bit 6 is stating if the unit is primitive(0) or
 *  constructed(1)
 *  bits 1 to 5
 *    the tag number
 *      if is below 31 fits in 5 bits
 *        taking up one octet
 *      else
 *        the 5 bits are set to 31 and the tag number follows
 *        in multiple octets of 7 bits each
 * Length
 *  1 byte for short length (<128 bytes)
 *  if 128 bytes or more the first byte indicates the number of following bytes
 *  with (10000000|number)
 *
 * Value
 *  is of the length indicated by length octets
 */
public class ICEBERUnit
{
   /**
    * The three encoded arrays stay null until ICEBERUtil.encodeUnit fills them, and both length
    * fields are computed from them.
    */
   ICEBERTag tag;
   int lengthOfContent;  
   int lengthOfSelf;
   Object content;       // byte[], String, or a vector of units

   // contains the encoded values of each of the tag,  content, length parts of the unit
   byte[] encodedTag;
   byte[] encodedLength;
   byte[] encodedContent; 
                    // if it is an unit the encoded content is a sum of all encoded units

   /** 
   * Constructor for a unit wrapping one unit
   */
   public ICEBERUnit (int tagNumber, byte style, byte type, ICEBERUnit child)
   {
      this.tag = new ICEBERTag(tagNumber, style, type);
      // Content is a Vector here, so addComponent works. On String or byte[] units addComponent
      // throws ClassCastException.
      this.content = new Vector();
      ((Vector)(this.content)).addElement(child);
   }

   /** 
   * Constructor for a unit wrapping more than one unit
   */
   public ICEBERUnit (int tagNumber, byte style, byte type )
   {
      this.tag = new ICEBERTag(tagNumber, style, type);
      this.content = new Vector();
   }
   
   /**
   * Constructor for a unit wrapping String
   */
   public ICEBERUnit (int tagNumber, byte style, byte type, String text)
   {
      this.tag = new ICEBERTag(tagNumber, style, type);
      this.content = text;
   }

   /**
   * Constructor for a unit wrapping byte[]
   */
   public ICEBERUnit (int tagNumber, byte style, byte type, byte[] bytes)
   {
      this.tag = new ICEBERTag(tagNumber, style, type);
      // The array is kept as given, not copied.
      this.content = bytes;
   }

   /**
   * Add another unit to the unit
   */
   public void addComponent(ICEBERUnit componentAdded)
   {
      ((Vector)(this.content)).addElement(componentAdded);
   }

   /**
    * Needs all three encoded arrays, so before encoding this throws NullPointerException.
    */
   public void setLengthOfSelf()
   {
      this.lengthOfSelf = encodedTag.length + encodedLength.length + encodedContent.length;
   }

   /**
    * Excludes the tag and length octets; this is the value passed to encodeLength.
    */
   public void setLengthOfContent()
   {
      //no length included - just length of the content
      this.lengthOfContent = encodedContent.length;
   }

   
}
