/*
 * Static on/off switch, false by default, that ICEXmlISRFactory.makeISR reads before deciding
 * whether to validate each ISR it builds.
 */
package com.soldetix.ice.util.query;

public class ICEISRSettings {

	public static final boolean DEFAULT_CHECK_ISR = false;
	
	private static boolean checkISR = ICEISRSettings.DEFAULT_CHECK_ISR;
	
	public static void setCheckISR(boolean enable) {
		
		ICEISRSettings.checkISR = enable;
	}
	
	public static boolean isCheckISR() {
		
		return ICEISRSettings.checkISR;
	}
}
