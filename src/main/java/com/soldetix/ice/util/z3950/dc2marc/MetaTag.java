package com.soldetix.ice.util.z3950.dc2marc;

/**
 * One Dublin Core element of a record: its name (e.g. "title", "creator"), its qualifier
 * (type, e.g. "personal"), its encoding scheme (e.g. "url", "issn") and its value.
 * Unset parts are null.
 */
public class MetaTag {

	/**
	 * Every field starts null and no setter checks its argument, so callers must treat each
	 * getter's result as possibly null.
	 */
	private String name = null;
	private String type = null;
	private String scheme = null;
	private String value = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
