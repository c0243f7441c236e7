/*
 * Builds and decodes a checkout request whose message code is "11". It holds four fixed-position
 * values and eight tagged identifier fields, and fillHash registers all of them in fieldsHash. The
 * byte parser and getFieldValue both look fields up in that table. The string constructor checks
 * each caller value and stores it. The byte constructor reads a US-ASCII message in a set order:
 * the code, the fixed header, the tagged fields, then the AY/AZ sequence and checksum, the
 * carriage-return terminator, and finally a check that every required field is present.
 * fieldsToString writes the fields back out in header order.
 */
package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPField;
import com.soldetix.ice.util.sip2.SIPFixedField;
import com.soldetix.ice.util.sip2.SIPIDField;
import com.soldetix.ice.util.sip2.SIPMessage;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SIPCheckout extends SIPMessage
{
  //fixed fields
  private SIPFixedField scRenewalPolicy = new SIPFixedField(0);
  private SIPFixedField noBlock = new SIPFixedField(1);
  private SIPFixedField transactionDate = new SIPFixedField(2);
  private SIPFixedField nbDueDate = new SIPFixedField(20);

  //required fields
  private SIPIDField institutionID;
  private SIPIDField patronIdentifier;
  private SIPIDField itemIdentifier;
  private SIPIDField terminalPassword;

  //optional fields
  private SIPIDField itemProperties;
  private SIPIDField patronPassword;
  private SIPIDField feeAcknowledged;
  private SIPIDField cancel;

  /**
   * Fixed fields are keyed by descriptive names such as "no block", and tagged fields by their
   * two-letter IDs. A two-char ID read from a message therefore never matches a fixed-field key.
   */
  private Hashtable fieldsHash = new Hashtable();


  public SIPCheckout(SIPConfiguration configuration,
                     String pScRenewalPolicy,
                     String pNoBlock,
                     String pTransactionDate,
                     String pNbDueDate,
                     String pInstitutionID,
                     String pPatronIdentifier,
                     String pItemIdentifier,
                     String pTerminalPassword,
                     String pItemProperties,
                     String pPatronPassword,
                     String pFeeAcknowledged,
                     String pCancel) throws SIPException
  {
    // Both constructors pass the same message code "11" that the byte parser expects at the start
    // of the message.
    super(configuration, "11");

    // The length check is needed because indexOf matches substrings: "YN" returns 0 and would pass
    // without it. Only a single Y, N, y or n is accepted.
    if(pScRenewalPolicy == null || pScRenewalPolicy.length() != 1 || "YNyn".indexOf(pScRenewalPolicy) == -1)
    {
      throw new SIPException(5,
                             SIPException.getMessage(5)+
                             ": \"SC renewal policy\" required field missing or bad formatted in constructor");
    }

    if(pNoBlock == null || pNoBlock.length() != 1 || "YNyn".indexOf(pNoBlock) == -1)
    {
      throw new SIPException(5,
                             SIPException.getMessage(5)+
                             ": \"no block\" required field missing or bad formatted in constructor");
    }

    // Only the 18-char length is enforced; the content of the date is not inspected.
    if(pTransactionDate == null || pTransactionDate.length() != 18)
    {
      throw new SIPException(5,
                             SIPException.getMessage(5)+
                             ": \"transaction date\" required field missing or bad formatted in constructor");
    }

    if(pNbDueDate == null || pNbDueDate.length() != 18)
    {
      throw new SIPException(5,
                             SIPException.getMessage(5)+
                             ": \"nb due date\" required field missing or bad formatted in constructor");
    }
    
    // Required identifier values are only null-checked, so an empty string is accepted.
    if(pInstitutionID == null)
    {
      throw new SIPException(5,
                             SIPException.getMessage(5)+
                             ": \"institution id\" required field missing in constructor");
    }

    if(pPatronIdentifier == null)
    {
      throw new SIPException(5,
                             SIPException.getMessage(5)+
                             ": \"patron identifier\" required field missing in constructor");
    }

    if(pItemIdentifier == null)
    {
      throw new SIPException(5,
                             SIPException.getMessage(5)+
                             ": \"item identifier\" required field missing in constructor");
    }

    if(pTerminalPassword == null)
    {
      throw new SIPException(5,
                             SIPException.getMessage(5)+
                             ": \"terminal password\" required field missing in constructor");
    }

    scRenewalPolicy.setValue(pScRenewalPolicy);
    noBlock.setValue(pNoBlock);
    transactionDate.setValue(pTransactionDate);
    nbDueDate.setValue(pNbDueDate);

    // This must come before the setValue calls below, because the SIPIDField objects do not exist
    // until fillHash creates them.
    fillHash(configuration);

    institutionID.setValue(pInstitutionID);
    patronIdentifier.setValue(pPatronIdentifier);
    itemIdentifier.setValue(pItemIdentifier);
    terminalPassword.setValue(pTerminalPassword);

    // Optional fields whose argument is null are left unset.
    if(pItemProperties != null)
    {
      itemProperties.setValue(pItemProperties);
    }

    if(pPatronPassword != null)
    {
      patronPassword.setValue(pPatronPassword);
    }

    if(pFeeAcknowledged != null)
    {
      // Uses the same single Y/N rule as the header flags, but only when a value is given.
      if(pFeeAcknowledged.length() != 1 || "YNyn".indexOf(pFeeAcknowledged) == -1)
      {
        throw new SIPException(5,
                               SIPException.getMessage(5)+
                               ": \"fee acknowledged\" in constructor");
      }

      feeAcknowledged.setValue(pFeeAcknowledged);
    }

    if(pCancel != null)
    {
      if(pCancel.length() != 1 || "YNyn".indexOf(pCancel) == -1)
      {
        throw new SIPException(5,
                               SIPException.getMessage(5)+
                               ": \"cancel\" in constructor");
      }

      cancel.setValue(pCancel);
    }

  }


  public SIPCheckout(SIPConfiguration configuration, byte[] pMessage) throws SIPException
  {
    super(configuration, "11");

    // A null byte array is rejected before anything is decoded.
    if(pMessage == null)
    {
      throw new SIPException(2,
                             SIPException.getMessage(2)+
                             "Invalid sequence of bytes passed to constructor.");
    }

    // The field table is created before parsing so the loop below can look up each tag it reads.
    fillHash(configuration);

    String lMessage = "";

    int i = 0;

    try
    {
      // US-ASCII maps each byte to one char, so string indexes equal byte indexes. The checkSum
      // call below relies on this when it passes i into pMessage.
      lMessage = new String(pMessage, "US-ASCII");
    }
    catch(UnsupportedEncodingException ex)
    {
      throw new SIPException(2,
                             SIPException.getMessage(2)+
                             ex.getMessage());
    }

    try
    {
      // The start index is evaluated before i += 2, so this reads chars 0 and 1 and leaves i at 2.
      String lTmp = lMessage.substring(i, i += 2);

      if(!lTmp.equals("11"))
      {
        throw new SIPException(1,
                               SIPException.getMessage(5)+
                               ": wrong message received to decode!");	
      }

      // The i++ idiom reads the single char at i and advances i by one.
      lTmp = lMessage.substring(i++, i);

      if("ynYN".indexOf(lTmp) == -1)
      {
        throw new SIPException(5,
                               SIPException.getMessage(5)+
                               ": \"SC renewal policy\" required bad formatted in bytes sequence");	
      }

      scRenewalPolicy.setValue(lTmp);

      lTmp = lMessage.substring(i++, i);

      if("ynYN".indexOf(lTmp) == -1)
      {
        throw new SIPException(5,
                               SIPException.getMessage(5)+
                               ": \"no block\" required bad formatted in bytes sequence");	
      }

      noBlock.setValue(lTmp);

      // The dates are taken as is, 18 chars each. After them the header ends at i = 2 + 1 + 1 + 18
      // + 18 = 40.
      transactionDate.setValue(lMessage.substring(i, i += 18));
      nbDueDate.setValue(lMessage.substring(i, i += 18));
    }
    catch(IndexOutOfBoundsException ex)
    {
      throw new SIPException(2,
                             SIPException.getMessage(2)+
                             "Invalid sequence of bytes passed to constructor.");
    }

    // The loop runs while more than two chars remain past i. When only the trailing carriage
    // return is left, length equals i + 1 and the loop stops.
    while(lMessage.length() > i + 2)
    {
      String lFieldID = lMessage.substring(i, i += 2);
      int lFieldLen = 0;

      /*
       *  sequence and checksum are treated in a special way, because they
       *  are not delimited as normal fields (by field terminator)
       *
       *  AY - sequence
       *  AZ - checksum
       */

      if(lFieldID.equals("AY"))
      {
        try
        {
          // The sequence number is exactly one char right after the AY tag.
          sequenceNumber = lMessage.substring(i++, i);
          lFieldID = lMessage.substring(i, i += 2);

          if(lFieldID.equals("AZ"))
          {
            // The checksum is computed with i pointing just past the AZ tag, before the four
            // received checksum chars are consumed.
            checkSum = SIPMessage.checkSum(pMessage, i);

            String lReceivedCheckSum = lMessage.substring(i, i += 4);

            // The received checksum is compared only when error detection is enabled, and the
            // comparison ignores case.
            if(configuration.getErrorDetectionMode() && checkSum.compareToIgnoreCase(lReceivedCheckSum) != 0)
            {
              throw new SIPException(2,
                                     SIPException.getMessage(2)+
                                     "Invalid sequence of bytes passed to constructor - invalid checksum.");
            }
          }
          else
          {
            // An AY field must be followed directly by AZ; any other tag there rejects the whole
            // message.
            throw new SIPException(2,
                                   SIPException.getMessage(2)+
                                   "Invalid sequence of bytes passed to constructor - Checksum field missing.");

          }
        }
        catch(IndexOutOfBoundsException ex)
        {
          throw new SIPException(2,
                                 SIPException.getMessage(2)+
                                 "Invalid sequence of bytes passed to constructor.");
        }
      }
      else
      {
        /*
         *  generic fields are delimited by the field terminator; the
         *  BO and BI fields take exactly one char and have no terminator
         */
        int lTokenIndex;

        // BO and BI carry exactly one char and no terminator, so their value ends at i + 1.
        if(lFieldID.equals("BO") || lFieldID.equals("BI"))
        {
          lTokenIndex = i + 1;
        }
        else
        {
          // Any other field's value runs up to the next field-terminator char at or after i.
          lTokenIndex = lMessage.indexOf(configuration.getFieldTerminatorAsChar(), i);
        }

        if(lTokenIndex == -1)
        {
          throw new SIPException(2,
                                 "Field termitator missing after position: "+i+".");
        }

        // A value longer than 255 chars is rejected. For example, a terminator at i + 256 gives a
        // length of 256.
        if((lFieldLen = lTokenIndex - i) > 255)
        {
          throw new SIPException(2,
                                 "Field: "+lFieldID+" is too long.");
        }

        SIPField lSIPField = (SIPField) fieldsHash.get(lFieldID);
        SIPIDField lTemplateField = (SIPIDField) lSIPField;

        if(lTemplateField != null)
        {
          /*
           *   fill in the corresponding field with the value
           */
          if(lTemplateField.isSet())
          {
            throw new SIPException(5,
                                   "Invalid field in Checkout: \""+lFieldID+"\" at position: "+i+".");
          }
          else
          {
            String lTokenValue = "";

            lTokenValue = lMessage.substring(i, i += lFieldLen);

            // The one-char values of BO and BI must be Y or N, checked in either case.
            if(lFieldID.equals("BO") || lFieldID.equals("BI"))
            {
              if("ynYN".indexOf(lTokenValue) == -1)
              {
                throw new SIPException(5,
                                       "Invalid field in Checkout: \""+lFieldID+"\" at position: "+i+".");
              }
            }
            lTemplateField.setValue(lTokenValue);
            // This skips past the terminator char. BO and BI are created without a terminator, so
            // for them i stays just after the value.
            if(lTemplateField.hasTerminator())
            {
              i++;
            }
          }
        }
        else
        {
          /*
           * unknown fields are ignored
           */
          i = lTokenIndex + 1;
          // Unknown tags are skipped by jumping i past their terminator. Their values are
          // discarded.
          continue;
        }
      }
    }

    try
    {
      // After the fields, exactly one char must remain, and it must be the carriage return (byte
      // 13). Trailing data or a missing terminator both fail.
      String lTmp = lMessage.substring(i);
      if(lTmp.length() != 1 || !lTmp.equals(new String(new byte[]{(byte) 13}, "US-ASCII")))
      {
        throw new SIPException(2,
                               SIPException.getMessage(2)+
                               "Invalid sequence of bytes passed to constructor - Message terminator missing.");
      }
    }
    catch(IndexOutOfBoundsException ex)
    {
      throw new SIPException(2,
                             SIPException.getMessage(2)+
                             "Invalid sequence of bytes passed to constructor.");
    }
    catch(UnsupportedEncodingException ex)
    {
      throw new SIPException(2,
                             SIPException.getMessage(2)+
                             ex.getMessage());
    }

    /*
     *  check for the presence of required fields
     */
    Enumeration lEnum = fieldsHash.keys();

    // Every table entry, fixed fields included, is tested with isRequired. Any required field that
    // still has a null value rejects the message.
    while(lEnum.hasMoreElements())
    {
      String lField = (String) lEnum.nextElement();
      SIPField lTmpField = (SIPField) fieldsHash.get(lField);

      if(lTmpField.isRequired() && lTmpField.getValue() == null)
      {
        throw new SIPException(6,
                               "Required field missing: "+lField+".");
      }
    }
  }


  /**
   * Each call creates fresh SIPIDField objects and replaces the table entries. AO, AA, AB and AC
   * are marked required; the rest are optional. BO and BI are built without a terminator char,
   * which the parser's one-char rule depends on.
   */
  private void fillHash(SIPConfiguration configuration)
  {
    fieldsHash.put("SC renewal policy", scRenewalPolicy);
    fieldsHash.put("no block", noBlock);
    fieldsHash.put("transaction date", transactionDate);
    fieldsHash.put("nb due date", nbDueDate);

    fieldsHash.put("AO", institutionID = new SIPIDField("AO", true,
                                                        configuration.getFieldTerminatorAsChar()));

    fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA",
                                                           true,
                                                           configuration.getFieldTerminatorAsChar()));

    fieldsHash.put("AB", itemIdentifier = new SIPIDField("AB", true,
                                                         configuration.getFieldTerminatorAsChar()));

    fieldsHash.put("AC",
                   terminalPassword = new SIPIDField("AC", true,
                                                     configuration.getFieldTerminatorAsChar()));

    fieldsHash.put("CH",
                   itemProperties = new SIPIDField("CH", false,
                                                   configuration.getFieldTerminatorAsChar()));

    fieldsHash.put("AD",
                   patronPassword = new SIPIDField("AD", false,
                                                   configuration.getFieldTerminatorAsChar()));

    fieldsHash.put("BO", feeAcknowledged = new SIPIDField("BO",
                                                          false));

    fieldsHash.put("BI", cancel = new SIPIDField("BI", false));
  }


  /**
   * The order follows the message layout: the fixed header first, then the required tags, then the
   * optional tags.
   */
  @Override
  public String fieldsToString()
  {
    return scRenewalPolicy.getCompleteFieldAsString()+
      noBlock.getCompleteFieldAsString()+
      transactionDate.getCompleteFieldAsString()+
      nbDueDate.getCompleteFieldAsString()+
      institutionID.getCompleteFieldAsString()+
      patronIdentifier.getCompleteFieldAsString()+
      itemIdentifier.getCompleteFieldAsString()+
      terminalPassword.getCompleteFieldAsString()+
      itemProperties.getCompleteFieldAsString()+
      patronPassword.getCompleteFieldAsString()+
      feeAcknowledged.getCompleteFieldAsString()+
      cancel.getCompleteFieldAsString();
  }

  /**
   * Accepts the same keys as fieldsHash: descriptive names for fixed fields, such as "transaction
   * date", and two-letter IDs for tagged fields, such as "AB". A null or unknown key throws error
   * code 5.
   */
  @Override
  public String getFieldValue(String pFieldID) throws SIPException
  {
    if(pFieldID == null)
    {
      throw new SIPException(5,
                             "Invalid field identifier.");
    }

    SIPField lTemplateField = (SIPField) fieldsHash.get(pFieldID);

    if(lTemplateField != null)
    {
      return lTemplateField.getValue();
    }
    else
    {
      throw new SIPException(5,
                             "Invalid field identifier: "+pFieldID);
    }
  }
}
