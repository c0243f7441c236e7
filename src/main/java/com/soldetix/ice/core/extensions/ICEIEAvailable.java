/*
 * Interpreter command that reports whether a local property exists. It looks up the name given as
 * the first parameter and replies with a one-record XML list containing PROPERTY, AVAILABLE and,
 * for string values, VALUE. A missing parameter or any other exception is caught by the single
 * catch and reported as general error 804.
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;

public class ICEIEAvailable extends ICEInterpreterExtension
{
	private final static String usage = "Available <property>";
	private String propertyName = null;
	private ICEListFactory listFactory = null;
    private ICERecordFactory recordFactory = null;

	public ICEIEAvailable()
	{
		super();
		listFactory = new ICEXmlListFactory();
        recordFactory = new ICEXmlRecordFactory();
	}

	public void process(String[] param)
	{
		try
		{
		    // An empty param array throws here and is reported through the general catch, not as a
		    // parameter error.
		    propertyName = param[0];

		    Object propertyValue = null;
 		    propertyValue = getLocalProperty(propertyName);

 		    //Generation of the message to be returned to the client
 		    ICERecord record = recordFactory.createEmptyRecord();
	        record.setHit(1);
	        record.setSource("ICE InfoBase");
	        record.addField("PROPERTY", propertyName);
		    if (propertyValue ==null)
		    {
				//the property is not existent
		        record.addField("AVAILABLE", "false");
		    }

		    else
		    {
				//the property exists, so the message to be returned will have
				//the Available and Value tags associated
		        record.addField("AVAILABLE", "true");

                // A non-string value still yields AVAILABLE=true but no VALUE field, so such a
                // property returns only PROPERTY and AVAILABLE.
                if (propertyValue instanceof String)
                {
                    record.addField("VALUE", (String)propertyValue);
                }
            }

            ICEList list = listFactory.createEmptyList();
            list.addRecord(record);

			putMessage(list.toString());
		}

		//an exception occurred
		catch (Exception e)
		{
			log(ICELog.ERROR,"Unexpected exception: " + e.getMessage());
			//MSGKEY: Error -804: General error.
			putErrorI18N(BundleConstants.ERROR_GENERAL, 804, new String[]{"ICEIEAvailable", e.getLocalizedMessage()});
		}
	}
}
