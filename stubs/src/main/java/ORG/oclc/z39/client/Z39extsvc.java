// Stand-in for ORG.oclc.z39.client.Z39extsvc of the OCLC Z39.50 client library (not on any
// registry): the Extended Services service (ExtendedServicesRequest [46] / Response [47]).
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Z39session;

import java.nio.charset.Charset;

public class Z39extsvc {
	private final Z39session session;

	/** 1 done, 2 accepted, 3 failure; 0 before a reply. */
	public int operationStatus;
	public int errorCode;
	public String errorMsg;
	/** The task package the server returned (content of its EXTERNAL), or null. */
	public DataDir taskPackage;

	public Z39extsvc(Z39session session) {
		this.session = session;
	}

	/**
	 * function: 1 create, 2 delete, 3 modify. taskSpecific is sent as the task-specific parameters
	 * of packageType. waitAction 1 wait, 2 wait if possible, 3 don't wait, 4 don't return package;
	 * 0 means wait.
	 */
	public BerString Request(int refId, int function, String packageType, DataDir taskSpecific, String packageName,
			String userId, String description, int waitAction, int headerLength, int reserve) {
		Charset cs = Apdu.charset(session);
		DataDir apdu = Apdu.start(46, refId);
		apdu.addInt(3, Apdu.C, function);
		apdu.addOID(4, Apdu.C, packageType);
		if(packageName != null)
			apdu.add(5, Apdu.C, packageName, cs);
		if(userId != null)
			apdu.add(6, Apdu.C, userId, cs);
		if(description != null)
			apdu.add(9, Apdu.C, description, cs);
		if(taskSpecific != null)
			apdu.add(Apdu.external(10, Apdu.C, packageType, taskSpecific));
		apdu.addInt(11, Apdu.C, waitAction == 0 ? 1 : waitAction);
		return Apdu.finish(apdu, reserve);
	}

	public void Response(BerString reply) throws Exception {
		parse(Apdu.read(reply, 47, session));
	}

	void parse(DataDir apdu) {
		operationStatus = apdu.intChild(3, 0);
		errorCode = 0;
		errorMsg = null;
		Object[] d = Apdu.diagnostic(apdu.child(4), Apdu.charset(session));
		if(d != null) {
			errorCode = (Integer) d[0];
			errorMsg = (String) d[1];
		}
		taskPackage = Apdu.externalContent(apdu.child(5));
	}

	public String toString() {
		return "Extended service: status=" + operationStatus + (errorCode != 0 ? ", error=" + errorCode + (errorMsg != null ? " " + errorMsg : "") : "");
	}
}
