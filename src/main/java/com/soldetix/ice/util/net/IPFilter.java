package com.soldetix.ice.util.net;

import com.soldetix.ice.util.ICERegExpUtil;

import java.net.InetAddress;

public class IPFilter {
	
	/**
	 * Method that match a hostname with a pattern from a filter that contains dns names.
	 * @param hostName: host name to be matched with the filter.
	 * @param pattern: the filter string. May represent a single host - node2.net.example or network - *.net.example
	 */
	public static boolean matchByName(String hostName, String pattern){
				
		// to lowercase
		hostName = hostName.toLowerCase();
		pattern = pattern.toLowerCase();
			
		return ICERegExpUtil.match(hostName, pattern);
		
	}
	
	/**
	 * Method that check if an IP address belongs to an network with a given mask.
	 * @param hostIp: the IP address to be matched against the filter.
	 * @param network: the network expressed by the same ip class as the IP address (a string containing only the first bits, and the rest are 0)
	 * @param bitsMask: number of mask bits. (suggested values: 8, 16, 24)
	 */
	public static boolean matchByNetwork(String hostIp, String network, int bitsMask){
	
		// Null or unparsable inputs give false rather than an exception.
		return IPAddress.checkAddressInNetwork(hostIp, network, bitsMask);
			
	}
	
	/**
	 * Method that check if an IP address belongs to an network with a given mask.
	 * @param hostIp: the IP address to be matched against the filter.
	 * @param network: the network expressed by the same ip class as the IP address
	 * @param mask: network mask
	 */
	public static boolean matchByNetwork(String hostIp, String network, String mask){
		
		return IPAddress.checkAddressInNetwork(hostIp, network, mask);
			
	}
        
        /**
         * Checks if ipAddress is in range between inetStart and inetEnd
         * 
         * @param ipAddress
         * @param inetStart Start of range
         * @param inetEnd End of range
         * 
         * @return True if found, False if not
         */
        public static boolean matchByNetworkRange(String ipAddress, InetAddress inetStart, InetAddress inetEnd){
            // Both bounds are inclusive; an unresolvable address gives false.
            return IPAddress.matchByNetworkRange(ipAddress, inetStart, inetEnd);
        }
	
}
