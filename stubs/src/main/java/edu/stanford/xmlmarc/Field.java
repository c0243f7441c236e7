// Stand-in for edu.stanford.xmlmarc.Field of the Stanford XMLMARC converter (not on any registry):
// one variable field of a MARC record, with a cursor over its subfields.
package edu.stanford.xmlmarc;

import java.util.List;

public class Field {
	private final String tag;
	/** The two indicators of a data field; null for a control field (tags 001-009). */
	private final String indicators;
	private final List<SubField> subFields;
	private int next = 0;

	public Field(String tag, String indicators, List<SubField> subFields) {
		this.tag = tag;
		this.indicators = indicators;
		this.subFields = subFields;
	}

	public String getTag() {
		return tag;
	}

	/** Indicator 1 or 2. */
	public char getIndicator(int n) throws NoSuchIndicatorException {
		if(indicators == null || n < 1 || n > indicators.length())
			throw new NoSuchIndicatorException("Field " + tag + " has no indicator " + n);
		return indicators.charAt(n - 1);
	}

	public boolean hasMoreSubFields() {
		return next < subFields.size();
	}

	public SubField nextSubField() throws NoSuchSubFieldException {
		if(next >= subFields.size())
			throw new NoSuchSubFieldException("Field " + tag + " has no more subfields");
		return subFields.get(next++);
	}

	/** The first subfield with this code (code 0: a control field's value). */
	public SubField getSubField(char type) throws NoSuchSubFieldException {
		for(SubField s : subFields)
			if(s.getType() == type)
				return s;
		throw new NoSuchSubFieldException("Field " + tag + " has no subfield " + (type == 0 ? "value" : String.valueOf(type)));
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(tag);
		if(indicators != null)
			sb.append(' ').append(indicators);
		sb.append(' ');
		for(SubField s : subFields)
			sb.append(s);
		return sb.toString();
	}
}
