package com.soldetix.muse.proxy.authentication.mtd.model;

import com.soldetix.muse.proxy.authentication.mtd.LoginModulesIndexHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the login modules read from the index file, keyed by name, with the handler that read
 * them.
 */
public class LoginModulesIndexData {

	/**
	 * The loginModulesIndexHandler used to read the index file containing the
	 * informations about the MTD and JAAS modules for login 
	 */
	private LoginModulesIndexHandler loginModulesIndexHandler = null;
	
	/**
	 * This is a Map containing the LoginModuleMtdData, keyed by name.
	 */
	private Map<String,LoginModuleMtdData> loginModules		= null;
	
	/**
	 * Starts with an empty HashMap, so iteration order over modules is not defined.
	 */
	public LoginModulesIndexData(){
		setLoginModules( new HashMap<String,LoginModuleMtdData>() );
	}
	
	/**
	 * Sets the list of {@link LoginModuleMtdData} 
	 * @param loginModules the map containing the LoginModuleMtdData
	 */
	public void setLoginModules(Map<String,LoginModuleMtdData> loginModules) {
		// Replaces the whole map; a null argument makes later addLoginModule calls throw
		// NullPointerException.
		this.loginModules = loginModules;
	}

	/**
	 * Returns the list of {@link LoginModuleMtdData} 
	 * 
	 * @return loginModules the map containing the LoginModuleMtdData
	 */	
	public Map<String,LoginModuleMtdData> getLoginModules() {
		// Returns the live map, so callers can change the stored modules directly.
		return loginModules;
	}

	/**
	 * Adds a new {@link LoginModuleMtdData} to the list of login modules.
	 * 
	 * @param name key used to identify the login module.
	 * @param loginModule the login module data to add.
	 */
	public void addLoginModule(String name, LoginModuleMtdData loginModule) {
		// Adding a name already present replaces the earlier module for that name.
		this.loginModules.put(name, loginModule );
	}

	/**
	 * Returns {@link LoginModulesIndexHandler}
	 * 
	 * @return LoginModulesIndexHandler
	 */		
	public LoginModulesIndexHandler getLoginModulesIndexHandler() {
		return loginModulesIndexHandler;
	}

	/**
	 * Sets {@link LoginModulesIndexHandler}
	 * 
	 * @param loginModulesIndexHandler the handler to set
	 */	
	public void setLoginModulesIndexHandler(
			LoginModulesIndexHandler loginModulesIndexHandler) {
		this.loginModulesIndexHandler = loginModulesIndexHandler;
	}
}
