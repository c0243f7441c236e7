/*
 * Holds one provider's answer about a record id. Id and type are fixed at construction, status
 * begins at -2, and the other fields stay null or false until a setter runs.
 */
package com.soldetix.muse.factory.infobase.util.validator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one provider (source factory) answered about a record id: status -2 unknown, -1 invalid,
 * 0 not found, 1 found, whether the caller owns the record, and provider specific properties.
 */
public class RecordIDInfo {
	protected String id;
	protected String type;
	private int status = -2;
	private String statusMessage = null;
	private String error = null;
	private boolean owned = false;
	private String providerID = null;
	/**
	 * Insertion-ordered, so properties come back in the order they were added. getProperties hands
	 * out this live map, and because there is no setter, callers fill it directly.
	 */
	private Map<String, String> properties = new LinkedHashMap<String, String>();

	public RecordIDInfo(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public String getProviderID() {
		return providerID;
	}

	public void setProviderID(String providerID) {
		this.providerID = providerID;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
