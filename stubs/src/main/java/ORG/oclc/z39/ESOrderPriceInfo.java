// Stand-in for ORG.oclc.z39.ESOrderPriceInfo of the OCLC Z39.50 client library (not on any
// registry): one price offer returned by an order-price extended service.
package ORG.oclc.z39;

public class ESOrderPriceInfo {
	/** Delivery or payment method name the offer belongs to. */
	public String method;
	/** 0: charged to a patron account; any other value: paid by credit card. */
	public int deliveryMethod;
	public String price;
	public String currency;

	public String toString() {
		return method + " (" + deliveryMethod + "): " + price + (currency != null ? " " + currency : "");
	}
}
