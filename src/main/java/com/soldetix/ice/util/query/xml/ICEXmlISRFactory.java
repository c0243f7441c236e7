/*
 * Turns query strings into ISR objects by loading a converter class by its name and handing the
 * query to it. The two-argument makeISR does the work, and the one-argument form supplies a
 * default converter class name. When the static ICEISRSettings switch is on, the result is
 * serialised and re-parsed with validation, and parse or I/O errors become ICEQueryException.
 * makeXmlISR only wraps a document that is already parsed, with no conversion or validation.
 */
package com.soldetix.ice.util.query.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.ICEISRConverter;
import com.soldetix.ice.util.query.ICEISRFactory;
import com.soldetix.ice.util.query.ICEISRSettings;
import com.soldetix.ice.util.query.ICEQueryException;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ICEXmlISRFactory implements ICEISRFactory {

	public ICEXmlISRFactory() {
		;
	}

	/**
	 * Make an ISR from an already parsed XML document.
	 */
	public static ICEXmlISR makeXmlISR(Document isrXmlDocument) {

		return new ICEXmlISR(isrXmlDocument);
	}

	public ICEISR makeISR(String query) throws ICEQueryException {

		return makeISR(query, "com.soldetix.ice.util.query.xml.converters.ICEMuse2ISR");

	}

	public ICEISR makeISR(String query, String queryType) throws ICEQueryException {

		Object converterObject = null;
		String className = queryType;
		ICEISRConverter converter;

		try {
			Class classForName;
			classForName = Class.forName(className);
			// Each call creates a fresh converter through its public no-argument constructor. Load
			// or instantiation failures are rethrown as ICEQueryException.
			converterObject = classForName.newInstance();
		} catch (LinkageError e) {
			throw new ICEQueryException("Class not found: " + className);
		} catch (ClassNotFoundException e) {
			throw new ICEQueryException("Class not found: " + className);
		} catch (InstantiationException e) {
			throw new ICEQueryException("Cannot instantiate: " + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new ICEQueryException("Illegal access: " + e.getMessage());
		}

		try {
			converter = (ICEISRConverter) converterObject;
		} catch (ClassCastException e) {
			throw new ICEQueryException("Not an ICEISRConverter: " + e.getMessage());
		}

		ICEISR isr = converter.toISR(query);

		// The boolean from validateISR is ignored, so only a thrown exception stops the ISR from
		// being returned.
		if (ICEISRSettings.isCheckISR()) {
			try {
				validateISR(isr);
			} catch (IOException e) {
				throw new ICEQueryException(e.getMessage());
			} catch (SAXException e) {
				throw new ICEQueryException(e.getMessage());
			}
		}
		return isr;
	}

	/**
	 * Checks if a xml document representing an ISR is valid by parsing it with validation.
	 * 
	 * @return <code>false</code> if the ISR is <code>null</code> or could not be parsed,
	 * <code>true</code> otherwise.
	 **/
	static boolean validateISR(ICEISR isr) throws org.xml.sax.SAXException, java.io.IOException {
		if (isr == null) {
			return false;
		}

		// The ISR's toString output is parsed again with validation turned on.
		return ( ICEXmlUtil.createXmlDocument(isr.toString(), true) != null);

	}
}
