/*
 * Builds a MuseProxySerial by constructing it and loading it from a properties file, either at a
 * caller-given path or at the default location under MUSE_HOME.
 */
package com.soldetix.muse.proxy.util.serial;

import com.soldetix.ice.util.configuration.ICEConfiguration;

public class MuseProxySerialFactory 
{
    /**
     * Resolved once, when the class is initialized, so a later change to the variable is not
     * picked up.
     */
    public static final String SERIAL_PROPERTIES_LOCATION = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/serial.properties");

    private MuseProxySerialFactory()
    {
    }

    public static MuseProxySerial createMuseProxySerial() throws InvalidMuseProxySerialException 
    {
       return createMuseProxySerial(SERIAL_PROPERTIES_LOCATION);
    }

    public static MuseProxySerial createMuseProxySerial(String serialPropertiesFileLocation) throws InvalidMuseProxySerialException 
    {
       MuseProxySerial museProxySerial = new MuseProxySerial();
       // Load failures surface as InvalidMuseProxySerialException, and no partly loaded serial is
       // returned.
       museProxySerial.load(serialPropertiesFileLocation);
       return museProxySerial;        
    }
}
