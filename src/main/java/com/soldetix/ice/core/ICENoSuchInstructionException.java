package com.soldetix.ice.core;

/**
 * Thrown with a detail message naming an instruction that cannot be found.
 */
public class ICENoSuchInstructionException extends ICEException {

	/**
	 * Constructs an instance of <code>ICENoSuchInstructionException</code> with the specified detail message.
	 * 
	 * @param string
	 *            the detailed message.
	 */
	public ICENoSuchInstructionException(String string) {
		super(string);
	}
}
