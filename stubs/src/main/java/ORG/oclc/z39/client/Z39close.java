// Stand-in for ORG.oclc.z39.client.Z39close of the OCLC Z39.50 client library (not on any
// registry): the Close service (Close [48] in both directions); a completed Close ends the connection.
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Z39session;

public class Z39close {
	private final Z39session session;

	/** Reason sent, and reason the server gave back (-1 until a reply came). */
	public int closeReason, responseReason = -1;
	public String diagnosticInformation;

	public Z39close(Z39session session) {
		this.session = session;
	}

	/** reason: 0 finished, 1 shutdown, 2 system problem, 3 cost limit, 4 resources, ... */
	public BerString Request(int refId, int reason, int headerLength, int reserve) {
		closeReason = reason;
		DataDir apdu = Apdu.start(48, refId);
		apdu.addInt(211, Apdu.C, reason);
		return Apdu.finish(apdu, reserve);
	}

	public void Response(BerString reply) throws Exception {
		parse(Apdu.read(reply, 48, session));
	}

	void parse(DataDir apdu) {
		responseReason = apdu.intChild(211, -1);
		DataDir d = apdu.child(3);
		diagnosticInformation = d == null ? null : d.stringValue(Apdu.charset(session));
		session.reset();
	}

	public String toString() {
		return "Close: reason sent=" + closeReason + ", reason received=" + responseReason
			+ (diagnosticInformation != null ? ", " + diagnosticInformation : "");
	}
}
