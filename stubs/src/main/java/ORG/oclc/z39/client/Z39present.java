// Stand-in for ORG.oclc.z39.client.Z39present of the OCLC Z39.50 client library (not on any
// registry): the Present service (PresentRequest [24] / PresentResponse [25]) and the records
// carried by Present and Search responses.
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Diagnostic1;
import ORG.oclc.z39.Z39session;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

public class Z39present {
	private final Z39session session;

	public int errorCode, presentStatus, numberOfRecordsReturned, nextResultSetPosition;
	public String errorMsg;
	public String preferredRecordSyntax;
	/** Per record: source database, record syntax OID, and the record (byte[] octets, DataDir ASN.1, or the diagnostic text). */
	public String[] dbnames = new String[0], recordSyntax = new String[0];
	public Object[] records = new Object[0];
	/** Filled by decodeRecords: octet records as Strings, others as they are. */
	public Vector presentData = new Vector();

	public Z39present(Z39session session) {
		this.session = session;
	}

	public BerString Request(int refId, String resultSetName, int start, int count, String elementSetNames,
			String preferredRecordSyntax, int headerLength, int reserve) {
		Charset cs = Apdu.charset(session);
		DataDir apdu = Apdu.start(24, refId);
		apdu.add(31, Apdu.C, resultSetName == null ? "Default" : resultSetName, cs);
		apdu.addInt(30, Apdu.C, start);
		apdu.addInt(29, Apdu.C, count);
		if(elementSetNames != null)
			apdu.add(Apdu.elementSetNames(19, elementSetNames, cs));
		if(Apdu.isOid(preferredRecordSyntax))
			apdu.addOID(104, Apdu.C, preferredRecordSyntax);
		this.preferredRecordSyntax = preferredRecordSyntax;
		return Apdu.finish(apdu, reserve);
	}

	public void Response(BerString reply) throws Exception {
		parse(Apdu.read(reply, 25, session));
	}

	void parse(DataDir apdu) {
		numberOfRecordsReturned = apdu.intChild(24, 0);
		nextResultSetPosition = apdu.intChild(25, 0);
		presentStatus = apdu.intChild(27, 0);
		readRecords(apdu);
	}

	/** Reads the Records choice ([28] records, [130] or [205] diagnostics) of a response. */
	void readRecords(DataDir apdu) {
		Charset cs = Apdu.charset(session);
		errorCode = 0;
		errorMsg = null;
		presentData = new Vector();
		DataDir list = apdu.child(28);
		int n = list == null ? 0 : list.children.size();
		dbnames = new String[n];
		recordSyntax = new String[n];
		records = new Object[n];
		for(int i = 0; i < n; i++) {
			DataDir npr = list.children.get(i);
			DataDir name = npr.child(0);
			dbnames[i] = name == null ? null : name.stringValue(cs);
			DataDir rec = npr.child(1);
			if(rec == null || rec.children.isEmpty())
				continue;
			DataDir choice = rec.children.get(0);
			if(choice.fld == 1 && choice.isConstructed() && !choice.children.isEmpty()) {
				DataDir ext = choice.children.get(0);
				DataDir oid = ext.child(Apdu.OID, Apdu.U);
				recordSyntax[i] = oid == null ? null : oid.oidValue();
				DataDir single = ext.child(0), octets = ext.child(1), bits = ext.child(2);
				if(single != null)
					records[i] = single.children.isEmpty() ? single : single.children.get(0);
				else if(octets != null)
					records[i] = octets.stringValue(StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
				else if(bits != null && bits.data != null && bits.data.length > 0)
					records[i] = Arrays.copyOfRange(bits.data, 1, bits.data.length);
			} else {
				Object[] d = Apdu.diagnostic(choice, cs);
				int code = d == null ? 100 : (Integer) d[0];
				records[i] = "Diagnostic " + code + ": " + Diagnostic1.msg(code) + (d != null && d[1] != null ? " (" + d[1] + ")" : "");
				if(errorCode == 0) {
					errorCode = code;
					errorMsg = d == null ? null : (String) d[1];
				}
			}
		}
		DataDir diag = apdu.child(130);
		if(diag == null)
			diag = apdu.child(205);
		if(diag != null) {
			Object[] d = Apdu.diagnostic(diag, cs);
			if(d == null && diag.children != null && !diag.children.isEmpty())
				d = Apdu.diagnostic(diag.children.get(0), cs);
			if(d != null) {
				errorCode = (Integer) d[0];
				errorMsg = (String) d[1];
			}
		}
	}

	/** Fills presentData from records. */
	public void decodeRecords() {
		Charset cs = Apdu.recordCharset(session);
		Vector v = new Vector();
		for(Object r : records)
			v.addElement(r instanceof byte[] ? new String((byte[]) r, cs) : r);
		presentData = v;
	}

	public String toString() {
		return "Present: status=" + presentStatus + ", records=" + numberOfRecordsReturned
			+ (errorCode != 0 ? ", error=" + errorCode + (errorMsg != null ? " " + errorMsg : "") : "");
	}
}
