package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.cache.DecryptedHttpsPool;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Represents a Connection with a remote HTTPS server.
 */
public class DecryptedHttps extends Http {

	/**
	 * The protocols sent to the ssl client from MuseProxy for negotiation.
	 */
	private String[] sslClientEnabledProtocols		= null;

	/**
	 * The ssl protocol that will be used between MuseProxy and a requesting client.
	 */
	private String sslClientProtocol				= null;

	/**
	 * A new instance of {@link DecryptedHttps}.
	 *
	 * @param owner            the owner of this connection
	 * @param connectionsPool  the pool holding this connection
	 * @param source           the local address to bind this socket to.
	 * @param host             the host to connect to.
	 * @param port             the port to connect to.
	 *
	 * @throws IOException if an IO error occurrs.
	 */
	public DecryptedHttps(  Object owner,
							DecryptedHttpsPool connectionsPool,
							InetAddress source,
							String host,
							int port
						)
			throws IOException
	{
		// This form leaves the enabled protocols and client protocol null when creating the
		// socket.
		super( owner, connectionsPool, source, host, port );
	}

	/**
	 * A new instance of {@link DecryptedHttps}.
	 *
	 * @param owner                      the owner of this connection
	 * @param connectionsPool            the pool holding this connection
	 * @param source                     the local address to bind this socket to.
	 * @param host                       the host to connect to.
	 * @param port                       the port to connect to.
	 * @param usesProxy                  whether the connection goes through a proxy
	 * @param sslClientEnabledProtocols  the enabled ssl protocols
	 * @param sslClientProtocol          the ssl protocol to use
	 *
	 * @throws IOException if an IO error occurrs.
	 */
	public DecryptedHttps( 	Object owner,
							DecryptedHttpsPool connectionsPool,
							InetAddress source,
							String host,
							int port,
							boolean usesProxy,
							String[] sslClientEnabledProtocols,
							String sslClientProtocol
						)
			throws IOException
	{
		super( owner, connectionsPool, source, host, port, usesProxy );
		// Stored after the superclass constructor returns, so they are only available to socket
		// creation that happens after construction.
		this.sslClientEnabledProtocols = sslClientEnabledProtocols;
		this.sslClientProtocol = sslClientProtocol;
	}


	/**
	 * Creates the decrypted SSL socket connected to the given host and port.
	 */
	@Override
	protected void createAndConnectToSocket( String host, int port, InetAddress source )
			throws Exception
	{
		// Overrides the plain socket creation so the remote side is reached over SSL with the
		// stored protocol settings.
		socket = HttpSocketFactory.createAndConnectToDecryptedSSLSocket( host,
																				port,
																				source,
																				sslClientEnabledProtocols,
																				sslClientProtocol
																				);
	}
}
