package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPMessage;

/**
  * Class: SIPRequestMessage is an abstract base class for SIP request messages
*/
public abstract class SIPRequestMessage extends SIPMessage {
	
	/**
	 * This is carried by the request for use when its response is parsed; it defaults to strict
	 * validation.
	 */
	private boolean shouldValidateResponseFixFormatFields = true;
	
	/**
	 * Construct a SIPRequestMessage object having the messageId set to "messageIdentifier" String
	 * value and without any field other then the mandatory message identifier or message checksums
	 * @param configuration SIPConfiguration - a unique, non-null, SIPConfiguration instance
	 * @param messageIdentifier String 
	 * @throws SIPException
	 */
	protected SIPRequestMessage (SIPConfiguration configuration, String messageIdentifier) throws SIPException
	{
		// The id is fixed by each subclass, for example "96" or "97".
		super (configuration, messageIdentifier);
	}
	
	/**
	 * Set this to false to let responses accept fixed-field values outside the allowed characters.
	 */
	public void setShouldValidateResponseFixFormatFields(boolean shouldValidateResponseFixFormatFields) {
		this.shouldValidateResponseFixFormatFields = shouldValidateResponseFixFormatFields;
	}
	
	
	/**
	 * This only reports the flag; nothing in this class applies it.
	 */
	public boolean isShouldValidateResponseFixFormatFields() {
		return shouldValidateResponseFixFormatFields;
	}
}
