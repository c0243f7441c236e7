// Stand-in for ORG.oclc.ber.BerString of the OCLC Z39.50 client library (not on any registry):
// one encoded BER message, optionally preceded by a reserved header area.
package ORG.oclc.ber;

import java.io.IOException;

public class BerString {
	private final byte[] record;
	private final int offset;

	/** The encoded element sits at offset in record; the bytes before it are a header area. */
	public BerString(byte[] record, int offset) {
		this.record = record;
		this.offset = offset;
	}

	public BerString(byte[] record) {
		this(record, 0);
	}

	/** Encodes dir after reserve bytes kept free at the front. */
	public BerString(DataDir dir, int reserve) {
		byte[] enc = dir.encode();
		this.record = new byte[reserve + enc.length];
		System.arraycopy(enc, 0, record, reserve, enc.length);
		this.offset = reserve;
	}

	/** The whole buffer, header area included. */
	public byte[] record() {
		return record;
	}

	public int offset() {
		return offset;
	}

	public DataDir decode() throws IOException {
		byte[] b = new byte[record.length - offset];
		System.arraycopy(record, offset, b, 0, b.length);
		return DataDir.decode(b);
	}

	public String toString() {
		try {
			return decode().toString();
		} catch(IOException e) {
			return "BerString(" + record.length + " bytes)";
		}
	}
}
