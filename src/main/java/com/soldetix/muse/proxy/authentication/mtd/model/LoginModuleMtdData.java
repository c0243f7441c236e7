package com.soldetix.muse.proxy.authentication.mtd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one login module entry from the index: the JAAS module, its MTD path, a description and
 * extra parameters.
 */
public class LoginModuleMtdData {

	/**
	 * The name of a valid login module.
	 */
	private String module						= null;
	/**
	 * The path of the description of a valid module ( MTD file ).
	 */
	private String mtdPath						= null;
	
	/**
	 * The description of this loginModule
	 */
	private String description					= null;
	
	/**
	 * The list of parameters keys.
	 */
	private List<MtdParameterData> parameters	= null;
	
	/**
	 * The parameter list starts empty and non-null, so addParameter and getParameters callers
	 * never need a null check.
	 */
	public LoginModuleMtdData(){
		this.parameters	= new ArrayList<MtdParameterData>();
	}
	/**
	 * Returns a String representing the module used by JAAS.
	 * <p>This String contain the classpath of the used login module used by JAAS.</p>
	 * @return String - the login module
	 */
	public String getModule() {
		return module;
	}
	
	/**
	 * Sets a String representing the module used by JAAS.
	 * <p>This String contain the classpath of the used login module used by JAAS.</p>
	 * @param module the location of login module class.
	 */
	public void setModule(String module) {
		this.module = module;
	}
	
	/**
	 * Returns a String represent the path of the XML file used to drive the authentication.
	 * @return String the full path of MTD XML file.
	 */
	public String getMtdPath() {
		return mtdPath;
	}

	/**
	 * Sets a the path of the XML file used to drive the authentication.
	 * @param mtdPath the full path of the MTD XML file driver authentication.
	 */
	public void setMtdPath(String mtdPath) {
		this.mtdPath = mtdPath;
	}
	
	/**
	 * Returns a List of {@link MtdParameterData} which is a model for parameters used by those login modules that used an not standard MTD.
	 * @return List - MtdParameterData objects.
	 */
	public List<MtdParameterData> getParameters() {
		// Returns the live list, not a copy; changes made by callers alter this object.
		return parameters;
	}
	
	/**
	 * Adds a new {@link MtdParameterData} object into the list
	 * @param parameter the parameter to add.
	 */
	public void addParameter(MtdParameterData parameter) {
		// Duplicates are kept and order of insertion is preserved; nothing here checks for a null
		// parameter.
		this.parameters.add( parameter );
	}
	
	/**
	 * Returns the description of this loginModule
	 * 
	 * @return String
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the description of this loginModule
	 * 
	 * @param description the description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
