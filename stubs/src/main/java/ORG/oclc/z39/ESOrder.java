// Stand-in for ORG.oclc.z39.ESOrder of the OCLC Z39.50 client library (not on any registry):
// task package of the Item Order extended service (1.2.840.10003.9.4): the item (result set +
// position), the chosen offer and the orderer's details.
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

	/**
	 * ItemOrder esRequest [1]: toKeep [1] SEQUENCE {contact [2] {name, phone, email}, addlBilling [3]
	 * {paymentMethod [1] (creditCard [3] when the offer is paid by card, else depositAccount [2]),
	 * customerReference [2]}}, notToKeep [2] SEQUENCE {resultSetItem [1] {resultSetId, item}}. Details with
	 * no field of their own in an Item Order go into customerReference as "key=value; ..." text.
	 */
	public DataDir buildRequest() {
		DataDir es = new DataDir(1, DataDir.CONTEXT);
		DataDir keep = es.addConstructed(1, DataDir.CONTEXT).addConstructed(16, DataDir.UNIVERSAL);
		DataDir contact = keep.addConstructed(2, DataDir.CONTEXT);
		String[] c = {name, phone, eMail};
		for(int i = 0; i < c.length; i++)
			if(c[i] != null)
				contact.add(i + 1, DataDir.CONTEXT, c[i]);
		DataDir billing = keep.addConstructed(3, DataDir.CONTEXT);
		DataDir method = billing.addConstructed(1, DataDir.CONTEXT);
		if(price != null && price.deliveryMethod != 0) {
			DataDir card = method.addConstructed(3, DataDir.CONTEXT);
			card.add(1, DataDir.CONTEXT, creditCardName == null ? "" : creditCardName);
			card.add(2, DataDir.CONTEXT, creditCardExpire == null ? "" : creditCardExpire);
			card.add(3, DataDir.CONTEXT, creditCardNum == null ? "" : creditCardNum);
		} else
			method.addNull(2, DataDir.CONTEXT);
		String[][] other = {{"street1", street1}, {"street2", street2}, {"city", city}, {"state", state},
			{"country", country}, {"zip", zip}, {"faxPhone", faxPhone}, {"patronName", patronName},
			{"patronId", patronId}, {"patronStatus", patronStatus}, {"patronDept", patronDept},
			{"dateNeeded", dateNeeded}, {"maxCost", maxCost}, {"comments", comments},
			{"institutionSymbol", institutionSymbol}, {"method", price == null ? null : price.method},
			{"price", price == null ? null : price.price}};
		StringBuilder ref = new StringBuilder();
		for(String[] o : other)
			if(o[1] != null)
				ref.append(ref.length() > 0 ? "; " : "").append(o[0]).append('=').append(o[1]);
		if(ref.length() > 0)
			billing.add(2, DataDir.CONTEXT, ref.toString());
		DataDir notKeep = es.addConstructed(2, DataDir.CONTEXT).addConstructed(16, DataDir.UNIVERSAL);
		DataDir rsItem = notKeep.addConstructed(1, DataDir.CONTEXT);
		rsItem.add(1, DataDir.CONTEXT, resultSetName);
		rsItem.addInt(2, DataDir.CONTEXT, item);
		return es;
	}

	/** Reads the task status ([9] INTEGER) and target reference ([7] OCTET STRING) of the task package. */
	public void parseResponse(DataDir taskPackage) {
		if(taskPackage == null)
			return;
		DataDir s = find(taskPackage, 9);
		if(s != null)
			status = s.intValue();
		DataDir r = find(taskPackage, 7);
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
