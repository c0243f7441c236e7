// Stand-in for edu.stanford.xmlmarc.Expression of the Stanford XMLMARC converter (not on any
// registry). The expression language is this stand-in's own:
//   expr := term ('+' term)*          '+' joins strings
//   term := '$'                       the value being converted (subfield, indicator or control field)
//         | "text" | 'text'           a literal
//         | TAG | TAG.c | TAG.i1|i2   a control field, subfield c or indicator of field TAG (the
//                                     field being converted when it has that tag, else the first)
//         | substr(expr, start[, length]) | trim(expr) | upper(expr) | lower(expr)
//         | replace(expr, "from", "to")
// An empty expression is '$'. Missing fields and subfields (or no record at all) give "".
package edu.stanford.xmlmarc;

import java.util.ArrayList;
import java.util.List;

public class Expression {
	private interface Term {
		String eval(MARC marc, Field field, String env) throws MCLRuntimeError;
	}

	private final String text;
	private final Term term;

	public Expression(String text) throws MCLSyntaxError {
		this.text = text == null ? "" : text.trim();
		LexicalTokenizer t = new LexicalTokenizer(this.text);
		if(!t.hasMoreTokens()) {
			term = (marc, field, env) -> env;
		} else {
			term = expr(t);
			if(t.hasMoreTokens())
				throw new MCLSyntaxError("Unexpected " + t.peek().substring(1) + " in: " + this.text);
		}
	}

	public String Evaluate(MARC marc, Field field, String env) throws MCLRuntimeError {
		return term.eval(marc, field, env);
	}

	private Term expr(LexicalTokenizer t) throws MCLSyntaxError {
		final List<Term> parts = new ArrayList<Term>();
		parts.add(term(t));
		while("P+".equals(t.peek())) {
			t.nextToken();
			parts.add(term(t));
		}
		if(parts.size() == 1)
			return parts.get(0);
		return (marc, field, env) -> {
			StringBuilder sb = new StringBuilder();
			for(Term p : parts)
				sb.append(p.eval(marc, field, env));
			return sb.toString();
		};
	}

	private void expect(LexicalTokenizer t, String tok) throws MCLSyntaxError {
		String n = t.nextToken();
		if(!n.equals(tok))
			throw new MCLSyntaxError("Expected " + tok.substring(1) + " but found " + n.substring(1) + " in: " + text);
	}

	private int number(LexicalTokenizer t) throws MCLSyntaxError {
		String n = t.nextToken();
		if(n.charAt(0) != 'W' || !n.substring(1).matches("\\d+"))
			throw new MCLSyntaxError("Expected a number but found " + n.substring(1) + " in: " + text);
		return Integer.parseInt(n.substring(1));
	}

	private String literal(LexicalTokenizer t) throws MCLSyntaxError {
		String n = t.nextToken();
		if(n.charAt(0) != 'S')
			throw new MCLSyntaxError("Expected a quoted string but found " + n.substring(1) + " in: " + text);
		return n.substring(1);
	}

	private Term term(LexicalTokenizer t) throws MCLSyntaxError {
		String tok = t.nextToken();
		String v = tok.substring(1);
		if(tok.equals("P$"))
			return (marc, field, env) -> env == null ? "" : env;
		if(tok.charAt(0) == 'S')
			return (marc, field, env) -> v;
		if(tok.charAt(0) != 'W')
			throw new MCLSyntaxError("Unexpected " + v + " in: " + text);
		if(v.matches("\\d{3}(\\..+)?"))
			return fieldRef(v);
		if(v.matches("\\d+"))
			return (marc, field, env) -> v;
		expect(t, "P(");
		final Term arg = expr(t);
		final Term result;
		switch(v) {
			case "trim":
				result = (marc, field, env) -> arg.eval(marc, field, env).trim();
				break;
			case "upper":
				result = (marc, field, env) -> arg.eval(marc, field, env).toUpperCase();
				break;
			case "lower":
				result = (marc, field, env) -> arg.eval(marc, field, env).toLowerCase();
				break;
			case "substr": {
				expect(t, "P,");
				final int start = number(t);
				int l = -1;
				if("P,".equals(t.peek())) {
					t.nextToken();
					l = number(t);
				}
				final int len = l;
				result = (marc, field, env) -> {
					String s = arg.eval(marc, field, env);
					if(start >= s.length())
						return "";
					return len < 0 ? s.substring(start) : s.substring(start, Math.min(s.length(), start + len));
				};
				break;
			}
			case "replace": {
				expect(t, "P,");
				final String from = literal(t);
				expect(t, "P,");
				final String to = literal(t);
				result = (marc, field, env) -> arg.eval(marc, field, env).replace(from, to);
				break;
			}
			default:
				throw new MCLSyntaxError("Unknown function " + v + " in: " + text);
		}
		expect(t, "P)");
		return result;
	}

	private Term fieldRef(final String ref) {
		final String tag = ref.substring(0, 3);
		final String part = ref.length() > 4 ? ref.substring(4) : null;
		return (marc, field, env) -> {
			Field f = field != null && tag.equals(field.getTag()) ? field : null;
			if(f == null && marc != null)
				f = marc.getField(tag);
			if(f == null)
				return "";
			try {
				if(part == null)
					return f.getSubField((char) 0).getValue();
				if(part.equals("i1") || part.equals("i2"))
					return String.valueOf(f.getIndicator(part.charAt(1) - '0'));
				if(part.length() != 1)
					throw new MCLRuntimeError("Bad field reference " + ref);
				return f.getSubField(part.charAt(0)).getValue();
			} catch(NoSuchSubFieldException | NoSuchIndicatorException e) {
				return "";
			}
		};
	}

	public String toString() {
		return text;
	}
}
