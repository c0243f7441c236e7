// Stand-in for ORG.oclc.z39.client.Z39init of the OCLC Z39.50 client library (not on any
// registry): the Init service (InitializeRequest [20] / InitializeResponse [21]).
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerConnect;
import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Diagnostic1;
import ORG.oclc.z39.Z39session;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Z39init {
	/** Option names in the bit order of the Z39.50 Options BIT STRING. */
	private static final String[] OPTIONS = {"search", "present", "delSet", "resourceReport",
		"triggerResourceCtrl", "resourceCtrl", "accessCtrl", "scan", "sort", "", "extendedServices",
		"level-1Segmentation", "level-2Segmentation", "concurrentOperations", "namedResultSets"};
	private static final String DEFAULT_OPTIONS = "search,present,delSet,triggerResourceCtrl,accessCtrl,scan,sort,extendedServices,namedResultSets";

	private final Z39session session;
	private BerString lastRequest;
	private int lastReserve;

	/** Nonzero when the server accepted the Init. */
	public short result;
	/** Diagnostic condition the server gave for a refused Init, else 0. */
	public short failureCode;
	public String failureMsg;
	/** Options the server agreed to, as comma separated names. */
	public String options;
	public String MessageOfTheDay;
	public String[] DBList, DisplayDBList;
	public int preferredMessageSize, exceptionalRecordSize;
	public String implementationName;

	public Z39init(Z39session session) {
		this.session = session;
	}

	/**
	 * options: comma separated option names, or a string of 0/1 in bit order; null asks for the
	 * common services. newPassword and reconnect have no place in a standard InitializeRequest and
	 * are not sent. The encoded APDU follows reserve bytes left free for a header.
	 */
	public BerString Request(int refId, String options, int preferredMessageSize, int exceptionalRecordSize,
			String userId, String password, String newPassword, DataDir userInfo, boolean reconnect,
			int headerLength, int reserve) {
		Charset cs = Apdu.charset(session);
		DataDir apdu = Apdu.start(20, refId);
		apdu.add(3, Apdu.C, new byte[] {5, (byte) 0xE0});
		apdu.add(4, Apdu.C, optionBits(options == null ? DEFAULT_OPTIONS : options));
		apdu.addInt(5, Apdu.C, preferredMessageSize);
		apdu.addInt(6, Apdu.C, exceptionalRecordSize);
		if(userId != null) {
			DataDir id = apdu.addConstructed(7, Apdu.C);
			if(password != null) {
				DataDir idPass = id.addConstructed(16, Apdu.U);
				idPass.add(1, Apdu.C, userId, cs);
				idPass.add(2, Apdu.C, password, cs);
			} else
				id.add(Apdu.VISIBLE_STRING, Apdu.U, userId, cs);
		}
		apdu.add(110, Apdu.C, "0", cs);
		apdu.add(111, Apdu.C, "Z39.50 client stand-in", cs);
		apdu.add(112, Apdu.C, "1.0", cs);
		if(userInfo != null)
			apdu.addConstructed(11, Apdu.C).add(userInfo);
		lastReserve = reserve;
		lastRequest = Apdu.finish(apdu, reserve);
		return lastRequest;
	}

	private static byte[] optionBits(String opts) {
		boolean[] bits = new boolean[OPTIONS.length];
		if(opts.matches("[01]+")) {
			bits = new boolean[opts.length()];
			for(int i = 0; i < bits.length; i++)
				bits[i] = opts.charAt(i) == '1';
		} else {
			for(String o : opts.split("[,\\s]+"))
				for(int i = 0; i < OPTIONS.length; i++)
					if(OPTIONS[i].length() > 0 && OPTIONS[i].equalsIgnoreCase(o.trim()))
						bits[i] = true;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int nbytes = (bits.length + 7) / 8;
		out.write(nbytes * 8 - bits.length);
		for(int b = 0; b < nbytes; b++) {
			int v = 0;
			for(int i = 0; i < 8; i++)
				if(b * 8 + i < bits.length && bits[b * 8 + i])
					v |= 0x80 >> i;
			out.write(v);
		}
		return out.toByteArray();
	}

	public void Response(BerString reply) throws Exception {
		parse(Apdu.read(reply, 21, session));
	}

	void parse(DataDir apdu) {
		Charset cs = Apdu.charset(session);
		DataDir r = apdu.child(12);
		result = (short) (r != null && r.booleanValue() ? 1 : 0);
		preferredMessageSize = apdu.intChild(5, 0);
		exceptionalRecordSize = apdu.intChild(6, 0);
		DataDir name = apdu.child(111);
		implementationName = name == null ? null : name.stringValue(cs);
		options = null;
		DataDir o = apdu.child(4);
		if(o != null && o.data != null) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < OPTIONS.length && 1 + i / 8 < o.data.length; i++)
				if((o.data[1 + i / 8] & (0x80 >> (i % 8))) != 0 && OPTIONS[i].length() > 0)
					sb.append(sb.length() > 0 ? "," : "").append(OPTIONS[i]);
			options = sb.toString();
		}
		failureCode = 0;
		failureMsg = "";
		MessageOfTheDay = null;
		Object[] diag = Apdu.diagnostic(apdu.child(11), cs);
		if(diag != null && result == 0) {
			failureCode = (short) ((Integer) diag[0]).intValue();
			failureMsg = Diagnostic1.msg(failureCode) + (diag[1] != null ? ": " + diag[1] : "");
		} else if(apdu.child(11) != null && apdu.child(11).isConstructed() && !apdu.child(11).children.isEmpty()) {
			DataDir info = Apdu.externalContent(apdu.child(11).children.get(0));
			if(info != null && !info.isConstructed())
				MessageOfTheDay = info.stringValue(cs);
		}
	}

	/** The reason for a refused Init, or "" when none is known. */
	public String getFailureMsg() {
		return failureMsg == null ? "" : failureMsg;
	}

	/** Opens a new connection to the session's target and repeats the last Init on it. */
	public void reInit() throws Exception {
		if(lastRequest == null)
			throw new IllegalStateException("No Init was sent before");
		session.reset();
		BerConnect c = new BerConnect(session.host, session.port, session.readTimeout);
		session.connection = c;
		Response(c.doRequest(lastRequest, session.host, session.port));
		if(result == 0 || failureCode != 0) {
			session.reset();
			throw new Diagnostic1(failureCode, failureMsg);
		}
	}

	public String toString() {
		return "Init: result=" + result + ", options=" + options + (failureCode != 0 ? ", failure=" + failureCode + " " + failureMsg : "")
			+ (implementationName != null ? ", server=" + implementationName : "");
	}
}
