/*
 * Interpreter command that ignores its parameters and replies with a one-record XML list. The
 * record holds the core version and the running JVM's java.version property and is marked as one
 * hit from source ICE InfoBase.
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.log.ICELog;

public class ICEIEAbout extends ICEInterpreterExtension
{
	private final static String usage = "About";
	private ICEListFactory listFactory = null;
    private ICERecordFactory recordFactory = null;

	public ICEIEAbout()
	{
		super();
		listFactory = new ICEXmlListFactory();
        recordFactory = new ICEXmlRecordFactory();
	}

	public void process(String[] param)
	{
	    ICERecord record = recordFactory.createEmptyRecord();
	    record.addField("ICE-Version", ICECore.getVersion());
	    record.addField("JAVA-Version", System.getProperty("java.version"));
	    // The hit count and source tag the record the same way the Available command tags its
	    // reply record.
	    record.setHit(1);
	    record.setSource("ICE InfoBase");
        ICEList list = listFactory.createEmptyList();
	    list.addRecord(record);

		log( ICELog.DEBUG, "Sending list: " + newLine() + list.toString() );
		putMessage( list.toString(), 0 );
	}
}
