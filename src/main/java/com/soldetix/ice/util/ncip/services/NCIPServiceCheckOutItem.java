/*
 * Builds an NCIP CheckOutItem request from two sources: per-request properties read through
 * getProperty under the key constants below, and session-wide global properties such as scheme
 * names and user credentials. createMessage fills the initiation header, then appends body
 * elements in a fixed sequence: user identification, the mandatory item id, an optional fee, use
 * restrictions, shipping information, resource-desired flag, element types and desired due date.
 * Invalid or conflicting combinations stop the build with an NCIPException carrying a localized
 * message from the session's NCIPI18N. getPropertiesNamesList exposes the accepted per-request
 * keys.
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
 * Relies on the inherited ncipSession, getProperty and createInitiationHeader; each call to
 * createMessage reads the current property values afresh and builds a new message.
 */
public class NCIPServiceCheckOutItem extends NCIPService {

    /**
     * Property keys, not element names; callers must use these exact strings, and the spellings
     * differ in case, e.g. "uniqueItemIdIdentifierValue" versus "uniqueItemIDAgencyIDValue".
     */
    public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
    public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
    public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
    public static final String CURRENCY_CODE_VALUE = "currencyCodeValue";
    public static final String MONETARY_VALUE = "monetaryValue";
    public static final String ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE = "acknowledgedItemUseRestrictionType";
    public static final String PHYSICAL_ADDRESS_TYPE = "physicalAddressType";
    public static final String ELECTRONIC_ADDRESS_DATA = "electronicAddressData";
    public static final String ELECTRONIC_ADDRESS_TYPE_VALUE = "electronicAddressTypeValue";
    public static final String DISTRICT = "district";
    public static final String POST_OFFICE_BOX = "postOfficeBox";
    public static final String STREET = "street";
    public static final String LINE1 = "line1";
    public static final String SHIPPING_INSTRUCTIONS ="shippingInstructions";
    public static final String SHIPPING_NOTE ="shippingNote";
    public static final String UNSTRUCTURED_ADDRESS_DATA ="unstructuredAddressData";
    public static final String UNSTRUCTURED_ADDRESS_TYPE ="unstructuredAddressType";
    public static final String REGION ="region";
    public static final String POSTAL_CODE ="postalCode";
    public static final String LOCATION_WITHIN_BUILDING ="locationWithinBuilding";
    public static final String LOCALITY ="locality";
    public static final String LINE2 ="line2";
    public static final String HOUSE_NAME ="houseName";
    public static final String COUNTRY ="country";
    public static final String CARE_OF ="careOf";
    public static final String RESOURCE_DESIRED ="resourceDesired";
    public static final String DESIRED_DATE_DUE ="desiredDateDue";
    public static final String ITEM_ELEMENT_TYPE ="itemElementType";
    public static final String USER_ELEMENT_TYPE ="userElementType";

    /**
     * Holds all 29 key constants in declaration order; this is the list handed out by
     * getPropertiesNamesList.
     */
    private static String propertiesNamesList[] = {
                    MANDATED_ACTION_DATE_EVENT,
                    UNIQUE_ITEM_ID_AGENCY_ID_VALUE,
                    UNIQUE_ITEM_ID_IDENTIFIER_VALUE,
                    CURRENCY_CODE_VALUE,
                    MONETARY_VALUE,
                    ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE,
                    PHYSICAL_ADDRESS_TYPE,
                    ELECTRONIC_ADDRESS_DATA,
                    ELECTRONIC_ADDRESS_TYPE_VALUE,
                    DISTRICT,
                    POST_OFFICE_BOX,
                    STREET,
                    LINE1,
                    SHIPPING_INSTRUCTIONS,
                    SHIPPING_NOTE,
                    UNSTRUCTURED_ADDRESS_DATA,
                    UNSTRUCTURED_ADDRESS_TYPE,
                    REGION,
                    POSTAL_CODE,
                    LOCATION_WITHIN_BUILDING,
                    LOCALITY,
                    LINE2,
                    HOUSE_NAME,
                    COUNTRY,
                    CARE_OF,
                    RESOURCE_DESIRED,
                    DESIRED_DATE_DUE,
                    ITEM_ELEMENT_TYPE,
                    USER_ELEMENT_TYPE
    };

    /**
     * The session passed up here is what later supplies global properties, the runnable flag and
     * the localized error messages.
     */
    public NCIPServiceCheckOutItem(NCIPSession ncipSession) {
        super(ncipSession);
    }

    /**
     * Throws NCIPException if the session is stopped, a mandatory value is missing or mutually
     * exclusive values are both set. No partial message is returned in those cases.
     */
    public NCIPMessage createMessage() {
        // The header is created before the runnable check, so it is built even when the method
        // then throws.
        NCIPHeader messageHeader = createInitiationHeader();
        List<NCIPData> messageData = new ArrayList<NCIPData>();
        NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
        // Stops the build before any body element is created when the session's runnable flag is
        // false.
        if(!ncipSession.getRunnable()) throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));

        // MandatedAction goes into the header rather than the body, and the value is cast to
        // String, so it must be stored as a String.
        if(getProperty(MANDATED_ACTION_DATE_EVENT) != null) {
            NCIPDataWrapper mandatedActionData = new NCIPDataWrapper("MandatedAction");
            NCIPDataSimple dateEventOccuredData = new NCIPDataSimple("DateEventOccurred",(String)getProperty(MANDATED_ACTION_DATE_EVENT));
            mandatedActionData.addDataElement(dateEventOccuredData);
            messageHeader.addData(mandatedActionData);
        }

        // A non-null, non-empty unique user id takes precedence; when it is present, none of the
        // barcode, PIN or generic authentication inputs below are sent, even if they are set.
        if((ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") != null)&&
           (((String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length() > 0))
        {
           NCIPDataWrapper uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");
           // The agency element takes its scheme from "schemeUniqueUserIDIdentifier" and its value
           // from "uniqueUserIDAgencyIDValue"; neither is checked for null here. It is added
           // before the identifier value.
           NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId",(String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"),
                                                                    (String)ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));
           NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue",
                                                                       (String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));
           uniqueUserIDData.addDataElement(uniqueAgencyIdData);
           uniqueUserIDData.addDataElement(userIdentifierValueData);
           messageData.add(uniqueUserIDData);
        } else {
           // A barcode credential is sent only when its global value is non-null and non-empty; it
           // becomes one AuthenticationInput with format "Text" and type "Barcode ID".
           if((ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") != null)&&
              (((String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() > 0))
           {
               NCIPDataWrapper barcodeIDData = new NCIPDataWrapper("AuthenticationInput");
               NCIPDataComplex authenticationFormatTypeData =new NCIPDataComplex("AuthenticationDataFormatType",
                                                                                 (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                                                                                  "Text");
               NCIPDataComplex authenticationInpuTypeData =new NCIPDataComplex("AuthenticationInputType",
                                                                                 (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                                                                                  "Barcode ID");
               NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                                                                           (String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));
               barcodeIDData.addDataElement(authenticationFormatTypeData);
               barcodeIDData.addDataElement(authenticationInpuTypeData);
               barcodeIDData.addDataElement(userIdentifierValueData);
               messageData.add(barcodeIDData);
            }

            // Independent of the barcode check, so both can be sent: a barcode "123" and a PIN
            // "9999" give two AuthenticationInput elements, barcode first, then PIN.
            if((ncipSession.getGlobalProperty("pinAuthenticationInputData") != null)&&
               (((String)ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() > 0))
            {
               NCIPDataWrapper pinData = new NCIPDataWrapper("AuthenticationInput");
               NCIPDataComplex authenticationFormatTypeData =new NCIPDataComplex("AuthenticationDataFormatType",
                                                                                 (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                                                                                  "Text");
               NCIPDataComplex authenticationInpuTypeData =new NCIPDataComplex("AuthenticationInputType",
                                                                                (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                                                                                "PIN");
              NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                                                                          (String)ncipSession.getGlobalProperty("pinAuthenticationInputData"));
              pinData.addDataElement(authenticationFormatTypeData);
              pinData.addDataElement(authenticationInpuTypeData);
              pinData.addDataElement(userIdentifierValueData);
              messageData.add(pinData);
            }

            // The generic authentication input is also independent of barcode and PIN and is
            // appended after them. Only null is tested here, so an empty string is still sent,
            // unlike the barcode and PIN values.
            if(ncipSession.getGlobalProperty("authenticationInputData") != null) {
                // The data may be a String or a String[], and the type may likewise be either;
                // each of the four pairings is handled separately below.
                if(ncipSession.getGlobalProperty("authenticationInputData") instanceof String[]) {
                    // A type is mandatory whenever data is given; the error message names the
                    // AuthenticateUser service even though this builds CheckOutItem.
                    if(ncipSession.getGlobalProperty("authenticationInputType")  == null) {
                        throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY","AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
                    }
                    if(ncipSession.getGlobalProperty("authenticationInputType")  instanceof String[]) {
                       // Data and types are paired by index, so both arrays must be the same
                       // length: two data values with only one type throws instead of guessing.
                       if(((String[])ncipSession.getGlobalProperty("authenticationInputData")).length !=
                             ((String[])ncipSession.getGlobalProperty("authenticationInputType")).length) {
                            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY","AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
                       } else {
                           // Each index yields one AuthenticationInput; data {"123","9999"} with
                           // types {"Barcode ID","PIN"} gives the pairs (Barcode ID,123) and
                           // (PIN,9999) in array order.
                           for(int i=0; i<((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {
                              NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                              NCIPDataComplex authenticationFormatTypeData =new NCIPDataComplex("AuthenticationDataFormatType",
                                                                                  (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                                                                                   "Text");
                                    NCIPDataComplex authenticationInpuTypeData =new NCIPDataComplex("AuthenticationInputType",
                                                                                    (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                                                                                    ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[i]);
                               NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                                                                                           ((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
                               authData.addDataElement(authenticationFormatTypeData);
                               authData.addDataElement(authenticationInpuTypeData);
                               authData.addDataElement(userIdentifierValueData);
                               messageData.add(authData);
                            }
                       }
                    } else if(ncipSession.getGlobalProperty("authenticationInputType") instanceof String) {
                        // An empty data array runs the loop zero times and adds no
                        // AuthenticationInput.
                        for(int i=0; i<((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {
                            NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                            NCIPDataComplex authenticationFormatTypeData =new NCIPDataComplex("AuthenticationDataFormatType",
                                                                                      (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                                                                                      "Text");
                            NCIPDataComplex authenticationInpuTypeData =new NCIPDataComplex("AuthenticationInputType",
                                                                                            (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                                                                                            (String)ncipSession.getGlobalProperty("authenticationInputType"));
                            NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                                                                                        ((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
                            authData.addDataElement(authenticationFormatTypeData);
                            authData.addDataElement(authenticationInpuTypeData);
                            authData.addDataElement(userIdentifierValueData);
                            messageData.add(authData);
                        }
                    }
                } else if(ncipSession.getGlobalProperty("authenticationInputData") instanceof String) {
                    if(ncipSession.getGlobalProperty("authenticationInputType")  == null) {
                        throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY","AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
                    }
                    // Only element 0 of a type array is used here, so the array must have at least
                    // one entry; the rest are ignored.
                    if(ncipSession.getGlobalProperty("authenticationInputType")  instanceof String[]) {
                        NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                        NCIPDataComplex authenticationFormatTypeData =new NCIPDataComplex("AuthenticationDataFormatType",
                                                                              (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                                                                              "Text");
                        NCIPDataComplex authenticationInpuTypeData =new NCIPDataComplex("AuthenticationInputType",
                                                                                        (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                                                                                        ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[0]);
                        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                                                                                    (String)ncipSession.getGlobalProperty("authenticationInputData"));
                        authData.addDataElement(authenticationFormatTypeData);
                        authData.addDataElement(authenticationInpuTypeData);
                        authData.addDataElement(userIdentifierValueData);
                        messageData.add(authData);

                    } else {
                        NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                        NCIPDataComplex authenticationFormatTypeData =new NCIPDataComplex("AuthenticationDataFormatType",
                                                                              (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                                                                              "Text");
                        NCIPDataComplex authenticationInpuTypeData =new NCIPDataComplex("AuthenticationInputType",
                                                                                        (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
                                                                                        (String)ncipSession.getGlobalProperty("authenticationInputType"));
                        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
                                                                                    (String)ncipSession.getGlobalProperty("authenticationInputData"));
                        authData.addDataElement(authenticationFormatTypeData);
                        authData.addDataElement(authenticationInpuTypeData);
                        authData.addDataElement(userIdentifierValueData);
                        messageData.add(authData);
                    }
                }
            }
        }

        // The item id is the only mandatory per-request value; it is checked after user
        // identification, so authentication errors are reported first. Only null is rejected.
        if(getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) == null) {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY","UniqueItemId\\ItemIdentifierValue","CheckOutItem"));
        }

        // The item's UniqueAgencyId is added before ItemIdentifierValue; its agency value comes
        // from a per-request property and may be null.
        NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");
        NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue",(String)getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
        NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId",(String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"),
                                                                 (String)getProperty(UNIQUE_ITEM_ID_AGENCY_ID_VALUE));
        uniqueItemIdData.addDataElement(itemUniqueAgencyId);
        uniqueItemIdData.addDataElement(itemIdentifierValueData);
        messageData.add(uniqueItemIdData);

        // Currency and amount must be given together. Currency alone fails here, amount alone
        // fails in the else branch, and with neither no fee element is sent.
        if(getProperty(CURRENCY_CODE_VALUE) != null) {
           if(getProperty(MONETARY_VALUE) == null) {
               throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY","MonetaryValue and CurrencyCode","CheckOutItem"));
           }
           // MonetaryValue is added before CurrencyCode inside AcknowledgedFeeAmount, and both
           // values are cast to String.
           NCIPDataWrapper acknowledgedFeeAmountData = new NCIPDataWrapper("AcknowledgedFeeAmount");
           NCIPDataSimple monetaryValueData = new NCIPDataSimple("MonetaryValue",(String)getProperty(MONETARY_VALUE));
           NCIPDataComplex currencyCodeValue = new NCIPDataComplex("CurrencyCode",(String)ncipSession.getGlobalProperty("schemeCurrencyCode"),
                                                                   (String)getProperty(CURRENCY_CODE_VALUE));
           acknowledgedFeeAmountData.addDataElement(monetaryValueData);
           acknowledgedFeeAmountData.addDataElement(currencyCodeValue);
           messageData.add(acknowledgedFeeAmountData);
        } else if(getProperty(MONETARY_VALUE) != null) {
           throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY","AcknowledgedFeeAmount\\ MonetaryValue and CurrencyCode","CheckOutItem"));
        }

        // A String array yields one restriction element per entry, all sharing one scheme; an
        // empty array yields none. A single String yields exactly one.
        if(getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) != null) {
           if(getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) instanceof String[]) {
              for(int i=0; i<((String[])getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE)).length; i++) {
                 NCIPDataComplex acknowledgedItemUseRestrictionTypeData = new NCIPDataComplex("AcknowledgedItemUseRestrictionType",
                                                                                              (String)ncipSession.getGlobalProperty("schemeAcknowledgedItemUseRestrictionType"),
                                                                                              ((String[])getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE))[i]);
                 messageData.add(acknowledgedItemUseRestrictionTypeData);
              }
           } else if(getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) instanceof String) {
              NCIPDataComplex acknowledgedItemUseRestrictionTypeData = new NCIPDataComplex("AcknowledgedItemUseRestrictionType",
                                                            (String)ncipSession.getGlobalProperty("schemeAcknowledgedItemUseRestrictionType"),
                                                            (String)getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE));
              messageData.add(acknowledgedItemUseRestrictionTypeData);
           }
        }

        // ShippingInformation may carry a physical or an electronic address, never both; setting
        // both aborts the build. The address-data value must be a String for the cast to succeed.
        if(getProperty(PHYSICAL_ADDRESS_TYPE) != null&&(String)getProperty(ELECTRONIC_ADDRESS_DATA) != null) {
           throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE","StructuredAddress or ElectronicAddress in ShippingInformation","CheckOutItem"));
        }

        // Shipping information is built only when an address is set; instructions or a note alone
        // are silently not sent.
        if(getProperty(PHYSICAL_ADDRESS_TYPE) != null||(String)getProperty(ELECTRONIC_ADDRESS_DATA) != null) {
           NCIPDataWrapper shippingInformationData = new NCIPDataWrapper("ShippingInformation");
           // Instructions, then note, then the chosen address are added in that order.
           if(getProperty(SHIPPING_INSTRUCTIONS) != null) {
               NCIPDataSimple shippingInstructionsData = new NCIPDataSimple("ShippingInstructions",(String)getProperty(SHIPPING_INSTRUCTIONS));
               shippingInformationData.addDataElement(shippingInstructionsData);
           }
           if(getProperty(SHIPPING_NOTE) != null) {
               NCIPDataSimple shippingNoteData = new NCIPDataSimple("ShippingNote",(String)getProperty(SHIPPING_NOTE));
               shippingInformationData.addDataElement(shippingNoteData);
           }
           // The electronic address type value is not checked, so it may be null while the address
           // data is sent.
           if(getProperty(ELECTRONIC_ADDRESS_DATA) != null) {
               NCIPDataWrapper electronicAddressData = new NCIPDataWrapper("ElectronicAddress");
               NCIPDataComplex electronicAddressTypeData = new NCIPDataComplex("ElectronicAddressType",
                                                                               (String)ncipSession.getGlobalProperty("schemeElectronicAddressType"),
                                                                               (String)getProperty(ELECTRONIC_ADDRESS_TYPE_VALUE));
               NCIPDataSimple electronicAddressDataData = new NCIPDataSimple("ElectronicAddressData",(String)getProperty(ELECTRONIC_ADDRESS_DATA));
               electronicAddressData.addDataElement(electronicAddressTypeData);
               electronicAddressData.addDataElement(electronicAddressDataData);
               shippingInformationData.addDataElement(electronicAddressData);
           }
           if(getProperty(PHYSICAL_ADDRESS_TYPE) != null) {
              // Line1 excludes District, PostOfficeBox and Street: setting Street and Line1
              // together throws.
              if((getProperty(DISTRICT) != null||(String)getProperty(POST_OFFICE_BOX) != null||(String)getProperty(STREET) != null)&&(String)getProperty(LINE1) != null) {
                 throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE","Line1 or District or PostOfficeBox or Street in StructuredAddress","CheckOutItem"));
              }
              // Unstructured address data excludes all four structured key fields; for example
              // Street plus unstructured data throws. Line2, Locality and the other optional
              // fields do not count for this check.
              if(getProperty(UNSTRUCTURED_ADDRESS_DATA) != null&&(getProperty(DISTRICT) != null||(String)getProperty(POST_OFFICE_BOX) != null||(String)getProperty(STREET) != null||(String)getProperty(LINE1) != null)) {
                 throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE","Line1 or District or PostOfficeBox or Street or UnstructuredAddressData in StructuredAddress","CheckOutItem"));
              }
              NCIPDataWrapper physicalAddressData = new NCIPDataWrapper("PhysicalAddress");

              // PhysicalAddressType is always the first child of PhysicalAddress; its value is the
              // property that triggered this branch.
              NCIPDataComplex physicalAddressTypeData = new NCIPDataComplex("PhysicalAddressType",
                                                                            (String)ncipSession.getGlobalProperty("schemePhysicalAddressType"),
                                                                            (String)getProperty(PHYSICAL_ADDRESS_TYPE));
              physicalAddressData.addDataElement(physicalAddressTypeData);

              // At most one of the unstructured and structured blocks can reach this point,
              // because the two checks above reject both together.
              if(getProperty(UNSTRUCTURED_ADDRESS_DATA) != null) {
                  NCIPDataWrapper unstructuredAddressData = new NCIPDataWrapper("UnstructuredAddress");
                  NCIPDataComplex unstructuredAddressTypeData = new NCIPDataComplex("UnstructuredAddressType",
                                                                                    (String)ncipSession.getGlobalProperty("schemeUnstructuredAddressType"),
                                                                                    (String)getProperty(UNSTRUCTURED_ADDRESS_TYPE));
                  NCIPDataSimple unstructuredAddressDataData = new NCIPDataSimple("UnstructuredAddressData", (String)getProperty(UNSTRUCTURED_ADDRESS_DATA));
                  unstructuredAddressData.addDataElement(unstructuredAddressTypeData);
                  unstructuredAddressData.addDataElement(unstructuredAddressDataData);
                  physicalAddressData.addDataElement(unstructuredAddressData);
              }

              // StructuredAddress is created only when one of the four key fields is set; optional
              // fields like Country or Locality given alone are not sent. With only a type and
              // Country, PhysicalAddress contains just its type.
              if(getProperty(DISTRICT) != null||(String)getProperty(POST_OFFICE_BOX) != null||(String)getProperty(STREET) != null||(String)getProperty(LINE1) != null) {
                  NCIPDataWrapper structuredAddressData = new NCIPDataWrapper("StructuredAddress");
                  // Each optional field is added only if present, in this fixed order from
                  // LocationWithinBuilding down to CareOf; all values are cast to String.
                  if(getProperty(LOCATION_WITHIN_BUILDING) != null) {
                     NCIPDataSimple locationWithinBuildingData = new NCIPDataSimple("LocationWithinBuilding",(String)getProperty(LOCATION_WITHIN_BUILDING));
                     structuredAddressData.addDataElement(locationWithinBuildingData);
                  }
                  if(getProperty(HOUSE_NAME) != null) {
                     NCIPDataSimple houseNameData = new NCIPDataSimple("HouseName",(String)getProperty(HOUSE_NAME));
                     structuredAddressData.addDataElement(houseNameData);
                  }
                  if(getProperty(DISTRICT) != null) {
                     NCIPDataSimple districtData = new NCIPDataSimple("District",(String)getProperty(DISTRICT));
                     structuredAddressData.addDataElement(districtData);
                  }
                  if(getProperty(POST_OFFICE_BOX) != null) {
                      NCIPDataSimple postOfficeBox = new NCIPDataSimple("PostOfficeBox",(String)getProperty(POST_OFFICE_BOX));
                      structuredAddressData.addDataElement(postOfficeBox);
                  }
                  if(getProperty(STREET) != null) {
                      NCIPDataSimple streetBoxData = new NCIPDataSimple("Street",(String)getProperty(STREET));
                      structuredAddressData.addDataElement(streetBoxData);
                  }
                  if(getProperty(LINE1) != null) {
                      NCIPDataSimple line1Data = new NCIPDataSimple("Line1",(String)getProperty(LINE1));
                      structuredAddressData.addDataElement(line1Data);
                  }
                  if(getProperty(LINE2) != null) {
                     NCIPDataSimple line2Data = new NCIPDataSimple("Line2",(String)getProperty(LINE2));
                     structuredAddressData.addDataElement(line2Data);
                  }
                  if(getProperty(LOCALITY) != null) {
                      NCIPDataSimple localityData = new NCIPDataSimple("Locality",(String)getProperty(LOCALITY));
                      structuredAddressData.addDataElement(localityData);
                  }
                  if(getProperty(REGION) != null) {
                      NCIPDataSimple regionData = new NCIPDataSimple("Region",(String)getProperty(REGION));
                      structuredAddressData.addDataElement(regionData);
                  }
                  if(getProperty(COUNTRY) != null) {
                      NCIPDataSimple countryData = new NCIPDataSimple("Country",(String)getProperty(COUNTRY));
                      structuredAddressData.addDataElement(countryData);
                  }
                  if(getProperty(POSTAL_CODE) != null) {
                      NCIPDataSimple postalCode = new NCIPDataSimple("PostalCode",(String)getProperty(POSTAL_CODE));
                      structuredAddressData.addDataElement(postalCode);
                  }
                  if(getProperty(CARE_OF) != null) {
                      NCIPDataSimple careOf = new NCIPDataSimple("CareOf",(String)getProperty(CARE_OF));
                      structuredAddressData.addDataElement(careOf);
                  }
                  // The structured block is attached only after all its fields, so an empty
                  // StructuredAddress is never produced.
                  physicalAddressData.addDataElement(structuredAddressData);
              }
              shippingInformationData.addDataElement(physicalAddressData);
           }
           // The finished shipping block is appended after fee and restriction elements and before
           // the resource and element-type ones.
           messageData.add(shippingInformationData);
        }

        // Only the presence of this property matters; its value is ignored and the element is
        // created with a null value.
        if(getProperty(RESOURCE_DESIRED) !=null) {
           NCIPDataSimple resourceDesiredData = new NCIPDataSimple("ResourceDesired",null);
           messageData.add(resourceDesiredData);
        }

        // Same rule as restriction types: an array gives one element per entry sharing one scheme,
        // a String gives one, an empty array gives none.
        if(getProperty(ITEM_ELEMENT_TYPE) != null) {
           if(getProperty(ITEM_ELEMENT_TYPE) instanceof String[]) {
              for(int i=0; i<((String[])getProperty(ITEM_ELEMENT_TYPE)).length; i++) {
                  NCIPDataComplex itemElementTypeData = new NCIPDataComplex("ItemElementType",
                                                                            (String)ncipSession.getGlobalProperty("schemeItemElementType"),
                                                                            ((String[])getProperty(ITEM_ELEMENT_TYPE))[i]);
                  messageData.add(itemElementTypeData);
              }
          } else if(getProperty(ITEM_ELEMENT_TYPE) instanceof String) {
              NCIPDataComplex itemElementTypeData = new NCIPDataComplex("ItemElementType",
                                                                         (String)ncipSession.getGlobalProperty("schemeItemElementType"),
                                                                         (String)getProperty(ITEM_ELEMENT_TYPE));
              messageData.add(itemElementTypeData);
          }
        }

        // Handles user element types exactly as item element types above, with a separate global
        // scheme.
        if(getProperty(USER_ELEMENT_TYPE) != null) {
           if(getProperty(USER_ELEMENT_TYPE) instanceof String[]) {
              for(int i=0; i<((String[])getProperty(USER_ELEMENT_TYPE)).length; i++) {
                  NCIPDataComplex userElementTypeData = new NCIPDataComplex("UserElementType",
                                                                            (String)ncipSession.getGlobalProperty("schemeUserElementType"),
                                                                            ((String[])getProperty(USER_ELEMENT_TYPE))[i]);
                  messageData.add(userElementTypeData);
              }
          } else if(getProperty(USER_ELEMENT_TYPE) instanceof String) {
              NCIPDataComplex userElementTypeData = new NCIPDataComplex("UserElementType",
                                                                         (String)ncipSession.getGlobalProperty("schemeUserElementType"),
                                                                         (String)getProperty(USER_ELEMENT_TYPE));
              messageData.add(userElementTypeData);
           }
        }

        // DesiredDateDue is appended last and passed through as a String without parsing.
        if(getProperty(DESIRED_DATE_DUE) !=null) {
           NCIPDataSimple desiredDateDueData = new NCIPDataSimple("DesiredDateDue",(String)getProperty(DESIRED_DATE_DUE));
           messageData.add(desiredDateDueData);
        }

        // The message is tagged with the service name "CheckOutItem"; the header carries the
        // optional MandatedAction, and the body carries elements in the order appended above.
        return new NCIPMessage("NCIPMessage", "CheckOutItem", messageHeader, messageData);
     }

     /**
      * Static, so callers can learn the accepted keys without a session or service instance.
      */
     static public String[] getPropertiesNamesList() {
        return propertiesNamesList;
     }
}
