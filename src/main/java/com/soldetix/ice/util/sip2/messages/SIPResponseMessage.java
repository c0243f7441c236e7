package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  * Class: SIPResponseMessage is an abstract base class for SIP response messages
*/
public abstract class SIPResponseMessage extends SIPMessage {

	// Map containing the custom fields of a response message, grouped by field identifier
	private Map<String, List<String>> customFields = new HashMap<String, List<String>>();
	
	private boolean validateFixFormatFields = true;
	
	/**
	 * Construct a SIPResponseMessage object having the messageId set to "messageIdentifier" String
	 * value and without any field other then the mandatory message identifier or message checksums
	 * @param configuration SIPConfiguration - a unique, non-null, SIPConfiguration instance
	 * @param messageIdentifier String 
	 * @throws SIPException
	 */
	protected SIPResponseMessage (SIPConfiguration configuration, String messageIdentifier) throws SIPException
	{
		// Subclasses pass their own response id, for example "30".
		super (configuration, messageIdentifier);
	}
	
	/**
	 * Repeated identifiers are added to the same list in the order they arrive, so duplicates are
	 * kept rather than overwritten.
	 */
	public void addCustomField (String fieldIdentifier, String field)
	{
		List<String> currentList;
		
		if ((currentList = this.customFields.get (fieldIdentifier)) != null)
		{
			currentList.add (field);
			return;
		}
		
		currentList = new ArrayList<String>();
		currentList.add (field);
		this.customFields.put (fieldIdentifier, currentList);
	}
	
	/**
	 * This returns the live internal map, not a copy, so changes made by callers affect this
	 * message.
	 */
	public Map<String, List<String>> getCustomFields()
	{
		return this.customFields;
	}
	
	/**
	 * Turning this off makes parsing store fixed-field values even when they are outside the
	 * allowed characters. Length and presence are still enforced by parsing.
	 */
	public void setValidateFixFormatFields (boolean validateFixFormatFields) {
		this.validateFixFormatFields = validateFixFormatFields;
	}

	public boolean isValidateFixFormatFields() {
		return validateFixFormatFields;
	}
}
