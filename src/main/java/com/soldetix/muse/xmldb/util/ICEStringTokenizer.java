package com.soldetix.muse.xmldb.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string on a delimiter string, except where the delimiter is part of one of the
 * protected sequences (for instance "\;" when the delimiter is ";"). A protected sequence is
 * kept in the token as written; undoing the escape is left to the caller. Empty tokens are
 * returned, so "a;;b" gives "a", "" and "b", and an empty source gives one empty token.
 */
public class ICEStringTokenizer {

	private List<String> tokens = new ArrayList<String>();
	private int position = 0;

	public ICEStringTokenizer(String source, String delimiter, String[] protectedSequences) {
		StringBuilder current = new StringBuilder();
		int i = 0;
		while (i < source.length()) {
			// Protected sequences are tested before the delimiter, so one containing the delimiter
			// wins; when several match at one index, the first in the array is used.
			String protectedSequence = protectedSequenceAt(source, i, protectedSequences);
			if (protectedSequence != null) {
				current.append(protectedSequence);
				i += protectedSequence.length();
			} else if (delimiter.length() > 0 && source.startsWith(delimiter, i)) {
				tokens.add(current.toString());
				current.setLength(0);
				i += delimiter.length();
			} else {
				current.append(source.charAt(i));
				i++;
			}
		}
		// The last token is always added, so "a;" gives "a" and "".
		tokens.add(current.toString());
	}

	private static String protectedSequenceAt(String source, int index, String[] protectedSequences) {
		if (protectedSequences != null) {
			for (String sequence : protectedSequences) {
				if (sequence != null && sequence.length() > 0 && source.startsWith(sequence, index)) {
					return sequence;
				}
			}
		}
		return null;
	}

	public boolean hasMoreTokens() {
		return position < tokens.size();
	}

	public String nextToken() {
		if (!hasMoreTokens()) {
			throw new java.util.NoSuchElementException();
		}
		return tokens.get(position++);
	}
}
