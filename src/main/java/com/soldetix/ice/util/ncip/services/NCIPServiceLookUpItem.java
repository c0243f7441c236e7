/*
 * Builds a LookupItem request from properties set on this service, with scheme names read from
 * session global properties. createMessage first requires a runnable session, then requires
 * exactly one of three ways to identify the item: a unique item id, a visible item id or a unique
 * request id. The chosen identifier is built as a wrapper holding a value element and a
 * scheme-qualified element. ItemElementType is then mandatory and is followed by optional empty
 * CurrentBorrowerDesired and CurrentRequestersDesired flags. Any rule broken raises NCIPException
 * with a message from the session's NCIPI18N.
 */
package com.soldetix.ice.util.ncip.services;

import com.soldetix.ice.util.ncip.NCIPException;
import com.soldetix.ice.util.ncip.NCIPI18N;
import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPData;
import com.soldetix.ice.util.ncip.data.NCIPDataComplex;
import com.soldetix.ice.util.ncip.data.NCIPDataSimple;
import com.soldetix.ice.util.ncip.data.NCIPDataWrapper;
import com.soldetix.ice.util.ncip.data.NCIPHeader;
import com.soldetix.ice.util.ncip.data.NCIPMessage;

import java.util.ArrayList;
import java.util.List;

public class NCIPServiceLookUpItem extends NCIPService {

    /**
     * Entries mirror the key constants below; keep both in step when adding a property.
     */
    private static String[] propertiesNamesList = {"uniqueItemIdIdentifierValue", "visibleItemID", "uniqueRequestID", "itemElementType", "currentBorrowerDesired", "currentRequestersDesired", "visibleItemIdentifier", "visibleItemIdentifierType", "uniqueItemIDAgencyIDValue", "uniqueRequestAgencyID"};

    // properties
    public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue"; // optional String
    /**
     * Shares one identification choice with VISIBLE_ITEM_IDENTIFIER_VALUE; when both are set this
     * key's value is the one sent.
     */
    public static final String VISIBLE_ITEM_ID = "visibleItemID";
    public static final String UNIQUE_REQUEST_IDENTIFIER_VALUE = "uniqueRequestID";
    public static final String ITEM_ELEMENT_TYPE = "itemElementType"; // mandatory
    public static final String CURRENT_BORROWER_DESIRED = "currentBorrowerDesired"; // optional
    public static final String CURRENT_REQUESTERS_DESIRED = "currentRequestersDesired"; // optional
    public static final String VISIBLE_ITEM_IDENTIFIER_VALUE = "visibleItemIdentifier"; // optional
    public static final String VISIBLE_ITEM_IDENTIFIER_TYPE = "visibleItemIdentifierType";
    /**
     * Never null-checked; whatever it holds, null included, is passed as the agency value of the
     * UniqueItemId.
     */
    public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
    public static final String UNIQUE_REQUEST_AGENCY_ID = "uniqueRequestAgencyID";

    public NCIPServiceLookUpItem(NCIPSession ncipSession) {
        super(ncipSession);
    }

    @Override
    public NCIPMessage createMessage() {
        NCIPHeader messageHeader = createInitiationHeader();
        List<NCIPData> messageData = new ArrayList<NCIPData>();
        NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
        NCIPData itemElementTypeData;
        if (!ncipSession.getRunnable()) {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
        }
        // 3 are the possible options for the <Choice> element
        int choiceCounter = 0;
        if (this.getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) != null) {
            choiceCounter++;
        }
        // The two visible keys count together as a single choice, so setting visibleItemID and
        // visibleItemIdentifier still adds only 1.
        if (this.getProperty(VISIBLE_ITEM_ID) != null || this.getProperty(VISIBLE_ITEM_IDENTIFIER_VALUE) != null) {
            choiceCounter++;
        }
        if (this.getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE) != null) {
            choiceCounter++;
        }
        // Exactly one choice is allowed: 0 gives ERROR_NCIP_PARAM_MANDATORY, and for example a
        // unique item id plus a unique request id gives 2 and ERROR_NCIP_PARAM_ONLYONE. After this
        // check, only one of the three blocks below can run.
        if (choiceCounter == 0) {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueItemId or VisibleItemId or UniqueRequestId", "LookUpItem"));
        } else {
            if (choiceCounter > 1) {
                throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "UniqueItemId or VisibleItemId or UniqueRequestId", "LookUpItem"));
            }
        }

        NCIPDataWrapper uniqueItemIdData, uniqueRequestIdData, visibleItemIdData;
        NCIPDataSimple itemIdentifierValueData, uniqueRequestIdentifierData, visibleItemIdentifierData;
        NCIPDataComplex uniqueAgencyIdData, itemUniqueAgencyId, visibleItemIdentifierTypeData;
        if (this.getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) != null) {
            uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");

            itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue",
                    (String) this.getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE));

            // Agency scheme comes from schemeUniqueItemIDAgencyID, unlike the request agency
            // below, which uses schemeToAgencyID.
            itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId",
                    (String) ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"),
                    (String) this.getProperty(UNIQUE_ITEM_ID_AGENCY_ID_VALUE));

            // Inside UniqueItemId the agency element precedes the identifier value, while
            // UniqueRequestId below adds its identifier value first.
            uniqueItemIdData.addDataElement(itemUniqueAgencyId);
            uniqueItemIdData.addDataElement(itemIdentifierValueData);

            messageData.add(uniqueItemIdData);
        }
        if (this.getProperty(NCIPServiceLookUpItem.UNIQUE_REQUEST_IDENTIFIER_VALUE) != null) {

            uniqueRequestIdData = new NCIPDataWrapper("UniqueRequestId");

            uniqueRequestIdentifierData = new NCIPDataSimple("RequestIdentifierValue",
                    (String) this.getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE));

            // Agency value comes from UNIQUE_REQUEST_AGENCY_ID, which is not null-checked.
            uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId",
                    (String) ncipSession.getGlobalProperty("schemeToAgencyID"),
                    (String) this.getProperty(UNIQUE_REQUEST_AGENCY_ID));

            uniqueRequestIdData.addDataElement(uniqueRequestIdentifierData);
            uniqueRequestIdData.addDataElement(uniqueAgencyIdData);

            messageData.add(uniqueRequestIdData);

        }

        if (this.getProperty(VISIBLE_ITEM_ID) != null || this.getProperty(VISIBLE_ITEM_IDENTIFIER_VALUE) != null) {
            visibleItemIdData = new NCIPDataWrapper("VisibleItemId");

            // VISIBLE_ITEM_ID takes precedence, and VISIBLE_ITEM_IDENTIFIER_VALUE is used only
            // when the first is null.
            visibleItemIdentifierData = new NCIPDataSimple("VisibleItemIdentifier",
                    (String) (this.getProperty(VISIBLE_ITEM_ID) != null ? this.getProperty(VISIBLE_ITEM_ID)
                            : this.getProperty(VISIBLE_ITEM_IDENTIFIER_VALUE)));

            // VISIBLE_ITEM_IDENTIFIER_TYPE is not null-checked, so a visible id without a type
            // still produces this element with a null value.
            visibleItemIdentifierTypeData = new NCIPDataComplex("VisibleItemIdentifierType",
                    (String) ncipSession.getGlobalProperty("schemeVisibleItemIdentifierType"),
                    (String) this.getProperty(VISIBLE_ITEM_IDENTIFIER_TYPE));

            visibleItemIdData.addDataElement(visibleItemIdentifierData);
            visibleItemIdData.addDataElement(visibleItemIdentifierTypeData);

            messageData.add(visibleItemIdData);
        }

        // Checked after the identifier elements are built; if it fails, those elements are
        // discarded along with the list because nothing is returned.
        if (this.getProperty(ITEM_ELEMENT_TYPE) != null) {

            // Each array entry becomes its own ItemElementType, in array order; an empty array
            // adds none but still counts as present.
            if (this.getProperty(ITEM_ELEMENT_TYPE) instanceof String[]) {

                for (int i = 0; i < ((String[]) this.getProperty(ITEM_ELEMENT_TYPE)).length; i++) {

                    itemElementTypeData = new NCIPDataComplex("ItemElementType",
                            (String) ncipSession.getGlobalProperty("schemeItemElementType"),
                            ((String[]) this.getProperty(ITEM_ELEMENT_TYPE))[i]);

                    messageData.add(itemElementTypeData);
                }

            } else {
                // A value of any other type adds no ItemElementType and raises no exception.
                if (this.getProperty(ITEM_ELEMENT_TYPE) instanceof String) {

                    itemElementTypeData = new NCIPDataComplex("ItemElementType",
                            (String) ncipSession.getGlobalProperty("schemeItemElementType"),
                            (String) this.getProperty(ITEM_ELEMENT_TYPE));

                    messageData.add(itemElementTypeData);
                }
            }

            // Only non-null presence matters: the value is ignored and an element with empty text
            // is added, so even Boolean.FALSE adds the flag.
            if (this.getProperty(CURRENT_BORROWER_DESIRED) != null) {
                NCIPDataSimple currentBorrowerDesired = new NCIPDataSimple("CurrentBorrowerDesired", "");

                messageData.add(currentBorrowerDesired);
            }

            // Same presence-only rule as CurrentBorrowerDesired.
            if (this.getProperty(CURRENT_REQUESTERS_DESIRED) != null) {
                NCIPDataSimple currentRequestersDesired = new NCIPDataSimple("CurrentRequestersDesired", "");

                messageData.add(currentRequestersDesired);
            }

        } else {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "ItemElementType", "LookUpItem"));
        }

        // Children keep insertion order: the identifier wrapper, then the ItemElementType entries,
        // then any desired flags.
        return new NCIPMessage("NCIPMessage", "LookupItem", messageHeader, messageData);
    }

    /**
     * Returns the static array itself, so a caller writing into it changes the list every later
     * caller sees.
     */
    public static String[] getPropertiesNamesList() {
        return propertiesNamesList;
    }

}
