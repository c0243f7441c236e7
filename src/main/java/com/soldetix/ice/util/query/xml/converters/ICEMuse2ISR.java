/*
 * Turns Muse-syntax query tokens into ISR XML, using the attributes, operators, case rule and
 * default attribute of the "default" data model. It is used through the inherited toISR, as main
 * shows with sample queries. getISRForTokenInLimitersSection fills the XML node for one limiter
 * token; a DATE node gets typed date-part elements, and any other node gets the raw token text.
 */
package com.soldetix.ice.util.query.xml.converters;

import com.soldetix.ice.util.query.ICEQueryException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *	@see ICEQuery2ISR
 */
public class ICEMuse2ISR extends ICEQuery2ISR {
	
	private static final String DATA_MODEL = "default";
	private static final String SYNTAX = "Muse";
	/**
	 * These lookups run once, when the class is initialised, and every instance shares the
	 * results.
	 */
	private static Vector<String> attributeList = getQueryAtributesForDataModel(DATA_MODEL);
	private static Map<String, String> operatorsList = getQueryOperatorsForDataModel(DATA_MODEL);	
	private static boolean operatorMatchCase = isQueryOperatorMatchCaseForDataModel(DATA_MODEL);	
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
	
	public void getISRForTokenInLimitersSection(ICEMuseToken token, Node attributeNode, Document document) {		
			
		// A null token leaves the node untouched.
		if (token == null)
			return;
		
		String attrValue = token.getValue();
		// Only a DATE limiter is broken into parts; see the else branch for all others.
		if ("DATE".equals(attributeNode.getNodeName())) {
			String[] values = new String[3];
			for (int i = 0; i < 3; i++)
				values[i] = null;
			// Slash form is year/month/day: "1990/5/3" gives 1990, 5 and 3, and "1990/5" gives
			// only the year, because a missing second slash leaves the month and day null.
			int nFirst = attrValue.indexOf("/");			
			if (nFirst != -1) {
				values[0] = attrValue.substring(0, nFirst);
				int nSecond = attrValue.indexOf("/", (nFirst + 1));				
				if (nSecond != -1) {					
					values[1] = attrValue.substring(nFirst + 1, nSecond);						
					values[2] = attrValue.substring(nSecond + 1);					
				} 
			}
			
			String[] valueStr = {"YEAR", "MONTH", "DAY"};
			boolean validDate = false;
    		// Each part is kept on its own if it parses as an int; the month must be 1 to 12 and
    		// the day 1 to 31, while the year has no range check.
    		for (int i = 0; i < 3; i++) {    			
    			if (values[i] != null && !values[i].equals("")) {
    				boolean error = false;
    				String value = valueStr[i];    				
    				try {    					
						int number = Integer.parseInt(values[i]);    					    						
						if ((value.equals("MONTH") && (number < 1 || number > 12)) || (value.equals("DAY") && (number < 1 || number > 31))) {
							error = true;		              
						}
					} catch (Exception e) {
						error = true;						
					}
					if (!error) {						
						Node n = document.createTextNode(values[i]);
						Element element = document.createElement(value);
						element.appendChild(n);
						attributeNode.appendChild(element);
						validDate = true;
					}
    			}
    		}
    		// Used when no slash part was kept, such as the plain value "1990" or an ISO-style
    		// value.
    		if(!validDate) {

    			try {
    				// indexed by the number of date/time parts minus one
    				String[] dateformats = new String[10];
    				dateformats[0] = "yyyy";
    				dateformats[1] = "yyyy-MM";
    				dateformats[2] = "yyyy-MM-dd";
    				dateformats[3] = "yyyy-MM-dd'T'HH";
    				dateformats[4] = "yyyy-MM-dd'T'HH:mm";
    				dateformats[5] = "yyyy-MM-dd'T'HH:mm:ss";
    				dateformats[6] = "yyyy-MM-dd'T'HH:mm:ss.SS";
    				// A backslash-escaped colon is unescaped first, so "10\:30" parses as 10:30.
    				attrValue = attrValue.replace("\\:", ":");
    				String usedFormat = attrValue;
    				String timezone = "";

    				// The time zone is split off so its separators do not change the part count
    				// below, either as a trailing Z or as everything from the first '+'.
    				if (attrValue.endsWith("Z")) {
    					usedFormat = usedFormat.substring(0, attrValue.length() - 1);
    					timezone = "Z";
    				} else {

    					if (attrValue.indexOf('+') != -1) {
    						timezone = attrValue.substring(attrValue.indexOf('+'));
    						usedFormat = attrValue.substring(0, attrValue.indexOf('+'));
    					}

    					// With no Z or '+', exactly three hyphens mean an offset such as
    					// "2010-05-03T10:00-05:00": the text from the last hyphen, "-05:00",
    					// becomes the zone.
    					if (timezone.length() == 0) {
    						int count = 0;
    						int index = 0;
    						while(attrValue.indexOf('-', index) != -1) {
    							index = attrValue.indexOf('-', index) + 1;
    							count++;
    						}

    						if (count == 3) {
    							usedFormat = attrValue.substring(0, index-1);
    							timezone = attrValue.substring(index-1);
    						}
    					}
    				}


    				// The part count picks the pattern: "2010-05-03T10:00" gives 5 tokens, so
    				// index 4 selects "yyyy-MM-dd'T'HH:mm".
    				StringTokenizer st = new StringTokenizer(usedFormat, "-T:.");
    				int iTokens = st.countTokens();
    				iTokens = Math.min(iTokens, dateformats.length);

    				if(iTokens != 0)
    					iTokens--;

    				DateFormat sdf = new SimpleDateFormat(dateformats[iTokens]);

    				// The whole value, zone included, is parsed; parse reads from the start of the
    				// string, so the text after the pattern's last field is not read.
    				Date date = sdf.parse(attrValue);
				
    				valueStr = new String[]{"YEAR", "MONTH", "DAY", "HOURS", "MINUTES", "SECONDS", "MILLISECONDS"};
    				values = new String[valueStr.length];
    				Calendar cal = Calendar.getInstance();
    				cal.setTime(date);
    				values[0] = String.valueOf(cal.get(Calendar.YEAR));
    				values[1] = String.valueOf(cal.get(Calendar.MONTH)+1);
    				values[2] = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
    				values[3] = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
    				values[4] = String.valueOf(cal.get(Calendar.MINUTE));
    				values[5] = String.valueOf(cal.get(Calendar.SECOND));
    				values[6] = String.valueOf(cal.get(Calendar.MILLISECOND));

    				// Only as many fields as the value gave are written, so "1990" gives just
    				// YEAR.
    				for (int i = 0; i <= iTokens; i++) {
    					if (values[i] == null || values[i].length() <= 0)
    						break;
						
    					Node n = document.createTextNode(values[i]);
    					Element element = document.createElement(valueStr[i]);
    					element.appendChild(n);
    					attributeNode.appendChild(element);
    					validDate = true;
    				}

    				// The zone text is copied as written into its own element and takes no part in
    				// the parsed date.
    				if(timezone != null && timezone.length() > 0) {
						Node n = document.createTextNode(timezone);
						Element element = document.createElement("TIMEZONE");
						element.appendChild(n);
						attributeNode.appendChild(element);
						validDate = true;
		            }

    			} catch (Exception ex) {}

    			if(!validDate) {
    				attributeNode = null;
    			}
    		}
		} else {
			// Non-date limiters carry the token value unchanged as text.
			Node n = document.createTextNode(attrValue);
			attributeNode.appendChild(n);
		}		
	}
	
	public static void main(String[] args) {
		ICEQuery2ISR icem2isr = new ICEMuse2ISR();
		try {
			System.out.println("aaa");
			System.out.println(icem2isr.toISR("water #LIMITERS fire"));
			System.out.println(icem2isr.toISR("::TITLE :CREATRO (music OR noise)"));
			System.out.println(icem2isr.toISR("::TITLE : (music OR noise)"));
			System.out.println(icem2isr.toISR("::TITLE me (music::S OR noise) AND :fire"));
			System.out.println(icem2isr.toISR(":TITLE #*#LIMITERS :DATE 1990").toString());
			System.out.println(icem2isr.toISR(":TITLE :TITL").toString());
			System.out.println(icem2isr.toISR(":TITL fire").toString());
			System.out.println(icem2isr.toISR("water :TITLE fire").toString());
			System.out.println(icem2isr.toISR("water:").toString());
			System.out.println(icem2isr.toISR("water :TITL fire AND john :").toString());
			System.out.println(icem2isr.toISR("water :TITLE fire").toString());
			System.out.println(icem2isr.toISR("The Civil War 150: an essential to-do list").toString());
			System.out.println(icem2isr.toISR(":TITLE The Civil War 150   : an essential to-do list water").toString());
			
        
		} catch (ICEQueryException e) {
			e.printStackTrace();
		}
		
	}
	
}
