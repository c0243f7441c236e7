/*
 * Checked IOException subtype marking a connection closed by the remote peer, so callers can tell
 * it apart from other I/O failures; each constructor only passes message and cause up.
 */
package com.soldetix.muse.proxy.core;

import java.io.IOException;

/**
 * Signals that the peer has closed the connection.
 *
 */

public class PeerCloseException extends IOException
{
  private static final long serialVersionUID = 1L;

  public PeerCloseException()
  {
    super();
  }

  public PeerCloseException( String message )
  {
    super( message );
  }

  public PeerCloseException( Throwable cause )
  {
    super( cause );
  }

  public PeerCloseException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
