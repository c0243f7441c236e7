// Stand-in for ORG.oclc.z39.client.Z39delete of the OCLC Z39.50 client library (not on any
// registry): the Delete service (DeleteResultSetRequest [26] / DeleteResultSetResponse [27]).
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Z39session;

import java.nio.charset.Charset;

public class Z39delete {
	private final Z39session session;

	/** DeleteSetStatus of the reply: 0 success, other values name the reason. */
	public int deleteOperationStatus = -1;
	public String deleteMessage;

	public Z39delete(Z39session session) {
		this.session = session;
	}

	/** function 0 deletes the listed result sets, 1 deletes all of them (list ignored). */
	public BerString Request(int refId, int function, String[] resultSets) {
		Charset cs = Apdu.charset(session);
		DataDir apdu = Apdu.start(26, refId);
		apdu.addInt(32, Apdu.C, function);
		if(function == 0 && resultSets != null) {
			DataDir list = apdu.addConstructed(16, Apdu.U);
			for(String r : resultSets)
				list.add(31, Apdu.C, r, cs);
		}
		return Apdu.finish(apdu, 0);
	}

	public void Response(BerString reply) throws Exception {
		parse(Apdu.read(reply, 27, session));
	}

	void parse(DataDir apdu) {
		deleteOperationStatus = apdu.intChild(0, -1);
		DataDir m = apdu.child(36);
		deleteMessage = m == null ? null : m.stringValue(Apdu.charset(session));
	}

	public String toString() {
		return "Delete: status=" + deleteOperationStatus + (deleteMessage != null ? ", " + deleteMessage : "");
	}
}
