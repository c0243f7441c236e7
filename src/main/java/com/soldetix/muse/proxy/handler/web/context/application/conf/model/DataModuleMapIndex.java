package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the base class for a data modules map
 * index. It is not meant to be used as is, just based on this class
 * we have a strong-typed index.
 */
public class DataModuleMapIndex {
	/**
	 * The type of the modules which are present in the mapping.
	 */
	private String dataModuleType = null;
	
	/**
	 * The list of modules mapping containing the programmer modules
	 * types mapped to modules unique identifiers and other stuff.
	 */
	private List<DataModuleMap> dataModuleMapList = null;
	
	/**
	 * Default constructor for data module map index.
	 * Initializes the internal data module map list.
	 */
	public DataModuleMapIndex() {
		// The list starts empty rather than null, so addDataModuleMapList can append at once. If
		// null is later passed to setDataModuleMapList, that append throws NullPointerException.
		this.dataModuleMapList = new ArrayList<DataModuleMap>();
	}
	
	/**
	 * Gets the data module type used for this index.
	 * 
	 * @return The data module type used for this
	 * index.
	 */
	public String getDataModuleType() {
		return this.dataModuleType;
	}

	/**
	 * Sets the data module type which will be used
	 * for this index.
	 * 
	 * @param dataModuleType The type for the modules
	 * which will be used with this index.
	 */
	public void setDataModuleType(String dataModuleType) {
		this.dataModuleType = dataModuleType;
	}

	/**
	 * Gets the modules map list for this data module index.
	 * 
	 * @return The modules map list for this data module index.
	 */
	public List<DataModuleMap> getDataModuleMapList() {
		// The list itself is returned, not a copy, so changes made through it are seen by every
		// later lookup on this index.
		return this.dataModuleMapList;
	}

	/**
	 * Sets the modules maps for this data module index.
	 * 
	 * @param dataModuleMapList The list of data module maps
	 * which will be used for this data module index.
	 */
	public void setDataModuleMapList(List<DataModuleMap> dataModuleMapList) {
		this.dataModuleMapList = dataModuleMapList;
	}
	
	/**
	 * Adds a data module map to this data module map index.
	 * 
	 * @param dataModuleMap A data module map which will be added.
	 */
	public void addDataModuleMapList(DataModuleMap dataModuleMap) {
		// Duplicates are kept. Type lookups in DataModulesData return the first matching map in
		// insertion order.
		this.dataModuleMapList.add(dataModuleMap);
	}
}
