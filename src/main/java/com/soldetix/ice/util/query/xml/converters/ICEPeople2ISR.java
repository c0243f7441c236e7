/*
 * Gives the People data model its query settings: the attribute list, the operator map, the
 * operator case rule and the default attribute, each loaded once when the class is initialised. It
 * has no limiter handling of its own, so the rest of the conversion comes from ICEQuery2ISR.
 */
package com.soldetix.ice.util.query.xml.converters;

import java.util.Map;
import java.util.Vector;

public class ICEPeople2ISR extends ICEQuery2ISR {

	private static final String DATA_MODEL = "People";	
	private static final String SYNTAX = "People";
	private static Vector<String> attributeList = getQueryAtributesForDataModel(DATA_MODEL);
	private static boolean operatorMatchCase = isQueryOperatorMatchCaseForDataModel(DATA_MODEL);	
	private static Map<String, String> operatorsList = getQueryOperatorsForDataModel(DATA_MODEL);
	private static String defaultQueryAttribute = getDefaultQueryAttribute(DATA_MODEL);
	
	public boolean isAttribute(String attribute) {		
		return attributeList.contains(attribute);
	}

	public boolean isOperatorMatchCase() {		
		return operatorMatchCase;
	}

	public Map<String, String> getOperatorsList() {
		return operatorsList;
	}

	public String getDefaultAttribute() {		
		return defaultQueryAttribute;
	}

	public String getSyntax() {
		return SYNTAX;
	}
	
}
