package com.soldetix.muse.install.configurations.documents;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base for documents that hold user entries keyed by user id. Subclasses load them into
 * userEntries and write them back with save.
 */
public abstract class MuseUsersDocument
{
	protected String docPath = null;

	protected Hashtable userEntries = new Hashtable();

	public MuseUsersDocument(String docPath) 
	{
		this.docPath = docPath;
	}

	public abstract String getUserEntry( String userID) throws Exception;//abstract

	/**
	 * Loads specified user or all users if user is null and caches them.
	 *
	 * @param user id of user which should be loaded. If null then all users are loaded.
	 */
	public abstract void loadUserEntry( String user) throws Exception;//abstract

	public abstract void setUserEntries( String[] userIDUserEntry, boolean overwrite) throws Exception;//abstract

	public abstract void deleteUserEntries( String[] userIDs) throws Exception;//abstract

	public abstract void save() throws Exception;//abstract

	public void setUserEntry( String userID, String userEntry, boolean overwrite) throws Exception
	{
		setUserEntries(new String[] { userID, userEntry }, overwrite);
	}

	public void deleteUserEntry( String userID) throws Exception
	{
		deleteUserEntries(new String[] {userID});
	}

	/**
	 *  Returns the entry of an already loaded user as a string.
	 *
	 */
	public String getLoadedUserEntry( String userID)
	{
		// Throws NullPointerException when the id is not loaded.
		return userEntries.get(userID).toString();
	}

	/**
	 *  Returns already loaded entries as vector.
	 *
	 */
	public Vector getLoadedUserEntries()
	{
		return new Vector(userEntries.values());
	}

	public String[] getStringLoadedUserEntries()
	{
		Enumeration entries = userEntries.elements();
		String[] strEntries = new String[userEntries.size()];

		int i = 0;
		while(entries.hasMoreElements())
		{
			strEntries[i++] = entries.nextElement().toString();
		}

		return strEntries;
	}

	/**
	 * Returns user ids and their entries alternately.
	 */
	public String[] getAlternateStringLoadedUserEntries()
	{
		Enumeration keys = userEntries.keys();
		String[] strEntries = new String[userEntries.size() * 2];

		int i = 0;
		while(keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();

			strEntries[i++] = key;
			strEntries[i++] = userEntries.get(key).toString();
		}

		return strEntries;
	}

	public int getNumberOfLoadedUserEntries()
	{
		return userEntries.size();
	}

	/**
	 * Extracts the user ids from an array of alternating user ids and entries.
	 */
	public static String[] getUsersFromUserUserIDEntries( String[] userIDUserEntries)
	{
		String[] userIDs = new String[userIDUserEntries.length / 2];

		for( int i = userIDs.length - 1; i >= 0; i--)
		{
			userIDs[i] = userIDUserEntries[i*2];
		}

		return userIDs;
	}

	public abstract boolean getDefaultOverwriteOption();

	public static String[] getRequiredImports() {
		return null;
	}

    public ArrayList<String> getUserList()
    {
      ArrayList<String> users = new ArrayList<String>();
      Iterator keys = userEntries.keySet().iterator();
      while (keys.hasNext())
      {
          users.add((String)keys.next());
      }
      return users;
    }
    
}
