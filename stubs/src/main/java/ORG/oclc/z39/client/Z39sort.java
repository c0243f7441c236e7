// Stand-in for ORG.oclc.z39.client.Z39sort of the OCLC Z39.50 client library (not on any
// registry): the Sort service (SortRequest [43] / SortResponse [44]).
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Z39session;

import java.nio.charset.Charset;

public class Z39sort {
	private final Z39session session;

	/** 0 success, 1 partial, 2 failure. */
	public int sortStatus, resultSetStatus;
	public int errorCode;
	public String errorMsg;

	public Z39sort(Z39session session) {
		this.session = session;
	}

	/**
	 * Each key is a field name, or with useSortAttributes a list of "type=value" attributes
	 * (Bib-1); sortOrder per key is 0 ascending, 1 descending (absent means ascending).
	 */
	public BerString Request(int refId, String inputResultSet, String sortedResultSet, String[] sortKeys,
			int[] sortOrder, boolean useSortAttributes) {
		Charset cs = Apdu.charset(session);
		DataDir apdu = Apdu.start(43, refId);
		apdu.addConstructed(3, Apdu.C).add(Apdu.INTERNATIONAL_STRING, Apdu.U, inputResultSet, cs);
		apdu.add(4, Apdu.C, sortedResultSet, cs);
		DataDir seq = apdu.addConstructed(5, Apdu.C);
		if(sortKeys == null || sortKeys.length == 0)
			return null;
		for(int i = 0; i < sortKeys.length; i++) {
			DataDir spec = seq.addConstructed(16, Apdu.U);
			DataDir generic = spec.addConstructed(1, Apdu.C);
			if(useSortAttributes) {
				DataDir attrs = generic.addConstructed(2, Apdu.C);
				attrs.addOID(Apdu.OID, Apdu.U, Apdu.BIB1);
				DataDir list = attrs.addConstructed(44, Apdu.C);
				for(String a : sortKeys[i].trim().split("\\s+")) {
					int eq = a.indexOf('=');
					if(eq < 0)
						return null;
					try {
						DataDir el = list.addConstructed(16, Apdu.U);
						el.addInt(120, Apdu.C, Integer.parseInt(a.substring(0, eq)));
						el.addInt(121, Apdu.C, Integer.parseInt(a.substring(eq + 1)));
					} catch(NumberFormatException e) {
						return null;
					}
				}
			} else
				generic.add(0, Apdu.C, sortKeys[i], cs);
			spec.addInt(1, Apdu.C, sortOrder != null && i < sortOrder.length ? sortOrder[i] : 0);
			spec.addInt(2, Apdu.C, 1);
		}
		return Apdu.finish(apdu, 0);
	}

	public void Response(BerString reply) throws Exception {
		parse(Apdu.read(reply, 44, session));
	}

	void parse(DataDir apdu) {
		sortStatus = apdu.intChild(3, 2);
		resultSetStatus = apdu.intChild(4, 0);
		errorCode = 0;
		errorMsg = null;
		Object[] d = Apdu.diagnostic(apdu.child(5), Apdu.charset(session));
		if(d != null) {
			errorCode = (Integer) d[0];
			errorMsg = (String) d[1];
		} else if(sortStatus == 2) {
			errorCode = 100;
		}
	}

	public String toString() {
		return "Sort: status=" + sortStatus + (errorCode != 0 ? ", error=" + errorCode + (errorMsg != null ? " " + errorMsg : "") : "");
	}
}
