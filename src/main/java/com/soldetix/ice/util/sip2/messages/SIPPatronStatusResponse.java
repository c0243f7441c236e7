/*
 * Represents a SIP2 patron status response (message code "24"), built either from field values
 * with format checks or by decoding a received byte sequence. Both constructors call fillHash,
 * which creates the tagged ID field objects and registers every field in fieldsHash; the ID fields
 * are null until it runs. The byte decoder reads a fixed 37-character prefix, then walks tagged
 * fields in any order until the sequence/checksum pair and the closing carriage return. It
 * finishes by checking that every required field received a value. fieldsToString and
 * getFieldValue read the stored fields back.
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

public class SIPPatronStatusResponse extends SIPMessage
{

    /**
     * The three fixed fields exist from construction, so both constructors can set them before
     * fillHash runs.
     */
    private SIPFixedField patronStatus      = new SIPFixedField( 0 );
    private SIPFixedField language          = new SIPFixedField( 14 );
    private SIPFixedField transactionDate   = new SIPFixedField( 17 );

    private SIPIDField   institutionID;
    private SIPIDField   patronIdentifier;
    private SIPIDField   personalName;
    private SIPIDField   validPatron;
    private SIPIDField   validPatronPassword;
    private SIPIDField   currencyType;
    private SIPIDField   feeAmount;
    private SIPIDField   screenMessage;
    private SIPIDField   printLine;

    /**
     * Maps each two-character tag to its SIPIDField, and each fixed field to a descriptive key
     * containing spaces. Those keys are never two characters long, so the decoder's lookup by tag
     * returns only an SIPIDField or null, and its cast never meets a fixed field.
     */
    private Hashtable fieldsHash = new Hashtable();

    /**
     * Mandatory arguments are checked before anything is stored, while the optional flags and
     * currency are checked as they are stored. Any failure throws SIPException code 5, and
     * optional arguments passed as null stay unset.
     */
    public SIPPatronStatusResponse ( SIPConfiguration config, String patronStatus, String language, String transactionDate, String institutionID, String patronIdentifier, String personalName,
                                   String validPatron, String validPatronPassword, String currencyType, String feeAmount, String screenMessage, String printLine )
      throws SIPException
    {

        super( config, "24");

        if( patronStatus == null || patronStatus.length() != 14 )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"patronStatus\" required field missing or bad formatted in constructor" );

        // Language must be three characters between "000" and "027" by string comparison: "012"
        // passes, "028" fails.
        if( language == null || language.length() != 3 ||
            language.compareTo( "000" ) < 0 || language.compareTo( "027" ) > 0 )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"language\" required field missing or bad formatted in constructor" );

        // Only the length of 18 is checked, not the date's content.
        if( transactionDate == null || transactionDate.length() != 18 )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"transaction date\" required field missing or bad formatted in constructor" );

        if ( institutionID == null )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"institution id\" required field missing in constructor" );

        if ( patronIdentifier == null )
            throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"patron identifier\" required field missing in constructor" );

        this.patronStatus.setValue( patronStatus );
        this.language.setValue( language );
        this.transactionDate.setValue( transactionDate );

        // fillHash must run before the ID fields are set, because it creates those objects and the
        // setValue calls below would otherwise hit null fields.
        fillHash( config );

        this.institutionID.setValue( institutionID );

        this.patronIdentifier.setValue( patronIdentifier );

        // Unlike the optional fields below, personal name is passed to setValue without a null
        // check.
        this.personalName.setValue( personalName );

        if ( validPatron != null ){
           // Accepts exactly one of Y, N, y or n. The length check matters because indexOf would
           // also match a multi-character piece such as "YN".
           if ( validPatron.length() != 1 || "YNyn".indexOf( validPatron ) == -1 )
                throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"valid patron\" in constructor" );
           else
                this.validPatron.setValue( validPatron );
        }

        if ( validPatronPassword != null  ){
           if ( validPatronPassword.length() != 1 || "YNyn".indexOf( validPatronPassword ) == -1 )
                throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"valid patron password\" in constructor" );
           else
                this.validPatronPassword.setValue( validPatronPassword );
        }

        if ( currencyType != null ){
           // Only a length of 3 is enforced for the currency code.
           if ( currencyType.length() != 3 )
                throw new SIPException( 5, SIPException.getMessage( 5 ) + ": \"currency type\" in constructor" );
           else
                this.currencyType.setValue( currencyType );
        }

        // Fee amount, screen message and print line are stored as given, with no format check.
        if ( feeAmount != null )
                this.feeAmount.setValue( feeAmount );

        if ( screenMessage != null )
                this.screenMessage.setValue( screenMessage );

        if ( printLine != null )
                this.printLine.setValue( printLine );

    }

    /**
     * Any malformed or truncated input surfaces as a SIPException rather than an index exception.
     */
    public SIPPatronStatusResponse ( SIPConfiguration config, byte[] sipBytes )
      throws SIPException
    {

        super( config, "24" );

        if( sipBytes == null )
            throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor." );

        // The fields are registered before parsing so that the tag lookups in the loop find them.
        fillHash( config );

        int     index = 0;
        int start;
        int     length = 0;
        String  fieldID = "";
        String  receivedCheckSum = "";

        String textMsg="";
        try {
            // US-ASCII decoding yields one character per byte, so string positions line up with
            // the byte positions handed to SIPMessage.checkSum.
            textMsg = new String( sipBytes, "US-ASCII" );
        }
        catch( UnsupportedEncodingException ex ) {
            throw new SIPException( 2, SIPException.getMessage( 2 ) + ex.getMessage() );
        }

        // The prefix is a 2-character code, 14 status characters, 3 language characters and an
        // 18-character date, so tagged fields start at index 37. Input shorter than that makes
        // substring throw, which is converted below.
        try {
            start = index;
            index += 2;
            fieldID = textMsg.substring( start, index );
            if( !fieldID.equals( "24" ) )
                throw new SIPException( 1, SIPException.getMessage( 5 ) + ": wrong message received to decode!" );

            start = index;
            index += 14;
            this.patronStatus.setValue( textMsg.substring( start, index ) );

            start = index;
            index += 3;
            this.language.setValue( textMsg.substring( start, index ) );

            start = index;
            index += 18;
            this.transactionDate.setValue( textMsg.substring( start, index ) );

        }
        catch( IndexOutOfBoundsException ex ) {
            throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor." );
        }

        // Scans only while more than two characters remain, so for a 100-character message a tag
        // may start at index 97 at most. The leftover is then checked as the terminator.
        while( textMsg.length() > index + 2 ) {

            start = index;
            index += 2;
            fieldID = textMsg.substring( start, index );

            if( fieldID.equals( "AY" ) ) {
                try {
                    // In substring(index++, index) the start is read before the increment, so
                    // exactly one character is taken as the sequence number. It is stored in the
                    // inherited sequenceNumber field.
                    sequenceNumber = textMsg.substring( index++, index );

                    start = index;
                    index += 2;
                    fieldID = textMsg.substring( start, index );
                    if( !fieldID.equals( "AZ" ) )
                        throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor - Checksum field missing." );

                    // The expected checksum is computed from the raw bytes, given the position
                    // just past the AZ tag, before the four received checksum characters are read.
                    checkSum = SIPMessage.checkSum( sipBytes, index );

                    start = index;
                    index += 4;
                    receivedCheckSum = textMsg.substring( start, index );

                    // The case-insensitive comparison is enforced only when the configuration
                    // enables error detection; otherwise the received value is read but not
                    // compared.
                    if( config.getErrorDetectionMode() && checkSum.compareToIgnoreCase( receivedCheckSum ) != 0 )
                        throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor - invalid checksum." );

                }
                catch( IndexOutOfBoundsException ex ) {
                    throw new SIPException( 2, SIPException.getMessage( 2 ) + "Invalid sequence of bytes passed to constructor." );
                }

                // After a well-formed checksum the loop condition fails, leaving index on the
                // carriage return.
                continue;
            }

            // fixed-length fields carry no terminator; the others end at the field terminator
            if( fieldID.equals( "BL" ) || fieldID.equals( "CQ" ) ) {
                // BL and CQ are one character wide and BH is three, so start here marks the end of
                // the value rather than a terminator position.
                start = index + 1;
            } else if( fieldID.equals( "BH" ) )  {
                start = index + 3;
            }
            else {
                // For every other tag, start is the next field terminator, or -1 when none
                // follows.
                start = textMsg.indexOf( config.getFieldTerminatorAsChar(), index );
            }

            if( start == -1 )
                    throw new SIPException( 2, "Field termitator missing after position: " + index + "." );

            length = 0;
            // A value over 255 characters is rejected: a tag at 37, with its value starting at 39
            // and a terminator at 300, gives length 261.
            if( ( length = start - index ) > 255 )
                    throw new SIPException( 2, "Field: " + fieldID + " is too long." );

            SIPField sipField = (SIPField)fieldsHash.get( fieldID );
            SIPIDField sipIDField = (SIPIDField)sipField;

            // Unknown field IDs are skipped together with their value and terminator.
            if( sipIDField != null ) {

                // A tag seen twice is rejected because its field already holds the first
                // occurrence's value.
                if( sipIDField.isSet() )
                    throw new SIPException( 5, "Invalid field in Item Information Response: \"" + fieldID + "\" at position: " + index + "." );

                // The index+=length in the end argument both extracts the value and moves index to
                // its end.
                String value = textMsg.substring( index, index+=length );

                // Here the value is exactly one character, because start was index + 1.
                if( ( fieldID.equals( "BL" ) || fieldID.equals( "CQ" ) ) && "ynYN".indexOf( value ) ==-1 )
                        throw new SIPException( 5, "Invalid field: \"" + fieldID + "\" at position: " + index + "." );

                sipIDField.setValue( value );

                // index steps over a terminator only when the field reports having one, matching
                // how start was found above.
                if( sipIDField.hasTerminator() )
                    index ++;

            } else {
                index = start + 1;
            }
        }

        try {
            // What remains must be exactly one carriage return (byte 13). Extra trailing
            // characters or a missing terminator both fail.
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

        // Any field that reports itself required but still holds null fails with code 6. Hashtable
        // enumeration order is unspecified, so when several fields are missing, which one is named
        // is not fixed.
        Enumeration keys = fieldsHash.keys();
        while ( keys.hasMoreElements() )
        {
                String key = (String)keys.nextElement();
                SIPField field = (SIPField)fieldsHash.get ( key );

                if ( (field.isRequired()) && (field.getValue() == null) )
                        throw new SIPException( 6, "Required field missing: " + key + "." );
        }
    }

    /**
     * AO, AA and AE get true as their second argument and the rest get false. BL, CQ and BH are
     * built without the terminator character, matching the fixed widths the decoder reads for
     * them.
     */
    private void fillHash( SIPConfiguration config )
    {

        this.fieldsHash.put("patron status", this.patronStatus);
        this.fieldsHash.put("language",this.language);
        this.fieldsHash.put("transaction date", this.transactionDate);

        this.fieldsHash.put("AO",this.institutionID = new SIPIDField( "AO", true, config.getFieldTerminatorAsChar()) );
        this.fieldsHash.put("AA", this.patronIdentifier = new SIPIDField( "AA", true, config.getFieldTerminatorAsChar()) );
        this.fieldsHash.put("AE", this.personalName = new SIPIDField( "AE", true, config.getFieldTerminatorAsChar()) ) ;

        this.fieldsHash.put("BL", this.validPatron = new SIPIDField( "BL", false) );
        this.fieldsHash.put("CQ", this.validPatronPassword = new SIPIDField( "CQ", false) );
        this.fieldsHash.put("BH", this.currencyType = new SIPIDField( "BH", false) );
        this.fieldsHash.put("BV",this.feeAmount = new SIPIDField( "BV", false, config.getFieldTerminatorAsChar()) );
        this.fieldsHash.put("AF", this.screenMessage = new SIPIDField( "AF", false, config.getFieldTerminatorAsChar()) );
        this.fieldsHash.put("AG", this.printLine = new SIPIDField( "AG", false, config.getFieldTerminatorAsChar()) );

    }

    /**
     * Each field supplies its own complete form, joined with the fixed fields first in the same
     * order the decoder reads them, followed by the tagged fields.
     */
    public String fieldsToString()
    {

        String fieldsString = null;

        fieldsString = this.patronStatus.getCompleteFieldAsString() + this.language.getCompleteFieldAsString() + this.transactionDate.getCompleteFieldAsString() +
            this.institutionID.getCompleteFieldAsString() + this.patronIdentifier.getCompleteFieldAsString() + this.personalName.getCompleteFieldAsString() + this.validPatron.getCompleteFieldAsString() +
            this.validPatronPassword.getCompleteFieldAsString() + this.currencyType.getCompleteFieldAsString() + this.feeAmount.getCompleteFieldAsString() +
            this.screenMessage.getCompleteFieldAsString() + this.printLine.getCompleteFieldAsString();

        return fieldsString;
    }

    /**
     * Accepts either a two-character tag or a fixed field's descriptive key such as "language".
     * The returned value may be null for a field never set; an unknown key throws code 5.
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
