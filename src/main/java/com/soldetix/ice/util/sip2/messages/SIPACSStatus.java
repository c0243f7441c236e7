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

/**
 * This is the internal representation of the SIP2 - ACS Status; <br>
 * Fixed fields: <br>
 * char(1) :online status field       <br>
 * char(1) :checkin ok field          <br>
 * char(1) :checkout ok field         <br>
 * char(1) :ACS renewal policy field  <br>
 * char(1) :status update ok field    <br>
 * char(1) :off line ok field         <br>
 * char(3) :timeout period field      <br>
 * char(3) :retries allowed field     <br>
 * char(18) : date/time sync field <br>
 * char(4) : protocol version field <br>
 * AO    : required field - institution id is not null    <br>
 * BX    : required field - supported messages is not null<br>
 * <br>
 * The optional fields: library name, terminal location, screen message
 * and print line <br>
 * may be left unset. <br>
 */
public class SIPACSStatus extends SIPMessage {
	private SIPFixedField onlineStatus = new SIPFixedField(0);
	private SIPFixedField checkinOk = new SIPFixedField(1);
	private SIPFixedField checkoutOk = new SIPFixedField(2);
	private SIPFixedField acsRenewalPolicy = new SIPFixedField(3);
	private SIPFixedField statusUpdateOk = new SIPFixedField(4);
	private SIPFixedField offLineOk = new SIPFixedField(5);
	private SIPFixedField timeoutPeriod = new SIPFixedField(6);
	private SIPFixedField retriesAllowed = new SIPFixedField(7);
	private SIPFixedField dateTimeSync = new SIPFixedField(8);
	private SIPFixedField protocolVersion = new SIPFixedField(26);

	private SIPIDField institutionID;
	private SIPIDField libraryName; 
	private SIPIDField supportedMessages;
	private SIPIDField terminalLocation; 
	private SIPIDField screenMessage; 
	private SIPIDField printLine; 

	private Hashtable fieldsHash = new Hashtable(); 

	/**
	 * constructor for building a SIPACSStatus from a sequence of bytes;
	 * this is normally used on receiving message from server
	 * @param aConfig
	 * @param source - the sequence of bytes from which the SIPACSStatus will be built
	 * @throws SIPException - in special conditions: the sequence of bytes has invalid format, etc.
	 */
	public SIPACSStatus(SIPConfiguration aConfig, byte[] source) throws SIPException {
		// The message code "98" is passed to the superclass. The parser below also requires the
		// source bytes to begin with "98".
		super(aConfig, "98");

		if (source == null) {
			throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
		}

		// The ID fields are created by fillHash, so it must run before parsing. Otherwise setValue
		// on those fields would hit null.
		fillHash(aConfig);

		String sources = "";
		int poz = 0;

		try {
			sources = new String(source, "US-ASCII");
		} 
		catch (java.io.UnsupportedEncodingException ioe) {
			throw new SIPException(2, SIPException.getMessage(2) + ioe.getMessage());
		}

		// start loading fixed fields;
		try {
			String part = sources.substring(poz, poz += 2);

			if (!part.equals("98")) {
				throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received!");
			}

			// The six flags occupy offsets 2 to 7, one character each. Each must be Y or N, in
			// upper or lower case.
			part = sources.substring(poz ++, poz);
			if ("YNyn".indexOf(part) == - 1) {
				throw new SIPException(5, SIPException.getMessage(5) + ": \"on-line status\" required field is bad formatted in constructor");
			}
			onlineStatus.setValue(part);

			part = sources.substring(poz ++, poz);
			if ("YNyn".indexOf(part) == - 1) {
				throw new SIPException(5, SIPException.getMessage(5) + ": \"checkin ok\" required field is bad formatted in constructor");
			}
			checkinOk.setValue(part);

			part = sources.substring(poz ++, poz);
			if ("YNyn".indexOf(part) == - 1) {
				throw new SIPException(5, SIPException.getMessage(5) + ": \"magnetic media\" required field is bad formatted in constructor");
			}
			checkoutOk.setValue(part);

			part = sources.substring(poz ++, poz);
			if ("YNyn".indexOf(part) == - 1) {
				throw new SIPException(5, SIPException.getMessage(5) + ": \"ACS renewal policy\" required field is bad formatted in constructor");
			}
			acsRenewalPolicy.setValue(part);

			part = sources.substring(poz ++, poz);
			if ("YNyn".indexOf(part) == - 1) {
				throw new SIPException(5, SIPException.getMessage(5) + ": \"status update ok\" required field is bad formatted in constructor");
			}
			statusUpdateOk.setValue(part);

			part = sources.substring(poz ++, poz);
			if ("YNyn".indexOf(part) == - 1) {
				throw new SIPException(5, SIPException.getMessage(5) + ": \"off-line ok\" required field is bad formatted in constructor");
			}
			offLineOk.setValue(part);

			// After the flags come the timeout at offsets 8-10, retries at 11-13, and date/time at
			// 14-31. These three are taken as raw text and their content is not checked.
			timeoutPeriod.setValue(sources.substring(poz, poz += 3));

			retriesAllowed.setValue(sources.substring(poz, poz += 3));

			dateTimeSync.setValue(sources.substring(poz, poz += 18));

			// The protocol version sits at offsets 32-35 and must have the form digit, dot, digit,
			// digit, for example "2.00". Variable fields therefore start at offset 36.
			part = sources.substring(poz, poz += 4);
			if (!Character.isDigit(part.charAt(0)) || part.charAt(1) != '.' || !Character.isDigit(part.charAt(2)) || !Character.isDigit(part.charAt(3))) {
				throw new SIPException(5, SIPException.getMessage(5) + ": \"status code\" required bad formatted in bytes sequence");
			}
			protocolVersion.setValue(part);
		} 
		catch (IndexOutOfBoundsException e) {
			throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
		}

		// loading variable fields 
		// (includes variable required fields and optional fields)
		String fieldValue = null;
		SIPField field = null;
		SIPIDField specificField = null;
		int fieldLength = 0;

		// The loop runs only while at least three characters remain after poz. This leaves the
		// final carriage return for the terminator check below.
		while (sources.length() > poz + 2) {
			fieldValue = sources.substring(poz, poz += 2);

			if (fieldValue.equals("AY")) {
				try {
					// The sequence number after AY is exactly one character. It is followed by
					// "AZ" and then four checksum characters.
					sequenceNumber = sources.substring(poz ++, poz);
					poz ++;
					poz ++;
					fieldValue = sources.substring(poz - 2, poz);
					if (!fieldValue.equals("AZ")) {
						throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
					}
					// The checksum is computed over the source bytes up to and including "AZ". It
					// is compared case-insensitively with the received value, but only when error
					// detection mode is on.
					checkSum = SIPMessage.checkSum(source, poz);
					poz += 4;
					String checkSum = sources.substring(poz - 4, poz);
					if (aConfig.getErrorDetectionMode() && this.checkSum.compareToIgnoreCase(checkSum) != 0) {
						throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
					}
				} 
				catch (IndexOutOfBoundsException e) {
					throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
				}
			} 
			else {
				// A variable field's value runs up to the next configured field terminator. A
				// value longer than 255 characters is rejected.
				int fieldTerminator = sources.indexOf(aConfig.getFieldTerminatorAsChar(),poz);
				if(fieldTerminator == -1) 
					throw new SIPException(2, "Field termitator missing after position: " + poz + ".");

				fieldLength = 0;
				if((fieldLength = (fieldTerminator - poz)) > 255) 
					throw new SIPException(2, "Field: " + fieldValue + " is too long.");

				field = (SIPField)fieldsHash.get(fieldValue);
				specificField = (SIPIDField)field;
				if (specificField != null) {
					// A tag that appears twice makes the message invalid.
					if (specificField.isSet()) {
						throw new SIPException(5, "Invalid field in Item Information Response: \"" + fieldValue + "\" at position: " + poz + '.');
					}
					specificField.setValue(sources.substring(poz,poz += fieldLength));
					poz ++; //field terminator;
				}
				else {
					poz += fieldLength + 1; //unknown field value and field terminator;
				}
			}
		}

		try {
			// After the fields, exactly one character must remain, and it must be a carriage
			// return (byte 13). Anything else is reported as code 2.
			String part = sources.substring(poz);

			if (part.length() != 1 || !part.equals(new String(new byte[]{13}, "US-ASCII"))) {
				throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
			}
		}
		catch (IndexOutOfBoundsException e) {
			throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
		}
		catch (java.io.UnsupportedEncodingException ioe) {
			throw new SIPException(2, SIPException.getMessage(2) + ioe.getMessage());
		}

		// This check covers every entry in fieldsHash, the fixed fields as well as the ID fields.
		// Any entry marked required that still has no value fails with code 6.
		Enumeration keys = fieldsHash.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			field = (SIPField)fieldsHash.get(key);
			if (field.isRequired() && field.getValue() == null) {
				throw new SIPException(6, "Required field missing: " + key + '.');
			}
		}
	}

	/**
	 * constructor for building a SIPACSStatus from the configuration and 16 field values;
	 * the params corresponding to optional fields can be set to null value
	 * @param aConfig
	 * @param onlineStatus 
	 * @param checkinOk
	 * @param checkoutOk
	 * @param acsRenewalPolicy
	 * @param statusUpdateOk
	 * @param offLineOk
	 * @param timeoutPeriod
	 * @param retriesAllowed
	 * @param dateTimeSync
	 * @param protocolVersion
	 * @param institutionID
	 * @param libraryName - may be null
	 * @param supportedMessages
	 * @param terminalLocation - may be null
	 * @param screenMessage - may be null
	 * @param printLine - may be null
	 * @throws SIPException when a required field is missing or bad formatted
	 */
	public SIPACSStatus(SIPConfiguration aConfig,	String onlineStatus, 
			String checkinOk,
			String checkoutOk,
			String acsRenewalPolicy,
			String statusUpdateOk,
			String offLineOk,
			String timeoutPeriod,
			String retriesAllowed,
			String dateTimeSync, 
			String protocolVersion, 
			String institutionID, 
			String libraryName, 
			String supportedMessages, 
			String terminalLocation, 
			String screenMessage, 
			String printLine) throws SIPException {
		super(aConfig, "98");
		// Each flag must be exactly one character from "YNyn". Null is rejected as well.
		if (onlineStatus == null || onlineStatus.length() != 1 || "YNyn".indexOf(onlineStatus) == -1) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"on-line status\" required field missing or bad formatted in constructor");
		}
		if (checkinOk == null || checkinOk.length() != 1 || "YNyn".indexOf(checkinOk) == -1) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"checkin ok\" required field missing or bad formatted in constructor");
		}
		if (checkoutOk == null || checkoutOk.length() != 1 || "YNyn".indexOf(checkoutOk) == -1) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"checkout ok\" required field missing or bad formatted in constructor");
		}
		if (acsRenewalPolicy == null || acsRenewalPolicy.length() != 1 || "YNyn".indexOf(acsRenewalPolicy) == -1) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"ACS renewal policy\" required field missing or bad formatted in constructor");
		}
		if (statusUpdateOk == null || statusUpdateOk.length() != 1 || "YNyn".indexOf(statusUpdateOk) == -1) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"status update ok\" required field missing or bad formatted in constructor");
		}
		if (offLineOk == null || offLineOk.length() != 1 || "YNyn".indexOf(offLineOk) == -1) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"off-line ok\" required field missing or bad formatted in constructor");
		}
		// The next four fields are checked for length only: 3, 3, 18 and 4 characters. Their
		// content, including the protocol version format, is not validated here, unlike in the
		// byte parser.
		if (timeoutPeriod == null || timeoutPeriod.length() != 3) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"timeoutPeriod\" required field missing or bad formatted in constructor");
		}
		if (retriesAllowed == null || retriesAllowed.length() != 3) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"retries allowed\" required field missing or bad formatted in constructor");
		}
		if (dateTimeSync == null || dateTimeSync.length() != 18) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"date / time sync\" required field missing or bad formatted in constructor");
		}
		if (protocolVersion == null || protocolVersion.length() != 4) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"protocol version\" required field missing or bad formatted in constructor");
		}
		if (institutionID == null) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"institution id\" required field missing in constructor");
		}
		if (supportedMessages == null) {
			throw new SIPException(5, SIPException.getMessage(5) + ": \"supported messages\" required field missing in constructor");
		}

		this.onlineStatus.setValue(onlineStatus);
		this.checkinOk.setValue(checkinOk);
		this.checkoutOk.setValue(checkoutOk);
		this.acsRenewalPolicy.setValue(acsRenewalPolicy);
		this.statusUpdateOk.setValue(statusUpdateOk);
		this.offLineOk.setValue(offLineOk);
		this.timeoutPeriod.setValue(timeoutPeriod);
		this.retriesAllowed.setValue(retriesAllowed);
		this.dateTimeSync.setValue(dateTimeSync);
		this.protocolVersion.setValue(protocolVersion);
		// fillHash creates new ID field objects. The ID values must therefore be set after this
		// call, or they would be lost.
		fillHash(aConfig);
		this.institutionID.setValue(institutionID);
		this.supportedMessages.setValue(supportedMessages);
		// When an optional argument is null, its field is simply left unset.
		if (libraryName != null) {
			this.libraryName.setValue(libraryName);
		}
		if (terminalLocation != null) {
			this.terminalLocation.setValue(terminalLocation);
		}
		if (screenMessage != null) {
			this.screenMessage.setValue(screenMessage);
		}
		if (printLine != null) {
			this.printLine.setValue(printLine);
		}

	}

	/**
	 * Fixed fields are keyed by descriptive names and ID fields by their two-letter tags. This
	 * means getFieldValue accepts both kinds of key. The ID fields are recreated on every call.
	 */
	private void fillHash(SIPConfiguration config){
		fieldsHash.put("on-line status", onlineStatus);
		fieldsHash.put("checkin ok", checkinOk);
		fieldsHash.put("checkout ok", checkoutOk);
		fieldsHash.put("ACS renewal policy", acsRenewalPolicy);
		fieldsHash.put("status update ok", statusUpdateOk);
		fieldsHash.put("off-line ok", offLineOk);
		fieldsHash.put("timeout period", timeoutPeriod);
		fieldsHash.put("retries allowed", retriesAllowed);
		fieldsHash.put("date/time sync", dateTimeSync);
		fieldsHash.put("protocol version", protocolVersion);

		institutionID = new SIPIDField("AO", true, config.getFieldTerminatorAsChar());
		fieldsHash.put("AO", institutionID);
		libraryName = new SIPIDField("AM", false, config.getFieldTerminatorAsChar());
		fieldsHash.put("AM", libraryName);
		supportedMessages = new SIPIDField("BX", true, config.getFieldTerminatorAsChar());
		fieldsHash.put("BX", supportedMessages);
		terminalLocation = new SIPIDField("AN",false, config.getFieldTerminatorAsChar());
		fieldsHash.put("AN", terminalLocation);
		screenMessage = new SIPIDField("AF", false, config.getFieldTerminatorAsChar());
		fieldsHash.put("AF", screenMessage);
		printLine = new SIPIDField("AG", false, config.getFieldTerminatorAsChar());
		fieldsHash.put("AG", printLine);
	}

	/**
	 * returns a String consisting of all the fields from the SIPACSStatus object
	 * @return a String consisting of all the fields from the SIPACSStatus object
	 */
	public String fieldsToString() {
		// Fields are concatenated in wire order: the fixed fields first, then AO, AM, BX, AN, AF,
		// AG.
		return (onlineStatus.getCompleteFieldAsString() + 
				checkinOk.getCompleteFieldAsString() + 
				checkoutOk.getCompleteFieldAsString() + 
				acsRenewalPolicy.getCompleteFieldAsString() + 
				statusUpdateOk.getCompleteFieldAsString() + 
				offLineOk.getCompleteFieldAsString() + 
				timeoutPeriod.getCompleteFieldAsString() + 
				retriesAllowed.getCompleteFieldAsString() +
				dateTimeSync.getCompleteFieldAsString() +
				protocolVersion.getCompleteFieldAsString() +
				institutionID.getCompleteFieldAsString() +
				libraryName.getCompleteFieldAsString() +
				supportedMessages.getCompleteFieldAsString() +
				terminalLocation.getCompleteFieldAsString() +
				screenMessage.getCompleteFieldAsString() +
				printLine.getCompleteFieldAsString());
	}

	/**
	 * return the String value corresponding to the given field identifier;
	 * the field identifiers have the value according to SIP2 specification (e.g. "AO" for institution id)
	 * @param tag
	 * @return the String value corresponding to the given field identifier
	 * @throws SIPException in case when field identifier is invalid
	 */
	public String getFieldValue(String tag) throws SIPException {
		// Lookup is by exact key, including case. An unknown key or a null key throws SIPException
		// code 5.
		if (tag == null) {
			throw new SIPException(5, "Invalid field identifier.");
		}
		SIPField field = (SIPField)fieldsHash.get(tag);
		if (field != null) {
			return field.getValue();
		} 
		else {
			throw new SIPException(5, "Invalid field identifier: " + tag);
		}
	}
}
