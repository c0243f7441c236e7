/*
 * Checks how a source with no module is saved. One source with an identifier, name, description
 * and image is put in a sources model and saved, and the element the saver kept is serialised and
 * compared with the expected markup.
 */
package com.soldetix.muse.proxy.application.sources;

import static org.junit.Assert.assertEquals;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.configuration.impl.SourcesSaverXml;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;

import org.junit.Test;

/**
 * SourcesSaverXml, which writes an application's sources back as ICE-CONFIG/SOURCES.
 */
public class SourcesSaverXmlTest {

    @Test
    public void aSourceLoadedWithoutAModuleIsWrittenWithoutOne() throws Exception {
        // the loader only logs a missing MODULE, so such a source reaches the saver
        SourceData source = new SourceData();
        source.setIdentifier("s1");
        source.setName("One");
        source.setDescription("First");
        source.setImage("one.gif");
        SourcesData sources = new SourcesData();
        sources.addSource(source);

        SourcesSaverXml saver = new SourcesSaverXml();
        saver.setSourcesData(sources);
        saver.save();

        // No MODULE element is expected, and HIDE is written as false although the test never sets
        // it; whitespace between tags is stripped first, so formatting plays no part.
        assertEquals("<SOURCES><SOURCE><IDENTIFIER>s1</IDENTIFIER><NAME>One</NAME><DESCRIPTION>First</DESCRIPTION>"
                + "<IMAGE>one.gif</IMAGE><HIDE>false</HIDE></SOURCE></SOURCES>",
                ICEXmlUtil.nodeToString(saver.getSavedElement()).replaceAll(">\\s+<", "><").trim());
    }
}
