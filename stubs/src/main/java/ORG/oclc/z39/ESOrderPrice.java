// Stand-in for ORG.oclc.z39.ESOrderPrice of the OCLC Z39.50 client library (not on any registry):
// task package of the order-price extended service. The package layout below is this stand-in's
// own: request SEQUENCE {[1] resultSetName, [2] item}; response SEQUENCE OF SEQUENCE
// {[1] method, [2] deliveryMethod, [3] price, [4] currency}, searched anywhere in the reply.
package ORG.oclc.z39;

import ORG.oclc.ber.DataDir;

import java.util.Vector;

public class ESOrderPrice {
	private final String resultSetName;
	private final int item;
	private final Vector<ESOrderPriceInfo> prices = new Vector<ESOrderPriceInfo>();

	public ESOrderPrice(String resultSetName, int item) {
		this.resultSetName = resultSetName;
		this.item = item;
	}

	public DataDir buildRequest() {
		DataDir seq = new DataDir(16, DataDir.UNIVERSAL);
		seq.add(1, DataDir.CONTEXT, resultSetName);
		seq.addInt(2, DataDir.CONTEXT, item);
		return seq;
	}

	public void parseResponse(DataDir taskPackage) {
		prices.clear();
		if(taskPackage != null)
			collect(taskPackage);
	}

	private void collect(DataDir d) {
		if(!d.isConstructed())
			return;
		DataDir m = d.child(1), dm = d.child(2), p = d.child(3);
		if(m != null && !m.isConstructed() && dm != null && !dm.isConstructed() && p != null && !p.isConstructed()) {
			ESOrderPriceInfo info = new ESOrderPriceInfo();
			info.method = m.stringValue();
			info.deliveryMethod = dm.intValue();
			info.price = p.stringValue();
			DataDir c = d.child(4);
			info.currency = c == null ? null : c.stringValue();
			prices.add(info);
			return;
		}
		for(DataDir c : d.children)
			collect(c);
	}

	/** Offers for the named method, or null when there are none. */
	public Vector getPrices(String method) {
		Vector<ESOrderPriceInfo> r = new Vector<ESOrderPriceInfo>();
		for(ESOrderPriceInfo p : prices)
			if(method.equalsIgnoreCase(p.method))
				r.add(p);
		return r.isEmpty() ? null : r;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("Prices for item " + item + " of " + resultSetName + ":");
		for(ESOrderPriceInfo p : prices)
			sb.append(' ').append(p).append(';');
		return sb.toString();
	}
}
