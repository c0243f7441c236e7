// Stand-in for ORG.oclc.ber.BerConnect of the OCLC Z39.50 client library (not on any registry):
// a TCP connection that sends BER messages and reads one BER message back.
package ORG.oclc.ber;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BerConnect {
	private Socket socket;
	private String host;
	private int port;
	private int timeout;
	private int retryCount = 0;

	/** Opens the connection; timeout (ms, 0 = none) bounds connecting and each read. */
	public BerConnect(String host, int port, int timeout) throws IOException {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		open();
	}

	private void open() throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), timeout);
		s.setSoTimeout(timeout);
		socket = s;
	}

	/** Number of further connection attempts made when the connection is found closed. */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/** Sends request and waits for one reply, reopening a closed connection to host:port first. */
	public BerString doRequest(BerString request, String host, int port) throws Exception {
		if(!isConnected() || !host.equals(this.host) || port != this.port) {
			close();
			this.host = host;
			this.port = port;
			IOException last = null;
			for(int i = 0; i <= retryCount && !isConnected(); i++) {
				try {
					open();
				} catch(IOException e) {
					last = e;
				}
			}
			if(!isConnected())
				throw last != null ? last : new IOException("Not connected to " + host + ":" + port);
		}
		sendRequest(request);
		return new BerString(readElement(socket.getInputStream()));
	}

	/** Sends request without waiting for a reply. */
	public void sendRequest(BerString request) throws IOException {
		if(!isConnected())
			throw new IOException("Not connected to " + host + ":" + port);
		OutputStream out = socket.getOutputStream();
		out.write(request.record());
		out.flush();
	}

	public void close() throws IOException {
		Socket s = socket;
		socket = null;
		if(s != null)
			s.close();
	}

	/** Reads exactly one BER element (definite or indefinite length) from in. */
	static byte[] readElement(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyElement(in, out);
		return out.toByteArray();
	}

	private static int read(InputStream in, ByteArrayOutputStream out) throws IOException {
		int c = in.read();
		if(c < 0)
			throw new EOFException("Connection closed by the server");
		out.write(c);
		return c;
	}

	private static void copyElement(InputStream in, ByteArrayOutputStream out) throws IOException {
		int first = read(in, out);
		if((first & 31) == 31)
			while((read(in, out) & 0x80) != 0)
				;
		int len = read(in, out);
		if(len == 0x80) {
			if((first & 0x20) == 0)
				throw new IOException("BER: indefinite length on a primitive element");
			while(true) {
				ByteArrayOutputStream child = new ByteArrayOutputStream();
				copyElement(in, child);
				byte[] c = child.toByteArray();
				out.write(c, 0, c.length);
				if(c.length == 2 && c[0] == 0 && c[1] == 0)
					return;
			}
		}
		if(len > 0x80) {
			int n = len & 0x7F;
			if(n > 4)
				throw new IOException("BER: length too large");
			len = 0;
			for(int i = 0; i < n; i++)
				len = (len << 8) | read(in, out);
		}
		byte[] buf = new byte[8192];
		while(len > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, len));
			if(n < 0)
				throw new EOFException("Connection closed by the server");
			out.write(buf, 0, n);
			len -= n;
		}
	}
}
