// Stand-in for ORG.oclc.z39.client.Z39accessControl of the OCLC Z39.50 client library (not on
// any registry): answers an access-control challenge (AccessControlResponse [29]) and hands the
// reply that follows to the service object it belongs to.
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.AccessControl;
import ORG.oclc.z39.Z39session;
import ORG.oclc.z39.oclcAccessControl1;

public class Z39accessControl {
	private final Z39session session;
	/** Type of the last challenge answered, -1 before any. */
	public int lastType = -1;

	public Z39accessControl(Z39session session) {
		this.session = session;
	}

	/** The answer to challenge: the resources filled in, or for a simple challenge the session password. */
	public BerString Response(int refId, AccessControl challenge, int headerLength, int reserve) {
		lastType = challenge.type();
		DataDir apdu = new DataDir(29, Apdu.C);
		if(challenge.referenceId() != null)
			apdu.add(2, Apdu.C, challenge.referenceId());
		else if(refId != 0)
			apdu.add(2, Apdu.C, Integer.toString(refId));
		if(challenge.type() == 1 && challenge.additionalInfo() instanceof oclcAccessControl1) {
			DataDir ext = apdu.addConstructed(0, Apdu.C);
			if(challenge.oid() != null)
				ext.addOID(Apdu.OID, Apdu.U, challenge.oid());
			ext.addConstructed(0, Apdu.C).add(((oclcAccessControl1) challenge.additionalInfo()).buildResponse());
		} else if(challenge.type() == 0 && session.password != null)
			apdu.add(38, Apdu.C, session.password, Apdu.charset(session));
		else
			return null;
		return Apdu.finish(apdu, reserve);
	}

	/** Reads the reply to an answered challenge into the service object it is for. */
	public void Response(BerString reply) throws Exception {
		DataDir apdu = Apdu.read(reply, -1, session);
		switch(apdu.fld) {
			case 21: session.init.parse(apdu); break;
			case 23: session.search.parse(apdu); break;
			case 25: session.present.parse(apdu); break;
			case 27: session.delete.parse(apdu); break;
			case 36: session.scan.parse(apdu); break;
			case 44: session.sort.parse(apdu); break;
			case 47: session.extsvc.parse(apdu); break;
			default: throw new java.io.IOException("Unexpected APDU [" + apdu.fld + "] after access control");
		}
	}

	public String toString() {
		return "Access control: last challenge type=" + lastType;
	}
}
