// Stand-in for ORG.oclc.z39.client.Z39scan of the OCLC Z39.50 client library (not on any
// registry): the Scan service (ScanRequest [35] / ScanResponse [36]).
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Z39session;

import java.nio.charset.Charset;

public class Z39scan {
	private final Z39session session;

	/** 0 success, 1-5 partial, 6 failure. */
	public int scanStatus, numberOfEntriesReturned, positionOfTerm, stepSize;
	public int errorCode;
	public String errorMsg;
	/** The terms returned, in order. */
	public String[] terms = new String[0];

	public Z39scan(Z39session session) {
		this.session = session;
	}

	/** attributes is a prefix-query attribute list ("@attr 1=4") put before term; may be null. */
	public BerString Request(int refId, String databaseNames, String term, String attributes, int stepSize,
			int numberOfTermsRequested, int preferredPosition, int headerLength, int reserve) {
		Charset cs = Apdu.charset(session);
		DataDir apdu = Apdu.start(35, refId);
		apdu.add(Apdu.databaseNames(3, databaseNames == null ? "Default" : databaseNames, cs));
		apdu.addOID(Apdu.OID, Apdu.U, Apdu.BIB1);
		DataDir apt = new Pqf(attributes, term, cs).attributesPlusTerm();
		if(apt == null)
			return null;
		apdu.add(apt);
		apdu.addInt(5, Apdu.C, stepSize);
		apdu.addInt(6, Apdu.C, numberOfTermsRequested);
		apdu.addInt(7, Apdu.C, preferredPosition);
		return Apdu.finish(apdu, reserve);
	}

	public void Response(BerString reply) throws Exception {
		parse(Apdu.read(reply, 36, session));
	}

	void parse(DataDir apdu) {
		Charset cs = Apdu.charset(session);
		stepSize = apdu.intChild(3, 0);
		scanStatus = apdu.intChild(4, 6);
		numberOfEntriesReturned = apdu.intChild(5, 0);
		positionOfTerm = apdu.intChild(6, 0);
		errorCode = 0;
		errorMsg = null;
		java.util.List<String> list = new java.util.ArrayList<String>();
		DataDir entries = apdu.child(7);
		if(entries != null) {
			DataDir e = entries.child(1);
			if(e != null)
				for(DataDir en : e.children) {
					DataDir t = en.fld == 1 ? en.child(45) : null;
					if(t != null)
						list.add(t.stringValue(cs));
				}
			Object[] d = Apdu.diagnostic(entries.child(2), cs);
			if(d != null) {
				errorCode = (Integer) d[0];
				errorMsg = (String) d[1];
			}
		}
		terms = list.toArray(new String[0]);
	}

	public String toString() {
		return "Scan: status=" + scanStatus + ", entries=" + numberOfEntriesReturned
			+ (errorCode != 0 ? ", error=" + errorCode + (errorMsg != null ? " " + errorMsg : "") : "");
	}
}
