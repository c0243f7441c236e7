// Stand-in for ORG.oclc.z39.client.Z39search of the OCLC Z39.50 client library (not on any
// registry): the Search service (SearchRequest [22] / SearchResponse [23]).
package ORG.oclc.z39.client;

import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.Z39session;

import java.nio.charset.Charset;

public class Z39search {
	private final Z39session session;

	public int resultCount, numberOfRecordsReturned, nextResultSetPosition, presentStatus;
	/** 1 when the search succeeded, 0 when it failed. */
	public int searchStatus;
	/** 1 subset, 2 interim, 3 none (only sent on failure); 0 when absent. */
	public int resultSetStatus;
	public int errorCode;
	public String errorMsg;
	/** Records that came with the search response, or null when none came. */
	public Z39present Present;

	public Z39search(Z39session session) {
		this.session = session;
	}

	/**
	 * queryType 1 and 101 take a prefix query (PQF) sent as RPN; 0, 2, 100 and 102 send the query
	 * text as it is. additionalOID, otherInfo, the (oid7Info, oid7) pair and the (rankQuery,
	 * rankOID) pair go into otherInformation when not null. Returns null for a malformed query.
	 */
	public BerString Request(int refId, int smallSetUpperBound, int largeSetLowerBound, int mediumSetPresentNumber,
			int replaceIndicator, String resultSetName, String databaseNames, String smallSetElementSetNames,
			String mediumSetElementSetNames, String preferredRecordSyntax, String query, int queryType,
			String additionalOID, DataDir otherInfo, DataDir oid7Info, String oid7, String rankQuery, String rankOID,
			int headerLength, int reserve) {
		Charset cs = Apdu.charset(session);
		DataDir apdu = Apdu.start(22, refId);
		apdu.addInt(13, Apdu.C, smallSetUpperBound);
		apdu.addInt(14, Apdu.C, largeSetLowerBound);
		apdu.addInt(15, Apdu.C, mediumSetPresentNumber);
		apdu.addBoolean(16, Apdu.C, replaceIndicator != 0);
		apdu.add(17, Apdu.C, resultSetName == null ? "Default" : resultSetName, cs);
		apdu.add(Apdu.databaseNames(18, databaseNames == null ? "Default" : databaseNames, cs));
		if(smallSetElementSetNames != null)
			apdu.add(Apdu.elementSetNames(100, smallSetElementSetNames, cs));
		if(mediumSetElementSetNames != null)
			apdu.add(Apdu.elementSetNames(101, mediumSetElementSetNames, cs));
		if(Apdu.isOid(preferredRecordSyntax))
			apdu.addOID(104, Apdu.C, preferredRecordSyntax);
		if(query == null)
			return null;
		DataDir q = apdu.addConstructed(21, Apdu.C);
		switch(queryType) {
			case 1:
			case 101:
				DataDir rpn = new Pqf(query, cs).rpnQuery(queryType);
				if(rpn == null)
					return null;
				q.add(rpn);
				break;
			case 0:
				q.addConstructed(0, Apdu.C).add(Apdu.OCTET_STRING, Apdu.U, query, cs);
				break;
			case 2:
			case 100:
			case 102:
				q.addConstructed(queryType, Apdu.C).add(Apdu.OCTET_STRING, Apdu.U, query, cs);
				break;
			default:
				return null;
		}
		DataDir other = new DataDir(201, Apdu.C);
		if(additionalOID != null && Apdu.isOid(additionalOID))
			other.addConstructed(16, Apdu.U).addOID(5, Apdu.C, additionalOID);
		if(otherInfo != null)
			other.addConstructed(16, Apdu.U).add(Apdu.external(4, Apdu.C, null, otherInfo));
		if(oid7Info != null && Apdu.isOid(oid7))
			other.addConstructed(16, Apdu.U).add(Apdu.external(4, Apdu.C, oid7, oid7Info));
		if(rankQuery != null && Apdu.isOid(rankOID)) {
			DataDir ext = other.addConstructed(16, Apdu.U).addConstructed(4, Apdu.C);
			ext.addOID(Apdu.OID, Apdu.U, rankOID);
			ext.add(1, Apdu.C, rankQuery, cs);
		}
		if(!other.children.isEmpty())
			apdu.add(other);
		return Apdu.finish(apdu, reserve);
	}

	public void Response(BerString reply) throws Exception {
		parse(Apdu.read(reply, 23, session));
	}

	void parse(DataDir apdu) {
		resultCount = apdu.intChild(23, 0);
		numberOfRecordsReturned = apdu.intChild(24, 0);
		nextResultSetPosition = apdu.intChild(25, 0);
		DataDir st = apdu.child(22);
		searchStatus = st != null && st.booleanValue() ? 1 : 0;
		resultSetStatus = apdu.intChild(26, 0);
		presentStatus = apdu.intChild(27, 0);
		Z39present p = new Z39present(session);
		p.preferredRecordSyntax = session.present.preferredRecordSyntax;
		p.numberOfRecordsReturned = numberOfRecordsReturned;
		p.nextResultSetPosition = nextResultSetPosition;
		p.presentStatus = presentStatus;
		p.readRecords(apdu);
		errorCode = p.errorCode;
		errorMsg = p.errorMsg;
		Present = p.records.length > 0 ? p : null;
	}

	public String toString() {
		return "Search: status=" + searchStatus + ", resultCount=" + resultCount
			+ (errorCode != 0 ? ", error=" + errorCode + (errorMsg != null ? " " + errorMsg : "") : "");
	}
}
