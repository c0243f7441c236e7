package com.soldetix.muse.proxy.application.sources.manager;

import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;

/**
 * This abstract class is responsible with handling requests of Sources.
 *
 */
public abstract class RequestSourceManager {

	/**
	 * The constructor.
	 * <br /><br />
	 * <b>Caution</b>: made for internal use only
	 *
	 * @param requestParameters the request parameters
	 * @param source the source
	 * @param parentWebContext the parent web context
	 * @param clientSession the client session
	 * @param webModule the web module
	 * @param groupAuthentication the group authentication
	 */
	public RequestSourceManager(RequestParameters     requestParameters,
								SourceData 			source,
								WebContext 			parentWebContext,
								ClientSession 		clientSession,
								WebModule 			webModule,
								GroupAuthentication 	groupAuthentication) {

		// The fields are stored as given with no null checks; subclasses decide which of them must
		// be present.
		this.requestParameters = requestParameters;
		this.source = source;
		this.parentWebContext=parentWebContext;
		this.clientSession = clientSession;
		this.webModule = webModule;
		this.groupAuthentication = groupAuthentication;
	}


	/**
	 * Is internal application request session key.
	 */
	public static final String IS_INTERNAL_APPLICATION_REQUEST = "IS_INTERNAL_APPLICATION_REQUEST";

	/**
	 * Application target host session key.
	 */
	public static final String APPLICATION_TARGET_HOST = "APPLICATION_TARGET_HOST";

	/**
	 * Application target host path key.
	 */
	public static final String APPLICATION_TARGET_PATH = "APPLICATION_TARGET_PATH";

	/**
	 * The request parameters.
	 */
	protected RequestParameters requestParameters = null;

	/**
	 * The source.
	 */
	protected SourceData source = null;

	/**
	 * The parent web context from the request parameters.
	 */
	protected WebContext parentWebContext = null;

	/**
	 * The client session for the current connection.
	 */
	protected ClientSession clientSession = null;

	/**
	 * The requested web module by the client.
	 */
	protected WebModule webModule = null;

	/**
	 * The current authentication details regarding the groups defined in applications.
	 */
	protected GroupAuthentication groupAuthentication = null;

	/**
	 * The constructed reply.
	 */
	protected Reply reply = null;


	/**
	 * Process the response for the client.
	 *
	 * @exception Exception
	 */
	public abstract void process() throws Exception;

	/**
	 * Retrieve the reply to be sent to the client.
	 *
	 * @return the reply to be sent to the client
	 */
	public Reply getReply() {
		// Stays null until process() has completed successfully.
		return reply;
	}
}
