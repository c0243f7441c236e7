/*
 * Holds one partner export request: the partner ID, the updated-after cutoff date passed in, and a
 * start time taken when the object is built. Getters and setters expose all three.
 */
package com.soldetix.muse.factory.infobase.core.partner.exporter;

import java.util.Date;

public class PartnerSpRecordsExportSession {

    private String partnerID;
    private Date updatedAfter;
    private Date startDate;

    public PartnerSpRecordsExportSession(String partnerID, Date updatedAfter) {
        this.partnerID = partnerID;
        this.updatedAfter = updatedAfter;
        // Taken from the clock at construction rather than passed in; setStartDate can overwrite
        // it later.
        this.startDate = new Date();
    }

    public String getPartnerID() {
        return partnerID;
    }

    public void setPartnerID(String partnerID) {
        this.partnerID = partnerID;
    }

    public Date getUpdatedAfter() {
        return updatedAfter;
    }

    public void setUpdatedAfter(Date updatedAfter) {
        this.updatedAfter = updatedAfter;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

}
