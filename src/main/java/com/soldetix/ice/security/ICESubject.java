package com.soldetix.ice.security;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Subject containing a unique ICEUserPrincipal and a group ICEGroupPrincipal.
 * It is also used to store in a Hashtable object the user's local properties
 * <p>
 * 
 * @see com.soldetix.ice.security.ICEUserPrincipal
 * @see com.soldetix.ice.security.ICEGroupPrincipal
 */
public class ICESubject implements java.io.Serializable {
	/**
	 * Fallback used when the maximum e-mail count is negative or not a number.
	 */
	public static final int DEFAULT_MAX_USER_EMAILS = 0;
	
	/**
	 * table containing user's local properties Table entries:
	 * <p>
	 * user id: "userID" -> value: String
	 */
	private Hashtable localProperties;

	private int maxUserSessions = 0;
	
	/**
	 * Static map shared by every subject: limits are process-wide, not per user.
	 */
	private static Hashtable limits = new Hashtable();

	private String locale = "";
	private boolean changedLocale = false;

	public boolean isChangedLocale() {
		return changedLocale;
	}

	public void setChangedLocale(boolean changedLocale) {
		this.changedLocale = changedLocale;
	}

	public boolean setLocale(String locale) {
		boolean validLocale = true;

		if (locale == null)
			return false;

		// An empty locale is handled below and accepted even if this check rejects it.
		validLocale = ICEResourceFactory.checkLocale(locale);

		if (validLocale) {
			this.locale = locale;
			changedLocale = true;
		}

		// set locale as default locale
		if (locale.length() == 0) {
			this.locale = locale;
			changedLocale = true;
			validLocale = true;
		}

		return validLocale;
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * subject to keep user personal entities
	 */
	private Subject subject = null;

	/**
	 * user personal workroom
	 */
	private String userWorkroomLocation;
	private String userProfilesLocation;
	private String userStyleSheetsLocation;
	private String userScriptsLocation;
	private long userExpiry;
	private String userHome;
	/**
	 * A null modules location means none has been assigned for this user.
	 */
	private String userModulesLocation = null;

	public String setUserModulesLocation(String modulesLocation) {
		userModulesLocation = modulesLocation;
		return userModulesLocation;
	}

	public String getUserModulesLocation() {
		return userModulesLocation;
	}

	private String userPackagesLocation = null;

	public String setUserPackagesLocation(String packagesLocation) {
		userPackagesLocation = packagesLocation;
		return userPackagesLocation;
	}

	public String getUserPackagesLocation() {
		return userPackagesLocation;
	}

	/**
	 * Instantiate a new ICESubject
	 */
	public ICESubject() {

		// add an empty element for local properties
		localProperties = new Hashtable();

		// don't worry about private/public credentials not used yet
		Set principals = new HashSet();
		// userPrincipal is initialized as a field before the constructor body runs, so the set
		// holds a real object even though its declaration appears later.
		principals.add(userPrincipal);
		Set publicCredentials = new HashSet();
		Set privateCredentials = new HashSet();

		// set the default locale
		locale = ICECore.locale;

		// The false argument builds a mutable Subject, which setUserGroup relies on to add a
		// principal later.
		subject = new Subject(false, principals, publicCredentials, privateCredentials);
	}

	/**
	 * set the workroom location
	 * 
	 * @param workroomLocation
	 */
	public String setUserWorkroomLocation(String workroomLocation) {
		userWorkroomLocation = workroomLocation;
		return userWorkroomLocation;
	}

	/**
	 * get the workroom location
	 */
	public String getUserWorkroomLocation() {
		return userWorkroomLocation;
	}

	/**
	 * Set the profiles location for this account definition
	 * 
	 * @param profilesLocation
	 *            identified as a String object
	 */
	public String setUserProfilesLocation(String profilesLocation) {
		userProfilesLocation = profilesLocation;
		return userProfilesLocation;
	}

	/**
	 * Get the profiles location for this account definition
	 * 
	 * @return identified as a String object
	 */
	public String getUserProfilesLocation() {
		return userProfilesLocation;
	}

	/**
	 * Set the style sheets location for this account definition
	 * 
	 * @param styleSheetsLocation
	 *            identified as a String object
	 */
	public String setUserStyleSheetsLocation(String styleSheetsLocation) {
		userStyleSheetsLocation = styleSheetsLocation;
		return userStyleSheetsLocation;
	}

	/**
	 * Get the style sheets location for this account definition
	 * 
	 * @return identified as a String object
	 */
	public String getUserStyleSheetsLocation() {
		return userStyleSheetsLocation;
	}

	/**
	 * Set the scripts location for this account definition
	 * 
	 * @param scriptsLocation
	 *            identified as a String object
	 */
	public String setUserScriptsLocation(String scriptsLocation) {
		userScriptsLocation = scriptsLocation;
		return userScriptsLocation;
	}

	/**
	 * Get the scripts location for this account definition
	 * 
	 * @return identified as a String object
	 */
	public String getUserScriptsLocation() {
		return userScriptsLocation;
	}

	/**
	 * Set the expiry date for this account definition
	 * 
	 * @param expiry
	 *            date identified as a long object
	 */
	public long setUserExpiry(long expiry) {
		userExpiry = expiry;
		return userExpiry;
	}

	/**
	 * Get the expiry date for this account definition
	 * 
	 * @return expiry date identified as a long object
	 */
	public long getUserExpiry() {
		return userExpiry;
	}

	/**
	 * Set the home directory for this user
	 * 
	 * @param home
	 *            identified as a String object
	 */
	public String setUserHome(String home) {
		userHome = home;
		return userHome;
	}

	/**
	 * Get the home directory for this user
	 * 
	 * @return home identified as a String object
	 */
	public String getUserHome() {
		return userHome;
	}

	/**
	 * unique container for User names
	 */
	private ICEUserPrincipal userPrincipal = new ICEUserPrincipal();

	/**
	 * Set a name string as the user's name
	 * 
	 * @param name
	 *            is an String object identifying the user's name
	 * @return the username as String object
	 */
	public String setUserName(String name) {
		// The name is mirrored into the local properties under "userID" so property-based lookups
		// see it too.
		localProperties.put("userID", name);
		return userPrincipal.setUserName(name);
	}

	/**
	 * Get userName for this user
	 * 
	 * @return the username as String object
	 */
	public String getUserName() {
		return userPrincipal.getUserName();
	}

	private ICEGroupPrincipal groupPrincipal = new ICEGroupPrincipal();

	/**
	 * Set a group as user's group
	 * 
	 * @param group
	 *            is an String object identifying the user's group name
	 */
	public String setUserGroup(String group) {
		// The group principal is added again on every call; the Set keeps a single entry, and
		// later renames change that shared object in place.
		subject.getPrincipals().add(groupPrincipal);
		return groupPrincipal.setUserGroup(group);
	}

	/**
	 * Get the group name for this user
	 */
	public String getUserGroup() {
		return groupPrincipal.getUserGroup();
	}

	/**
	 * full name of the user
	 */
	private String userFullName;

	/**
	 * set the user's full name
	 * 
	 * @param fullName
	 */
	public String setUserFullName(String fullName) {
		userFullName = fullName;
		return userFullName;
	}

	/**
	 * get the user's full name
	 */
	public String getUserFullName() {
		return userFullName;
	}

	/**
	 * user properties
	 */
	private ICEProperties userProperties = null;

	/**
	 * set the user's properties
	 * 
	 * @param userProperties
	 */
	public ICEProperties setUserProperties(ICEProperties userProperties) {
		this.userProperties = userProperties;
		return userProperties;
	}

	/**
	 * get the user's properties
	 */
	public ICEProperties getUserProperties() {
		return userProperties;
	}

	/**
	 * user temporary location
	 */
	private String userTemporaryDirectory;

	private String workroomLevels = null;

	private int maxUserEmails = 0;

	/**
	 * Set the generic subject
	 */
	public Subject setSubject(Subject subject) {
		this.subject = subject;
		return this.subject;
	}

	/**
	 * Get the generic subject
	 */
	public Subject getSubject() {
		return subject;
	}

	/**
	 * add a new property to this user
	 * 
	 * @param propertyName
	 *            is a string representing the property-name
	 * @param property
	 *            is an object representing the local property
	 */
	public void setLocalProperty(String propertyName, Object property) {
		// Null values are skipped, so null can never be stored to mean "unset"; use
		// removeLocalProperty instead.
		if (property != null)
			localProperties.put(propertyName, property);
	}

	/**
	 * remove a property from this user using its name
	 * 
	 * @param propertyName
	 *            is a String representing the property's name
	 * @return the removed Object representing the local user property
	 */
	public Object removeLocalProperty(String propertyName) {
		if (propertyName != null) {
			return localProperties.remove(propertyName);
		}

		return null;
	}

	/**
	 * get a property from this user using his name
	 * 
	 * @param propertyName
	 *            is a String representing the property's name
	 * @return the Object representing the local user property
	 */
	public Object getLocalProperty(String propertyName) {
		return localProperties.get(propertyName);
	}

	/**
	 * get a list of properties from this user
	 * 
	 * @return a Hashtable containing all the user's properties
	 */
	public Hashtable getLocalProperties() {
		// Returns the live table, not a copy; changes made by callers affect this subject.
		return localProperties;
	}

	/**
	 * 
	 * @return maximum number of session which can be opened by this user
	 */
	public int getMaxUserSessions() {
		return maxUserSessions;
	}

	/**
	 * set maximum sessions for this user
	 */
	public void setMaxUserSessions(int maxUserSessions) {
		this.maxUserSessions = maxUserSessions;
	}

	/**
	 * set a limit
	 * @param limitName is a String object identifying the limit
	 * @param limitValue is an Object containing the limit value
	 */
	public static void setLimit(String limitName, Object limitValue) {
		// Null names and values are ignored, so getLimit returning null always means the limit was
		// never set.
		if (limitName != null && limitValue != null) {
			limits.put(limitName, limitValue);
		}
	}

	/**
	 * get a limit if it was set
	 * @param limitName is a String object identifying the limit
	 * @return an Object limit if it was set, null otherwise
	 */
	public static Object getLimit(String limitName) {
		if (limitName == null)
			return null;
		else
			return limits.get(limitName);
	}

	/**
	 * check if a limit was set or not
	 * @param limitName is a String object identifying the limit
	 */
	public static boolean isLimitSet(String limitName) {
		if (limitName == null)
			return false;
		else
			return limits.containsKey(limitName);
	}

	// temporary directory on users level
	// if it is set - all temporary files are placed under this directory
	// under the same directories as under ICE temporary directory
	public void setUserTemporaryDirectory(String userTemporaryDirectory) {
		this.userTemporaryDirectory = userTemporaryDirectory;
	}

	public String getUserTemporaryDirectory() {
		return userTemporaryDirectory;
	}

	public void setWorkroomLevels(String workroomLevels) {
		this.workroomLevels = workroomLevels;
	}

	public String getWorkroomLevels() {
		return workroomLevels;
	}
	
	
	/**
	 * Set the maximum number of user e-mails
	 * @param maxUserEmails An integer >= 0 representing the maximum number of stored e-mails for this user
	 */
	public void setMaxUserEmails(String maxUserEmails) {
		try {
			// Input such as "abc" or "-3" falls back to 0, so the stored value is never negative.
			this.maxUserEmails = Integer.parseInt(maxUserEmails);
			
			if (this.maxUserEmails < 0) {
				this.maxUserEmails = DEFAULT_MAX_USER_EMAILS;
			}
		} catch (NumberFormatException e) {
			this.maxUserEmails = DEFAULT_MAX_USER_EMAILS;
		}
	}
	
	/**
	 * Returns the maximum number of user e-mails
	 * @return An integer greater than 0 if such value exists; 0 otherwise.
	 */
	public int getMaxUserEmails() {
		return maxUserEmails;
	}
}
