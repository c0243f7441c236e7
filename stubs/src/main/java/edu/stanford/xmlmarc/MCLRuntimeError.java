// Stand-in for edu.stanford.xmlmarc.MCLRuntimeError of the Stanford XMLMARC converter (not on any
// registry): a map expression that failed while a record was converted.
package edu.stanford.xmlmarc;

public class MCLRuntimeError extends Exception {
	private String map, tag, rec;

	public MCLRuntimeError(String msg) {
		super(msg);
	}

	public void setMap(String map) {
		this.map = map;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setRec(String rec) {
		this.rec = rec;
	}

	/** The message with the record id, MARC key and map rule it happened at, where known. */
	public String getMsg() {
		StringBuilder sb = new StringBuilder(String.valueOf(getMessage()));
		if(rec != null)
			sb.append(" (record ").append(rec).append(')');
		if(tag != null)
			sb.append(" (MARC ").append(tag).append(')');
		if(map != null)
			sb.append(" (map ").append(map).append(')');
		return sb.toString();
	}
}
