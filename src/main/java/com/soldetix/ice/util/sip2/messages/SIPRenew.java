/*
 * Represents a SIP2 renew message (code "29"), built either from field values with format checks
 * or by decoding a received byte sequence. Both constructors call fillHash to create the tagged ID
 * field objects and register every field in fieldsHash before any ID field is touched. The decoder
 * reads a fixed 40-character prefix of the code, two Y/N flags and two 18-character dates. It then
 * walks tagged fields in any order, an optional AY/AZ sequence and checksum, and a closing
 * carriage return, and finally checks that required fields have values. fieldsToString and
 * getFieldValue read the fields back.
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

public class SIPRenew extends SIPMessage
{

    /**
     * These four fixed fields exist from construction, so they can be set before fillHash runs;
     * the ID fields stay null until it creates them.
     */
    private SIPFixedField   thirdPartyAllowed     = new SIPFixedField( 0 );
    private SIPFixedField   noBlock               = new SIPFixedField( 1 );
    private SIPFixedField   transactionDate       = new SIPFixedField( 2 );
    private SIPFixedField   nbDueDate             = new SIPFixedField( 20 );

    private SIPIDField      institutionID;
    private SIPIDField      patronIdentifier;
    private SIPIDField      patronPassword;
    private SIPIDField      itemIdentifier;
    private SIPIDField      titleIdentifier;
    private SIPIDField      terminalPassword;
    private SIPIDField      itemProperties;
    private SIPIDField      feeAcknowledged;

    /**
     * Tags such as "AO" and descriptive keys such as "no block" share this table. Because only
     * tags are two characters long, a decoder lookup by tag returns an SIPIDField or null.
     */
    private Hashtable       fieldsHash    = new Hashtable();


    /**
     * Mandatory fixed fields and the institution and patron identifiers are checked first, and fee
     * acknowledged is checked as it is stored. Any failure throws SIPException code 5, and null
     * optional arguments leave their fields unset.
     */
    public SIPRenew ( SIPConfiguration config, String thirdPartyAllowed, String noBlock, String transactionDate,
                          String nbDueDate, String institutionID, String patronIdentifier, String patronPassword,
                          String itemIdentifier, String titleIdentifier, String terminalPassword,
                          String itemProperties, String feeAcknowledged )
      throws SIPException
    {
        super( config, "29" );

        // A flag must be exactly one of Y, N, y or n. Without the length check, input like "Yn"
        // would pass, since indexOf finds it as a substring.
        if( thirdPartyAllowed == null || thirdPartyAllowed.length() != 1 || "YNyn".indexOf( thirdPartyAllowed ) == -1 )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"third party allowed\" required field missing or bad formatted in constructor" );

        if( noBlock == null || noBlock.length() != 1 || "YNyn".indexOf( noBlock ) == -1 )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"no block\" required field missing or bad formatted in constructor" );

        // Both dates are checked only for a length of 18, not for their content.
        if( transactionDate == null || transactionDate.length() != 18 )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"transaction date\" required field missing or bad formatted in constructor" );

        if( nbDueDate == null || nbDueDate.length() != 18 )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"nb due date\" required field missing or bad formatted in constructor" );

        if ( institutionID == null )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"institution id\" required field missing in constructor" );

        if ( patronIdentifier == null )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"patron identifier\" required field missing in constructor" );

        this.thirdPartyAllowed.setValue( thirdPartyAllowed );
        this.noBlock.setValue( noBlock );
        this.transactionDate.setValue( transactionDate );
        this.nbDueDate.setValue( nbDueDate );

        // fillHash creates the ID field objects, so it must precede these setValue calls, which
        // would otherwise dereference null.
        fillHash( config );
        this.institutionID.setValue( institutionID );

        this.patronIdentifier.setValue( patronIdentifier );

        // The passwords, item and title identifiers, and item properties are stored unchecked when
        // given.
        if ( patronPassword != null )
            this.patronPassword.setValue( patronPassword );

        if ( itemIdentifier != null )
            this.itemIdentifier.setValue( itemIdentifier );

        if ( titleIdentifier != null )
            this.titleIdentifier.setValue( titleIdentifier );

        if ( terminalPassword != null )
            this.terminalPassword.setValue( terminalPassword );

        if ( itemProperties != null  )
            this.itemProperties.setValue( itemProperties );

        // This check runs after the other fields are already set, so a bad value still throws code
        // 5 after partial filling.
        if ( feeAcknowledged != null  ){
            if ( feeAcknowledged.length() != 1 || "YNyn".indexOf( feeAcknowledged ) == -1 )
                throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"fee acknowledged\" in constructor" );
            else
                this.feeAcknowledged.setValue( feeAcknowledged );
        }
    }

    /**
     * Any truncated or malformed input surfaces as a SIPException rather than an index exception.
     */
    public SIPRenew ( SIPConfiguration config, byte[] sipBytes )
      throws SIPException
    {

        super( config, "29" );

        if( sipBytes == null )
            throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor." );

        // Fields are registered before parsing so that tag lookups in the loop can find them.
        fillHash( config );

        int     index = 0;
        int start;
        int     length = 0;
        String  fieldID = "";
        String  receivedCheckSum = "";

        String textMsg = "";
        try {
            // US-ASCII gives one character per byte, keeping string indexes equal to byte offsets
            // for SIPMessage.checkSum.
            textMsg = new String( sipBytes, "US-ASCII" );
        }
        catch( UnsupportedEncodingException ex ) {
            throw new SIPException( 2, SIPException.getMessage( 2 ) + ex.getMessage() );
        }

        // The prefix is 2 + 1 + 1 + 18 + 18 characters, so tagged fields start at index 40.
        // Shorter input makes substring throw, which is converted below.
        try {
            start = index;
            index += 2;
            fieldID = textMsg.substring( start, index );
            if( !fieldID.equals( "29" ) )
                throw new SIPException( 1, SIPException.getMessage( 5 ) + ": wrong message received to decode!" );

            // substring(index++, index) reads the start before incrementing, taking exactly one
            // character and advancing past it.
            fieldID = textMsg.substring( index++, index );
            if( "ynYN".indexOf( fieldID ) == -1 )
                throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"third party allowed\" required bad formatted in bytes sequence" );
            this.thirdPartyAllowed.setValue( fieldID );

            fieldID = textMsg.substring( index++, index );
            if( "ynYN".indexOf( fieldID ) == -1 )
                throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"no block\" required bad formatted in bytes sequence" );
            this.noBlock.setValue( fieldID );

            start = index;
            index += 18;
            // The dates are copied by width only; their content is not validated here.
            this.transactionDate.setValue( textMsg.substring( start, index ) );

            start = index;
            index += 18;
            this.nbDueDate.setValue( textMsg.substring( start, index ) );

        }
        catch( IndexOutOfBoundsException ex ) {
            throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor." );
        }

        // Scanning stops once fewer than three characters remain, leaving room only for the final
        // carriage return.
        while( textMsg.length() > index + 2 ) {

            start = index;
            index += 2;
            fieldID = textMsg.substring( start, index );

            if( fieldID.equals( "AY" ) ) {
                try {
                    // The one character after AY is stored as the sequence number in the inherited
                    // sequenceNumber field.
                    sequenceNumber = textMsg.substring( index++, index );

                    start = index;
                    index += 2;
                    fieldID = textMsg.substring( start, index );
                    if( !fieldID.equals( "AZ" ) )
                        throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor - Checksum field missing." );

                    // The checksum is computed from the raw bytes, given the position just after
                    // the AZ tag, before the four received characters are read.
                    checkSum = SIPMessage.checkSum( sipBytes, index );

                    start = index;
                    index += 4;
                    receivedCheckSum = textMsg.substring( start, index );

                    // The case-insensitive mismatch check applies only when error detection is
                    // enabled in the configuration.
                    if( config.getErrorDetectionMode() && checkSum.compareToIgnoreCase( receivedCheckSum ) != 0 )
                        throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor - invalid checksum." );

                }
                catch( IndexOutOfBoundsException ex ) {
                    throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor." );
                }

                // After a well-formed checksum, index sits on the carriage return and the loop
                // condition ends the scan.
                continue;
            }

            // the fee acknowledged flag is a single character with no terminator
            if( fieldID.equals( "BO" ) ) {
                start = index + 1;
            } else {
                // Every other tag's value runs up to the next configured terminator; -1 means none
                // follows.
                start = textMsg.indexOf( config.getFieldTerminatorAsChar(), index );
            }

            if( start == -1 )
                    throw new SIPException( 2, "Field termitator missing after position: " + index + "." );


            length = 0;
            // A value over 255 characters is rejected: a value starting at 42 with a terminator at
            // 400 has length 358.
            if( ( length = start - index ) > 255 )
                    throw new SIPException( 2, "Field: " + fieldID + " is too long." );

            SIPField sipField = (SIPField)fieldsHash.get( fieldID );
            SIPIDField sipIDField = (SIPIDField)sipField;

            // Unrecognised IDs are ignored, with index moved past their value and terminator.
            if( sipIDField != null ) {

                // A repeated tag is rejected because its field already holds the first
                // occurrence's value.
                if( sipIDField.isSet() )
                    throw new SIPException( 5, "Invalid field: \"" + fieldID + "\" at position: " + index + "." );

                // The index+=length in the end argument takes the value and moves index to its end
                // in one step.
                String value =  textMsg.substring( index, index+=length );

                // For BO the value is one character, since start was index + 1, so indexOf checks
                // a single Y/N letter.
                if (fieldID.equals( "BO" ) ) {
                    if ( "ynYN".indexOf( value ) == -1 )
                        throw new SIPException( 5, "Invalid field: \"" + fieldID + "\" at position: " + index + "." );
                }

                sipIDField.setValue( value );

                // The terminator is skipped only for fields that report one, matching how start
                // was located above.
                if( sipIDField.hasTerminator() )
                    index++;

            } else {
                index = start + 1;
            }
        }

        try {
            // The leftover must be exactly one carriage return (byte 13); anything longer, shorter
            // or different fails.
            String expectedCR = textMsg.substring( index );
            if( expectedCR.length() != 1 || !expectedCR.equals( new String( new byte[] { 13 }, "US-ASCII" ) ) )
                throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor - Message terminator missing." );
        }
        catch( IndexOutOfBoundsException ex ) {
            throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor." );

        }
        catch( UnsupportedEncodingException ex ) {
           throw new SIPException( 2, SIPException.getMessage( 2 ) + ex.getMessage() );
        }

        // Hashtable enumeration order is unspecified, so when several required fields lack values,
        // which one is reported is not fixed.
        Enumeration keys = fieldsHash.keys();

        while ( keys.hasMoreElements() )
        {
                String key = (String)keys.nextElement();
                SIPField field = (SIPField)fieldsHash.get( key );

                if ( (field.isRequired()) && (field.getValue() == null) )
                        throw new SIPException( 6, "Mandatory field missing: " + key + "." );
        }

    }

    /**
     * AO and AA get true as their second argument and the other tags get false. BO alone is built
     * without the terminator character, matching the one-character width the decoder reads.
     */
    private void fillHash( SIPConfiguration config ){

       this.fieldsHash.put( "third party allowed", this.thirdPartyAllowed );
       this.fieldsHash.put( "no block", this.noBlock );
       this.fieldsHash.put( "transaction date", this.transactionDate );
       this.fieldsHash.put( "nb due date", this.nbDueDate );

       this.fieldsHash.put( "AO", this.institutionID = new SIPIDField( "AO", true, config.getFieldTerminatorAsChar() ) );
       this.fieldsHash.put( "AA", this.patronIdentifier = new SIPIDField( "AA", true, config.getFieldTerminatorAsChar() ) );
       this.fieldsHash.put( "AD", this.patronPassword = new SIPIDField( "AD", false, config.getFieldTerminatorAsChar() ) );
       this.fieldsHash.put( "AB", this.itemIdentifier = new SIPIDField( "AB", false, config.getFieldTerminatorAsChar() ) );
       this.fieldsHash.put( "AJ", this.titleIdentifier = new SIPIDField( "AJ", false, config.getFieldTerminatorAsChar() ) );
       this.fieldsHash.put( "AC", this.terminalPassword = new SIPIDField( "AC", false, config.getFieldTerminatorAsChar() ) );
       this.fieldsHash.put( "CH", this.itemProperties = new SIPIDField( "CH", false, config.getFieldTerminatorAsChar() ) );
       this.fieldsHash.put( "BO", this.feeAcknowledged = new SIPIDField( "BO", false ) );
    }

    /**
     * Fixed fields come first in the order the decoder expects, followed by each tagged field's
     * complete form.
     */
    public String fieldsToString(){

        String fieldsString = null;

        fieldsString = this.thirdPartyAllowed.getCompleteFieldAsString() + this.noBlock.getCompleteFieldAsString() + this.transactionDate.getCompleteFieldAsString() +
                       this.nbDueDate.getCompleteFieldAsString() + this.institutionID.getCompleteFieldAsString() + this.patronIdentifier.getCompleteFieldAsString() +
                       this.patronPassword.getCompleteFieldAsString() + this.itemIdentifier.getCompleteFieldAsString() + this.titleIdentifier.getCompleteFieldAsString() +
                       this.terminalPassword.getCompleteFieldAsString() + this.itemProperties.getCompleteFieldAsString() + this.feeAcknowledged.getCompleteFieldAsString();
        return fieldsString;
    }

    /**
     * Accepts a two-character tag or a descriptive key such as "nb due date". The result may be
     * null for an unset field; an unknown key throws code 5.
     */
    public String getFieldValue( String fieldID )
        throws SIPException
    {

       if( fieldID == null )
           throw new SIPException( 5, "Invalid field identifier." );

       SIPField sipField =   (SIPField)fieldsHash.get( fieldID );

       if( sipField != null )
        return sipField.getValue();

       throw new SIPException( 5, "Invalid field identifier: " + fieldID );
    }

}
