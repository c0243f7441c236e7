// Part of the stand-in for the OCLC Z39.50 client library (ORG.oclc.z39.client, not on any
// registry): turns a prefix query ("@and @attr 1=4 cat @attr 1=1003 smith") into a type-1 RPN
// structure. A query with no '@' is sent as one term.
package ORG.oclc.z39.client;

import ORG.oclc.ber.DataDir;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

final class Pqf {
	private final List<String> tokens = new ArrayList<String>();
	private final Charset cs;
	private int pos = 0;
	String attributeSet = Apdu.BIB1;

	Pqf(String query, Charset cs) {
		this.cs = cs;
		if(query.indexOf('@') < 0)
			tokens.add(query.trim());
		else
			tokenize(query);
	}

	/** For Scan: an attribute list ("@attr 1=4 @attr 2=3", may be null) and a term taken as it is. */
	Pqf(String attributes, String term, Charset cs) {
		this.cs = cs;
		if(attributes != null)
			tokenize(attributes);
		tokens.add(term);
	}

	private void tokenize(String query) {
		int i = 0, n = query.length();
		while(i < n) {
			char c = query.charAt(i);
			if(Character.isWhitespace(c)) {
				i++;
			} else if(c == '"') {
				StringBuilder sb = new StringBuilder();
				for(i++; i < n && query.charAt(i) != '"'; i++) {
					if(query.charAt(i) == '\\' && i + 1 < n)
						i++;
					sb.append(query.charAt(i));
				}
				i++;
				tokens.add(sb.toString());
			} else {
				int s = i;
				while(i < n && !Character.isWhitespace(query.charAt(i)))
					i++;
				tokens.add(query.substring(s, i));
			}
		}
	}

	/** The RPNQuery SEQUENCE content {attributeSet, RPNStructure}, or null when malformed. */
	DataDir rpnQuery(int tag) {
		try {
			if(pos < tokens.size() && tokens.get(pos).equals("@attrset")) {
				pos++;
				attributeSet = setOid(next());
			}
			DataDir q = new DataDir(tag, Apdu.C);
			q.addOID(Apdu.OID, Apdu.U, attributeSet);
			q.add(structure());
			return pos == tokens.size() ? q : null;
		} catch(RuntimeException e) {
			return null;
		}
	}

	/** One AttributesPlusTerm ([102]), as Scan needs, or null when malformed. */
	DataDir attributesPlusTerm() {
		try {
			DataDir apt = attrTerm();
			return pos == tokens.size() ? apt : null;
		} catch(RuntimeException e) {
			return null;
		}
	}

	private String next() {
		if(pos >= tokens.size())
			throw new IllegalArgumentException("query ends too early");
		return tokens.get(pos++);
	}

	private static String setOid(String name) {
		if(Apdu.isOid(name))
			return name;
		if(name.equalsIgnoreCase("bib-1") || name.equalsIgnoreCase("bib1"))
			return Apdu.BIB1;
		throw new IllegalArgumentException("unknown attribute set " + name);
	}

	private DataDir structure() {
		String t = tokens.get(pos);
		int op = t.equals("@and") ? 0 : t.equals("@or") ? 1 : t.equals("@not") ? 2 : -1;
		if(op >= 0) {
			pos++;
			DataDir d = new DataDir(1, Apdu.C);
			d.add(structure());
			d.add(structure());
			d.addConstructed(46, Apdu.C).addNull(op, Apdu.C);
			return d;
		}
		DataDir d = new DataDir(0, Apdu.C);
		if(t.equals("@set")) {
			pos++;
			d.add(31, Apdu.C, next(), cs);
		} else
			d.add(attrTerm());
		return d;
	}

	private DataDir attrTerm() {
		DataDir apt = new DataDir(102, Apdu.C);
		DataDir list = apt.addConstructed(44, Apdu.C);
		while(pos < tokens.size() && tokens.get(pos).equals("@attr")) {
			pos++;
			String a = next();
			String set = null;
			if(a.indexOf('=') < 0) {
				set = setOid(a);
				a = next();
			}
			int eq = a.indexOf('=');
			if(eq < 0)
				throw new IllegalArgumentException("bad attribute " + a);
			DataDir el = list.addConstructed(16, Apdu.U);
			if(set != null)
				el.addOID(1, Apdu.C, set);
			el.addInt(120, Apdu.C, Integer.parseInt(a.substring(0, eq)));
			el.addInt(121, Apdu.C, Integer.parseInt(a.substring(eq + 1)));
		}
		String term = next();
		if(term.startsWith("@"))
			throw new IllegalArgumentException("operator where a term is expected: " + term);
		apt.add(45, Apdu.C, term, cs);
		return apt;
	}
}
