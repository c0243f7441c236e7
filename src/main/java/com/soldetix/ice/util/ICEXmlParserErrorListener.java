/*
 * Collects parser error reports into one text buffer, tagging each with the DTD file name given at
 * construction rather than the reporting file name. Callers read the accumulated text through
 * getErrorsList after parsing.
 */
package com.soldetix.ice.util;

import com.ibm.xml.parser.ErrorListener;

public class ICEXmlParserErrorListener implements ErrorListener {
	
	private StringBuffer errorsList;
	private String dtdFile;
	
	public ICEXmlParserErrorListener(String dtdFile) {
		errorsList = new StringBuffer(64);
		this.dtdFile = dtdFile;
	}

	public int error (String fileName, int lineNo, int charOffset, Object key, String msg) {
		// Matches the key's exact runtime class name, so only String or plain Exception keys are
		// recorded; a subclass of Exception, or any other key type, appends nothing.
		if (key.getClass().toString().equals("class java.lang.String")) {
			errorsList
					.append("Error in: ").append(dtdFile)
					.append(" @ line no: ").append(lineNo)
					.append(" , column no: ").append(charOffset)
					.append(" > ").append(msg);
		}

		else if (key.getClass().toString().equals("class java.lang.Exception")) {
			 errorsList
			 		.append("Exception in: ").append(dtdFile)
			 		.append(" @ line no: ").append(lineNo)
			 		.append(" , column no: ").append(charOffset)
			 		.append(" > ").append(msg);
		}

		return 1;
	}
	
	public String getErrorsList() {
		return errorsList.toString();
	}

}
