// Stand-in for ORG.oclc.z39.AccessControl of the OCLC Z39.50 client library (not on any registry):
// thrown when the server answers a request with an Access-control Request APDU [28].
package ORG.oclc.z39;

import ORG.oclc.ber.DataDir;

public class AccessControl extends Exception {
	/** 0: simple-form challenge (the text is in the message); 1: externally defined challenge. */
	private final int type;
	private final Object additionalInfo;
	private final String oid;
	private final String refId;

	public AccessControl(DataDir apdu) {
		super(describe(apdu));
		DataDir ref = apdu.child(2);
		refId = ref == null ? null : ref.stringValue();
		DataDir ext = apdu.child(0);
		if(ext != null) {
			type = 1;
			DataDir o = ext.child(6, DataDir.UNIVERSAL);
			oid = o == null ? null : o.oidValue();
			additionalInfo = new oclcAccessControl1(ext);
		} else {
			type = 0;
			oid = null;
			DataDir simple = apdu.child(37);
			additionalInfo = simple == null ? null : simple.stringValue();
		}
	}

	private static String describe(DataDir apdu) {
		DataDir simple = apdu.child(37);
		return simple != null ? "Access control challenge: " + simple.stringValue() : "Access control challenge";
	}

	public int type() {
		return type;
	}

	public Object additionalInfo() {
		return additionalInfo;
	}

	/** Object identifier of an externally defined challenge, else null. */
	public String oid() {
		return oid;
	}

	public String referenceId() {
		return refId;
	}
}
