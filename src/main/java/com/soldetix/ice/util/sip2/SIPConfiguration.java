package com.soldetix.ice.util.sip2;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SIPConfiguration contains various characteristics of the SIP connection,
 * information about the encryption to be used (if any) for user id and user password.
 * A SIPConfiguration instance might be created locally (for test purpose) or it might be
 * created from some transient network object (i.e. starting from the response to a connection message) 
 *
 */
public class SIPConfiguration {
     
	/** Byte that terminates each SIP packet */
    public static final byte packetTerminator = (byte) '\r';
    
    /** Maximum length, in characters, of a any field */
    public static final int maxFieldLength = 255;
    
    /** 
    *   When error detecion mode is on, then error detection is enabled, by inserting a Checksum 
    *   that is calculated on each packet
    *   Default mode does not enable error detection */ 
    private boolean errorDetectionMode = false;
    
    /** fieldTerminator is used by variable length fields */
    private byte fieldTerminator = (byte)'|' ;
    
    /** Encryptor used by UID field */
    private SIPUIDEncryptor uidEncryptor=null;
    
    /** Encryptor used by PWD field */
    private SIPPWDEncryptor passwordEncryptor=null;
    
    /** Patron status request message */
    public static final String PATRON_STATUS_REQUEST = "23";
    
    /** Checkout message */
    public static final String CHECKOUT = "11";
    
    /** Checkin message */
    public static final String CHECKIN = "09";
   
    /** Block patron message */
	public static final String BLOCK_PATRON = "01";
    
    /** SC status message */
	public static final String SC_STATUS= "99";

    /** Request ACS Resend message */
	public static final String REQUEST_ACS_RESEND= "97";
	    
    /** Login message */
	public static final String LOGIN = "93";
    
    /** Patron information message */
    public static final String PATRON_INFORMATION = "63";
    
    /** End patron session message */
    public static final String END_PATRON_SESSION = "35";

    /** Fee paid message */
    public static final String FEE_PAID = "37";
    
    /** Item information message */
    public static final String ITEM_INFORMATION  =	"17";
    
    /** Patron status message */
    public static final String PATRON_REQUEST_STATUS  =	"23";

    /** Item status update message */
	public static final String ITEM_STATUS_UPDATE  =   "19";

    /** Patron enable message */
    public static final String PATRON_ENABLE  =   "25";

    /** Hold message */
    public static final String HOLD  =   "15";

    /** Renew message */
    public static final String RENEW  =   "29";

    /** Renew all message */
    public static final String RENEW_ALL  =   "65";

    /** Patron status response message */
	public static final String PATRON_STATUS_RESPONSE="24";
    
    /** Checkout response message */
    public static final String CHECKOUT_RESPONSE = "12";
    
    /** Checkin response message */
    public static final String CHECKIN_RESPONSE = "10";
    
    /** ACS status message */
    public static final String ACS_STATUS= "98";
    
    /** Request SC resend message */
    public static final String REQUEST_SC_RESEND = "96";
    
    /** Login response message */
    public static final String LOGIN_RESPONSE = "94";
    
    /** Patron information response message */
    public static final String PATRON_INFORMATION_RESPONSE = "64";
    
    /** End session response message */
    public static final String END_SESSION_RESPONSE = "36";
    
    /** Fee paid response message */
    public static final String  FEE_PAID_RESPONSE = "38";
    
    /** Item information response message */
    public static final String ITEM_INFORMATION_RESPONSE = "18";

    /** Item status update response message */
	public static final String ITEM_STATUS_UPDATE_RESPONSE = "20";

    /** Patron enable response message */
	public static final String PATRON_ENABLE_RESPONSE = "26";
    
    /** Hold response message */
    public static final String HOLD_RESPONSE = "16";
    
    /** Renew response message */
    public static final String RENEW_RESPONSE = "30";
    
    /** Renew all response message */
    public static final String RENEW_ALL_RESPONSE = "66";
    
    /** ACS Renewal Policy*/
    public static final String  ACS_RENEWAL_POLICY= "ACS renewal policy";

	/** Alert? */
	public static final String ALERT = "alert";
	
	/** Available */
	public static final String AVAILABLE = "available";

	/** Card retained */
	public static final String CARD_RETAINED = "card retained";

	/** Charged Items Count */
	public static final String CHARGED_ITEMS_COUNT = "charged items count";

	/** Checkin ok */
	public static final String CHECKIN_OK = "checkin ok";

	/** Checkout ok */
	public static final String CHECKOUT_OK = "checkout ok";

	/** Circulation status */
	public static final String CIRCULATION_STATUS = "circulation status";

	/** Date/Time sync */
	public static final String DATE_TIME_SYNC = "date/time sync";

	/** Desensitize */
	public static final String DESENSITIZE = "desensitize";
	
	/** End session? */
	public static final String END_SESSION = "end session";

	/** Fine Items Count */
	public static final String FINE_ITEMS_COUNT = "fine items count";

	/** Hold Items Count */
	public static final String HOLD_ITEMS_COUNT = "hold items count";
	
	/** Hold Mode */
	public static final String HOLD_MODE = "hold mode";

	/** Item Properties Ok? */
	public static final String ITEM_PROPERTIES_OK = "item properties ok";

	/** Language */
	public static final String LANGUAGE = "language";

	/** Magnetic media? */
	public static final String  MAGNETIC_MEDIA = "magnetic media";

	/** Max print width */
	public static final String MAX_PRINT_WIDTH = "max print width";

	/** Nb due date */
	public static final String NB_DUE_DATE = "nb due date";

	/** No block? */
	public static final String NO_BLOCK = "no block";

	/** Offline Ok */
	public static final String OFFLINE_OK = "off-line ok";

	/** ok? */
	public static final String  OK = "ok";

	/** On-line ? */
	public static final String ONLINE_STATUS = "on-line status";

	/** Overdue Items Count */
	public static final String OVERDUE_ITEMS_COUNT = "overdue items count";

	/** Patron status */
	public static final String  PATRON_STATUS = "patron status";

	/** Payment Accepted? */
	public static final String PAYMENT_ACCEPTED = "payment accepted";

	/** Payment Type */
	public static final String PAYMENT_TYPE = "payment type";
	
	/** Protocol Version */
	public static final String PROTOCOL_VERSION = "protocol version";

	/** Pwd algorithm? */
	public static final String PWD_ALGORITHM = "PWD algorithm";

	/** Recall Items Count */
	public static final String RECALL_ITEMS_COUNT = "recall items count";

	/** Renewal ok? */
	public static final String RENEWAL_OK = "renewal ok";

	/** Renewed Count */
	public static final String RENEWED_COUNT = "renewed count";

	/** Re-sensitize */
	public static final String RESENSITIZE = "resensitize";

	/** Retries Allowed */
	public static final String RETRIES_ALLOWED = "retries allowed";

	/** Return Date */
	public static final String RETURN_DATE = "return date";
	
	/** SC renewal policy */
	public static final String SC_RENEWAL_POLICY = "SC renewal policy";
	
	/** Security Marker */
	public static final String SECURITY_MARKER = "security marker";

	/** Status Code  */
	public static final String STATUS_CODE = "status code";
	
	/** Status update ok? */
	public static final String STATUS_UPDATE_OK = "status update ok";
	
	/** Summary */
	public static final String SUMMARY = "summary";

	/** Third Party Allowed? */
	public static final String THIRD_PARTY_ALLOWED = "third party allowed";

	/** Timeout Period */
	public static final String TIMEOUT_PERIOD = "timeout period";

	/** Transaction date */
	public static final String TRANSACTION_DATE = "transaction date";
	
	/** UID algorithm? */
	public static final String UID_ALGORITHM = "UID algorithm";
	
	/** Unavailable Holds Count */
	public static final String UNAVAILABLE_HOLDS_COUNT = "unavailable holds count";

	/** Unrenewed Count */
	public static final String UNRENEWED_COUNT = "unrenewed count";

	/** fee Type */
	public static final String FEE_TYPE_FIXED = "fee type";
	
    // =========== CODEs FOR VARIABLE-LENGTH FIELDs IN RESPONSES AND REQUESTS =============

	/** Patron Identifier - Variable Length Field */
    public static final String PATRON_IDENTIFIER  =  "AA";
    
	/** Item Identifier - Variable Length Field */
    public static final String ITEM_IDENTIFIER  =  "AB";
    
	/** Terminal Password - Variable Length Field */
	public static final String TERMINAL_PASSWORD  =	"AC";
	
	/** Patron Password - Variable Length Field */
	public static final String PATRON_PASSWORD  =  "AD";
	
	/** Personal Name - Variable Length Field */
	public static final String PERSONAL_NAME  =    "AE";
	
	/** Screen Message - Variable Length Field */
	public static final String SCREEN_MESSAGE  =   "AF";
	
	/** Print Line - Variable Length Field */
	public static final String PRINT_LINE  =       "AG";
	
	/** Due Date - Variable Length Field */
	public static final String DUE_DATE  =         "AH";
	
	/** Title Identifier - Variable Length Field */
	public static final String TITLE_IDENTIFIER  =   "AJ";
	
	/** Blocked Card Message - Variable Length Field */
	public static final String BLOCKED_CARD_MSG = "AL";
	
	/** Library Name - Variable Length Field */
	public static final String LIBRARY_NAME = "AM";
	
	/** Terminal Location - Variable Length Field */
	public static final String TERMINAL_LOCATION = "AN";
	
	/** Institution ID - Variable Length Field */
	public static final String INSTITUTION_ID = "AO";
	
	/** Current Location - Variable Length Field */
	public static final String CURRENT_LOCATION = "AP";

	/** Permanent Location - Variable Length Field */
	public static final String PERMANENT_LOCATION = "AQ";
	
	/** Hold Items - Variable Length Field */
	public static final String HOLD_ITEMS  =	"AS";
	
    /** Overdue Items - Variable Length Field */
	public static final String OVERDUE_ITEMS  =	"AT";
	
	/** Charged Items - Variable Length Field */
	public static final String CHARGED_ITEMS  =	"AU";
	
	/** Fine Items - Variable Length Field */
	public static final String FINE_ITEMS  =	"AV";
	
	/** Sequence Number - Variable Length Field */
	public static final String SEQUENCE_NUMBER  =  "AY";
	
	/** Checksum - Variable Length Field */
	public static final String CHECKSUM  =  "AZ";

	/** Home Address - Variable Length Field */
	public static final String HOME_ADDRESS  =   "BD";
	
	/** Email Address - Variable Length Field */
	public static final String EMAIL_ADDRESS  =   "BE";
	
	/** Home Phone Number - Variable Length Field */
	public static final String HOME_PHONE_NUMBER  =   "BF";
	
	/** Owner - Variable Length Field */
	public static final String OWNER  =   "BG";
	
	/** Currency Type - Variable Length Field */
	public static final String CURRENCY_TYPE  =   "BH";

	/** Cancel - Variable Length Field */
	public static final String CANCEL  =   "BI";
	
	/** Transaction ID - Variable Length Field */
	public static final String TRANSACTION_ID  =   "BK";
	
	/** Valid Patron - Variable Length Field */
	public static final String VALID_PATRON  =   "BL";		
	
	/** Renewed Items - Variable Length Field */
	public static final String RENEWED_ITEMS  =   "BM";	

	/** Unrenewed Items - Variable Length Field */
	public static final String UNRENEWWED_ITEMS  =   "BN";	
	
	/** Fee Acknowledged - Variable Length Field */
	public static final String FEE_ACKNOWLEDGED  =   "BO";	
	
	/** Start Item - Variable Length Field */
	public static final String START_ITEM  =   "BP";		
	
	/** End Item - Variable Length Field */
	public static final String END_ITEM  =   "BQ";		
	
	/** Queue Position - Variable Length Field */
	public static final String QUEUE_POSITION  =   "BR";	
	
	/** Pickup Location - Variable Length Field */
	public static final String PICKUP_LOCATION  =   "BS";	
	
	/** Fee Type - Variable Length Field */
	public static final String FEE_TYPE_IDENTIFIED  =   "BT";	
	
	/** Recall Items - Variable Length Field */
	public static final String RECALL_ITEMS  =   "BU";	

	/** Fee Amount Items - Variable Length Field */
	public static final String FEE_AMOUNT  =   "BV";	

	/** Expiration Date - Variable Length Field */
	public static final String EXPIRATION_DATE  =   "BW";	

	/** Supported Messages - Variable Length Field */
	public static final String SUPPORTED_MESSAGES  =   "BX";	

	/** Hold Type - Variable Length Field */
	public static final String HOLD_TYPE  =   "BY";	
	
	/** Hold Items Limit - Variable Length Field */
	public static final String HOLD_ITEMS_LIMIT  =   "BZ";	

	/** Overdue Items Limit - Variable Length Field */
	public static final String OVERDUE_ITEMS_LIMIT  =   "CA";	

	/** Charged Items Limit - Variable Length Field */
	public static final String CHARGED_ITEMS_LIMIT  =   "CB";	

	/** Fee Limit - Variable Length Field */
	public static final String FEE_LIMIT  =   "CC";	

	/** Unavailable Holds Items - Variable Length Field */
	public static final String UNAVAILABLE_HOLD_ITEMS  =   "CD";	

	/** Hold Queue Length - Variable Length Field */
	public static final String HOLD_QUEUE_LENGTH  =   "CF";	

	/** Fee Identifier - Variable Length Field */
	public static final String FEE_IDENTIFIER  =   "CG";	

	/** Item Properties - Variable Length Field*/
	public static final String ITEM_PROPERTIES  =   "CH";	

	/** Security Inhibit - Variable Length Field */
	public static final String SECURITY_INHIBIT  =   "CI";	

	/** Recall Date - Variable Length Field*/
	public static final String RECALL_DATE  =   "CJ";	

	/** Media Type - Variable Length Field */
	public static final String MEDIA_TYPE  =   "CK";	

	/** Sort Bin - Variable Length Field */
	public static final String SORT_BIN  =   "CL";	

	/** Hold Pickup Date - Variable Length Field */
	public static final String HOLD_PICKUP_DATE  =   "CM";	

	/** Login user id - Variable Length Field */
	public static final String LOGIN_USER_ID  =   "CN";	

	/** Login password- Variable Length Field */
	public static final String LOGIN_PASSWORD  =   "CO";	

	/** Location code - Variable Length Field */
	public static final String LOCATION_CODE  =   "CP";	

	/** Valid Patron Password - Variable Length Field */
	public static final String VALID_PATRON_PASSWORD  =   "CQ";	

	/** Date format in SIP messages */
	public static final String DATE_FORMAT = "yyyyMMdd    HHmmss";

	/** Error detection mode is ON */
	public static final boolean ERROR_DETECTION_ON = true;

	/** Error detection mode is OFF */
	public static final boolean ERROR_DETECTION_OFF = false;

    /**
    * The default constructor does not enable:
    *  - error detection mode, thus each message does not contain error detection mechanism
    *  - does not enable an encryptor for user id, thus User id values are not encrypted in messages
    *  - does not enable an encryptor for user password, thus user password values are not encrypted in messages
    */
    public SIPConfiguration(){}
    
    /**
    * This constructor takes a flag that indicated if error detection mode is on (true) or off (false)
    */ 
    public SIPConfiguration(boolean errorDetectionMode) {
        // Error detection is only recorded here; whether a checksum is actually added or checked
        // is decided by the code that reads this flag, not by this class.
        this.errorDetectionMode = errorDetectionMode;
    }
 
    /**
    * This constructor takes a field terminator, and a flag that indicated if error detection mode is on (true) or off (false)
    */ 
    public SIPConfiguration(byte fieldTerminator, boolean errorDetectionMode) {
        // Any byte may be given as the terminator. Message building reads it back through
        // getFieldTerminatorAsChar, which widens it to a char, so a byte above 127 becomes a
        // negative value and does not map to a plain ASCII character.
        this.fieldTerminator = fieldTerminator;
        this.errorDetectionMode = errorDetectionMode;
    }
    
    /**
    * This constructor takes as params: a passwordEncryptor for encrypting user password, a field terminator, a flag that indicated 
    * if error detection mode is on (true) or off (false)
    */ 
    public SIPConfiguration(SIPPWDEncryptor passwordEncryptor, byte fieldTerminator, boolean errorDetectionMode) {
        // A null passwordEncryptor is accepted and behaves like the default constructor: passwords
        // are passed through unchanged and the reported algorithm ID is 0.
        this.passwordEncryptor = passwordEncryptor;
        this.fieldTerminator = fieldTerminator;
        this.errorDetectionMode = errorDetectionMode;
    }

    /**
     * This constructor takes as params: an uidEncryptor for encrypting user id, a passwordEncryptor for encrypting user password, a field terminator, a flag that indicated 
     * if error detection mode is on (true) or off (false)
     */ 
     public SIPConfiguration(SIPUIDEncryptor uidEncryptor, SIPPWDEncryptor passwordEncryptor, byte fieldTerminator, boolean errorDetectionMode) {
         // Either encryptor may be null, and each one is handled on its own. A configuration can
         // therefore encrypt passwords while leaving user ids in clear, or the other way round.
         this.passwordEncryptor = passwordEncryptor;
         this.uidEncryptor = uidEncryptor;
         this.fieldTerminator = fieldTerminator;
         this.errorDetectionMode = errorDetectionMode;
     }

	/**
	* Gets the field terminator as byte value
	* 
	* @return byte value of the field terminator
	*/
	public byte getFieldTerminator()
	{
		// Returns the byte exactly as it was supplied. The default is '|' unless a constructor
		// replaced it.
		return fieldTerminator;
	}
	
	/**
	* Gets the field terminator as char value
	* 
	* @return char value of the field terminator
	*/
	public char getFieldTerminatorAsChar()
	{
		// This is a plain cast with no character-set lookup, so it is exact only for ASCII
		// terminators. For example, the byte 0x7C gives the char '|'.
		return (char)fieldTerminator;
	}
	
	/**
	* Checks if the error detection mode is enabled or disabled
	* 
	* @return boolean value of the error detection mode (true = enabled, false = disabled
	*/
	public boolean getErrorDetectionMode()
	{
		// A getter only; the same value is fixed for the life of the instance because there is no
		// setter.
		return errorDetectionMode;
	}
	
	/**
	* Converts a java Date to a SIP formatted date
	* 
	* @return SIP formatted string
	* 
	* @param theDate is the java date to be converted
	*/
	public static String DateToSIPDate(Date theDate)
	{
		// A new SimpleDateFormat is created on every call because SimpleDateFormat is not
		// thread-safe and this method is static. Sharing one instance would corrupt output under
		// concurrent use. The pattern gives 18 characters, for example "20240131    142530", with
		// four spaces between the date and the time. The formatter uses the default time zone of
		// the JVM.
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		// A null date makes format throw a NullPointerException.
		return formatter.format(theDate);
	}

	/** 
	* Converts a SIP formatted date into a java date 
	* 
	* @return java date
	* 
	* @param SIPDate is the SIP formatted date to be converted
	*/
	public static 	Date SIPDateToDate(String SIPDate)
	{
		// Fresh formatter per call for the same thread-safety reason as DateToSIPDate; the default
		// time zone applies here too.
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		// Parsing with a ParsePosition does not throw on bad input; it returns null instead, so
		// callers must check for null. The parser is lenient by default, so an out-of-range value
		// such as month 13 rolls over into the next year rather than failing. A null SIPDate
		// throws a NullPointerException.
		return formatter.parse(SIPDate, new ParsePosition(0));
    }
    

	/**
	 * Encrypts the UID User id value using the current encryptor  
	 *    
	 * @return encrypted value
	 * 
	 * @param userID is the clear UID User id value to be encrypted
	 */
	public String encryptUID(String userID){
	    // With no encryptor the value is returned as is, including null. This pairs with
	    // getUIDEncryptAlgorithmID returning 0 for the same case.
	    if(uidEncryptor==null){
	        // returns the same field if not SIPUIDEncryptor implementation was set. 
	        return userID; 
	           }else{
	            return uidEncryptor.encryptUID(userID);
	        }
	    
	}
	
	/**
	 * Gets the ID of the uid encryptor used to encrypt UID User id values
	 * 
	 * @return ID of the uid encryptor
	 */
	public byte getUIDEncryptAlgorithmID()
	{
	    // 0 is the ID reported whenever no UID encryptor is set, and it must stay consistent with
	    // encryptUID passing values through unencrypted. An encryptor built with ID 0 would report
	    // the same value while still encrypting.
	    if(uidEncryptor==null){
	        // returns 0 which means that the UID is not encrypted  
	        return 0; 
	           }else{
	            return uidEncryptor.getUIDEncryptAlgorithmID();
	        }
	}
	
	/**
	 * Encrypts the PWD password value using the current encryptor  
	 *    
	 * @return encrypted value
	 * 
	 * @param userPwd is the clear password value to be encrypted
	 */
	public String encryptPwd(String userPwd){
	    // Without an encryptor the clear password is returned unchanged, null included.
	    if(passwordEncryptor==null){
	        // returns the same field if not SIPPWDEncryptor implementation was set. 
	        return userPwd; 
	           }else{
	            return passwordEncryptor.encryptPwd(userPwd);
	        }
	    
	}
	
	/**
	 * Gets the ID of the pwd encryptor used to encrypt password values
	 * 
	 * @return ID of the password encryptor
	 */
	public byte getPWDEncryptAlgorithmID() 
	{
	    // 0 is the ID reported when there is no password encryptor, matching the pass-through in
	    // encryptPwd.
	    if(passwordEncryptor==null){
	        // returns 0 which means that the password is not encrypted  
	        return 0; 
	           }else{
	            return passwordEncryptor.getPWDEncryptAlgorithmID();
	        }
	}
}
