package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * Pumps the bytes of an input stream into an output stream until the input ends or fails. Run on a
 * pooled thread, it carries one direction of a CONNECT tunnel (client to target) while the handler
 * thread carries the other.
 */
public class Copy implements Runnable {

  private static final int BUFFER_SIZE = 8192;

  private InputStream in = null;

  private OutputStream out = null;

  public Copy(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  /**
   * Neither stream is closed here, so whoever started the copy still owns both and must close
   * them.
   */
  public void run() {
    byte[] buffer = new byte[BUFFER_SIZE];
    int n;
    try {
      // Each block is flushed at once, since the peer may wait for it before sending more.
      while ((n = in.read(buffer)) != -1) {
        // A read may return fewer bytes than the buffer holds, and only those n bytes are written.
        out.write(buffer, 0, n);
        out.flush();
      }
    }
    catch (InterruptedIOException e) {
      // read timeout: the tunnel is idle and ends
    }
    catch (SocketException e) {
      // one side closed the connection: the tunnel ends
    }
    catch (IOException e) {
      MuseProxy.log(ICELog.WARNING, this, "Copy stopped: " + MuseProxyServerUtils.getStackTrace(e));
    }
  }
}
