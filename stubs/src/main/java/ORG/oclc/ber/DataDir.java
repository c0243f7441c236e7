// Stand-in for ORG.oclc.ber.DataDir of the OCLC Z39.50 client library (not on any registry):
// one node of a BER (ASN.1 Basic Encoding Rules) tree, with encoding to and decoding from bytes.
package ORG.oclc.ber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DataDir {
	public static final int UNIVERSAL = 0, APPLICATION = 0x40, CONTEXT = 0x80, PRIVATE = 0xC0;

	/** Tag number and class (one of the constants above). */
	public int fld;
	public int asn1class;
	/** Content of a primitive node; null for a constructed one. */
	public byte[] data;
	/** Children of a constructed node; null for a primitive one. */
	public List<DataDir> children;

	public DataDir(int fld, int asn1class) {
		this.fld = fld;
		this.asn1class = asn1class;
		this.children = new ArrayList<DataDir>();
	}

	public DataDir(int fld, int asn1class, byte[] data) {
		this.fld = fld;
		this.asn1class = asn1class;
		this.data = data;
	}

	public boolean isConstructed() {
		return children != null;
	}

	/* ---- building ---- */

	public DataDir add(DataDir child) {
		children.add(child);
		return child;
	}

	public DataDir addConstructed(int tag, int cls) {
		return add(new DataDir(tag, cls));
	}

	public DataDir add(int tag, int cls, byte[] value) {
		return add(new DataDir(tag, cls, value));
	}

	public DataDir add(int tag, int cls, String value) {
		return add(tag, cls, value.getBytes(StandardCharsets.UTF_8));
	}

	public DataDir add(int tag, int cls, String value, Charset cs) {
		return add(tag, cls, value.getBytes(cs));
	}

	public DataDir addInt(int tag, int cls, long value) {
		return add(tag, cls, intBytes(value));
	}

	public DataDir addBoolean(int tag, int cls, boolean value) {
		return add(tag, cls, new byte[] {(byte) (value ? 0xFF : 0)});
	}

	public DataDir addNull(int tag, int cls) {
		return add(tag, cls, new byte[0]);
	}

	public DataDir addOID(int tag, int cls, String oid) {
		return add(tag, cls, oidBytes(oid));
	}

	/* ---- reading ---- */

	/** First child with this tag and class, or null. */
	public DataDir child(int tag, int cls) {
		if(children != null)
			for(DataDir d : children)
				if(d.fld == tag && d.asn1class == cls)
					return d;
		return null;
	}

	public DataDir child(int tag) {
		return child(tag, CONTEXT);
	}

	public int intValue() {
		if(data == null || data.length == 0)
			return 0;
		long v = data[0];
		for(int i = 1; i < data.length; i++)
			v = (v << 8) | (data[i] & 0xFF);
		return (int) v;
	}

	public boolean booleanValue() {
		return data != null && data.length > 0 && data[0] != 0;
	}

	public String stringValue(Charset cs) {
		if(data != null)
			return new String(data, cs);
		// a constructed string: concatenate the pieces
		StringBuilder sb = new StringBuilder();
		for(DataDir d : children)
			sb.append(d.stringValue(cs));
		return sb.toString();
	}

	public String stringValue() {
		return stringValue(StandardCharsets.UTF_8);
	}

	public String oidValue() {
		StringBuilder sb = new StringBuilder();
		long v = 0;
		boolean first = true;
		for(byte b : data) {
			v = (v << 7) | (b & 0x7F);
			if((b & 0x80) == 0) {
				if(first) {
					int a = v < 40 ? 0 : v < 80 ? 1 : 2;
					sb.append(a).append('.').append(v - 40L * a);
					first = false;
				} else
					sb.append('.').append(v);
				v = 0;
			}
		}
		return sb.toString();
	}

	/** Integer child with this context tag, or def when absent. */
	public int intChild(int tag, int def) {
		DataDir d = child(tag);
		return d == null ? def : d.intValue();
	}

	/* ---- encoding ---- */

	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(out);
		return out.toByteArray();
	}

	public void encode(ByteArrayOutputStream out) {
		byte[] content;
		if(children != null) {
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			for(DataDir d : children)
				d.encode(c);
			content = c.toByteArray();
		} else
			content = data;
		int first = asn1class | (children != null ? 0x20 : 0);
		if(fld < 31)
			out.write(first | fld);
		else {
			out.write(first | 31);
			int shift = 28;
			while(shift > 0 && (fld >>> shift) == 0)
				shift -= 7;
			for(; shift > 0; shift -= 7)
				out.write(0x80 | ((fld >>> shift) & 0x7F));
			out.write(fld & 0x7F);
		}
		int len = content.length;
		if(len < 128)
			out.write(len);
		else {
			int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			out.write(0x80 | n);
			for(int i = n - 1; i >= 0; i--)
				out.write(len >>> (8 * i));
		}
		out.write(content, 0, len);
	}

	/* ---- decoding ---- */

	/** Decodes the one element that starts at offset 0. */
	public static DataDir decode(byte[] b) throws IOException {
		int[] pos = {0};
		return decode(b, pos, b.length);
	}

	static DataDir decode(byte[] b, int[] pos, int end) throws IOException {
		int p = pos[0];
		if(p >= end)
			throw new IOException("BER: truncated element");
		int first = b[p++] & 0xFF;
		int tag = first & 31;
		if(tag == 31) {
			tag = 0;
			int x;
			do {
				if(p >= end)
					throw new IOException("BER: truncated tag");
				x = b[p++] & 0xFF;
				tag = (tag << 7) | (x & 0x7F);
			} while((x & 0x80) != 0);
		}
		if(p >= end)
			throw new IOException("BER: truncated length");
		int len = b[p++] & 0xFF;
		boolean indefinite = false;
		if(len == 0x80)
			indefinite = true;
		else if(len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			for(int i = 0; i < n; i++) {
				if(p >= end)
					throw new IOException("BER: truncated length");
				len = (len << 8) | (b[p++] & 0xFF);
			}
		}
		DataDir d;
		if((first & 0x20) != 0) {
			d = new DataDir(tag, first & 0xC0);
			if(indefinite) {
				while(true) {
					if(p + 1 >= end)
						throw new IOException("BER: missing end of contents");
					if(b[p] == 0 && b[p + 1] == 0) {
						p += 2;
						break;
					}
					pos[0] = p;
					d.children.add(decode(b, pos, end));
					p = pos[0];
				}
			} else {
				int stop = p + len;
				if(stop > end || len < 0)
					throw new IOException("BER: element longer than its container");
				while(p < stop) {
					pos[0] = p;
					d.children.add(decode(b, pos, stop));
					p = pos[0];
				}
			}
		} else {
			if(indefinite || p + len > end || len < 0)
				throw new IOException("BER: bad primitive length");
			byte[] v = new byte[len];
			System.arraycopy(b, p, v, 0, len);
			p += len;
			d = new DataDir(tag, first & 0xC0, v);
		}
		pos[0] = p;
		return d;
	}

	/* ---- helpers ---- */

	public static byte[] intBytes(long v) {
		int n = 1;
		while(n < 8 && (v >> (8 * n - 1)) != 0 && (v >> (8 * n - 1)) != -1)
			n++;
		byte[] r = new byte[n];
		for(int i = 0; i < n; i++)
			r[n - 1 - i] = (byte) (v >> (8 * i));
		return r;
	}

	public static byte[] oidBytes(String oid) {
		String[] parts = oid.trim().split("\\.");
		if(parts.length < 2)
			throw new IllegalArgumentException("Bad object identifier: " + oid);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] arcs = new long[parts.length - 1];
		arcs[0] = Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]);
		for(int i = 2; i < parts.length; i++)
			arcs[i - 1] = Long.parseLong(parts[i]);
		for(long a : arcs) {
			int shift = 63;
			while(shift > 0 && (a >>> shift) == 0)
				shift -= 7;
			for(; shift > 0; shift -= 7)
				out.write((int) (0x80 | ((a >>> shift) & 0x7F)));
			out.write((int) (a & 0x7F));
		}
		return out.toByteArray();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		dump(sb, 0);
		return sb.toString();
	}

	private void dump(StringBuilder sb, int depth) {
		for(int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(asn1class == CONTEXT ? "[" : asn1class == APPLICATION ? "[APP " : asn1class == PRIVATE ? "[PRIV " : "[UNIV ")
			.append(fld).append(']');
		if(children != null) {
			sb.append('\n');
			for(DataDir d : children)
				d.dump(sb, depth + 1);
		} else
			sb.append(' ').append(new String(data, StandardCharsets.ISO_8859_1)).append('\n');
	}
}
