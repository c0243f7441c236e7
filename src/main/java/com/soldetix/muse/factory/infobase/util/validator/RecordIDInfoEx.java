package com.soldetix.muse.factory.infobase.util.validator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contain an extended information for record id
 * 
 */
public class RecordIDInfoEx {
	protected String id;
	protected String type;
	private Map<String, RecordIDInfo> providersInfo = null;

	public RecordIDInfoEx(String id, String type) {
		this.id           = id;
		this.type         = type;
		this.providersInfo = new LinkedHashMap<String, RecordIDInfo>();
	}
	
	/**
	 * Return the global status for the current record info 
	 * @return the combined status over all providers
	 */
	public int getGlobalStatus() {
		// -2 means unknown, -1 invalid, 0 not found and 1 found, as getGlobalStatus combines them
		// below.
		int globalStatus = -2;
		int unknownCount = 0;
		int foundCount   = 0;
		int invalidCount = 0;
		//check if the local infobase have a non-valid id
		RecordIDInfo localRecordInfo = providersInfo.get(InfoBaseRecordIDsManager.LOCAL_CONNECTION_ID);
 		// A local "invalid" verdict overrides every remote answer, even one that found the ID.
 		if (localRecordInfo != null && localRecordInfo.getStatus() == -1) {
			globalStatus = -1; 
		} else {
			for (RecordIDInfo remoteRecordInfo : providersInfo.values()) {
				switch (remoteRecordInfo.getStatus()) {
				// Statuses outside -2, -1 and 1, including 0, are not counted, so on their own
				// they lead to "not found".
				case -2 :
					unknownCount++;
					break;
				case -1 :
					invalidCount++;
					break;
				case 1 :
					foundCount++;
					break;					
				}
			}
			//if the id is found in at least one provider then is found
			if (foundCount > 0) {
				globalStatus = 1;
			} else {//not found, unless some provider returned an unknown status
				globalStatus = 0;
				if (unknownCount > 0) {
					globalStatus = -2;
				}
			}
		}	
		return globalStatus;
	}
	
	public RecordIDInfo getRecordInfo(String provider) {
		return providersInfo.get(provider);
	}
	
	public void addRecordInfo(String provider, RecordIDInfo info) {
		providersInfo.put(provider, info);
	}
	
	public Map<String, RecordIDInfo> getProvidersInfo() {
		return providersInfo;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
