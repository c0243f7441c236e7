// Part of the stand-in for the OCLC Z39.50 client library (ORG.oclc.z39.client, not on any
// registry): helpers shared by the service objects to build and read Z39.50 APDUs (ISO 23950 BER).
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.AccessControl;
import ORG.oclc.z39.Z39logging;
import ORG.oclc.z39.Z39session;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class Apdu {
	static final int C = DataDir.CONTEXT, U = DataDir.UNIVERSAL;
	static final int INTERNATIONAL_STRING = 27, VISIBLE_STRING = 26, OCTET_STRING = 4, OID = 6, EXTERNAL = 8;
	static final String BIB1 = "1.2.840.10003.3.1";

	private Apdu() {
	}

	/** A new APDU with its reference id (sent only when not 0). */
	static DataDir start(int tag, int refId) {
		DataDir d = new DataDir(tag, C);
		if(refId != 0)
			d.add(2, C, Integer.toString(refId));
		return d;
	}

	static BerString finish(DataDir apdu, int reserve) {
		Z39logging.log(3, "sending\n" + apdu);
		return new BerString(apdu, Math.max(0, reserve));
	}

	static Charset charset(Z39session s) {
		if(s != null && s.encoding != null) {
			try {
				return Charset.forName(s.encoding);
			} catch(RuntimeException e) {
				// unknown name: fall back
			}
		}
		return StandardCharsets.UTF_8;
	}

	static Charset recordCharset(Z39session s) {
		return s != null && s.encoding != null ? charset(s) : StandardCharsets.ISO_8859_1;
	}

	static boolean isOid(String s) {
		return s != null && s.matches("\\d+(\\.\\d+)+");
	}

	/** Decodes a reply; an access-control challenge is thrown, a Close ends the association. */
	static DataDir read(BerString reply, int expected, Z39session s) throws Exception {
		if(reply == null)
			throw new IOException("No reply from the server");
		DataDir d = reply.decode();
		Z39logging.log(3, "received\n" + d);
		if(d.asn1class != C || !d.isConstructed())
			throw new IOException("Not a Z39.50 APDU");
		if(d.fld == 28)
			throw new AccessControl(d);
		if(d.fld == 48 && expected != 48) {
			s.reset();
			DataDir why = d.child(3);
			throw new EOFException("Server closed the association (reason " + d.intChild(211, -1)
				+ (why != null ? ": " + why.stringValue(charset(s)) : "") + ")");
		}
		if(expected >= 0 && d.fld != expected)
			throw new IOException("Unexpected APDU [" + d.fld + "], expected [" + expected + "]");
		return d;
	}

	static DataDir databaseNames(int tag, String names, Charset cs) {
		DataDir seq = new DataDir(tag, C);
		if(names != null)
			for(String n : names.split("[,+]"))
				if(n.trim().length() > 0)
					seq.add(105, C, n.trim(), cs);
		return seq;
	}

	static DataDir elementSetNames(int tag, String name, Charset cs) {
		DataDir d = new DataDir(tag, C);
		d.add(0, C, name, cs);
		return d;
	}

	/** Condition and additional info of the first diagnostic found in d, or null. */
	static Object[] diagnostic(DataDir d, Charset cs) {
		if(d == null || !d.isConstructed())
			return null;
		Integer code = null;
		String info = null;
		boolean oid = false;
		for(DataDir c : d.children) {
			if(c.isConstructed())
				continue;
			if(c.asn1class == U && c.fld == OID)
				oid = true;
			else if(c.asn1class == U && c.fld == 2 && code == null)
				code = c.intValue();
			else if(c.asn1class == U && (c.fld == VISIBLE_STRING || c.fld == INTERNATIONAL_STRING) && info == null)
				info = c.stringValue(cs);
		}
		if(oid && code != null)
			return new Object[] {code, info};
		for(DataDir c : d.children) {
			Object[] r = diagnostic(c, cs);
			if(r != null)
				return r;
		}
		return null;
	}

	/** An EXTERNAL holding value as single-ASN1-type. */
	static DataDir external(int tag, int cls, String oid, DataDir value) {
		DataDir ext = new DataDir(tag, cls);
		if(oid != null)
			ext.addOID(OID, U, oid);
		ext.addConstructed(0, C).add(value);
		return ext;
	}

	/** The content of an EXTERNAL: its single-ASN1-type value, else the EXTERNAL itself. */
	static DataDir externalContent(DataDir ext) {
		if(ext == null)
			return null;
		DataDir single = ext.child(0);
		if(single != null && single.isConstructed() && single.children.size() == 1)
			return single.children.get(0);
		return ext;
	}
}
