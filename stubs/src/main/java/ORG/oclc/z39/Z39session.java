// Stand-in for ORG.oclc.z39.Z39session of the OCLC Z39.50 client library (not on any registry):
// the state of one Z39.50 association (target, credentials, connection) and its service objects.
package ORG.oclc.z39;

import ORG.oclc.ber.BerConnect;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.client.Z39accessControl;
import ORG.oclc.z39.client.Z39close;
import ORG.oclc.z39.client.Z39delete;
import ORG.oclc.z39.client.Z39extsvc;
import ORG.oclc.z39.client.Z39init;
import ORG.oclc.z39.client.Z39present;
import ORG.oclc.z39.client.Z39scan;
import ORG.oclc.z39.client.Z39search;
import ORG.oclc.z39.client.Z39sort;
import ORG.oclc.z39.client.Z39trc;

import java.io.IOException;

public class Z39session {
	public String host;
	public int port;
	public int readTimeout;
	public String autho, password, newPassword, sessionId;
	/** Character set of strings and records; null means UTF-8 for strings, ISO-8859-1 for records. */
	public String encoding;
	public int refId;
	public boolean reconnect;
	public DataDir userInfo;
	/** The BerConnect in use, or null. */
	public Object connection;
	/** Set by a caller that wants library tracing; unused otherwise. */
	public Object logger;

	public Z39init init = new Z39init(this);
	public Z39search search = new Z39search(this);
	public Z39present present = new Z39present(this);
	public Z39scan scan = new Z39scan(this);
	public Z39sort sort = new Z39sort(this);
	public Z39delete delete = new Z39delete(this);
	public Z39close close = new Z39close(this);
	public Z39extsvc extsvc = new Z39extsvc(this);
	public Z39trc trc = new Z39trc(this);
	public Z39accessControl accessControl = new Z39accessControl(this);

	/** Names the target; a connection to another target is dropped, one to the same is kept. */
	public void initClient(String host, int port, int readTimeout) {
		if(connection != null && (!host.equals(this.host) || port != this.port))
			reset();
		this.host = host;
		this.port = port;
		this.readTimeout = readTimeout;
	}

	public boolean isConnected() {
		return connection instanceof BerConnect && ((BerConnect) connection).isConnected();
	}

	/** Drops the connection; the association has to be initialised again. */
	public void reset() {
		if(connection instanceof BerConnect) {
			try {
				((BerConnect) connection).close();
			} catch(IOException e) {
				// already unusable
			}
		}
		connection = null;
	}
}
