package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.servlet.MuseServlet;
import com.soldetix.muse.servlet.MuseServletException;
import com.soldetix.muse.servlet.sessions.MuseServletSession;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

import org.xmldb.api.base.XMLDBException;

/**
 * <code>MuseInfoBaseServlet</code> Bridges into calls to MuseInfoBase module<br>
 *
 */

public class MuseInfoBaseServlet extends MuseServlet
{

	private static final String VERSION = "0.0.0.1";


	protected static final String CONFIGURATION_FILE_NAME =         "${MUSE_HOME}/factory/global/MuseInfoBase.xml";
	private static final String LOG_FILE_NAME =                     "${MUSE_HOME}/factory/global/logs/MuseInfoBase.log";

	private MuseInfoBase           museInfoBase    = null;


	/**
	 * Returns the version of this module.
	 *
	 * @return The version of this module.
	 */
	public static String getVersion()
	{
		return VERSION;
	}

	/**
	 * Returns information about the servlet, including its version.
	 *
	 * @see javax.servlet.GenericServlet#getServletInfo()
	 */
	public String getServletInfo()
	{
		return "Multi-user Universal Searching Environment - Muse InfoBase Bridge version " + getVersion();
	}

	/**
	 * Main method to test the current version.
	 */
	public static void main(String[] args)
	{
		System.out.println("MuseInfoBaseServlet version " + getVersion());
	}



	/**
	 * init method to load configuration and initialize the MuseInfoBase manager
	 *
	 * @param config - Provided by servlet container.  In this case, loaded from web.xml
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// The parent class must set up log and configuration before they are used below.
		super.init(config);

		// Log levels: 4 = info, 1 = error
		log(ICELog.NOTICE, "Starting " + getServletName() + "...");

		museInfoBase = new MuseInfoBase();
		// The log is static on these classes, so every instance shares the one set here.
		MuseInfoBase.setLog(log);
		MuseInfoBaseUtil.setLog(log);

		try
		{
			// -- Load configuration
			MuseInfoBaseConfiguration.load(configuration);
		}
		catch (MuseInfoBaseException e)
		{
			log(ICELog.ERROR, "Unable to load configuration file [" + configurationFileName + "]: " + e.getMessage());
			e.printStackTrace();
			throw new UnavailableException("Unable to load configuration file [" + configurationFileName + "]: " + e.getMessage());
		}

		try
		{
			// Configuration must be loaded first, since init may depend on the static settings set
			// by load.
			museInfoBase.init();
		}
		catch (IOException e)
		{
			log(ICELog.ERROR, "Unable to intialize MuseInfoBase Manager [IOException]: " + e.getMessage());
			e.printStackTrace();
			throw new UnavailableException("Unable to intialize MuseInfoBase: " + e.getMessage());
		}
		catch (XMLDBException e)
		{
			log(ICELog.ERROR, "Unable to intialize MuseInfoBase Manager [XMLDBException]: " + e.getMessage());
			e.printStackTrace();
			throw new UnavailableException("Unable to intialize MuseInfoBase Manager: " + e.getMessage());
		}
		log(ICELog.NOTICE, "Started " + getServletName() + ".");
	}


	/**
	 * Stores the MuseInfoBase instance in logged-on sessions.
	 *
	 * @param museServletSession MuseServletSession
	 * @throws MuseServletException
	 */
	public void addSessionParameters(MuseServletSession museServletSession) throws MuseServletException
	{
		super.addSessionParameters(museServletSession);
		// Only logged-on sessions get the shared MuseInfoBase object; all such sessions get the
		// same instance.
		if(museServletSession != null && museServletSession.isLoggedOn())
		{
			museServletSession.setExtraData("MuseInfoBase", museInfoBase);
		}
	}


	/**
	 * Gets the default configuration file name.
	 *
	 * @return the default configuration file name
	 */
	public String getDefaultConfigurationFileName()
	{
		return CONFIGURATION_FILE_NAME;
	}



	/** Destroys the servlet. */
	public void destroy()
	{
		super.destroy();
	}
}
