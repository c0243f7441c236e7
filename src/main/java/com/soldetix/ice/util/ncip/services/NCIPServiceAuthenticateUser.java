/*
 * Builds an AuthenticateUser message: the shared initiation header plus one AuthenticationInput
 * element per credential found in the session's global properties. A non-empty barcode string and
 * a non-empty PIN string each add one input with a fixed type. The generic authenticationInputData
 * and authenticationInputType properties may each be a String or a String[], and the shape of the
 * two decides how many inputs are added and how data is paired with types. Every input uses the
 * fixed format type "Text". Inputs appear in the message in the order barcode, PIN, then the
 * generic ones. A NCIPException is thrown if no credential source is given, or if a generic input
 * lacks a type or has a mismatched count of types.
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
 * Manages a NCIP Service and provide specific information for NCIP protocol.
 * Builds the AuthenticateUser message.
 */
public class NCIPServiceAuthenticateUser extends NCIPService {
    /**
     * The list of properties names for this service
     */
    private static String[] propertiesNamesList = new String[]{};

    /**
     * The constructor for this object
     *
     * @param ncipSession
     */
    public NCIPServiceAuthenticateUser(NCIPSession ncipSession) {
        // The session is kept by the base class. It supplies the global properties this service
        // reads.
        super(ncipSession);
    }

    /**
     * Create the xml message for this service.
     *
     * @return NCIPMessage
     */
    public NCIPMessage createMessage() {

        // The header is built first, so its runnable and mandatory-agency checks fail before any
        // authentication property is examined.
        NCIPHeader messageHeader = createInitiationHeader();
        // The order of adds to this list is the order of the AuthenticationInput elements in the
        // resulting message.
        List<NCIPData> messageDataList = new ArrayList<>();

        NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();

        if (!ncipSession.getRunnable()) {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
        }

        // Throws only when all three sources are missing. An empty barcode or PIN string counts as
        // missing, but authenticationInputData is only tested for null.
        if (ncipSession.getGlobalProperty("authenticationInputData") == null &&
            (ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") == null ||
                ((String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() == 0) &&
            (ncipSession.getGlobalProperty("pinAuthenticationInputData") == null ||
                ((String) ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() == 0)) {
            throw new NCIPException(ncipI18NMessage.getMessage(
                "ERROR_NCIP_PARAM_MANDATORY",
                "Authentication Input",
                "AuthenticateUser"));
        }

        // The barcode entry gets the fixed type "Barcode ID". The value must be a String, or the
        // cast fails.
        if (ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") != null && ((String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() > 0) {

            NCIPDataWrapper barcodeIDData = new NCIPDataWrapper("AuthenticationInput");
            NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex(
                "AuthenticationDataFormatType",
                (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                "Text");
            NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex(
                "AuthenticationInputType",
                (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                "Barcode ID");
            NCIPDataSimple userIdentifierValueData = new NCIPDataSimple(
                "AuthenticationInputData",
                (String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));

            barcodeIDData.addDataElement(authenticationFormatTypeData);
            barcodeIDData.addDataElement(authenticationInpuTypeData);
            barcodeIDData.addDataElement(userIdentifierValueData);

            messageDataList.add(barcodeIDData);
        }

        // This test is independent of the barcode one. For example, barcode "123" and PIN "9999"
        // together give two AuthenticationInput elements, barcode first.
        if (ncipSession.getGlobalProperty("pinAuthenticationInputData") != null && ((String) ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() > 0) {

            NCIPDataWrapper pinData = new NCIPDataWrapper("AuthenticationInput");
            NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex(
                "AuthenticationDataFormatType",
                (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                "Text");
            NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex(
                "AuthenticationInputType",
                (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                "PIN");
            NCIPDataSimple userIdentifierValueData = new NCIPDataSimple(
                "AuthenticationInputData",
                (String) ncipSession.getGlobalProperty("pinAuthenticationInputData"));

            pinData.addDataElement(authenticationFormatTypeData);
            pinData.addDataElement(authenticationInpuTypeData);
            pinData.addDataElement(userIdentifierValueData);

            messageDataList.add(pinData);
        }

        // The generic inputs are added after any barcode or PIN entries and do not replace them.
        if (ncipSession.getGlobalProperty("authenticationInputData") != null) {

            // Array data needs a non-null type. That type is then either an array paired by index
            // or a single String shared by every element.
            if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String[]) {
                if (ncipSession.getGlobalProperty("authenticationInputType") == null) {
                    throw new NCIPException(ncipI18NMessage.getMessage(
                        "ERROR_NCIP_PARAM_MANDATORY",
                        "AuthenticationInputData and AuthenticationInputType",
                        "AuthenticateUser"));
                }

                if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]) {
                    // With an array of types, the two arrays must have equal length, or the
                    // pairing by index below would not line up.
                    if (((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length !=
                        ((String[]) ncipSession.getGlobalProperty("authenticationInputType")).length) {
                        throw new NCIPException(ncipI18NMessage.getMessage(
                            "ERROR_NCIP_PARAM_MANDATORY",
                            "AuthenticationInputData and AuthenticationInputType",
                            "AuthenticateUser"));
                    }

                    // Element i of the data is paired with element i of the types. For example,
                    // data {"a","b"} with types {"Barcode ID","PIN"} gives two inputs: "a" as
                    // Barcode ID and "b" as PIN.
                    for (int i = 0; i < ((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {

                        NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                        NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex(
                            "AuthenticationDataFormatType",
                            (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                            "Text");
                        NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex(
                            "AuthenticationInputType",
                            (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                            ((String[]) ncipSession.getGlobalProperty("authenticationInputType"))[i]);
                        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple(
                            "AuthenticationInputData",
                            ((String[]) ncipSession.getGlobalProperty("authenticationInputData"))[i]);

                        authData.addDataElement(authenticationFormatTypeData);
                        authData.addDataElement(authenticationInpuTypeData);
                        authData.addDataElement(userIdentifierValueData);

                        messageDataList.add(authData);
                    }
                } else if (ncipSession.getGlobalProperty("authenticationInputType")instanceof String) {
                    // A single type string is applied to every data element. For example, data
                    // {"111","222"} with type "PIN" gives two inputs, both typed PIN.
                    for (int i = 0; i < ((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {

                        NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                        NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex(
                            "AuthenticationDataFormatType",
                            (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                            "Text");
                        NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex(
                            "AuthenticationInputType",
                            (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                            (String) ncipSession.getGlobalProperty("authenticationInputType"));
                        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple(
                            "AuthenticationInputData",
                            ((String[]) ncipSession.getGlobalProperty("authenticationInputData"))[i]);

                        authData.addDataElement(authenticationFormatTypeData);
                        authData.addDataElement(authenticationInpuTypeData);
                        authData.addDataElement(userIdentifierValueData);

                        messageDataList.add(authData);
                    }
                }
            } else if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String) {
                // A single data string also needs a type, just as the array form does.
                if (ncipSession.getGlobalProperty("authenticationInputType") == null) {
                    throw new NCIPException(ncipI18NMessage.getMessage(
                        "ERROR_NCIP_PARAM_MANDATORY",
                        "AuthenticationInputData and AuthenticationInputType",
                        "AuthenticateUser"));
                }

                // Only the first element of the type array is used. The array must have at least
                // one element, and any further elements are ignored.
                if (ncipSession.getGlobalProperty("authenticationInputType")instanceof String[]) {

                    NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                    NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex(
                        "AuthenticationDataFormatType",
                        (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                        "Text");
                    NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex(
                        "AuthenticationInputType",
                        (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                        ((String[]) ncipSession.getGlobalProperty("authenticationInputType"))[0]);
                    NCIPDataSimple userIdentifierValueData = new NCIPDataSimple(
                        "AuthenticationInputData",
                        (String) ncipSession.getGlobalProperty("authenticationInputData"));

                    authData.addDataElement(authenticationFormatTypeData);
                    authData.addDataElement(authenticationInpuTypeData);
                    authData.addDataElement(userIdentifierValueData);

                    messageDataList.add(authData);

                } else {
                    // In this branch the type is cast to String, so it must be a String. Any other
                    // non-null type fails with a ClassCastException.
                    NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                    NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex(
                        "AuthenticationDataFormatType",
                        (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                        "Text");
                    NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex(
                        "AuthenticationInputType",
                        (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                        (String) ncipSession.getGlobalProperty("authenticationInputType"));
                    NCIPDataSimple userIdentifierValueData = new NCIPDataSimple(
                        "AuthenticationInputData",
                        (String) ncipSession.getGlobalProperty("authenticationInputData"));

                    authData.addDataElement(authenticationFormatTypeData);
                    authData.addDataElement(authenticationInpuTypeData);
                    authData.addDataElement(userIdentifierValueData);

                    messageDataList.add(authData);
                }
            }
        }

        // For example, barcode "123" plus a single generic input gives a message with the header
        // and a two-element body.
        return new NCIPMessage("NCIPMessage", "AuthenticateUser", messageHeader, messageDataList);
    }

    /**
     * Returns the shared static array itself, which has zero elements.
     */
    public static String[] getPropertiesNamesList() {
        return propertiesNamesList;
    }
}
