/*
 * Builds a LookupAgency request from properties set on this service and scheme names held as
 * session global properties. createMessage makes the initiation header, refuses to continue when
 * the session is not runnable, then adds one UniqueAgencyId element followed by one
 * AgencyElementType element per requested type. Either mandatory property being null raises
 * NCIPException with a localized message. The static name list lets callers discover which
 * property keys this service reads.
 */
package com.soldetix.ice.util.ncip.services;

import com.soldetix.ice.util.ncip.NCIPException;
import com.soldetix.ice.util.ncip.NCIPI18N;
import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPData;
import com.soldetix.ice.util.ncip.data.NCIPDataComplex;
import com.soldetix.ice.util.ncip.data.NCIPHeader;
import com.soldetix.ice.util.ncip.data.NCIPMessage;

import java.util.ArrayList;
import java.util.List;

public class NCIPServiceLookUpAgency extends NCIPService {

    /**
     * Entries mirror the two key constants below, so a new property needs adding in both places.
     */
    private static String[] propertiesNamesList = {"agencyElementType", "uniqueAgencyIDValue"};

    // properties
    public static final String AGENCY_ELEMENT_TYPE = "agencyElementType"; // mandatory String or String[]
    public static final String UNIQUE_AGENCY_ID_VALUE = "uniqueAgencyIDValue"; // mandatory

    public NCIPServiceLookUpAgency(NCIPSession ncipSession) {
        super(ncipSession);
    }

    @Override
    public NCIPMessage createMessage() {
        NCIPHeader messageHeader = createInitiationHeader();
        List<NCIPData> messageData = new ArrayList<NCIPData>();
        NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
        // Because this check comes before any property is read, a stopped module reports
        // ERROR_MODULE_STOPPED even when mandatory properties are also missing.
        if (!ncipSession.getRunnable()) {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
        }
        NCIPData uniqueAgencyIdData, agencyElementTypeData;
        if (this.getProperty(UNIQUE_AGENCY_ID_VALUE) != null) {
            // The scheme comes from the session global property schemeToAgencyID and the value
            // from this service's property; a property that is not a String fails the cast with
            // ClassCastException.
            uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId",
                    (String) ncipSession.getGlobalProperty("schemeToAgencyID"), (String) getProperty(UNIQUE_AGENCY_ID_VALUE));
            messageData.add(uniqueAgencyIdData);
        } else {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueAgencyId", "LookUpAgency"));
        }

        if (this.getProperty(AGENCY_ELEMENT_TYPE) != null) {

            // An array gives one element per entry in array order, so {"A","B"} adds two
            // AgencyElementType elements; an empty array adds none yet still passes the null check
            // above.
            if (this.getProperty(AGENCY_ELEMENT_TYPE) instanceof String[]) {
                for (int i = 0; i < ((String[]) this.getProperty(AGENCY_ELEMENT_TYPE)).length; i++) {

                    agencyElementTypeData = new NCIPDataComplex("AgencyElementType",
                            (String) ncipSession.getGlobalProperty("schemeItemElementType"), ((String[]) this.getProperty(AGENCY_ELEMENT_TYPE))[i]);
                    messageData.add(agencyElementTypeData);
                }
            } else {
                // A value that is neither String nor String[] adds nothing and raises no
                // exception.
                if (this.getProperty(AGENCY_ELEMENT_TYPE) instanceof String) {
                    agencyElementTypeData = new NCIPDataComplex("AgencyElementType",
                            (String) ncipSession.getGlobalProperty("schemeItemElementType"), (String) this.getProperty(AGENCY_ELEMENT_TYPE));
                    messageData.add(agencyElementTypeData);
                }
            }
        } else {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AgencyElementType", "LookUpAgency"));
        }

        // Children keep insertion order: UniqueAgencyId first, then the element types.
        return new NCIPMessage("NCIPMessage", "LookupAgency", messageHeader, messageData);
    }

    public static String[] getPropertiesNamesList() {
        return propertiesNamesList;
    }

}
