package com.soldetix.muse.proxy.util;

/**
 * Interface that will be used by objects from Muse proxy which can provide 
 * information about internal data they hold.
 *
 */
public interface ObjectInfo {
	
	/**
	 * Appends to the given output buffer the information that will be printed to the output stream.
	 * By receiving this output buffer, the objects doesn't need to care about where to put this information,
	 * or if the information will be printed on the standard output, a log file or other place.
     * @param outputBuffer - the output buffer where to write the information.
	 */
	public void appendObjectInfo (StringBuilder outputBuffer);

}
