/*
 * Static helpers that decode an encrypted serial string into an ICESerialNumber and read single
 * fields from it, as strings or as a map. Each getter parses the input again, so no parsed state
 * is kept between calls. Any parse failure reaches the caller as an exception.
 */
package com.soldetix.xquery.modules.ice;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialNumber.Feature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SNUtil {

	public static ICESerialNumber parseSerialNumber(String inputSN, boolean isEncrypted) throws Exception {
		try {
			// The catch only rethrows, so an exception from the constructor reaches the caller
			// unchanged.
			ICESerialNumber iceSN = new ICESerialNumber(inputSN, isEncrypted);
			return iceSN;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Returns true when parsing succeeds and throws when it fails, so this method never yields
	 * false.
	 */
	public static boolean isSerialNumberValid(String inputSN) throws Exception {
		parseSerialNumber(inputSN, true);
		return true;
	}
	
	public static String getSerialNumberVersion(String inputSN) throws Exception {
		ICESerialNumber iceSN = parseSerialNumber(inputSN, true);
		return iceSN.getVersion();
	}
	
	public static String getSerialNumberTrackingNumber(String inputSN) throws Exception {
		ICESerialNumber iceSN = parseSerialNumber(inputSN, true);
		// The tracking number is a signed byte, so the text ranges from "-128" to "127".
		return Byte.toString(iceSN.getTrackingNumber());
	}
	
	public static String getSerialNumberCustomerCode(String inputSN) throws Exception {
		ICESerialNumber iceSN = parseSerialNumber(inputSN, true);
		return iceSN.getCustomerCode();
	}
	
	public static String getSerialNumberBuildDate(String inputSN) throws Exception {
		ICESerialNumber iceSN = parseSerialNumber(inputSN, true);
		Date buildDate = iceSN.getBuiltDate();
		// A new formatter is created on each call because SimpleDateFormat instances are not
		// thread-safe. The date is rendered in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(buildDate);
	}
	
	/**
	 * Walks every known feature in the static map and keeps those the serial enables, keyed by id.
	 * The HashMap defines no order, and a serial that enables no features yields an empty map.
	 */
	public static Map<Integer, String> getSerialNumberFeatures(String inputSN) throws Exception {
		Map<Integer, String> availableProducts = new HashMap<Integer, String>();
		ICESerialNumber iceSN = parseSerialNumber(inputSN, true);
		HashMap<Integer, Feature> featuresMap = ICESerialNumber.getFeaturesMap();
		for (Feature feature: featuresMap.values()) {
			if (iceSN.isProductAvailable(feature.getId())) {
				availableProducts.put(feature.getId(), feature.getName());
			}
		}
		return availableProducts;
	}
	
}
