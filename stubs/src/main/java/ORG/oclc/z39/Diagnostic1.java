// Stand-in for ORG.oclc.z39.Diagnostic1 of the OCLC Z39.50 client library (not on any registry):
// a Bib-1 diagnostic raised by the server. It is an Error, not an Exception, as its callers expect.
package ORG.oclc.z39;

public class Diagnostic1 extends Error {
	private final int condition;
	private final String addInfo;

	public Diagnostic1(int condition, String addInfo) {
		super(msg(condition) + (addInfo != null && addInfo.length() > 0 ? ": " + addInfo : ""));
		this.condition = condition;
		this.addInfo = addInfo;
	}

	public int condition() {
		return condition;
	}

	public String addInfo() {
		return addInfo;
	}

	/** Text of the commoner Bib-1 diagnostic conditions (Z39.50 Appendix 4). */
	public static String msg(int code) {
		switch(code) {
			case 0: return "No error";
			case 1: return "Permanent system error";
			case 2: return "Temporary system error";
			case 3: return "Unsupported search";
			case 4: return "Terms only exclusion (stop) words";
			case 5: return "Too many argument words";
			case 6: return "Too many boolean operators";
			case 13: return "Present request out-of-range";
			case 14: return "System error in presenting records";
			case 15: return "Record not authorized to be sent intersystem";
			case 16: return "Record exceeds Preferred-message-size";
			case 17: return "Record exceeds Exceptional-record-size";
			case 18: return "Result set not supported as a search term";
			case 20: return "Only combination of single result set with search term supported";
			case 21: return "Result set created with unpredictable partial results available";
			case 22: return "Result set created with valid partial results available";
			case 23: return "Result set not replaced";
			case 25: return "Specified element set name not valid for specified database";
			case 26: return "Only a single result set as index supported";
			case 27: return "Result set no longer exists - unilaterally deleted by target";
			case 28: return "Result set is in use";
			case 29: return "One of the specified databases is locked";
			case 30: return "Specified result set does not exist";
			case 31: return "Resources exhausted - no results available";
			case 100: return "Unspecified error";
			case 101: return "Access-control failure";
			case 102: return "Challenge required, could not be issued - operation terminated";
			case 105: return "Terminated at origin request";
			case 106: return "No abstract syntaxes agreed to for this record";
			case 107: return "Query type not supported";
			case 108: return "Malformed query";
			case 109: return "Database unavailable";
			case 110: return "Operator unsupported";
			case 111: return "Too many databases specified";
			case 112: return "Too many result sets created";
			case 113: return "Unsupported attribute type";
			case 114: return "Unsupported Use attribute";
			case 115: return "Unsupported term value for Use attribute";
			case 116: return "Use attribute required but not supplied";
			case 117: return "Unsupported Relation attribute";
			case 118: return "Unsupported Structure attribute";
			case 119: return "Unsupported Position attribute";
			case 120: return "Unsupported Truncation attribute";
			case 121: return "Unsupported Attribute Set";
			case 122: return "Unsupported Completeness attribute";
			case 123: return "Unsupported attribute combination";
			case 124: return "Unsupported coded value for term";
			case 125: return "Malformed search term";
			case 126: return "Illegal term value for attribute";
			case 128: return "Illegal result set name";
			case 205: return "Only zero step size supported for Scan";
			case 207: return "Cannot sort according to sequence";
			case 208: return "No result set name supplied on Sort";
			case 219: return "Sort not supported";
			case 227: return "No data available in requested record syntax";
			case 230: return "Sort: too many input results";
			case 235: return "Database does not exist";
			case 238: return "Record not available in requested syntax";
			case 239: return "Record syntax not supported";
			default: return "Diagnostic condition " + code;
		}
	}
}
