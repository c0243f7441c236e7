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
 * A class for the Checkout Response message.
 *
 */
public class SIPCheckoutResponse extends SIPMessage {

	// fixed fields
	/**
	 * 1 char; Possible values: 0 or 1; 0 = patron NOT allowed to checkout item 1
	 * = patron is allowed to checkout item
	 */
	private SIPFixedField ok = new SIPFixedField(0);

	/**
	 * 1 char; Possible values: Y, N, y or n
	 */
	private SIPFixedField renewalOk = new SIPFixedField(1);

	/**
	 * 1 char; Possible values: Y, N, U, y, n or u
	 */
	private SIPFixedField magneticMedia = new SIPFixedField(2);

	/**
	 * 1 char; Possible values: Y, N, U, y, n or u
	 */
	private SIPFixedField desensitize = new SIPFixedField(3);

	/**
	 * Static length of 18 characters; The date and time of the transaction;
	 */
	private SIPFixedField transactionDate = new SIPFixedField(4);

	// variable fields
	/** Required */
	private SIPIDField institutionID;

	/** Required */
	private SIPIDField patronIdentifier;

	/** Required */
	private SIPIDField itemIdentifier;

	/** Optional */
	private SIPIDField titleIdentifier;

	/** Optional */
	private SIPIDField dueDate;

	/** Optional; fixed length of 2 characters */
	private SIPIDField feeType;

	/** Optional; fixed length of 1 character */
	private SIPIDField securityInhibit;

	/** Optional; fixed length of 3 characters */
	private SIPIDField currencyType;

	/** Optional */
	private SIPIDField feeAmount;

	/** Optional; fixed length of 3 characters */
	private SIPIDField mediaType;

	/** Optional */
	private SIPIDField itemProperties;

	/** Transaction ID; Optional */
	private SIPIDField transactionID;

	/** Optional */
	private SIPIDField screenMessage;

	/** Optional */
	private SIPIDField printLine;

	/** Table containing the fields */
	private Hashtable fieldsHash = new Hashtable();

	/**
	 * Constructor that builds a checkout response from the specified values.
	 *
	 * @param conf               configuration object
	 * @param ok                 patron is allowed or not to checkout item <br>
	 *                        possible values: &quot;0&quot; (not allowed)
	 *                        &quot;1&quot; (allowed)
	 * @param renewalOk          if item can be renewed or not <br>
	 *                        possible values: &quot;Y&quot;, &quot;N&quot;,
	 *                        &quot;y&quot; or &quot;n&quot;
	 * @param magneticMedia      is media magnetic or not <br>
	 *                        possible values: &quot;Y&quot;, &quot;N&quot;,
	 *                        &quot;U&quot;, &quot;y&quot;, &quot;n&quot; or
	 *                        &quot;u&quot;
	 * @param desensitize        if the item was desensitized or not <br>
	 *                        possible values: &quot;Y&quot;, &quot;N&quot;,
	 *                        &quot;U&quot;, &quot;y&quot;, &quot;n&quot; or
	 *                        &quot;u&quot;
	 * @param transactionDate    date of the transaction must be 18 chars long
	 * @param institutionID      ID of the institution <br>
	 *                        required
	 * @param patronIdentifier   patron ID <br>
	 *                        required
	 * @param itemIdentifier     item ID <br>
	 *                        required
	 * @param titleIdentifier    the item's title <br>
	 *                        required
	 * @param dueDate            the due date for the item <br>
	 *                        required
	 * @param feeType            fee type <br>
	 *                        possible values: &quot;01&quot; to &quot;99&quot;
	 * @param securityInhibit    security inhibit <br>
	 *                        possible values: &quot;Y&quot;, &quot;N&quot;,
	 *                        &quot;y&quot; or &quot;n&quot;
	 * @param currencyType       currency type, 3 chars long
	 * @param feeAmount          fee amount
	 * @param mediaType          media type, 3 chars long
	 * @param itemProperties     item properties
	 * @param transactionID      transaction ID
	 * @param screenMessage      screen message
	 * @param printLine          line of data for receipt printer
	 * @exception SIPException one or more fields are missing or bad formatted
	 * @see com.soldetix.ice.util.sip2.SIPMessage#SIPMessage
	 */
	public SIPCheckoutResponse(SIPConfiguration conf, String ok, String renewalOk, String magneticMedia,
	                           String desensitize, String transactionDate, String institutionID, String patronIdentifier,
	                           String itemIdentifier, String titleIdentifier, String dueDate, String feeType,
	                           String securityInhibit, String currencyType, String feeAmount, String mediaType,
	                           String itemProperties, String transactionID, String screenMessage, String printLine)
			throws SIPException {

		// Message identifier "12"; the byte constructor checks the same two characters at the
		// start of the input.
		super(conf, "12");

		// The check on length 1 is needed because indexOf also matches a substring, so "01" itself
		// would otherwise pass as a value.
		if (ok == null || ok.length() != 1 || "01".indexOf(ok) == -1) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"ok\" required field missing or bad formatted in constructor");
		}

		if (renewalOk == null || renewalOk.length() != 1 || "YNyn".indexOf(renewalOk) == -1) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"renewalOk\" required field missing or bad formatted in constructor");
		}

		if (magneticMedia == null || magneticMedia.length() != 1 || "YNUynu".indexOf(magneticMedia) == -1) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"magneticMedia\" required field missing or bad formatted in constructor");
		}

		if (desensitize == null || desensitize.length() != 1 || "YNUynu".indexOf(desensitize) == -1) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"desensitize\" required field missing or bad formatted in constructor");
		}

		// Only the length of the date is checked here, not its format; any 18 characters are
		// accepted.
		if (transactionDate == null || transactionDate.length() != 18) {
			throw new SIPException(5, SIPException
					.getMessage(5)
					+ ": \"transaction date\" required field missing or bad formatted in constructor");
		}

		if (institutionID == null) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"institution id\" required field missing in constructor");
		}
		if (patronIdentifier == null) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"patron identifier\" required field missing in constructor");
		}

		if (itemIdentifier == null) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"item identifier\" required field missing in constructor");
		}

		// The title and due date are rejected when null here, yet fillHash marks AJ and AH as not
		// required, so a parsed message may lack them.
		if (titleIdentifier == null) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"title identifier\" required field missing in constructor");
		}

		if (dueDate == null) {
			throw new SIPException(5,
					SIPException.getMessage(5)
							+ ": \"due date\" required field missing in constructor");
		}

		// set the values for the fixed fields
		this.ok.setValue(ok);
		this.renewalOk.setValue(renewalOk);
		this.magneticMedia.setValue(magneticMedia);
		this.desensitize.setValue(desensitize);
		this.transactionDate.setValue(transactionDate);

		// fill the hashtable with the content of the message
		this.fillHash(conf);

		// The variable fields are created only inside fillHash, so these setValue calls must come
		// after it or they would hit null fields.
		this.institutionID.setValue(institutionID);
		this.patronIdentifier.setValue(patronIdentifier);
		this.itemIdentifier.setValue(itemIdentifier);
		this.titleIdentifier.setValue(titleIdentifier);
		this.dueDate.setValue(dueDate);

		if (feeType != null) {
			// A string comparison is enough because the length is already fixed at 2; "00" fails
			// and "01" to "99" pass, while a non-digit pair such as "5A" also passes.
			if (feeType.length() != 2 || feeType.compareTo("01") < 0 || feeType.compareTo("99") > 0) {
				throw new SIPException(5,
						SIPException.getMessage(5) + ": \"fee type\" in constructor");
			}

			this.feeType.setValue(feeType);
		}

		if (securityInhibit != null) {
			if (securityInhibit.length() != 1 || "YNyn".indexOf(securityInhibit) == -1) {
				throw new SIPException(5,
						SIPException.getMessage(5)
								+ ": \"security inhibit\" in constructor");
			}

			this.securityInhibit.setValue(securityInhibit);
		}

		if (currencyType != null) {
			if (currencyType.length() != 3) {
				throw new SIPException(5,
						SIPException.getMessage(5) + ": \"currency type\" in constructor");
			}

			this.currencyType.setValue(currencyType);
		}

		if (feeAmount != null) {
			this.feeAmount.setValue(feeAmount);
		}

		if (mediaType != null) {
			if (mediaType.length() != 3) {
				throw new SIPException(5,
						SIPException.getMessage(5) + ": \"media type\" in constructor");
			}

			this.mediaType.setValue(mediaType);
		}

		if (itemProperties != null) {
			this.itemProperties.setValue(itemProperties);
		}

		if (transactionID != null) {
			this.transactionID.setValue(transactionID);
		}

		if (screenMessage != null) {
			this.screenMessage.setValue(screenMessage);
		}

		if (printLine != null) {
			this.printLine.setValue(printLine);
		}
	}

	/**
	 * Constructor that builds a checkout response from a string of bytes.
	 *
	 * @param conf      configuration object
	 * @param asciiData an array of bytes to be decoded
	 * @exception SIPException one or more required fields are missing
	 * @see com.soldetix.ice.util.sip2.SIPMessage#SIPMessage
	 */
	public SIPCheckoutResponse(SIPConfiguration conf, byte[] asciiData) throws SIPException {

		// Both constructors register the message identifier with the superclass before parsing.
		super(conf, "12");

		int pos, pos1;
		String sPos, temp;

		if (asciiData == null) {
			throw new SIPException(2,
					SIPException.getMessage(2)
							+ "Invalid sequence of bytes passed to constructor.");
		}

		// fill the hashtable with the content of the message
		this.fillHash(conf);

		sPos = "";
		pos = 0;

		// parse the asciiData
		try {
			// The text is decoded as US-ASCII, so the positions in the string match the byte
			// offsets passed to checkSum.
			sPos = new String(asciiData, "US-ASCII");

			// parse the fixed fields
			temp = sPos.substring(pos, pos + 2);
			pos += 2;

			// check the command type
			if (!temp.equals("12")) {
				// A wrong command code is thrown with code 1 but with the text of code 5.
				throw new SIPException(1,
						SIPException.getMessage(5)
								+ ": wrong message received to decode!");
			}

			// parse ok fixed field
			temp = sPos.substring(pos, pos + 1);
			pos += 1;
			// A single character is taken by substring, so the indexOf test cannot match more than
			// one letter here.
			if ("01".indexOf(temp) == -1) {
				throw new SIPException(5,
						SIPException.getMessage(5)
								+ ": \"ok\" required field is bad formatted in constructor");
			}
			this.ok.setValue(temp);

			// parse renewal ok fixed field
			temp = sPos.substring(pos, pos + 1);
			pos += 1;
			if ("YNyn".indexOf(temp) == -1) {
				throw new SIPException(5,
						SIPException.getMessage(5)
								+ ": \"renewal ok\" required field is bad formatted in constructor");
			}
			this.renewalOk.setValue(temp);

			// parse magnetic media fixed field
			temp = sPos.substring(pos, pos + 1);
			pos += 1;
			if ("YNUynu".indexOf(temp) == -1) {
				throw new SIPException(5,
						SIPException.getMessage(5)
								+ ": \"magnetic media\" required field is bad formatted in constructor");
			}
			this.magneticMedia.setValue(temp);

			// parse desensitize fixed field
			temp = sPos.substring(pos, pos + 1);
			pos += 1;
			if ("YNUynu".indexOf(temp) == -1) {
				throw new SIPException(5,
						SIPException.getMessage(5)
								+ ": \"desensitize\" required field is bad formatted in constructor");
			}
			this.desensitize.setValue(temp);

			// parse transaction date fixed field
			this.transactionDate.setValue(sPos.substring(pos, pos + 18));
			pos += 18;
		} catch (UnsupportedEncodingException usee) {
			throw new SIPException(2,
					SIPException.getMessage(2) + usee.getMessage());
		} catch (IndexOutOfBoundsException ioobE) {
			throw new SIPException(2,
					SIPException.getMessage(2)
							+ "Invalid sequence of bytes passed to constructor.");
		}

		// parse the variable fields of the message
		while (sPos.length() > pos + 2) {
			temp = sPos.substring(pos, pos + 2);
			pos += 2;
			if (temp.equals("AY")) {
				try {
					// sequence number
					sequenceNumber = sPos.substring(pos, pos + 1);
					pos++;
					// check sum
					temp = sPos.substring(pos, pos + 2);
					pos += 2;
					if (!temp.equals("AZ")) {
						throw new SIPException(2, SIPException
								.getMessage(2)
								+ "Invalid sequence of bytes passed to constructor - Checksum field missing.");
					}
					// The checksum is always computed, but a mismatch is rejected only when error
					// detection is on; the comparison ignores case.
					checkSum = checkSum(asciiData, pos);
					pos += 4;
					temp = sPos.substring(pos - 4, pos);
					if (conf.getErrorDetectionMode() && checkSum.compareToIgnoreCase(temp) != 0) {
						throw new SIPException(2, SIPException
								.getMessage(2)
								+ "Invalid sequence of bytes passed to constructor - invalid checksum.");
					}
				} catch (IndexOutOfBoundsException ioobE) {
					throw new SIPException(2,
							SIPException.getMessage(2)
									+ "Invalid sequence of bytes passed to constructor.");
				}
				// With AY and AZ consumed, pos now sits just after the checksum, where the
				// terminator should follow.
				continue;
			}
			// fixed length fields have no terminator
			if (temp.equals("CI")) {
				pos1 = pos + 1;
			} else if (temp.equals("BT")) {
				pos1 = pos + 2;
			} else if (temp.equals("BH") || temp.equals("CK")) {
				pos1 = pos + 3;
			} else {
				pos1 = sPos.indexOf(conf.getFieldTerminatorAsChar(), pos);
			}

			if (pos1 == -1) {
				throw new SIPException(2,
						"Field termitator missing after position: " + pos + ".");
			} else {
				int size = 0;
				// A field whose value spans more than 255 characters is rejected, whatever its
				// identifier.
				if ((size = (pos1 - pos)) > 255) {
					throw new SIPException(2,
							"Field: " + temp + " is too long.");
				}
			}
			// An unknown two-letter identifier gives null here; its value is then skipped up to
			// and including the field terminator.
			SIPField tempField = (SIPField) fieldsHash.get(temp);
			SIPIDField tempIDField = (SIPIDField) tempField;
			if (tempIDField != null) {
				// A field that appears twice in the input is rejected. The message text names
				// another message type.
				if (tempIDField.isSet()) {
					throw new SIPException(5,
							"Invalid field in Item Information Response: \"" + temp + "\" at position: " + pos + ".");
				}
				String value = sPos.substring(pos, pos1);
				pos = pos1;
				if (temp.equals("CI")) {
					// The value is one character long here, so indexOf cannot match a longer
					// substring.
					if ("ynYN".indexOf(value) == -1)
						throw new SIPException(5,
								"Invalid field: \"" + temp + "\" at position: " + pos + ".");
				}
				if (temp.equals("BT")) {
					if (value.compareTo("01") < 0 || value.compareTo("99") > 0)
						throw new SIPException(5,
								"Invalid field: \"" + temp + "\" at position: " + pos + ".");
				}
				tempIDField.setValue(value);
				// Only fields that have a terminator skip one extra character; fixed-width fields
				// start the next identifier straight after their value.
				if (tempIDField.hasTerminator()) {
					pos++;
				}
			} else {
				pos = pos1 + 1;
			}
		}

		// parse the message terminator
		try {
			temp = sPos.substring(pos);
			// The rest of the input must be exactly one carriage return, character 13; trailing
			// data or a missing terminator is rejected.
			if (temp.length() != 1 || !temp.equals(new String(new byte[] { (byte) 13 }, "US-ASCII"))) {
				throw new SIPException(2,
						SIPException.getMessage(2)
								+ "Invalid sequence of bytes passed to constructor - Message terminator missing.");
			}
		} catch (IndexOutOfBoundsException ioobE) {
			throw new SIPException(2,
					SIPException.getMessage(2)
							+ "Invalid sequence of bytes passed to constructor.");
		} catch (UnsupportedEncodingException usee) {
			throw new SIPException(2,
					SIPException.getMessage(2) + usee.getMessage());
		}

		// check if the all of required fields are set
		for (Enumeration e = fieldsHash.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			SIPField obj = (SIPField) fieldsHash.get(key);
			if (obj.isRequired() && obj.getValue() == null) {
				throw new SIPException(6,
						"Required field missing: " + key + ".");
			}
		}
	}

	/**
	 * Method that stores references to the fields.
	 * @param conf             configuration
	 */
	private void fillHash(SIPConfiguration conf) {
		// fixed fields
		fieldsHash.put("ok", ok);
		fieldsHash.put("renewal ok", renewalOk);
		fieldsHash.put("magnetic media", magneticMedia);
		fieldsHash.put("desensitize", desensitize);
		fieldsHash.put("transaction date", transactionDate);

		// variable fields
		fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", true, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AB", itemIdentifier = new SIPIDField("AB", true, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AJ", titleIdentifier = new SIPIDField("AJ", false, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AH", dueDate = new SIPIDField("AH", false, conf.getFieldTerminatorAsChar()));
		// BT, CI, BH and CK are built without a terminator and match the fixed widths that the
		// byte parser uses.
		fieldsHash.put("BT", feeType = new SIPIDField("BT", false));
		fieldsHash.put("CI", securityInhibit = new SIPIDField("CI", false));
		fieldsHash.put("BH", currencyType = new SIPIDField("BH", false));
		fieldsHash.put("BV", feeAmount = new SIPIDField("BV", false, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("CK", mediaType = new SIPIDField("CK", false));
		fieldsHash.put("CH", itemProperties = new SIPIDField("CH", false, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("BK", transactionID = new SIPIDField("BK", false, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AF", screenMessage = new SIPIDField("AF", false, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AG", printLine = new SIPIDField("AG", false, conf.getFieldTerminatorAsChar()));
	}

	/**
	 * Method that returns all fields of the message as a string.
	 * 
	 * @return the string containing all the fields
	 * @see com.soldetix.ice.util.sip2.SIPMessage#fieldsToString
	 */
	@Override
	public String fieldsToString() {
		// The order of the fields on output is fixed here; fields left unset contribute whatever
		// getCompleteFieldAsString returns for them.
		return ok.getCompleteFieldAsString() + renewalOk.getCompleteFieldAsString()
				+ magneticMedia.getCompleteFieldAsString() + desensitize.getCompleteFieldAsString()
				+ transactionDate.getCompleteFieldAsString() + institutionID.getCompleteFieldAsString()
				+ patronIdentifier.getCompleteFieldAsString() + itemIdentifier.getCompleteFieldAsString()
				+ titleIdentifier.getCompleteFieldAsString() + dueDate.getCompleteFieldAsString()
				+ feeType.getCompleteFieldAsString() + securityInhibit.getCompleteFieldAsString()
				+ currencyType.getCompleteFieldAsString() + feeAmount.getCompleteFieldAsString()
				+ mediaType.getCompleteFieldAsString() + itemProperties.getCompleteFieldAsString()
				+ transactionID.getCompleteFieldAsString() + screenMessage.getCompleteFieldAsString()
				+ printLine.getCompleteFieldAsString();
	}

	/**
	 * Method that returns the value of a specific field.
	 * 
	 * @param fieldIdentifier
	 *            identifier of the field
	 * @return the value of the field
	 * @exception SIPException
	 *                field was not found in the message
	 * @see com.soldetix.ice.util.sip2.SIPMessage#getFieldValue
	 */
	@Override
	public String getFieldValue(String fieldIdentifier) throws SIPException {
		if (fieldIdentifier == null)
			throw new SIPException(5, "Invalid field identifier.");

		// The keys are the two-letter identifiers, plus names such as "ok" or "transaction date"
		// for the fixed fields.
		SIPField obj = (SIPField) fieldsHash.get(fieldIdentifier);

		if (obj != null)
			return obj.getValue();
		else
			throw new SIPException(5,
					"Invalid field identifier: " + fieldIdentifier);
	}

}
