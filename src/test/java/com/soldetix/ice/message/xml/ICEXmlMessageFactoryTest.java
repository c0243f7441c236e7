/*
 * Builds ICEMessages from parameter tables with ICEXmlMessageFactory and checks that the error
 * flag is set only by an "error" parameter, for a new message as well as for a reply.
 */
package com.soldetix.ice.message.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldetix.ice.message.ICEMessage;

import java.util.Hashtable;

import org.junit.Test;

public class ICEXmlMessageFactoryTest {

    @Test
    public void messageWithoutErrorParameterIsNoError() throws Exception {
        ICEXmlMessageFactory factory = new ICEXmlMessageFactory();
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("data", "hello");
        // A null previous message makes a fresh message, and the cast fixes the parameter type of
        // that null argument.
        ICEMessage message = factory.makeICEMessage((ICEMessage) null, parameters);
        assertFalse(message.getError());
        assertEquals("hello", message.getData());
        // a reply built on it
        assertFalse(factory.makeICEMessage(message, new Hashtable<String, String>()).getError());

        parameters.put("error", "true");
        assertTrue(factory.makeICEMessage((ICEMessage) null, parameters).getError());
    }
}
