/*
 * Builds the request message for an NCIP CreateUser operation from two sources: per-request
 * properties read with getProperty under the key constants declared here, and session-wide global
 * properties that supply identifiers, authentication inputs and the scheme attached to each coded
 * value. createMessage first creates the initiation header and throws NCIPException if the session
 * is not runnable. It then appends elements to one list in a fixed order: mandated action, user
 * identification, visible user id, name information, address, birth date, language, privilege and
 * block or trap. Optional groups appear only when their required keys are non-null, and name
 * information is mandatory. The header and the finished list are wrapped in an NCIPMessage tagged
 * "requestedOperationCreateUser".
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
 * Each call to createMessage builds a fresh element list from whatever getProperty and the session
 * return at that moment, so the class carries no per-call state of its own apart from the static
 * key list.
 */
public class NCIPServiceCreateUser extends NCIPService {
 
    /**
     * Holds each of the 48 request property keys declared below, in their declaration order. The
     * forward references work because every key is a static final String initialised with a
     * literal, which is a compile-time constant that Java inlines, so the array holds the strings
     * rather than nulls. A new key needs both a constant and an entry here, or
     * getPropertiesNamesList will not report it.
     */
    private static String[] propertiesNamesList = new String[]{
        NCIPServiceCreateUser.MANDATED_ACTION_DATE_EVENT, 
        NCIPServiceCreateUser.VISIBLE_USER_ID_AGENCY_ID, 
        NCIPServiceCreateUser.VISIBLE_USER_IDENTIFIER_TYPE,
        NCIPServiceCreateUser.VISIBLE_USER_IDENTIFIER, 
        NCIPServiceCreateUser.NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME, 
        NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME,
        NCIPServiceCreateUser.NAME_INFORMATION_ORGANIZATION_NAME,
        NCIPServiceCreateUser.NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE,
        NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_PREFIX, 
        NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_GIVEN_NAME,
        NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_INITIALS, 
        NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SUFFIX,
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ROLE_TYPE, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_VALID_FROM_DATE, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_VALID_TO_DATE,          
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_TYPE, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_DATA, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCATION_WITHIN_BUILDING, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_HOUSE_NAME, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE2, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCALITY, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_REGION, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_COUNTRY, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTAL_CODE, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_CARE_OF, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_TYPE, 
        NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_DATA, 
        NCIPServiceCreateUser.DATE_OF_BIRTH,
        NCIPServiceCreateUser.USER_LANGUAGE,
        NCIPServiceCreateUser.USER_PRIVILEGE_AGENCY_ID,
        NCIPServiceCreateUser.USER_PRIVILEGE_AGENCY_USER_PRIVILEGE_TYPE,
        NCIPServiceCreateUser.USER_PRIVILEGE_VALID_FROM_DATE,
        NCIPServiceCreateUser.USER_PRIVILEGE_VALID_TO_DATE,
        NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_AMOUNT_CURRENCY_CODE,
        NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_AMOUNT_MONETARY_VALUE,
        NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_PAYMENT_METHOD_TYPE,
        NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_STATUS_TYPE,
        NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_STATUS_DATE_OF_USER_PRIVILEGE_STATUS,
        NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_DESCRIPTION,
        NCIPServiceCreateUser.BLOCK_OR_TRAP_UNIQUE_AGENCY_ID,
        NCIPServiceCreateUser.BLOCK_OR_TRAP_BLOCK_OR_TRAP_TYPE,
        NCIPServiceCreateUser.BLOCK_OR_TRAP_VALID_FROM_DATE,
        NCIPServiceCreateUser.BLOCK_OR_TRAP_VALID_TO_DATE};
    
    /**
     * Keys passed to getProperty. The string values, not the constant names, are what is looked
     * up, and they do not always mirror the names: NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE is
     * "nameInformationOrganizationNameType", and the privilege agency, type, date and fee keys
     * start with "userUserPrivilege" while the status and description keys start with
     * "userPrivilege". Set values through these constants rather than retyping the strings.
     */
    public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
    public static final String VISIBLE_USER_ID_AGENCY_ID = "visibleUserIDAgencyID";
    public static final String VISIBLE_USER_IDENTIFIER_TYPE = "visibleUserIdentifierType";
    public static final String VISIBLE_USER_IDENTIFIER = "visibleUserIdentifier";
    public static final String NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME = "nameInformationUnstructuredPersonalUsername";
    public static final String NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME = "nameInformationStructuredPersonalUsernameSurname";
    public static final String NAME_INFORMATION_ORGANIZATION_NAME = "nameInformationOrganizationName";
    public static final String NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE = "nameInformationOrganizationNameType";
    public static final String NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_PREFIX = "nameInformationStructuredPersonalUsernamePrefix";
    public static final String NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_GIVEN_NAME = "nameInformationStructuredPersonalUsernameGivenName";
    public static final String NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_INITIALS = "nameInformationStructuredPersonalUsernameInitials";
    public static final String NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SUFFIX = "nameInformationStructuredPersonalUsernameSuffix";
    public static final String USER_ADDRESS_INFORMATION_ROLE_TYPE = "userAddressInformationRoleType";
    public static final String USER_ADDRESS_INFORMATION_VALID_FROM_DATE = "userAddressInformationValidFromDate";
    public static final String USER_ADDRESS_INFORMATION_VALID_TO_DATE = "userAddressInformationValidToDate";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE = "userAddressInformationPhAddrPhAddrType";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_TYPE = "userAddressInformationPhAddrPhUnstrAddrType";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_DATA = "userAddressInformationPhAddrPhUnstrAddrData";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT = "userAddressInformationPhAddrPhStrAddrDistrict";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX= "userAddressInformationPhAddrPhStrAddrPostofficebox";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET = "userAddressInformationPhAddrPhStrAddrStreet";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1 = "userAddressInformationPhAddrPhStrAddrLine1";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCATION_WITHIN_BUILDING = "userAddressInformationPhAddrPhStrAddrLocationWithinBuilding";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_HOUSE_NAME = "userAddressInformationPhAddrPhStrAddrHouseName";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE2 = "userAddressInformationPhAddrPhStrAddrLine2";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCALITY = "userAddressInformationPhAddrPhStrAddrLocality";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_REGION = "userAddressInformationPhAddrPhStrAddrRegion";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_COUNTRY = "userAddressInformationPhAddrPhStrAddrCountry";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTAL_CODE = "userAddressInformationPhAddrPhStrAddrPostalCode";
    public static final String USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_CARE_OF = "userAddressInformationPhAddrPhStrAddrCareOf";
    public static final String USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_TYPE = "userAddressInformationElectronicAddressType";
    public static final String USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_DATA = "userAddressInformationElectronicAddressData";
    public static final String DATE_OF_BIRTH = "dateOfBirth";
    public static final String USER_LANGUAGE = "userLanguage";
    public static final String USER_PRIVILEGE_AGENCY_ID = "userUserPrivilegeAgencyID";
    public static final String USER_PRIVILEGE_AGENCY_USER_PRIVILEGE_TYPE = "userUserPrivilegeAgencyUserPrivilegeType";
    public static final String USER_PRIVILEGE_VALID_FROM_DATE = "userUserPrivilegeValidFromDate";
    public static final String USER_PRIVILEGE_VALID_TO_DATE = "userUserPrivilegeValidToDate";
    public static final String USER_PRIVILEGE_UP_FEE_AMOUNT_CURRENCY_CODE = "userUserPrivilegeUpFeeAmountCurrencyCode";
    public static final String USER_PRIVILEGE_UP_FEE_AMOUNT_MONETARY_VALUE = "userUserPrivilegeUpFeeAmountMonetaryValue";
    public static final String USER_PRIVILEGE_UP_FEE_PAYMENT_METHOD_TYPE = "userUserPrivilegeUpFeePaymentMethodType";
    public static final String USER_PRIVILEGE_USER_PRIVILEGE_STATUS_TYPE = "userPrivilegeUserPrivilegeStatusType";
    public static final String USER_PRIVILEGE_USER_PRIVILEGE_STATUS_DATE_OF_USER_PRIVILEGE_STATUS = "userPrivilegeUserPrivilegeStatusDateOfUserPrivilegeStatus";
    public static final String USER_PRIVILEGE_USER_PRIVILEGE_DESCRIPTION = "userPrivilegeUserPrivilegeDescription";
    public static final String BLOCK_OR_TRAP_UNIQUE_AGENCY_ID = "blockOrTrapUniqueAgencyID";
    public static final String BLOCK_OR_TRAP_BLOCK_OR_TRAP_TYPE = "blockOrTrapBlockOrTrapType";
    public static final String BLOCK_OR_TRAP_VALID_FROM_DATE = "blockOrTrapValidFromDate";
    public static final String BLOCK_OR_TRAP_VALID_TO_DATE = "blockOrTrapValidToDate";
    
    /**
     * Hands the session to NCIPService; createMessage later reads the runnable flag, the NCIPI18N
     * messages and every global property through ncipSession.
     */
    public NCIPServiceCreateUser(NCIPSession ncipSession) {
        super(ncipSession);
    }
    
    /**
     * Every value read is cast to String, or to String[] for the two generic authentication keys,
     * so a property stored as another type makes the cast throw ClassCastException rather than
     * being skipped. Request properties are tested only with != null; just the three global
     * identifiers below are also tested for non-empty text, so an empty request value, if
     * getProperty returns one, still yields an element with empty content. Throws NCIPException
     * when the session is stopped, when no usable name is given, or when generic authentication
     * inputs lack a matching type.
     */
    public NCIPMessage createMessage(){
        
        // The header is created before the runnable check, so it is built even when the call then
        // fails with ERROR_MODULE_STOPPED.
        NCIPHeader messageHeader = createInitiationHeader();
        
        // Top-level elements in the order they are added; every section below appends here, so
        // moving a section changes the element order of the built message.
        List<NCIPData> messageData = new ArrayList<NCIPData>();
        NCIPMessage message;
        NCIPDataWrapper   mandatedActionData;
        NCIPDataSimple    dateEventOccuredData;
        
        NCIPDataWrapper uniqueUserIDData;
        NCIPDataComplex    uniqueAgencyIdData;
        NCIPDataSimple    userIdentifierValueData;
        
        NCIPDataWrapper barcodeIDData;
        NCIPDataComplex authenticationFormatTypeData;
        NCIPDataComplex authenticationInpuTypeData;
        NCIPDataWrapper pinData;
        
        NCIPDataWrapper visibleUserIDData;
        NCIPDataComplex    visibleUserUniqueAgencyIDData;
        NCIPDataComplex visibleUserIdentifierTypeData;
        NCIPDataSimple visibleUserIdentifierData;
        
        NCIPDataWrapper    nameInformationData;
        // The only local given an initial null: either the unstructured-name branch or the surname
        // branch may create it, and the later null check decides whether NameInformation gets a
        // PersonalNameInformation child at all.
        NCIPDataWrapper    personalNameInformationData = null;
        NCIPDataSimple        unstructuredPersonalUserNameData;
        
        NCIPDataWrapper structuredPersonalUserNameData;
        NCIPDataSimple    surnameData;
        NCIPDataSimple    prefixData;
        NCIPDataSimple    givenNameData;
        NCIPDataSimple    initialsData;
        NCIPDataSimple    suffixData;
        
        NCIPDataWrapper    organizationNameInformationData;
        NCIPDataSimple        organizationNameData;
        NCIPDataComplex    organizationNameTypeData;
        
        NCIPDataWrapper    userAddressInformationData;
        NCIPDataComplex    userAddressRoleTypeData;
        NCIPDataSimple     validFromDateData;
        NCIPDataSimple     validToDateData;
        NCIPDataWrapper    physicalAddressData;
        NCIPDataComplex    physicalAddressTypeData;
        NCIPDataWrapper    unstructuredAddressData;
        NCIPDataComplex    unstructuredAddressTypeData;
        NCIPDataSimple        unstructuredAddressDataData;
        NCIPDataWrapper        structuredAddressData;
        NCIPDataSimple            districtData; 
        NCIPDataSimple             postOfficeBoxData; 
        NCIPDataSimple             streetData; 
        NCIPDataSimple             line1Data; 
        NCIPDataSimple             locationWithinBuildingData; 
        NCIPDataSimple             houseNameData; 
        NCIPDataSimple             line2Data; 
        NCIPDataSimple             localityData; 
        NCIPDataSimple             regionData; 
        NCIPDataSimple             countryData; 
        NCIPDataSimple             postalCodeData; 
        NCIPDataSimple             careOfData;
        NCIPDataWrapper    electronicAddressData;
        NCIPDataComplex       electronicAddressTypeData;
        NCIPDataSimple        electronicAddressDataData;
                
        NCIPDataSimple     dateOfBirthData;
        NCIPDataComplex        userLanguageData;
        
        NCIPDataWrapper        userPrivilegeData;
        NCIPDataComplex           uniqueAgencyIdData2;
        NCIPDataComplex           agencyUserPrivilegeTypeData;
        NCIPDataSimple            validFromDateData2;
        NCIPDataSimple            validToDateData2;
        
        NCIPDataWrapper       userPrivilegeFeeData;
        NCIPDataWrapper          amountData;  
        NCIPDataComplex              currencyCodeData;
        NCIPDataSimple           monetaryValueData;
        NCIPDataComplex          paymentMethodTypeData;
        
        NCIPDataWrapper       userPrivilegeStatusData;
        NCIPDataComplex          userPrivilegeStatusTypeData;
        NCIPDataSimple           dateOfUserPrivilegeStatusData;
        
        NCIPDataSimple        userPrivilegeDescriptionData;
        
        NCIPDataWrapper        blockOrTrapData;
        NCIPDataComplex           blockOrTrapUniqueAgencyIdData;
        NCIPDataComplex           BlockOrTrapTypeData;
        NCIPDataComplex           blockOrTrapValidFromDateData;
        NCIPDataComplex           blockOrTrapValidToDateData;
        
        // Looked up once and used for the text of every NCIPException thrown below.
        NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
        
        // Refuses to build any element while the session reports it is not runnable.
        if (!ncipSession.getRunnable()){
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
        }
        
        // MandatedAction carries only DateEventOccurred, copied as given; no date format is
        // checked here.
        if (getProperty(NCIPServiceCreateUser.MANDATED_ACTION_DATE_EVENT) != null){
            mandatedActionData        = new NCIPDataWrapper("MandatedAction");
            dateEventOccuredData    = new NCIPDataSimple("DateEventOccurred", (String)getProperty(NCIPServiceCreateUser.MANDATED_ACTION_DATE_EVENT));
            mandatedActionData.addDataElement(dateEventOccuredData);  
            messageData.add(mandatedActionData);
        }
        
        // A non-empty uniqueUserIdIdentifierValue selects identification by UniqueUserId, and the
        // whole else branch is then skipped, so no AuthenticationInput is sent even if barcode,
        // PIN or generic inputs are also set. Null and "" both count as absent. Example: value
        // "U42" together with a PIN yields only UniqueUserId.
        if (ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")!=null && 
            ((String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length() > 0 ){
            
            // uniqueUserIDData
            uniqueUserIDData           = new NCIPDataWrapper("UniqueUserId");
            // The agency id is a coded value whose scheme comes from schemeUniqueUserIDIdentifier
            // and whose text comes from uniqueUserIDAgencyIDValue, both global properties that are
            // not checked for null here.
            uniqueAgencyIdData        = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier") ,(String) ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));
            userIdentifierValueData   = new NCIPDataSimple("UserIdentifierValue",(String) ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));
            
            // Children go in this order: agency id first, then the identifier value.
            uniqueUserIDData.addDataElement(uniqueAgencyIdData);
            uniqueUserIDData.addDataElement(userIdentifierValueData);
            
            messageData.add(uniqueUserIDData); 
        }else{
           // Authentication inputs are sent only when no unique user identifier is configured.
           
           if (ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")!=null && 
               ((String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() > 0){
                                                        
               // Barcode input, sent only when barcodeIDAuthenticationInputData is non-empty. Its
               // format type is always "Text" and its input type always "Barcode ID", each tagged
               // with the scheme from the global properties.
               barcodeIDData   = new NCIPDataWrapper("AuthenticationInput");
               authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType") ,"Text");
               authenticationInpuTypeData   = new NCIPDataComplex("AuthenticationInputType",      (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType") ,"Barcode ID");
               userIdentifierValueData   = new NCIPDataSimple("AuthenticationInputData",(String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));
                       
               barcodeIDData.addDataElement(authenticationFormatTypeData);
               barcodeIDData.addDataElement(authenticationInpuTypeData);
               barcodeIDData.addDataElement(userIdentifierValueData);
               
               // Appended before the PIN input, so with both set the message holds two
               // AuthenticationInput elements, barcode first.
               messageData.add(barcodeIDData);
           }
           
           // pinData
           if (ncipSession.getGlobalProperty("pinAuthenticationInputData")!=null &&
               ((String)ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() > 0){
                                                    
               // Same shape as the barcode input but with input type "PIN"; the wrapper and its
               // children are new objects, so reusing the local variables shares nothing with the
               // barcode element.
               pinData     = new NCIPDataWrapper("AuthenticationInput");
               authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
               authenticationInpuTypeData   = new NCIPDataComplex("AuthenticationInputType",      (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "PIN");
               userIdentifierValueData      = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("pinAuthenticationInputData"));
                       
               pinData.addDataElement(authenticationFormatTypeData);
               pinData.addDataElement(authenticationInpuTypeData);
               pinData.addDataElement(userIdentifierValueData);
               
               messageData.add(pinData);
           }   
           
           // Generic inputs are added after any barcode and PIN inputs, not instead of them.
           // authenticationInputData may be a String[] or a String; any other non-null type
           // matches neither instanceof test and adds nothing, without an error.
           if(ncipSession.getGlobalProperty("authenticationInputData")!=null){
               
               if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String[]){
                   
                   // A data value with no input type at all is rejected with
                   // ERROR_NCIP_PARAM_MANDATORY before any generic input is added.
                   if (ncipSession.getGlobalProperty("authenticationInputType")==null)
                       throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
                         
                   // Parallel arrays: data entry i is paired with type entry i.
                   if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]){
                       
                       // Mismatched lengths throw before any element is added from these arrays.
                       // Example: data {"123","9999"} with type {"Barcode ID"} throws, while type
                       // {"Barcode ID","PIN"} adds two inputs, "123" as Barcode ID then "9999" as
                       // PIN. Two empty arrays pass the check and add nothing.
                       if (((String[])ncipSession.getGlobalProperty("authenticationInputData")).length != ((String[])ncipSession.getGlobalProperty("authenticationInputType")).length)
                           throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
                       
                       // One AuthenticationInput per array slot, appended in array order.
                       for (int i=0; i<((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {
                           
                           // pinData is only a reused variable name here; each iteration creates
                           // its own wrapper, whatever the input type in that slot.
                           pinData     = new NCIPDataWrapper("AuthenticationInput");
                           authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
                           authenticationInpuTypeData   = new NCIPDataComplex("AuthenticationInputType",      (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[i]);
                           userIdentifierValueData      = new NCIPDataSimple("AuthenticationInputData", ((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
                                                   
                           pinData.addDataElement(authenticationFormatTypeData);
                           pinData.addDataElement(authenticationInpuTypeData);
                           pinData.addDataElement(userIdentifierValueData);
                           
                           messageData.add(pinData); 
                       }    
                   }else if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String){
                                        
                       // Reached when the type is a single String, which then applies to every
                       // data entry. Example: data {"a","b"} with type "PIN" adds two PIN inputs.
                       // A type that is neither String nor String[] skips both loops and adds
                       // nothing.
                       for (int i=0; i<((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {
                           
                           pinData     = new NCIPDataWrapper("AuthenticationInput");
                           authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
                           // Same structure as the paired loop above; only the source of the input
                           // type differs.
                           authenticationInpuTypeData   = new NCIPDataComplex("AuthenticationInputType",      (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), (String)ncipSession.getGlobalProperty("authenticationInputType"));
                           userIdentifierValueData      = new NCIPDataSimple("AuthenticationInputData", ((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
                                                   
                           pinData.addDataElement(authenticationFormatTypeData);
                           pinData.addDataElement(authenticationInpuTypeData);
                           pinData.addDataElement(userIdentifierValueData);
                           
                           messageData.add(pinData);     
                       }      
                   }  
               }else if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String){
                   
                   // Single data string; as in the array case, a missing type is rejected.
                   if (ncipSession.getGlobalProperty("authenticationInputType")==null)
                       throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
                       
                   // With one data string and a type array, only the first type is used and the
                   // rest are ignored. Example: data "9999" with type {"PIN","Barcode ID"} adds a
                   // single PIN input.
                   if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]){
                                                                    
                       pinData     = new NCIPDataWrapper("AuthenticationInput");
                       authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
                       authenticationInpuTypeData   = new NCIPDataComplex("AuthenticationInputType",      (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[0]);
                       userIdentifierValueData      = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("authenticationInputData"));
                                               
                       pinData.addDataElement(authenticationFormatTypeData);
                       pinData.addDataElement(authenticationInpuTypeData);
                       pinData.addDataElement(userIdentifierValueData);
                       
                       messageData.add(pinData); 
                       
                   }else{
                       
                       // Any type value that is not a String[] lands here and is cast to String,
                       // so in this branch both data and type are single strings.
                       pinData     = new NCIPDataWrapper("AuthenticationInput");
                       authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
                       authenticationInpuTypeData   = new NCIPDataComplex("AuthenticationInputType",      (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), (String)ncipSession.getGlobalProperty("authenticationInputType"));
                       userIdentifierValueData      = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("authenticationInputData"));
                                               
                       pinData.addDataElement(authenticationFormatTypeData);
                       pinData.addDataElement(authenticationInpuTypeData);
                       pinData.addDataElement(userIdentifierValueData);
                       
                       messageData.add(pinData); 
                   }
               }
           } 
        }
        
        // VisibleUserId - Optional 
        if (getProperty(NCIPServiceCreateUser.VISIBLE_USER_IDENTIFIER_TYPE) != null && getProperty(NCIPServiceCreateUser.VISIBLE_USER_IDENTIFIER) != null ){                        
            // VisibleUserId requires both identifier type and identifier; the agency id key is not
            // part of that test and is passed through as read, even when null. Children are agency
            // id, type and identifier in that order.
            visibleUserIDData           = new NCIPDataWrapper("VisibleUserId");
            visibleUserUniqueAgencyIDData    = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeVisibleUniqueAgencyID") , (String)getProperty(NCIPServiceCreateUser.VISIBLE_USER_ID_AGENCY_ID));
            visibleUserIdentifierTypeData    = new NCIPDataComplex("VisibleUserIdentifierType", (String)ncipSession.getGlobalProperty("schemeVisibleUserIdentifierType"), (String)getProperty(NCIPServiceCreateUser.VISIBLE_USER_IDENTIFIER_TYPE));
            visibleUserIdentifierData        = new NCIPDataSimple("VisibleUserIdentifier", (String)getProperty(NCIPServiceCreateUser.VISIBLE_USER_IDENTIFIER));
            
            visibleUserIDData.addDataElement(visibleUserUniqueAgencyIDData);
            visibleUserIDData.addDataElement(visibleUserIdentifierTypeData);
            visibleUserIDData.addDataElement(visibleUserIdentifierData);
            
            messageData.add(visibleUserIDData);   
        }
                
        // Name information is mandatory: an unstructured name, a surname, or an organization name
        // together with its type. Example: an organization name without its type and no personal
        // name throws; the same organization name beside a surname passes, but the organization
        // part is then left out by the later pair check. Because the check sits here,
        // identification elements already built above are discarded with the local list when it
        // throws.
        if ((getProperty(NCIPServiceCreateUser.NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME)!= null || 
            getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME) != null ||
            (getProperty(NCIPServiceCreateUser.NAME_INFORMATION_ORGANIZATION_NAME) != null && getProperty(NCIPServiceCreateUser.NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE) != null ))){
            // Created empty; children are attached below, and it joins messageData only after the
            // organization part is handled.
            nameInformationData = new NCIPDataWrapper("NameInformation");
        }else{   
        	throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UnstructuredPersonalUserName or Surname or (OrganizationName and OrganizationNameType)", "CreateUser"));
        }
                     
        // personalNameInformationData.
        if(getProperty(NCIPServiceCreateUser.NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME) != null){           
            // Unstructured and structured names are not exclusive: when both are given they share
            // one PersonalNameInformation, with the unstructured name first.
            personalNameInformationData = new NCIPDataWrapper("PersonalNameInformation");
            unstructuredPersonalUserNameData = new NCIPDataSimple("UnstructuredPersonalUserName", (String)getProperty(NCIPServiceCreateUser.NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME));
            personalNameInformationData.addDataElement(unstructuredPersonalUserNameData);
        }
        
        // Surname is the trigger for StructuredPersonalUserName; prefix, given name, initials and
        // suffix are added only inside it, so a given name without a surname, for example, is
        // dropped silently.
        if(getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME) != null){
            // Reuses the wrapper made for the unstructured name when there is one, so the
            // structured name joins it instead of creating a second PersonalNameInformation.
            if(personalNameInformationData == null){
                personalNameInformationData = new NCIPDataWrapper("PersonalNameInformation");
            } 
            // structuredPersonalUserNameData
            structuredPersonalUserNameData = new NCIPDataWrapper("StructuredPersonalUserName");
            // Surname is always the first child, followed by Prefix, GivenName, Initials and
            // Suffix in that order when present.
            surnameData = new NCIPDataSimple("Surname",         (String)getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME));
            structuredPersonalUserNameData.addDataElement(surnameData);
            if(getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_PREFIX) != null){
                prefixData = new NCIPDataSimple("Prefix",         (String)getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_PREFIX));
                structuredPersonalUserNameData.addDataElement(prefixData);
            }
            if(getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_GIVEN_NAME)!= null){
                givenNameData = new NCIPDataSimple("GivenName",         (String)getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_GIVEN_NAME));
                structuredPersonalUserNameData.addDataElement(givenNameData);
            }
            if(getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_INITIALS)!= null){
                initialsData = new NCIPDataSimple("Initials",         (String)getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_INITIALS));
                structuredPersonalUserNameData.addDataElement(initialsData);
            }
            if(getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SUFFIX)!= null){
                suffixData = new NCIPDataSimple("Suffix",         (String)getProperty(NCIPServiceCreateUser.NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SUFFIX));
                structuredPersonalUserNameData.addDataElement(suffixData);
            }
            personalNameInformationData.addDataElement(structuredPersonalUserNameData);
        }
        
        // Null only when the name check passed through the organization pair alone, since either
        // personal key would have created the wrapper.
        if(personalNameInformationData != null){
            nameInformationData.addDataElement(personalNameInformationData);
        }
    
        // organization name information data elements
        if(getProperty(NCIPServiceCreateUser.NAME_INFORMATION_ORGANIZATION_NAME) != null &&
            getProperty(NCIPServiceCreateUser.NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE) != null ){
            // Requires both organization name and its type. Personal and organization information
            // can both appear in the same NameInformation, personal first.
            organizationNameInformationData = new NCIPDataWrapper("OrganizationNameInformation");
            organizationNameData = new NCIPDataSimple("OrganizationName",         (String)getProperty(NCIPServiceCreateUser.NAME_INFORMATION_ORGANIZATION_NAME));
            organizationNameInformationData.addDataElement(organizationNameData);
            // The organization name type is a coded value using the schemeOrganizationNameType
            // global scheme and follows OrganizationName.
            organizationNameTypeData = new NCIPDataComplex("OrganizationNameType",(String) ncipSession.getGlobalProperty("schemeOrganizationNameType"),(String)getProperty(NCIPServiceCreateUser.NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE));
            organizationNameInformationData.addDataElement(organizationNameTypeData);
            
             nameInformationData.addDataElement(organizationNameInformationData);
        }
        
        // Always added, since reaching this line means the mandatory name check passed.
        messageData.add(nameInformationData);
        
        // The whole address group hinges on the role type; without it the validity dates, physical
        // and electronic address keys are all ignored. With only the role type set,
        // UserAddressInformation holds just UserAddressRoleType.
        if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ROLE_TYPE)!=null){
        	userAddressInformationData = new NCIPDataWrapper("UserAddressInformation");
        	// Role type is coded with schemeUserAddressRoleType and goes first, before validity
        	// dates and addresses.
        	userAddressRoleTypeData = new NCIPDataComplex("UserAddressRoleType",(String) ncipSession.getGlobalProperty("schemeUserAddressRoleType"),(String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ROLE_TYPE));
        	userAddressInformationData.addDataElement(userAddressRoleTypeData);
        	
            // Validity dates are copied as plain text and are independent of each other; either
            // may appear alone.
            if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_VALID_FROM_DATE)!=null){
                validFromDateData = new NCIPDataSimple("ValidFromDate", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_VALID_FROM_DATE));
                userAddressInformationData.addDataElement(validFromDateData);
            }    

            if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_VALID_TO_DATE)!=null){
                validToDateData = new NCIPDataSimple("ValidToDate", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_VALID_TO_DATE));
                userAddressInformationData.addDataElement(validToDateData);
            }    
        
            // A physical address needs its type plus either an unstructured or a structured form;
            // with the type alone no PhysicalAddress is emitted.
            if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE)!=null){
                // The unstructured form needs both its type and its data and takes precedence:
                // when it is complete, any structured fields are ignored. Example: physical type,
                // unstructured type and data, and a street all set yield only UnstructuredAddress.
                if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_TYPE)!=null && 
                    getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_DATA)!=null){
                    physicalAddressData = new NCIPDataWrapper("PhysicalAddress");
                    physicalAddressTypeData = new NCIPDataComplex("PhysicalAddressType",(String) ncipSession.getGlobalProperty("schemePhysicalAddressType"),(String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE));
                    physicalAddressData.addDataElement(physicalAddressTypeData);
                    
                    unstructuredAddressData         = new NCIPDataWrapper("UnstructuredAddress");
                    // The unstructured address type is coded with schemeUnstructuredAddressType;
                    // the address data itself is free text.
                    unstructuredAddressTypeData     = new NCIPDataComplex("UnstructuredAddressType", (String) ncipSession.getGlobalProperty("schemeUnstructuredAddressType"), 
                                                                            (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_TYPE));
                    unstructuredAddressDataData     = new NCIPDataSimple("UnstructuredAddressData", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_DATA));
                    unstructuredAddressData.addDataElement(unstructuredAddressTypeData);
                    unstructuredAddressData.addDataElement(unstructuredAddressDataData);
                    physicalAddressData.addDataElement(unstructuredAddressData);

                    userAddressInformationData.addDataElement(physicalAddressData);
                }else if(getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT)!=null || 
                   getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX)!=null || 
                   getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET)!=null ||
                   getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1)!=null){
                      
                     physicalAddressData = new NCIPDataWrapper("PhysicalAddress");
                     structuredAddressData = new NCIPDataWrapper("StructuredAddress");
                     physicalAddressTypeData = new NCIPDataComplex("PhysicalAddressType",(String) ncipSession.getGlobalProperty("schemePhysicalAddressType"), (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE));
                     // The address type is added before the structured wrapper, which is attached
                     // only after all its fields, so PhysicalAddress reads type then
                     // StructuredAddress.
                     physicalAddressData.addDataElement(physicalAddressTypeData);
                     
                     // Fields are appended in this fixed order, each only when its property is
                     // non-null; reordering these blocks reorders the output.
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT)!=null){
                         districtData = new NCIPDataSimple("District", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT));
                         structuredAddressData.addDataElement(districtData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX)!=null){
                         postOfficeBoxData = new NCIPDataSimple("PostOfficeBox", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX));
                         structuredAddressData.addDataElement(postOfficeBoxData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET)!=null){
                         streetData = new NCIPDataSimple("Street", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET));
                         structuredAddressData.addDataElement(streetData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1)!=null){
                         line1Data = new NCIPDataSimple("Line1", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1));
                         structuredAddressData.addDataElement(line1Data);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCATION_WITHIN_BUILDING)!=null){
                         locationWithinBuildingData = new NCIPDataSimple("LocationWithinBuilding", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCATION_WITHIN_BUILDING));
                         structuredAddressData.addDataElement(locationWithinBuildingData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_HOUSE_NAME)!=null){
                         houseNameData = new NCIPDataSimple("HouseName", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_HOUSE_NAME));
                         structuredAddressData.addDataElement(houseNameData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE2)!=null){
                         line2Data = new NCIPDataSimple("Line2", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE2));
                         structuredAddressData.addDataElement(line2Data);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCALITY)!=null){
                         localityData = new NCIPDataSimple("Locality", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCALITY));
                         structuredAddressData.addDataElement(localityData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_REGION)!=null){
                         regionData = new NCIPDataSimple("Region", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_REGION));
                         structuredAddressData.addDataElement(regionData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_COUNTRY)!=null){
                         countryData = new NCIPDataSimple("Country", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_COUNTRY));
                         structuredAddressData.addDataElement(countryData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTAL_CODE)!=null){
                         postalCodeData = new NCIPDataSimple("PostalCode", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTAL_CODE));
                         structuredAddressData.addDataElement(postalCodeData);
                     }
                     if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_CARE_OF)!=null){
                         careOfData = new NCIPDataSimple("CareOf", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_CARE_OF));
                         structuredAddressData.addDataElement(careOfData);
                     }
                     
                     physicalAddressData.addDataElement(structuredAddressData);
                     
                     userAddressInformationData.addDataElement(physicalAddressData);
                }
            }
            
            // Electronic address needs both type and data; either alone is ignored. It follows any
            // physical address within UserAddressInformation, and its type is coded with
            // schemeElectronicAddressType.
            if (getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_TYPE)!=null && 
                getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_DATA)!=null){
                
                    electronicAddressData = new NCIPDataWrapper("ElectronicAddress");
                    electronicAddressTypeData = new NCIPDataComplex("ElectronicAddressType", (String) ncipSession.getGlobalProperty("schemeElectronicAddressType"), (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_TYPE));
                    electronicAddressDataData = new NCIPDataSimple("ElectronicAddressData", (String)getProperty(NCIPServiceCreateUser.USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_DATA));
                    electronicAddressData.addDataElement(electronicAddressTypeData);
                    electronicAddressData.addDataElement(electronicAddressDataData);
                    userAddressInformationData.addDataElement(electronicAddressData);
            }
            
            // Added only inside the role-type branch, after the name information.
            messageData.add(userAddressInformationData);
        }
        
        // Birth date is copied as text with no parsing or format check.
        if (getProperty(NCIPServiceCreateUser.DATE_OF_BIRTH)!=null){
            dateOfBirthData = new NCIPDataSimple("DateOfBirth",(String)getProperty(NCIPServiceCreateUser.DATE_OF_BIRTH));
            messageData.add(dateOfBirthData);
        }
        
        // Language is a coded value using the schemeUserLanguage global scheme.
        if (getProperty(NCIPServiceCreateUser.USER_LANGUAGE)!=null){
            userLanguageData = new NCIPDataComplex("UserLanguage",(String) ncipSession.getGlobalProperty("schemeUserLanguage"),(String)getProperty(NCIPServiceCreateUser.USER_LANGUAGE));
            messageData.add(userLanguageData);
        }
        
        // UserPrivilege needs both an agency id and a privilege type; without them the dates, fee,
        // status and description keys are all ignored.
        if (getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_AGENCY_ID)!=null && 
            getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_AGENCY_USER_PRIVILEGE_TYPE)!=null){
            
            userPrivilegeData = new NCIPDataWrapper("UserPrivilege");
            // Agency id and privilege type are coded values with their own global schemes,
            // schemeUserPrivilegeAgencyID and schemeAgencyUserPrivilegeType.
            uniqueAgencyIdData2 = new NCIPDataComplex("UniqueAgencyId", (String) ncipSession.getGlobalProperty("schemeUserPrivilegeAgencyID"), (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_AGENCY_ID));
            userPrivilegeData.addDataElement(uniqueAgencyIdData2);
            agencyUserPrivilegeTypeData = new NCIPDataComplex("AgencyUserPrivilegeType", (String) ncipSession.getGlobalProperty("schemeAgencyUserPrivilegeType"), (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_AGENCY_USER_PRIVILEGE_TYPE));
            userPrivilegeData.addDataElement(agencyUserPrivilegeTypeData);
            
            // Optional validity dates, added from-then-to right after the agency id and type.
            if (getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_VALID_FROM_DATE)!=null){
                validFromDateData2 = new NCIPDataSimple("ValidFromDate",  (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_VALID_FROM_DATE));
                userPrivilegeData.addDataElement(validFromDateData2);
            }
            
            if (getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_VALID_TO_DATE)!=null){
                validToDateData2 = new NCIPDataSimple("ValidToDate",  (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_VALID_TO_DATE));
                userPrivilegeData.addDataElement(validToDateData2);
            }
            
            // A fee needs both currency code and monetary value. Amount holds CurrencyCode then
            // MonetaryValue, and the monetary value is passed as text without being parsed.
            if (getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_AMOUNT_CURRENCY_CODE)!=null && 
                getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_AMOUNT_MONETARY_VALUE)!=null){
                userPrivilegeFeeData = new NCIPDataWrapper("UserPrivilegeFee");
                amountData = new NCIPDataWrapper("Amount");
                currencyCodeData = new NCIPDataComplex("CurrencyCode", (String) ncipSession.getGlobalProperty("schemeCurrencyCode"), (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_AMOUNT_CURRENCY_CODE));
                amountData.addDataElement(currencyCodeData);
                monetaryValueData = new NCIPDataSimple("MonetaryValue",  (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_AMOUNT_MONETARY_VALUE));
                amountData.addDataElement(monetaryValueData);
                userPrivilegeFeeData.addDataElement(amountData);
                
                // The payment method is read only inside the fee branch, so a payment method
                // without a complete amount is dropped; when present it follows Amount.
                if(getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_PAYMENT_METHOD_TYPE)!=null){
                    paymentMethodTypeData = new NCIPDataComplex("PaymentMethodType", (String) ncipSession.getGlobalProperty("schemePaymentMethodType"), (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_UP_FEE_PAYMENT_METHOD_TYPE));
                    userPrivilegeFeeData.addDataElement(paymentMethodTypeData);
                }
                userPrivilegeData.addDataElement(userPrivilegeFeeData);
            }
            // Status type starts UserPrivilegeStatus; the status date is read only inside it, so a
            // date without a status type is dropped.
            if (getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_STATUS_TYPE)!=null){
                userPrivilegeStatusData = new NCIPDataWrapper("UserPrivilegeStatus");
                userPrivilegeStatusTypeData = new NCIPDataComplex("UserPrivilegeStatusType", (String) ncipSession.getGlobalProperty("schemeUserPrivilegeStatusType"), (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_STATUS_TYPE));
                userPrivilegeStatusData.addDataElement(userPrivilegeStatusTypeData);
                if (getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_STATUS_DATE_OF_USER_PRIVILEGE_STATUS)!=null){
                    dateOfUserPrivilegeStatusData = new NCIPDataSimple("DateOfUserPrivilegeStatus", (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_STATUS_DATE_OF_USER_PRIVILEGE_STATUS));
                    userPrivilegeStatusData.addDataElement(dateOfUserPrivilegeStatusData);
                }
                userPrivilegeData.addDataElement(userPrivilegeStatusData);
            }
            // Description is independent of fee and status and is the last child of UserPrivilege.
            if (getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_DESCRIPTION)!=null){
                userPrivilegeDescriptionData = new NCIPDataSimple("UserPrivilegeDescription", (String)getProperty(NCIPServiceCreateUser.USER_PRIVILEGE_USER_PRIVILEGE_DESCRIPTION));
                userPrivilegeData.addDataElement(userPrivilegeDescriptionData);
            }
            
            messageData.add(userPrivilegeData);
        }
        
        // BlockOrTrap needs both agency id and type; its date keys are ignored otherwise.
        if (getProperty(NCIPServiceCreateUser.BLOCK_OR_TRAP_UNIQUE_AGENCY_ID)!=null && 
            getProperty(NCIPServiceCreateUser.BLOCK_OR_TRAP_BLOCK_OR_TRAP_TYPE)!=null){
            
            blockOrTrapData = new NCIPDataWrapper("BlockOrTrap");
            blockOrTrapUniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeBlockOrTrapAgencyID"), (String)getProperty(NCIPServiceCreateUser.BLOCK_OR_TRAP_UNIQUE_AGENCY_ID));
            BlockOrTrapTypeData = new NCIPDataComplex("BlockOrTrapType", (String)ncipSession.getGlobalProperty("schemeBlockOrTrapType"), (String)getProperty(NCIPServiceCreateUser.BLOCK_OR_TRAP_BLOCK_OR_TRAP_TYPE));
            blockOrTrapData.addDataElement(blockOrTrapUniqueAgencyIdData);
            blockOrTrapData.addDataElement(BlockOrTrapTypeData);
            
            if (getProperty(NCIPServiceCreateUser.BLOCK_OR_TRAP_VALID_FROM_DATE)!=null){
                // Unlike the address and privilege dates, which are plain elements, these dates
                // are coded values carrying the schemeValidFromDate and schemeValidToDate global
                // schemes.
                blockOrTrapValidFromDateData = new NCIPDataComplex("ValidFromDate", (String)ncipSession.getGlobalProperty("schemeValidFromDate"), (String)getProperty(NCIPServiceCreateUser.BLOCK_OR_TRAP_VALID_FROM_DATE));
                blockOrTrapData.addDataElement(blockOrTrapValidFromDateData);
            }

            if (getProperty(NCIPServiceCreateUser.BLOCK_OR_TRAP_VALID_TO_DATE)!=null){
                blockOrTrapValidToDateData = new NCIPDataComplex("ValidToDate", (String)ncipSession.getGlobalProperty("schemeValidToDate"), (String)getProperty(NCIPServiceCreateUser.BLOCK_OR_TRAP_VALID_TO_DATE));
                blockOrTrapData.addDataElement(blockOrTrapValidToDateData);
            }

            messageData.add(blockOrTrapData);
        }

        // Wraps the header and the ordered element list; nothing is cached, so each call rebuilds
        // the message from the current properties.
        message = new NCIPMessage("NCIPMessage", "requestedOperationCreateUser", messageHeader, messageData);
        
        return message;
    }
    
    /**
     * Returns the static array itself, not a copy, so an element a caller overwrites changes what
     * every later caller sees.
     */
    public static String[] getPropertiesNamesList(){
        return NCIPServiceCreateUser.propertiesNamesList;
    }
}
