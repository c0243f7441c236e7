package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.data.ICERecordMixer;
import com.soldetix.ice.util.data.ICERecordMixerFactory;

/**
 * The <code>ICEXmlRecordMixerFactory</code> implements <code>ICERecordMixerFactory </code>
 *
 */
public class ICEXmlRecordMixerFactory implements ICERecordMixerFactory {

	/**
	 * Default constructor
	 */
	public ICEXmlRecordMixerFactory() { }
	
	/**
	 * @return a <code>ICEXmlRecordMixer</code>
	 */
	public ICERecordMixer makeICERecordMixer() { 
		// Each call returns a new mixer, so no mixer state is shared between callers.
		return new ICEXmlRecordMixer();
	}
}
