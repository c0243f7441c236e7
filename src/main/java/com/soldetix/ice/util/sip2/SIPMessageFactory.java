package com.soldetix.ice.util.sip2;

import com.soldetix.ice.util.sip2.messages.SIPItemInformation;
import com.soldetix.ice.util.sip2.messages.SIPItemInformationResponse;

/**
 * This class constructs SIP2 messages from raw messages.
 * A general example of usage is the following:
 *
 * SIPMessage request = factory.fromByteArray(...);
 * .
 * .
 * SIPMessage response=null;
 * if(request instanceof SIPLogin) // verify if the request msg is a SIP login-type
 * {
 *   response = new SIPLoginResponse(...);
 * }
 * .
 * .
 * send(response.fieldsToByteArray()); // sends the response to the other part
 *
 */
public class SIPMessageFactory
{
	/**
	 * The configuration is shared with every message this factory builds, not copied for each one.
	 */
	private SIPConfiguration configuration;

	public SIPMessageFactory(SIPConfiguration configuration)
	{
		super();
		this.configuration = configuration;
	}

	/** Returns the current configuration */
	public final SIPConfiguration getCurrentConfiguration()
	{
		return configuration;
	}

	/** Creates a message based on a byte array and the specified configuration */
	public SIPMessage fromByteArray(byte [] source)
	    throws SIPException
	{
		SIPMessage message = null;

		// Two bytes are the minimum needed to read the message identifier. The rest of the packet
		// is validated by the message class that is chosen.
		if (source.length < 2)
			throw new SIPException(SIPException.INVALID_SIP_MESSAGE);

		// The first two bytes are taken as ASCII characters, for example '1','7' giving "17".
		String identifier = "" + (char)source[0] + (char)source[1];

		// The static constants are read through the instance, which has the same effect as using
		// the class name. Only item information ("17") and its response ("18") are recognised;
		// every other identifier, including known SIP ones, throws INVALID_MESSAGE.
		if (configuration.ITEM_INFORMATION.equals(identifier))
		{ // ITEM INFORMATION
			message = new SIPItemInformation(configuration, source);
		}
			else if (configuration.ITEM_INFORMATION_RESPONSE.equals(identifier))
		{ // ITEM INFORMATION RESPONSE
			message = new SIPItemInformationResponse(configuration, source);
		}
		else
			throw new SIPException(SIPException.INVALID_MESSAGE);

		return message;
	}
}
