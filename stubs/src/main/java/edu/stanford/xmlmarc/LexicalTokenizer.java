// Stand-in for edu.stanford.xmlmarc.LexicalTokenizer of the Stanford XMLMARC converter (not on any
// registry): splits a map expression into tokens. Each token is a String whose first char gives
// its kind: 'S' a quoted string (text follows), 'W' a word such as 245.a, substr or 12, 'P' one of
// $ ( ) , +.
package edu.stanford.xmlmarc;

import java.util.ArrayList;
import java.util.List;

public class LexicalTokenizer {
	private final List<String> tokens = new ArrayList<String>();
	private int pos = 0;

	public LexicalTokenizer(String text) throws MCLSyntaxError {
		int i = 0, n = text.length();
		while(i < n) {
			char c = text.charAt(i);
			if(isSpace(c)) {
				i++;
			} else if(c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder("S");
				for(i++; i < n && text.charAt(i) != c; i++) {
					if(text.charAt(i) == '\\' && i + 1 < n)
						i++;
					sb.append(text.charAt(i));
				}
				if(i >= n)
					throw new MCLSyntaxError("Unterminated string in: " + text);
				i++;
				tokens.add(sb.toString());
			} else if("$(),+".indexOf(c) >= 0) {
				tokens.add("P" + c);
				i++;
			} else if(Character.isLetterOrDigit(c)) {
				int s = i;
				while(i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.' || text.charAt(i) == '_'))
					i++;
				tokens.add("W" + text.substring(s, i));
			} else
				throw new MCLSyntaxError("Unexpected '" + c + "' in: " + text);
		}
	}

	/** Whitespace, no-break space and control characters. */
	public static boolean isSpace(char c) {
		return c < 32 || Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	public boolean hasMoreTokens() {
		return pos < tokens.size();
	}

	public String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	public String nextToken() throws MCLSyntaxError {
		if(pos >= tokens.size())
			throw new MCLSyntaxError("Expression ends too early");
		return tokens.get(pos++);
	}
}
