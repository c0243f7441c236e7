// Stand-in for edu.stanford.xmlmarc.MARC of the Stanford XMLMARC converter (not on any registry):
// one MARC record in ISO 2709 exchange format, read from a String whose chars are the record bytes
// (or the record text), with a cursor over its fields.
package edu.stanford.xmlmarc;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class MARC {
	private static final char FT = 0x1E, SD = 0x1F;

	private final String leader;
	private final List<Field> fields = new ArrayList<Field>();
	private int next = 0;

	public MARC(String record) throws InvalidMARCException {
		if(record == null || record.length() < 24)
			throw new InvalidMARCException("MARC record shorter than its leader");
		leader = record.substring(0, 24);
		int base;
		try {
			base = Integer.parseInt(leader.substring(12, 17).trim());
		} catch(NumberFormatException e) {
			throw new InvalidMARCException("MARC leader has no base address of data");
		}
		int lenLen = digit(leader.charAt(20), 4), startLen = digit(leader.charAt(21), 5);
		int entry = 3 + lenLen + startLen + digit(leader.charAt(22), 0);
		int dirEnd = record.indexOf(FT, 24);
		if(dirEnd < 0 || base > record.length() || base < dirEnd)
			throw new InvalidMARCException("MARC directory is not terminated");
		// The data area split at field terminators, used when an entry's offsets do not land on
		// a field (e.g. record bytes decoded as multi-byte chars).
		String[] pieces = record.substring(Math.min(base, record.length())).split(String.valueOf(FT), -1);
		int n = 0;
		for(int p = 24; p + entry <= dirEnd; p += entry, n++) {
			String tag = record.substring(p, p + 3);
			String data = null;
			try {
				int len = Integer.parseInt(record.substring(p + 3, p + 3 + lenLen).trim());
				int start = Integer.parseInt(record.substring(p + 3 + lenLen, p + 3 + lenLen + startLen).trim());
				int s = base + start, e = s + len;
				if(len > 0 && e <= record.length() && record.charAt(e - 1) == FT)
					data = record.substring(s, e - 1);
			} catch(NumberFormatException e) {
				throw new InvalidMARCException("Bad MARC directory entry " + (n + 1));
			}
			if(data == null) {
				if(n >= pieces.length)
					throw new InvalidMARCException("MARC field " + tag + " lies outside the record");
				data = pieces[n];
			}
			fields.add(parseField(tag, data));
		}
	}

	private static int digit(char c, int def) {
		return c >= '0' && c <= '9' ? c - '0' : def;
	}

	private static Field parseField(String tag, String data) {
		List<SubField> subs = new ArrayList<SubField>();
		if(tag.startsWith("00")) {
			subs.add(new SubField((char) 0, data));
			return new Field(tag, null, subs);
		}
		String ind = data.length() >= 2 ? data.substring(0, 2) : (data + "  ").substring(0, 2);
		int p = data.indexOf(SD);
		while(p >= 0 && p + 1 < data.length()) {
			int q = data.indexOf(SD, p + 1);
			String s = data.substring(p + 1, q < 0 ? data.length() : q);
			if(s.length() > 0)
				subs.add(new SubField(s.charAt(0), s.substring(1)));
			p = q;
		}
		return new Field(tag, ind, subs);
	}

	public String getLeader() {
		return leader;
	}

	public boolean hasMoreFields() {
		return next < fields.size();
	}

	public Field nextField() {
		if(next >= fields.size())
			throw new NoSuchElementException("No more fields in the MARC record");
		return fields.get(next++);
	}

	/** The first field with this tag, or null. */
	public Field getField(String tag) {
		for(Field f : fields)
			if(f.getTag().equals(tag))
				return f;
		return null;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(leader);
		for(Field f : fields)
			sb.append('\n').append(f);
		return sb.toString();
	}
}
