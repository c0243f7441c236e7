// Stand-in for ORG.oclc.z39.ESOrder of the OCLC Z39.50 client library (not on any registry):
// task package of the Item Order extended service (1.2.840.10003.9.4), reduced to what its caller
// fills in: the item (result set + position), the chosen offer and the orderer's details.
package ORG.oclc.z39;

import ORG.oclc.ber.DataDir;

public class ESOrder {
	public String name, street1, street2, city, state, country, zip, phone, faxPhone, eMail;
	public String creditCardName, creditCardNum, creditCardExpire;
	public String patronName, patronId, patronStatus, patronDept, dateNeeded, maxCost, comments;
	public String institutionSymbol;

	private final String resultSetName;
	private final int item;
	private final ESOrderPriceInfo price;
	/** Task package status from the reply, -1 before one is parsed. */
	public int status = -1;
	public String targetReference;

	public ESOrder(String resultSetName, int item, ESOrderPriceInfo price) {
		this.resultSetName = resultSetName;
		this.item = item;
		this.price = price;
	}

	/** SEQUENCE {[1] toKeep SEQUENCE OF [n] field, [2] notToKeep {[1] {[1] resultSetId, [2] item}}}. */
	public DataDir buildRequest() {
		DataDir es = new DataDir(16, DataDir.UNIVERSAL);
		DataDir keep = es.addConstructed(1, DataDir.CONTEXT);
		String[] values = {name, street1, street2, city, state, country, zip, phone, faxPhone, eMail,
			creditCardName, creditCardNum, creditCardExpire, patronName, patronId, patronStatus, patronDept,
			dateNeeded, maxCost, comments, institutionSymbol, price == null ? null : price.method};
		for(int i = 0; i < values.length; i++)
			if(values[i] != null)
				keep.add(i + 1, DataDir.CONTEXT, values[i]);
		DataDir notKeep = es.addConstructed(2, DataDir.CONTEXT);
		DataDir rsItem = notKeep.addConstructed(1, DataDir.CONTEXT);
		rsItem.add(1, DataDir.CONTEXT, resultSetName);
		rsItem.addInt(2, DataDir.CONTEXT, item);
		return es;
	}

	/** Reads the task status ([9] INTEGER) and target reference ([2] OCTET STRING) where present. */
	public void parseResponse(DataDir taskPackage) {
		if(taskPackage == null)
			return;
		DataDir s = find(taskPackage, 9);
		if(s != null)
			status = s.intValue();
		DataDir r = find(taskPackage, 2);
		if(r != null)
			targetReference = r.stringValue();
	}

	private static DataDir find(DataDir d, int tag) {
		if(!d.isConstructed())
			return null;
		for(DataDir c : d.children)
			if(c.fld == tag && c.asn1class == DataDir.CONTEXT && !c.isConstructed())
				return c;
		for(DataDir c : d.children) {
			DataDir f = find(c, tag);
			if(f != null)
				return f;
		}
		return null;
	}

	public String toString() {
		return "Order of item " + item + " of " + resultSetName + ", status " + status
			+ (targetReference != null ? ", reference " + targetReference : "");
	}
}
