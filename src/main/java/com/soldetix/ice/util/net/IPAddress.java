package com.soldetix.ice.util.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class is for handling IP addresses.
 */
public class IPAddress {

	private InetAddress address = null;

	private byte[] bytes = null;

	private IPAddress() {
	}

	/**
	 * Creates new IPAddress with the given byte array(ipv4 or ipv6)
	 * @throws MalformedIPAddressException
	 */
	public IPAddress(byte[] bytesAddress) throws MalformedIPAddressException {
		try {
			// getByAddress accepts only 4- or 16-byte arrays; any other length is reported as
			// MalformedIPAddressException.
			this.address = InetAddress.getByAddress(bytesAddress);
			this.bytes = new byte[bytesAddress.length];
			// The array is copied so later changes to the caller's array cannot alter this
			// address.
			System.arraycopy(bytesAddress, 0, this.bytes, 0, bytesAddress.length);
		} catch (UnknownHostException e) {
			throw new MalformedIPAddressException(e.getMessage());
		}
	}
	
	/**
	 * Create new mask with the given length 
	 * @throws MalformedIPAddressException
	 */
	public IPAddress(int mask) throws MalformedIPAddressException {
		// A length of 33 or more gives a 16-byte IPv6 mask, otherwise a 4-byte IPv4 mask. For
		// example, 20 gives 255.255.240.0.
		int length = (mask > 32) ? 16 : 4;
		bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			int j = 7;
			// Bits are set from the high end of each byte. Any count left after all bytes are full
			// is ignored, so 40 on IPv4 would still be all ones, but 40 selects IPv6 anyway.
			while(j >= 0 && mask != 0) {
				bytes[i] |= (byte)(1 << j);
				mask--; j--;				
			}			
		}
		try {
			this.address = InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			throw new MalformedIPAddressException(e.getMessage());
		}
		
	}

	/**
	 * Creates a new IPAddress from the given InetAddress
	 * @param address
	 */
	public IPAddress(InetAddress address) {
		this.address = address;
		this.bytes = address.getAddress();
	}

	/**
	 * Creates a new IPAddress from the given String
	 * 
	 * @param ipStr
	 * @throws MalformedIPAddressException
	 */
	public IPAddress(String ipStr) throws MalformedIPAddressException {
		try {
			this.address = InetAddress.getByName(ipStr);
			this.bytes = this.address.getAddress();
		} catch (UnknownHostException e) {			
			throw new MalformedIPAddressException(e.getMessage());
		}		
	}

	
	/**
	 * Apply the given mask to this address bytes
	 * @param mask
	 * @throws MalformedIPAddressException
	 */
	public IPAddress applyNetMask(IPAddress mask) throws MalformedIPAddressException {		
		byte[] m = mask.getOctetArray();
		// A 4-byte mask on a 16-byte address is widened by putting its bytes first and
		// zero-filling the rest. Any other length mismatch is rejected.
		if (m.length != bytes.length) {
			// check for ipv4 vs ipv6 length
			if (m.length != 4 || bytes.length != 16)
				throw new MalformedIPAddressException("Cannot apply netmask. Mask length different from address length."); 
			byte[] temp = new byte[16];
			temp[0] = m[0];
			temp[1] = m[1];
			temp[2] = m[2];
			temp[3] = m[3];
			m = temp;
		}		
		
		byte[] result = new byte[m.length];
		for (int i = 0; i < m.length; i++) {
			result[i] = (byte)(m[i] & bytes[i]);
		}
		
		return new IPAddress(result);
	}

	/**
	 * Compare this IPAddress with the given string representation of address
	 * @return true if equal 
	 */
	public boolean equals(String address) {				
		InetAddress temp = null;
		try {
			temp = InetAddress.getByName(address);
 		} catch (UnknownHostException e) {			
			return false;
		}		
		// The string is resolved with getByName, so a host name is compared after lookup; a lookup
		// failure gives false.
		return this.address.equals(temp);
	}

	public byte[] getOctetArray() {
		// This returns the internal array itself, so callers must not modify it.
		return bytes;
	}

	public String toString() {		
		// InetAddress.toString has the form "host/addr"; only the part after the slash is kept.
		String ipAddress = address.toString();
		if (ipAddress.indexOf("/") != -1)
			ipAddress = ipAddress.substring(ipAddress.indexOf("/") + 1);
		return ipAddress;
	}

	/**
	 * Check if the given address is in the given network using the given mask length
	 * @param ipAddress: address to be checked. 
	 * @param net: Network to use in checking
	 * @param maskLength: how many bits of the address to be considered
	 */
	public static boolean checkAddressInNetwork(String ipAddress, String net, int maskLength) {
		boolean bResult = false;
		if (ipAddress == null || net == null)
			return bResult;
		try {
			IPAddress ipTemp = new IPAddress(ipAddress);
			IPAddress net_ = new IPAddress(net);
			IPAddress mask = new IPAddress(maskLength);
			// Both addresses are masked and their bytes compared. An IPv4 address against an IPv6
			// network gives false because the lengths differ.
			bResult = net_.applyNetMask(mask).equals(ipTemp.applyNetMask(mask));					
		} catch (MalformedIPAddressException e) {
			return bResult;
		}
		return bResult;
	}
	
	/**
	 * Check if the given address is in the given network using the given mask
	 * @param ipAddress: address to be checked. 
	 * @param net: Network to use in checking
	 * @param mask: network mask
	 */
	public static boolean checkAddressInNetwork(String ipAddress, String net, String mask) {
		// Returns false for a null argument or for any string that cannot be parsed or resolved.
		boolean bResult = false;
		if (ipAddress == null || net == null || mask == null)
			return bResult;
		try {
			IPAddress ipTemp = new IPAddress(ipAddress);
			IPAddress net_ = new IPAddress(net);
			IPAddress mask_ = new IPAddress(mask);			
			bResult = net_.applyNetMask(mask_).equals(ipTemp.applyNetMask(mask_));					
		} catch (MalformedIPAddressException e) {
			return bResult;
		}
		return bResult;
	}

	/**
	 * Returns <b>true</b> if this address is from a private network <br>
	 * private networks: <br>
	 * class A - 10.0.0.0 to 10.255.255.255 <br>
	 * class B - 172.16.0.0 to 172.31.255.255 <br>
	 * class C - 192.168.0.0 to 192.168.255.255
	 */
	public boolean isPrivate() {		
		// Uses the JDK site-local check, which for IPv4 covers the three ranges listed above.
		return address.isSiteLocalAddress();
	}

	/**
	 * Equality here compares raw bytes only; it does not override Object.equals.
	 */
	public boolean equals(IPAddress ipAddress) {
		byte[] temp = ipAddress.getOctetArray();
		if (temp.length != bytes.length)
			return false;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != temp[i])
				return false;
		}

		return true;
	}

	public static HashMap<String, ArrayList<String>> getLocalIPAddressesAndHostnames(boolean bIncludeLoopback) throws SocketException {
		HashMap<String, ArrayList<String>> localIPAddresses = new HashMap<String, ArrayList<String>>();
				
		NetworkInterface iface = null;	    
		for (Enumeration<?> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
			iface = (NetworkInterface)ifaces.nextElement();

			InetAddress ia = null;
			for (Enumeration<?> ips = iface.getInetAddresses(); ips.hasMoreElements();) {			
				ia = (InetAddress)ips.nextElement();
		
				// Obtain the computer name
				String compName = ia.getCanonicalHostName().toLowerCase();
				// Hosts are lower-cased and grouped by canonical name, each mapping to all its
				// addresses in enumeration order.
				if(compName == null) {
					compName = "";
				}
				// Loopback entries are skipped either by the name "localhost" or by the address
				// type.
				if (!bIncludeLoopback && (compName.equals("localhost") || ia.isLoopbackAddress())) {
					continue; //skip loopback interface
				}
				String ip = ia.getHostAddress();
				
				// Check if there is an entry for the computer name, if not, create a new one
				ArrayList<String> emptyAddrIPs;
				if ((emptyAddrIPs = localIPAddresses.get(compName)) == null) {
					ArrayList<String> emptyAddr = new ArrayList<String>();
					emptyAddr.add(ip);
					localIPAddresses.put(compName, emptyAddr);
				} else {
					emptyAddrIPs.add(ip);
				}
			}
		}
		return localIPAddresses;
	}

  /**
  * Returns a list of the IP addresses assigned to this machine
  * excluding the loopback.
  * 
  * @return A vector with the IP addresses
  */
  public static Vector<String> getLocalIPAddresses(boolean bIncludeLoopback) throws SocketException {
	Vector<String> localIPAddresses = new Vector<String>();
		
	NetworkInterface iface = null;	    
	for (Enumeration<?> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
		iface = (NetworkInterface)ifaces.nextElement();

		InetAddress ia = null;
		for (Enumeration<?> ips = iface.getInetAddresses(); ips.hasMoreElements();) {			
			ia = (InetAddress)ips.nextElement();
			
			// Loopback is always skipped here; the bIncludeLoopback flag is not consulted.
			if (ia.isLoopbackAddress()) {
				continue; //skip loopback interface
			}
			
			String ip = ia.getHostAddress();		
			localIPAddresses.add(ip);
		}
	}
	return localIPAddresses;
  }

  /**
   * Check if the given address belongs to network range given by inetStart inetEnd
   * @param ipAddress - the address to be checked
   * @param inetStart
   * @param inetEnd
   * @return true if ipAddress is in the range
   */
  public static boolean matchByNetworkRange(String ipAddress, InetAddress inetStart, InetAddress inetEnd) {
  	boolean result = false;
  	try {
  		// Addresses are read as unsigned integers so the comparison is numeric; both ends of the
  		// range are inclusive.
  		BigInteger start = new BigInteger(1, inetStart.getAddress());
  		BigInteger end = new BigInteger(1, inetEnd.getAddress());
		BigInteger toCheck = new BigInteger(1, InetAddress.getByName(ipAddress).getAddress());
		int bigger = toCheck.compareTo(start);
		int smaller = toCheck.compareTo(end);			
		result = (bigger >= 0 && smaller <= 0);
  	} catch (Exception e) {
  		//unknown host exception
  	}
  	return result;
  }
	
  public static void main(String[] args) {
	try {
		System.out.println("IPMask:"+new IPAddress(128));
		System.out.println("4");
		System.out.println(checkAddressInNetwork("2001:db8:ea7:0:0:0:0:1", "2001:db8::", 36));
	} catch (MalformedIPAddressException e) {
		e.printStackTrace();
	}
}
}
