package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.data.ICEFormat;
import com.soldetix.ice.util.data.ICEFormatFactory;

/**
 * Class that provides a method for getting format style objects for a given style.
 */
public class ICEXmlFormatFactory implements ICEFormatFactory {
    //implementation of ICEFormatFactory makeICEFormat
    public ICEFormat makeICEFormat() {
        // Built with no stylesheet directories, so string and parameter formatting from this
        // factory return without rendering.
        return new ICEXmlFormat();
    }
}
