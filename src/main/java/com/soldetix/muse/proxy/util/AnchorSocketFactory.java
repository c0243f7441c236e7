package com.soldetix.muse.proxy.util;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

//Factory for sockets
public class AnchorSocketFactory extends RMISocketFactory {

      /**
       * Null means sockets are not tied to one local interface: the server socket binds to every
       * local address and the client socket connects to the loopback address.
       */
      private InetAddress ipInterface = null;

      /**
      * AnchorSocketFactory constructor
      */
      public AnchorSocketFactory()
      {
      }

      /**
       * AnchorSocketFactory constructor
       * @param inetAddr InetAddress
       */
      public AnchorSocketFactory(InetAddress inetAddr)
      {
          ipInterface = inetAddr;
      }

      /**
       * Creates a server socket on the specified port (port 0 indicates
       * an anonymous port).
       * @param port the port number
       * @return the server socket on the specified port, or null if it
       * could not be created
       */
      public ServerSocket createServerSocket(int port)
      {

          ServerSocket serverSocket = null;

          try
          {
              // The backlog comes from the SOCKET_BACKLOG option, so options must be loaded before
              // RMI asks for a server socket.
              serverSocket = new ServerSocket(port, MuseProxy.getOptions().getInteger("SOCKET_BACKLOG"),ipInterface);
          }
          catch(Exception e)
          {
              // Any failure is logged and swallowed, so the caller receives null instead of an
              // exception.
              MuseProxy.log(ICELog.WARNING,this,MuseProxyServerUtils.getStackTrace(e));
          }

          return serverSocket;

      }


      /**
      * Creates a client socket connected to the bound interface and the specified port.
      * @param dummy ignored host name
      * @param port the port number
      * @return a socket connected to the bound interface and port
      * @exception IOException if an I/O error occurs during socket creation
      */
      public Socket createSocket(String dummy, int port) throws IOException
      {
          // The host argument is ignored; the connection always goes to ipInterface, so a client
          // can only reach an RMI server on this factory's own interface.
          return(new Socket(this.ipInterface, port));
      }

      /**
      * Returns true if obj is an instance of this class.
      *
      * @param that the object to compare
      * @return true if obj is an instance of this class;
      * false otherwise
      */
      public boolean equals(Object that)
      {
          // Any two instances are equal, whatever interface they hold, so RMI treats every
          // instance as the same factory.
          return((that != null) && (that.getClass() == this.getClass()));
      }
}
