/*
 * Sets up a CustomXmlParser on docPath with "USER_RECORD" and "ID"; everything else is inherited.
 */
package com.soldetix.muse.install.configurations.documents;

public class PasswordsXmlDocument extends CustomMuseUsersXmlDocument
{
	public PasswordsXmlDocument( String docPath)
	{
		super( docPath);

		parser = new CustomXmlParser( docPath, "USER_RECORD", "ID");
	}

}
