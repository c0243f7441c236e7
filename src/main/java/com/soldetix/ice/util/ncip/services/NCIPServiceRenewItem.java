/*
 * Builds the outgoing RenewItem request of an NCIP session from two sources: per-call properties
 * read through getProperty under the ten names listed in this class, and session-wide global
 * properties such as scheme names and patron credentials. createMessage is the single entry point.
 * It refuses to run when the session reports it is not runnable, then appends elements to a header
 * and a body list in a fixed order: mandated action, patron identification, item identification,
 * element types, desired dates, fee amount and use restrictions. Patron identification comes
 * either from a unique user id or, when that is empty, from any number of authentication inputs.
 * Missing required values or unpaired values raise NCIPException with a localized text from the
 * session, and no message is returned in that case.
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

/**
 * This represents a renew item service.
 */
public class NCIPServiceRenewItem extends NCIPService {


    /**
     * Property names accepted by this service, in the same order as the numbered constants below,
     * so entry [n] of the array equals the constant tagged [n]. Each trailing note gives the
     * element path the value ends up under in the message. createMessage reads the properties
     * through the constants, not through this array; the array is handed out by
     * getPropertiesNamesList.
     */
    private static String[] propertiesNamesList = new String[] {
        "mandatedActionDateEvent",                    // "MandatedAction" - "DateEventOccurred"
        "uniqueItemIDAgencyIDValue",                  // "UniqueItemId" - "UniqueAgencyId" - "Value"
        "uniqueItemIdIdentifierValue",                // "UniqueItemId" - "ItemIdentifierValue"
        "itemElementType",                            // "ItemElementType" - "ItemElementType"
        "userElementType",                            // "UserElementType" - "UserElementType"
        "desiredDateDue",                             // "DesiredDateDue"/DesiredDateDue
        "desiredDateForReturn",                       // "DesiredDateForReturn"/DesiredDateForReturn
        "currencyCodeValue",                          // "AcknowledgedFeeAmount" - "CurrencyCode" - "Value"
        "monetaryValue" ,                             // "AcknowledgedFeeAmount" - "MonetaryValue"
        "acknowledgedItemUseRestrictionType"          // "AcknowledgedItemUseRestrictionType" - "Value"
    };

    /* [0] */
    public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";

    /* [1] */
    public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";

    /* [2] */
    public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";

    /* [3] */
    public static final String ITEM_ELEMENT_TYPE = "itemElementType";

    /* [4] */
    public static final String USER_ELEMENT_TYPE = "userElementType";

    /* [5] */
    public static final String DESIRED_DATE_DUE = "desiredDateDue";

    /* [6] */
    public static final String DESIRED_DATE_FOR_RETURN = "desiredDateForReturn";

    /* [7] */
    public static final String CURRENCY_CODE_VALUE = "currencyCodeValue";

    /* [8] */
    public static final String MONETARY_VALUE = "monetaryValue";

    /* [9] */
    public static final String ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE = "acknowledgedItemUseRestrictionType";


    /**
     * Binds the service to a session. The session supplies the runnable flag, the global
     * properties and the localized messages that createMessage reads.
     */
    public NCIPServiceRenewItem(NCIPSession ncipSession){
        super(ncipSession);
    }



    /**
     * Assembles and returns the RenewItem request, only reading the session and the per-call
     * properties. Body elements are appended in the order the blocks below run, not in the order
     * of propertiesNamesList. An NCIPException thrown part way discards everything built so far,
     * since nothing is stored outside the local header and list.
     */
    public NCIPMessage createMessage() {

        // The header is created before the runnable check, so createInitiationHeader is called
        // even when that check then throws.
        NCIPHeader messageHeader = createInitiationHeader();
        // Body elements collect here in insertion order, and the list is passed unchanged to the
        // returned message, so the order of the add calls below is the order of the body.
        List<NCIPData> messageData = new ArrayList<NCIPData>();
        // Localized message source used for the text of every NCIPException thrown in this method.
        com.soldetix.ice.util.ncip.NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();

        // A session that is not runnable stops the build here, before any per-call or global
        // property has been read.
        if(!ncipSession.getRunnable()){
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
        }

        /* [0] */
        if(getProperty(MANDATED_ACTION_DATE_EVENT)!=null){
            // The mandated action goes into the header, not into the body list. The element may
            // repeat, but the property is read as a single String here, so at most one
            // MandatedAction is added.
            NCIPDataWrapper mandatedActionData = new NCIPDataWrapper("MandatedAction"); /* MandatedAction 0..N */
            // The property is cast to String and passed on without date parsing, so its text
            // becomes DateEventOccurred as given.
            NCIPDataSimple dateEventOccuredData = new NCIPDataSimple("DateEventOccurred",(String)getProperty(MANDATED_ACTION_DATE_EVENT));
            mandatedActionData.addDataElement(dateEventOccuredData);
            messageHeader.addData(mandatedActionData);
        }


        // Patron identification: a non-null, non-empty global uniqueUserIdIdentifierValue selects
        // the UniqueUserId form and skips every authentication input below, while null or an empty
        // string falls through to the else branch. For example, a value of "U1" produces one
        // UniqueUserId element even when barcode or PIN data are also set.
        if (ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") != null &&
                ((String) ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length() > 0) {

            /* UniqueUserId 1..1 */
            NCIPDataWrapper uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");

            /* UniqueAgencyId 1..1                                                       */
            /* --------------------                                                      */
            /* "nucipType", "NCIPScheme", "value"                                        */
            /* O-->ISIL                                                                  */
            NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId",
                (String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"),
                (String)ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));

            /* UserIdentifierValue 1..1 */
            NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue", (String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));

            // Agency id is added before the identifier value; insertion order is the child order
            // inside UniqueUserId.
            uniqueUserIDData.addDataElement(uniqueAgencyIdData);
            uniqueUserIDData.addDataElement(userIdentifierValueData);

            // The list is still empty at this point, so UniqueUserId becomes the first body
            // element.
            messageData.add(uniqueUserIDData);

        }else {

            /* AuthenticationInput 1..1                              */
            if (ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") != null &&
                    ((String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() > 0) {
                // The barcode, PIN and generic authentication blocks are independent: each one
                // that finds data appends its own AuthenticationInput, in that order, so a patron
                // with both barcode and PIN set gets two elements. When none of them finds data,
                // no patron identification is added at all and nothing throws. This block uses the
                // fixed input type "Barcode ID".
                NCIPDataWrapper barcodeIDData = new NCIPDataWrapper("AuthenticationInput");

                /* AuthenticationDataFormatType 1..1                                         */
                /* ---------------------------------                                         */
                /* "nucipType", "NCIPScheme"                                                 */
                /* enum--> type: --Name of the externally maintained authentication          */
                /* data format type schemes.                                                 */
                /* Note: A URL pointing to the definition of the format scheme               */
                /*  is RECOMMENDED.                                                          */
                /* O-->http://www.isi.edu/in-notes/iana/assignments/media-type               */
                NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
                    (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

                /* AuthenticationInputType 1..1                                             */
                /* -------------------------                                                */
                /* "nucipType", "NCIPScheme"                                                */
                /* enum--> type: --Name of the externally maintained authentication         */
                /* input data type schemes.                                                 */
                /* O-->User Id                                                              */
                NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
                    (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "Barcode ID");

                /* AuthenticationInputData 1..1                               */
                /* -----------------------                                    */
                /* data: "string"                                             */
                NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                    (String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));

                // Children go in as format type, input type, then the data itself; every
                // AuthenticationInput built in this method uses this same order and the fixed
                // format value "Text".
                barcodeIDData.addDataElement(authenticationFormatTypeData);
                barcodeIDData.addDataElement(authenticationInpuTypeData);
                barcodeIDData.addDataElement(userIdentifierValueData);

                messageData.add(barcodeIDData);

            }

            /* AuthenticationInput 1..1                              */
            if (ncipSession.getGlobalProperty("pinAuthenticationInputData") != null &&
                    ((String) ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() > 0) {
                // Same shape as the barcode element but with the fixed input type "PIN" and the
                // global pinAuthenticationInputData as its data; both share the global
                // schemeAuthenticationInputType as their scheme.
                NCIPDataWrapper pinData = new NCIPDataWrapper("AuthenticationInput");

                /* AuthenticationDataFormatType 1..1                                         */
                /* ---------------------------------                                         */
                /* "nucipType", "NCIPScheme"                                                 */
                /* enum--> type: --Name of the externally maintained authentication          */
                /* data format type schemes.                                                 */
                /* Note: A URL pointing to the definition of the format scheme               */
                /*  is RECOMMENDED.                                                          */
                /* O-->http://www.isi.edu/in-notes/iana/assignments/media-type               */
                NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
                    (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

                /* AuthenticationInputType 1..1                                             */
                /* -------------------------                                                */
                /* "nucipType", "NCIPScheme"                                                */
                /* enum--> type: --Name of the externally maintained authentication         */
                /* input data type schemes.                                                 */
                /* O-->User Id                                                              */
                NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
                    (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "PIN");

                /* AuthenticationInputData 1..1                               */
                /* -----------------------                                    */
                /* data: "string"                                             */
                NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                    (String) ncipSession.getGlobalProperty("pinAuthenticationInputData"));

                pinData.addDataElement(authenticationFormatTypeData);
                pinData.addDataElement(authenticationInpuTypeData);
                pinData.addDataElement(userIdentifierValueData);

                // When a barcode element was added above, this PIN element follows it in the body.
                messageData.add(pinData);

            }

            // Generic authentication inputs, where the data may be one String or a String[] and so
            // may the type. Array data with array types pairs entries by index, array data with
            // one type reuses that type for each entry, single data with array types uses only the
            // first type, and single data with a single type gives one element. Data of any other
            // class matches neither branch and adds nothing.
            if (ncipSession.getGlobalProperty("authenticationInputData") != null) {

                if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String[]) {

                    // Data without a type is rejected, with the same message as in the single-data
                    // case below.
                    if (ncipSession.getGlobalProperty("authenticationInputType") == null) {
                        throw new NCIPException(
                            ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType",
                                "AuthenticateUser"));
                    } else if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]) {

                        // Arrays of different length cannot be paired, so they are rejected. For
                        // example, data {"1234", "5678"} with types {"PIN"} throws, while types
                        // {"Barcode ID", "PIN"} yields two elements, the first typed Barcode ID
                        // and the second typed PIN.
                        if (((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length !=
                                ((String[]) ncipSession.getGlobalProperty("authenticationInputType")).length) {
                            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY",
                                    "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
                        } else {
                            // One AuthenticationInput per index, with data entry i paired to type
                            // entry i. Two empty arrays pass the length check and add nothing.
                            for (int i = 0; i < ((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length;
                                    i++) {

                                // A new wrapper and new children are built on each pass, so no
                                // element object is shared between the AuthenticationInput
                                // entries.
                                NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");

                                /* AuthenticationDataFormatType 1..1                                         */
                                /* ---------------------------------                                         */
                                /* "nucipType", "NCIPScheme"                                                 */
                                /* enum--> type: --Name of the externally maintained authentication          */
                                /* data format type schemes.                                                 */
                                /* Note: A URL pointing to the definition of the format scheme               */
                                /*  is RECOMMENDED.                                                          */
                                /* O-->http://www.isi.edu/in-notes/iana/assignments/media-types              */
                                NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
                                    (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

                                /* AuthenticationInputType 1..1                                             */
                                /* -------------------------                                                */
                                /* "nucipType", "NCIPScheme"                                                */
                                /* enum--> type: --Name of the externally maintained authentication         */
                                /* input data type schemes.                                                 */
                                /* O-->User Id                                                              */
                                NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
                                    (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                                    ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[i]);

                                /* AuthenticationInputData 1..1                               */
                                /* -----------------------                                    */
                                /* data: "string"                                             */
                                NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                                    ((String[]) ncipSession.getGlobalProperty("authenticationInputData"))[i]);

                                authData.addDataElement(authenticationFormatTypeData);
                                authData.addDataElement(authenticationInpuTypeData);
                                authData.addDataElement(userIdentifierValueData);

                                // Elements from this loop follow any barcode and PIN elements
                                // already in the list.
                                messageData.add(authData);

                            }
                        }

                    } else if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String) {

                        // A single type String applies to every data entry: data {"1234", "5678"}
                        // with type "PIN" gives two AuthenticationInput elements, both typed PIN.
                        // A type of any class other than String or String[] matches no branch, so
                        // array data are then skipped without an error.
                        for (int i = 0; i < ((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {

                            NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");

                            /* AuthenticationDataFormatType 1..1                                         */
                            /* ---------------------------------                                         */
                            /* "nucipType", "NCIPScheme"                                                 */
                            /* enum--> type: --Name of the externally maintained authentication          */
                            /* data format type schemes.                                                 */
                            /* Note: A URL pointing to the definition of the format scheme               */
                            /*  is RECOMMENDED.                                                          */
                            /* O-->http://www.isi.edu/in-notes/iana/assignments/media-types              */
                            NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
                                (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

                            /* AuthenticationInputType 1..1                                             */
                            /* -------------------------                                                */
                            /* "nucipType", "NCIPScheme"                                                */
                            /* enum--> type: --Name of the externally maintained authentication         */
                            /* input data type schemes.                                                 */
                            /* O-->User Id                                                              */
                            NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
                                (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                                (String) ncipSession.getGlobalProperty("authenticationInputType"));

                            /* AuthenticationInputData 1..1                               */
                            /* -----------------------                                    */
                            /* data: "string"                                             */
                            NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                                ((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);

                            authData.addDataElement(authenticationFormatTypeData);
                            authData.addDataElement(authenticationInpuTypeData);
                            authData.addDataElement(userIdentifierValueData);

                            messageData.add(authData);

                        }

                    }

                } else if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String) {

                    // A single data String also needs a type; null is rejected here just as for
                    // array data.
                    if (ncipSession.getGlobalProperty("authenticationInputType") == null) {
                        throw new NCIPException(
                            ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType",
                                "AuthenticateUser"));
                    } else if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]) {

                        // With a type array and one data String, only the first type is read and
                        // the rest are ignored, so the array must hold at least one entry. For
                        // example, types {"PIN", "Barcode ID"} with data "1234" give a single
                        // element typed PIN.
                        NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");

                        /* AuthenticationDataFormatType 1..1                                         */
                        /* ---------------------------------                                         */
                        /* "nucipType", "NCIPScheme"                                                 */
                        /* enum--> type: --Name of the externally maintained authentication          */
                        /* data format type schemes.                                                 */
                        /* Note: A URL pointing to the definition of the format scheme               */
                        /*  is RECOMMENDED.                                                          */
                        /* O-->http://www.isi.edu/in-notes/iana/assignments/media-types              */
                        NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
                            (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

                        /* AuthenticationInputType 1..1                                             */
                        /* -------------------------                                                */
                        /* "nucipType", "NCIPScheme"                                                */
                        /* enum--> type: --Name of the externally maintained authentication         */
                        /* input data type schemes.                                                 */
                        /* O-->User Id                                                              */
                        NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
                            (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                            ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[0]);

                        /* AuthenticationInputData 1..1                               */
                        /* -----------------------                                    */
                        /* data: "string"                                             */
                        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                            (String) ncipSession.getGlobalProperty("authenticationInputData"));

                        authData.addDataElement(authenticationFormatTypeData);
                        authData.addDataElement(authenticationInpuTypeData);
                        authData.addDataElement(userIdentifierValueData);

                        messageData.add(authData);

                    } else {

                        // Any non-null type that is not a String[] reaches this branch and is cast
                        // to String, so a value of another class fails with a ClassCastException
                        // instead of being skipped as in the array-data case.
                        NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");

                        /* AuthenticationDataFormatType 1..1                                         */
                        /* ---------------------------------                                         */
                        /* "nucipType", "NCIPScheme"                                                 */
                        /* enum--> type: --Name of the externally maintained authentication          */
                        /* data format type schemes.                                                 */
                        /* Note: A URL pointing to the definition of the format scheme               */
                        /*  is RECOMMENDED.                                                          */
                        /* O-->http://www.isi.edu/in-notes/iana/assignments/media-types              */
                        NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
                            (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

                        /* AuthenticationInputType 1..1                                             */
                        /* -------------------------                                                */
                        /* "nucipType", "NCIPScheme"                                                */
                        /* enum--> type: --Name of the externally maintained authentication         */
                        /* input data type schemes.                                                 */
                        /* O-->User Id                                                              */
                        NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
                            (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                            (String) ncipSession.getGlobalProperty("authenticationInputType"));

                        /* AuthenticationInputData 1..1                               */
                        /* -----------------------                                    */
                        /* data: "string"                                             */
                        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",(String) ncipSession.getGlobalProperty("authenticationInputData"));

                        authData.addDataElement(authenticationFormatTypeData);
                        authData.addDataElement(authenticationInpuTypeData);
                        authData.addDataElement(userIdentifierValueData);

                        messageData.add(authData);

                    }

                }

            }

        }

        /* UniqueItemId 1..1                                                        */
        if (getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) == null) {
            // The item identifier value is the one required per-call property; without it the
            // request is rejected even if all patron data are present. The agency id value is not
            // checked and is passed on even when null.
            throw new NCIPException(
                ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueItemId\\ItemIdentifierValue", "RenewItem"));
        }
        // UniqueItemId will hold the agency id first and the identifier value second, the reverse
        // of the order in which the two children are constructed below.
        NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");

        /* ItemIdentifierValue 1..1                                   */
        /* -----------------------                                    */
        /* data: "string"                                             */
        NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue", (String)getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE));

        /* UniqueAgencyId 1..1                                                       */
        /* --------------------                                                      */
        /* "nucipType", "NCIPScheme", "value"                                        */
        /* O-->ISIL                                                                  */
        NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex(
                                       "UniqueAgencyId",
                                       (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"),
                                       (String)(getProperty(UNIQUE_ITEM_ID_AGENCY_ID_VALUE)));

        // Insertion order, not construction order, decides the child order, so the agency id
        // precedes the identifier value.
        uniqueItemIdData.addDataElement(itemUniqueAgencyId);
        uniqueItemIdData.addDataElement(itemIdentifierValueData);
        // UniqueItemId lands after all patron identification elements, which were added earlier.
        messageData.add(uniqueItemIdData);

        /* ItemElementType 0..N                                   */
        if (getProperty(ITEM_ELEMENT_TYPE) != null) {
            // A String[] yields one ItemElementType per entry, all with the global
            // schemeItemElementType as scheme; a plain String yields one; a value of any other
            // class is skipped without error. For example, {"a", "b"} adds two elements in array
            // order, and an empty array adds none.
            if (getProperty(ITEM_ELEMENT_TYPE) instanceof String[]) {
                for (int i = 0; i < ((String[])getProperty(ITEM_ELEMENT_TYPE)).length; i++) {
                    NCIPDataComplex itemElementTypeData = new NCIPDataComplex(
                                                               "ItemElementType",
                                                               (String)ncipSession.getGlobalProperty("schemeItemElementType"),
                                                               ((String[])getProperty(ITEM_ELEMENT_TYPE))[i]);
                    messageData.add(itemElementTypeData);
                }
            } else if (getProperty(ITEM_ELEMENT_TYPE) instanceof String) {
                NCIPDataComplex itemElementTypeData = new NCIPDataComplex(
                                                             "ItemElementType",
                                                             (String)ncipSession.getGlobalProperty("schemeItemElementType"),
                                                             (String)getProperty(ITEM_ELEMENT_TYPE));
                messageData.add(itemElementTypeData);
            }
        }

        /* UserElementType 0..N                                   */
        if (getProperty(USER_ELEMENT_TYPE) != null) {
            // Same handling as ItemElementType, with the global schemeUserElementType as the
            // shared scheme; these elements follow every item element type in the body.
            if (getProperty(USER_ELEMENT_TYPE) instanceof String[]) {
                for (int i = 0; i < ((String[])getProperty(USER_ELEMENT_TYPE)).length; i++) {
                    NCIPDataComplex userElementTypeData = new NCIPDataComplex(
                                                               "UserElementType",
                                                               (String)ncipSession.getGlobalProperty("schemeUserElementType"),
                                                               ((String[])getProperty(USER_ELEMENT_TYPE))[i]);
                    messageData.add(userElementTypeData);
                }
            } else if (getProperty(USER_ELEMENT_TYPE) instanceof String) {
                NCIPDataComplex userElementTypeData = new NCIPDataComplex(
                                                             "UserElementType",
                                                             (String)ncipSession.getGlobalProperty("schemeUserElementType"),
                                                             (String)getProperty(USER_ELEMENT_TYPE));
                messageData.add(userElementTypeData);
            }
        }

        /* DesiredDateDue                                                     */
        /* ----------------                                                   */
        /* data: "dateTime"                                                   */
        if (getProperty(DESIRED_DATE_DUE) != null) {
            // The date string goes in unchanged; no parsing or format check happens here, so the
            // caller must supply the text in the dateTime form the element expects.
            NCIPDataSimple desiredDateDueData = new NCIPDataSimple("DesiredDateDue", (String)getProperty(DESIRED_DATE_DUE));
            messageData.add(desiredDateDueData);
        }

        /* DesiredDateForReturn                                                     */
        /* ----------------                                                         */
        /* data: "dateTime"                                                         */
        if (getProperty(DESIRED_DATE_FOR_RETURN) != null) {
            // Same handling as DesiredDateDue; both dates may be sent together, with the due date
            // first in the body.
            NCIPDataSimple desiredDateDueData = new NCIPDataSimple("DesiredDateForReturn", (String)getProperty(DESIRED_DATE_FOR_RETURN));
            messageData.add(desiredDateDueData);
        }

        /* AcknowledgedFeeAmount 0..1                                         */
        if (getProperty(CURRENCY_CODE_VALUE) != null) {

            // CurrencyCode and MonetaryValue are accepted only as a pair: a currency without an
            // amount throws here, and the else branch below throws for an amount without a
            // currency. For example, currency "EUR" with amount "2.50" builds the fee element,
            // either one alone fails, and neither set adds nothing.
            if (getProperty(MONETARY_VALUE) == null) {
                throw new NCIPException(
                    ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "MonetaryValue and CurrencyCode in AcknowledgedFeeAmount", "RenewItem"));
            }
            // The wrapper is built only after the pair check, so a rejected pair leaves no partial
            // fee element in the list.
            NCIPDataWrapper acknowledgedFeeAmountData = new NCIPDataWrapper("AcknowledgedFeeAmount");

            /* MonetaryValue 1..1                                               */
            /* -------------------                                              */
            /* data: "decimal"                                                  */
            /* An extendedDecimalType                                           */
            NCIPDataSimple monetaryValueData = new NCIPDataSimple("MonetaryValue", (String)getProperty(MONETARY_VALUE));

            /* CurrencyCode 0..1                                         */
            /* ------------------                                        */
            /* "nucipType","NCIPScheme", "value"                         */
            /* O-->http://en.wikipedia.org/wiki/ISO_4217                 */
            NCIPDataComplex currencyCodeValue = new NCIPDataComplex(
                                                    "CurrencyCode",
                                                    (String)ncipSession.getGlobalProperty("schemeCurrencyCode"),
                                                    (String)getProperty(CURRENCY_CODE_VALUE));

            // MonetaryValue is added before CurrencyCode inside AcknowledgedFeeAmount, regardless
            // of which was built first.
            acknowledgedFeeAmountData.addDataElement(monetaryValueData);
            acknowledgedFeeAmountData.addDataElement(currencyCodeValue);

            messageData.add(acknowledgedFeeAmountData);

        }
        else {
            // Reached only when no currency is set; an amount alone is rejected with the same
            // message as the opposite case.
            if (getProperty(MONETARY_VALUE) != null) {
                 throw new NCIPException(
                     ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "MonetaryValue and CurrencyCode in AcknowledgedFeeAmount", "RenewItem"));
            }
        }


        /* AcknowledgedItemUseRestrictionType  0..N                 */
        /* "nucipType","NCIPScheme", "value"                        */
        /* O-->Do not copy, do not scan, do not loan                */
        if (getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) != null) {
            // Each restriction type becomes its own element under the global
            // schemeAcknowledgedItemUseRestrictionType: an array gives one per entry, a String
            // gives one, and other classes are skipped. These are the last elements added to the
            // body.
            if (getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) instanceof String[]) {
                for (int i = 0; i < ((String[])getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE)).length; i++) {
                    NCIPDataComplex acknowledgedItemUseRestrictionTypeData = new NCIPDataComplex(
                                                                                 "AcknowledgedItemUseRestrictionType",
                                                                                 (String)ncipSession.getGlobalProperty("schemeAcknowledgedItemUseRestrictionType"),
                                                                                 ((String[])getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE))[i]);
                    messageData.add(acknowledgedItemUseRestrictionTypeData);
                }
            } else if (getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) instanceof String) {
                NCIPDataComplex acknowledgedItemUseRestrictionTypeData = new NCIPDataComplex(
                                                                             "AcknowledgedItemUseRestrictionType",
                                                                             (String)ncipSession.getGlobalProperty("schemeAcknowledgedItemUseRestrictionType"),
                                                                             (String)getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE));
                messageData.add(acknowledgedItemUseRestrictionTypeData);
            }
        }

        // Wraps the header and the ordered body list into a message named "NCIPMessage" for the
        // "RenewItem" service.
        return new NCIPMessage("NCIPMessage", "RenewItem", messageHeader, messageData);

    }

    /**
     * Gives callers the property names this service reads, in the indexed order of the constants;
     * the class-wide array itself is returned.
     */
    public static String[] getPropertiesNamesList(){
        return propertiesNamesList;
    }
}
