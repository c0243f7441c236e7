// Stand-in for ORG.oclc.z39.client.Z39trc of the OCLC Z39.50 client library (not on any
// registry): the Trigger Resource Control request [32], which has no reply.
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Z39session;

public class Z39trc {
	private final Z39session session;
	/** Last action sent: 1 resource report, 2 resource control, 3 cancel; 0 before any. */
	public int requestedAction;

	public Z39trc(Z39session session) {
		this.session = session;
	}

	public BerString Request(int refId, int action) {
		requestedAction = action;
		DataDir apdu = Apdu.start(32, refId);
		apdu.addInt(46, Apdu.C, action);
		return Apdu.finish(apdu, 0);
	}

	public String toString() {
		return "TRC: requested action=" + requestedAction;
	}
}
