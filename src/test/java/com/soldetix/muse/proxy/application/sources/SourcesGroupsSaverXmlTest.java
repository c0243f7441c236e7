/*
 * Checks that a sources group holding no sources is still written with an empty SOURCES element.
 * The test builds one group with only an identifier and a name, hands the groups to the saver,
 * calls save, and compares the element the saver kept with the expected markup.
 */
package com.soldetix.muse.proxy.application.sources;

import static org.junit.Assert.assertEquals;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.configuration.impl.SourcesGroupsSaverXml;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;

import org.junit.Test;

/**
 * SourcesGroupsSaverXml, which writes an application's sources groups (for the JMX view of them).
 */
public class SourcesGroupsSaverXmlTest {

    @Test
    public void aGroupWhoseSourcesMatchedNoneIsWrittenWithEmptySources() throws Exception {
        SourcesGroupData group = new SourcesGroupData();
        group.setIdentifier("3");
        group.setName("Empty");
        SourcesGroupsData groups = new SourcesGroupsData();
        groups.addGroup(group);

        SourcesGroupsSaverXml saver = new SourcesGroupsSaverXml();
        saver.setSourcesGroupsData(groups);
        saver.save();

        // Whitespace between tags is removed before comparing, so the saver's indentation does not
        // matter; only element names, values and order do.
        assertEquals("<SOURCES_GROUPS><SOURCES_GROUP><IDENTIFIER>3</IDENTIFIER><NAME>Empty</NAME><SOURCES/>"
                + "</SOURCES_GROUP></SOURCES_GROUPS>",
                ICEXmlUtil.nodeToString(saver.getSavedElement()).replaceAll(">\\s+<", "><").trim());
    }
}
