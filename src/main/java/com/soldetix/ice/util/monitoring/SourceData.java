package com.soldetix.ice.util.monitoring;

import javax.management.openmbean.CompositeData;

/**
 * Contains all the info for a Source.
 */
public class SourceData {
    // constant key of the source
    String sourceName;
    // number of searches for source
    long searches;
    // the time spent to process the results
    long processingTime;
    // the time until the first record was parsed
    long timeUntilFirstRecordParsed;
    // response time for source
    long responseTime;
    // the number of bytes for incoming transfer
    long bytesIn;
    // the number of bytes for outgoing transfer
    long bytesOut;

    /**
     * Private, so it is reached only through from(), which handles the null case and the
     * direct-instance case first.
     */
    private SourceData(CompositeData cd) {
        SourceCompositeData scd = SourceCompositeData.validateCompositeData(cd);
        sourceName = scd.getSourceName(cd);
        searches = scd.getSearches(cd);
        responseTime = scd.getResponseTime(cd);
        processingTime = scd.getProcessingTime(cd);
        timeUntilFirstRecordParsed = scd.getTimeUntilFirstRecordParsed(cd);
        bytesIn = scd.getBytesIn(cd);
        bytesOut = scd.getBytesOut(cd);
    }

    /**
     * Creates a new instance specifying the source name.
     */
    public SourceData(String sourceName) {
        // All counters start at zero; nothing here ever changes them.
        this.sourceName = sourceName;
    }

    /**
     * Returns the value of sourceName.
     * @return the sourceName.
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Returns the value of searches.
     * @return the searches.
     */
    public long getSearches() {
        return searches;
    }

    /**
     * Returns the value of responseTime.
     * @return the responseTime.
     */
    public long getResponseTime() {
        return responseTime;
    }

    /**
     * Returns the value of processingTime.
     * @return the processingTime.
     */
    public long getProcessingTime() {
        return processingTime;
    }

    /**
     * Returns the value of timeUntilFirstRecordParsed.
     * @return the timeUntilFirstRecordParsed.
     */
    public long getTimeUntilFirstRecordParsed() {
        return timeUntilFirstRecordParsed;
    }

    /**
     * Returns the value of bytesOut.
     * @return the bytesOut.
     */
    public long getBytesOut() {
        return bytesOut;
    }

    /**
     * Returns the value of bytesIn.
     * @return the bytesIn.
     */
    public long getBytesIn() {
        return bytesIn;
    }

    public String toString() {
        // Only the name, searches and response time are printed, for example "src[3][120]".
        return sourceName + "[" + searches + "][" + responseTime + "]";
    }

    /**
     * A null input returns null rather than throwing; otherwise the fields are copied item by item
     * through SourceCompositeData.
     */
    public static SourceData from(CompositeData cd) {
        if(cd == null) {
            return null;
        }
        if(cd instanceof SourceCompositeData) {
            return ((SourceCompositeData)cd).getSourceData();
        } else {
            return new SourceData(cd);
        }
    }

}
