/*
 * Shared integer codes and blank-stripping helpers for the dc2marc package. It holds the option
 * states used by the DC2Marc argument parser, MARC format codes, rule-entry offsets and 008
 * position indexes.
 */
package com.soldetix.ice.util.z3950.dc2marc;

public class Common {

	/**
	 * Parser states: after -f, -t or -m the parser stores one of these so the next argument is
	 * read as that option's value, then it resets to OPT_NONE.
	 */
	public static final int OPT_NONE = 0;
	public static final int OPT_FILE = 1;
	public static final int OPT_TRAC = 2;
	public static final int OPT_MARC = 3;

	/***************************************************************************
	Supported MARC formats
	***************************************************************************/
	public static final int USMARC = 0;
	public static final int DANMARC = 1;
	public static final int FINMARC = 2;
	public static final int ISMARC = 3;
	public static final int NORMARC = 4;
	public static final int SWEMARC = 5;

	/***************************************************************************
	Offsets for the different rule entries
	***************************************************************************/
	public static final int LNAME = 0;
	public static final int LTYPE = 1;
	public static final int LSCHEME = 2;
	public static final int LOCC = 3;
	public static final int LTAG = 4;
	public static final int LIND = 5;
	public static final int LSUBF = 6;
	public static final int LRULE = 7;

	/***************************************************************************
	Fixed field zero-8
	***************************************************************************/
	public static final int F008_DATE_ENTERED = 0;
	public static final int F008_TYPE_OF_DATE = 1;
	public static final int F008_DATE1 = 2;
	public static final int F008_LANGUAGE = 3;
	public static final int F008_FORM_OF_PUBLICATION = 4;

	/***************************************************************************
	Strip off blanks in front or after string.
	***************************************************************************/
	public static String stripHeadBlanks(String source) {
		// An empty string is returned unchanged; the loop below would give the same result.
		if (source.length() == 0) {
			return source;
		}

		int i;
		// Only the space character is skipped, not tabs or other whitespace; an all-blank input
		// such as "   " ends with i equal to its length and yields "".
		for (i = 0; i < source.length() && source.charAt(i) == ' '; i++) {
		}

		return source.substring(i);
	}

	/**
	 * The char array is turned into a String and handled by the String overload.
	 */
	public static String stripHeadBlanks(char[] source) {
		return stripHeadBlanks(new String(source));
	}

	public static String stripTrailBlanks(char[] source) {
		return stripTrailBlanks(new String(source));
	}

	public static String stripTrailBlanks(String source) {
		int i;
		// i counts down from the end and stops after the last non-space, so it ends as the kept
		// length; "ab  " gives i=2 and returns "ab".
		for (i = source.length(); i > 0 && source.charAt(i - 1) == ' ';
				i--) {
		}

		return source.substring(0, i);
	}

}
