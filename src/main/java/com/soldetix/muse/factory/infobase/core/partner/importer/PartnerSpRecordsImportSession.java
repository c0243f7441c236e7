package com.soldetix.muse.factory.infobase.core.partner.importer;

import java.util.Date;

/**
 * Marks one running import of partner SP records; startDate is the moment the session object is
 * built.
 */
public class PartnerSpRecordsImportSession {

    private Date startDate;

    public PartnerSpRecordsImportSession() {
        this.startDate = new Date();
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Stores the given Date object itself, so later changes to it show through getStartDate.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

}
