package com.soldetix.ice.util.monitoring;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

/**
 * Builds a composite data structure out of a SourceData.
 */
public class SourceCompositeData {

    // The Composite data strings
    // constant key of the source
    static final String SOURCE_NAME = "sourceName";
    // number of searches for source
    private static final String SEARCHES = "searches";
    // response time for source
    private static final String RESPONSE_TIME = "responseTime";
    // processing time
    private static final String PROCESSING_TIME = "processingTime";
    // the time until the first record was parsed
    private static final String TIME_UNTIL_FIRST_RECORD_PARSED = "timeUntilFirstRecordParsed";
    // the number of bytes for incoming transfer
    private static final String BYTES_IN = "bytesIn";
    // the number of bytes for outgoing transfer
    private static final String BYTES_OUT = "bytesOut";

    // Composite data items
    private static final String[] sourceDataItemNames = {
            SOURCE_NAME,
            SEARCHES, RESPONSE_TIME, PROCESSING_TIME, TIME_UNTIL_FIRST_RECORD_PARSED, BYTES_IN, BYTES_OUT};
    /**
     * Item descriptions reuse the item names, so this array must keep the same length and order as
     * sourceDataItemNames.
     */
    private static final String[] sourceDataItemDescr = {
            SOURCE_NAME,
            SEARCHES, RESPONSE_TIME, PROCESSING_TIME, TIME_UNTIL_FIRST_RECORD_PARSED, BYTES_IN, BYTES_OUT};

    /**
     * Open types line up by position with sourceDataItemNames: the name is a String and every
     * counter is a Long.
     */
    private static final OpenType[] sourceDataOpenTypes = {
            SimpleType.STRING,
            SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG};

    private final SourceData sourceData;
    private static CompositeType sourceDataCompositeType;
    private static TabularType sourceDataTabularType;

    static {
        try {
            // If building either type throws, the error is only printed and both static fields
            // stay null, so later calls receive a null type.
            sourceDataCompositeType = new CompositeType("CompositeType", "Source Composite Data",
                    sourceDataItemNames, sourceDataItemDescr, sourceDataOpenTypes);

            // Rows of the table are indexed by sourceName, so two SourceData entries with the same
            // name cannot share one table.
            sourceDataTabularType = new TabularType("TabularType", "Source Tabular Data",
                    sourceDataCompositeType, new String[]{SOURCE_NAME});
        } catch(Throwable t) {
            System.out.println(t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Creates a new instance with a SourceData as parameter.
     */
    private SourceCompositeData(SourceData sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * Exposes the SourceData.
     */
    public SourceData getSourceData() {
        return this.sourceData;
    }

    /**
     * Creates a CompositeData for that source data.
     */
    public static CompositeData toCompositeData(SourceData sourceData) {
        SourceCompositeData scd = new SourceCompositeData(sourceData);
        return scd.getCompositeData();
    }

    /**
     * Values are listed in the same order as sourceDataItemNames, because CompositeDataSupport
     * pairs names and values by position.
     */
    protected CompositeData getCompositeData() {
        // establish the source composite data items
        Object[] SourceDataItemValues = {
                sourceData.getSourceName(),
                new Long(sourceData.getSearches()),
                new Long(sourceData.getResponseTime()),
                new Long(sourceData.getProcessingTime()),
                new Long(sourceData.getTimeUntilFirstRecordParsed()),
                new Long(sourceData.getBytesIn()),
                new Long(sourceData.getBytesOut())};

        try {
            // The values match the declared open types, so OpenDataException is not expected here;
            // if it happens it is rethrown as an Error carrying only the message.
            return new CompositeDataSupport(sourceDataCompositeType, sourceDataItemNames, SourceDataItemValues);
        } catch(OpenDataException e) {
            // shouldn't reach here
            throw new Error(e.getMessage());
        }
    }

    static CompositeType getSourceDataCompositeType() {
        return sourceDataCompositeType;
    }

    static TabularType getSourceDataTabularType() {
        return sourceDataTabularType;
    }

    /**
     * The instance is not used; the value is read straight from cd, and a missing item comes back
     * as null.
     */
    public String getSourceName(CompositeData cd) {
        return (String)cd.get(SOURCE_NAME);
    }

    public long getSearches(CompositeData cd) {
        return getLong(cd, SEARCHES);
    }

    public long getResponseTime(CompositeData cd) {
        return getLong(cd, RESPONSE_TIME);
    }

    public long getProcessingTime(CompositeData cd) {
        return getLong(cd, PROCESSING_TIME);
    }

    public long getTimeUntilFirstRecordParsed(CompositeData cd) {
        return getLong(cd, TIME_UNTIL_FIRST_RECORD_PARSED);
    }

    public long getBytesIn(CompositeData cd) {
        return getLong(cd, BYTES_IN);
    }

    public long getBytesOut(CompositeData cd) {
        return getLong(cd, BYTES_OUT);
    }

    /**
     * A null cd is rejected with IllegalArgumentException, while an item that is missing or null
     * makes the unboxing throw NullPointerException.
     */
    private long getLong(CompositeData cd, String itemName) {
        if(cd == null) {
            throw new IllegalArgumentException("Null CompositeData");
        }
        return ((Long)cd.get(itemName)).longValue();
    }

    /**
     * Accepts any CompositeData whose type matches the source composite type. The returned
     * instance holds no SourceData; its getters read the values straight from cd.
     */
    public static SourceCompositeData validateCompositeData(CompositeData cd) {
        if(cd == null) {
            throw new NullPointerException("Null CompositeData");
        }

        if(!sourceDataCompositeType.isValue(cd)) {
            throw new IllegalArgumentException("Can only handle Source Data.");
        }
        return new SourceCompositeData(null);
    }
}
