/*
 * Holds one connection to an NCIP host service, plus the settings that callers keep for it. The
 * constructor puts default running-module and message-text objects in place of null ones, settles
 * the read timeout, and then picks a Telnet or HTTP transport from the type string. A session that
 * is built successfully therefore always has a transport. Sending, receiving and disconnecting are
 * passed straight to that transport, which is also handed the session itself. Callers store
 * header, authentication and scheme values in a per-session map under the string-key constants
 * defined here, and a static array gathers those key names in one place.
 */
package com.soldetix.ice.util.ncip;

import com.soldetix.ice.util.ncip.data.NCIPMessage;
import com.soldetix.ice.util.ncip.data.NCIPResponseMessage;
import com.soldetix.ice.util.ncip.transport.NCIPTransport;
import com.soldetix.ice.util.ncip.transport.NCIPTransportHTTP;
import com.soldetix.ice.util.ncip.transport.NCIPTransportTelnet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class is the session class for ncip protocol ( Z39.83 protocol ). This is the class
 * that is used to make connections to host service in order to communicate with it.
 *
 */
public class NCIPSession{

	/**
	 * Transport object through which messages are sent and received
	 */
    private NCIPTransport transportObject;
    

    /**
     * Read through getRunnable and getRunningModule. It is never null after construction, because
     * the constructor puts an NCIPRunningModuleNoAction here when the caller passes null.
     */
    private NCIPRunningModule runningModule;
    /**
     * Source of the localized error texts that the constructor uses when it raises transport
     * errors. When the caller passes null, an NCIPI18NDefault is used instead, so later lookups
     * never go through a null reference.
     */
    private NCIPI18N          ncipI18NMessage;

    /**
     * This array can name constants declared further down because each one is a compile-time
     * constant String, which Java inlines, so no entry is null when the class initializes. Nothing
     * in this class checks property names against the list; it is only handed out by
     * getGlobalPropertiesNamesList.
     */
    private static String[] globalPropertiesNamesList = new String[] {
    	NCIPSession.FROM_AGENCY_UNIQUE_ID_VALUE,
    	NCIPSession.TO_AGENCY_UNIQUE_ID_VALUE,

    	NCIPSession.BARCODE_ID_AUTHENTICATION_INPUT_DATA,
    	NCIPSession.PIN_AUTHENTICATION_INPUT_DATA,
    	NCIPSession.AUTHENTICATION_INPUT_DATA,
    	NCIPSession.AUTHENTICATION_INPUT_TYPE,
    	NCIPSession.AUTHENTICATION_DATA_FORMAT_TYPE,

    	NCIPSession.UNIQUE_USER_ID_AGENCY_ID_VALUE,
    	NCIPSession.FROM_SYSTEM_ID_VALUE,
    	NCIPSession.FROM_SYSTEM_AUTHENTICATION,
    	NCIPSession.FROM_AGENCY_AUTHENTICATION,
    	NCIPSession.ON_BEHALF_OF_AGENCY_UNIQUE_ID_VALUE,
    	NCIPSession.TO_SYSTEM_ID_VALUE,
    	NCIPSession.APPLICATION_PROFILE_TYPE_VALUE,
    	NCIPSession.UNIQUE_USER_ID_IDENTIFIER_VALUE,

    	NCIPSession.SCHEME_AUTHENTICATION_DATA_FORMAT_TYPE,
    	NCIPSession.SCHEME_AUTHENTICATION_INPUT_TYPE,
    	NCIPSession.SCHEME_APPLICATION_PROFILE_SUPPORTED_TYPE,
    	NCIPSession.SCHEME_CONSORTIUM_AGREEMENT,
    	NCIPSession.SCHEME_AUTHENTICATION_PROMPT_TYPE,
    	NCIPSession.SCHEME_TO_AGENCY_ID,
    	NCIPSession.SCHEME_REQUESTED_ACTION_TYPE,
    	NCIPSession.SCHEME_AGENCY_ELEMENT_TYPE,
    	NCIPSession.SCHEME_UNIQUE_USER_ID_IDENTIFIER,
    	NCIPSession.SCHEME_AGENCY_ADDRESS_ROLE_TYPE,
    	NCIPSession.SCHEME_FROM_AGENCY_ID,
    	NCIPSession.SCHEME_APPLICATION_PROFILE,
    	NCIPSession.SCHEME_AGENCY_ID,
    	NCIPSession.SCHEME_FROM_SYSTEM_ID,
    	NCIPSession.SCHEME_ON_BEHALF_OF_AGENCY,
    	NCIPSession.SCHEME_TO_SYSTEM_ID,
    	NCIPSession.SCHEME_ITEM_ELEMENT_TYPE,
    	NCIPSession.SCHEME_REQUEST_TYPE,
    	NCIPSession.SCHEME_REQUEST_ELEMENT_TYPE,
    	NCIPSession.SCHEME_REQUEST_SCOPE_TYPE,
    	NCIPSession.SCHEME_REQUEST_STATUS_TYPE,
    	NCIPSession.SCHEME_UNIQUE_ITEM_ID_AGENCY_ID,
    	NCIPSession.SCHEME_COMPONENT_IDENTIFIER_TYPE,
    	NCIPSession.SCHEME_BIBLIOGRAPHIC_LEVEL,
    	NCIPSession.SCHEME_ELECTRONIC_DATA_FORMAT_TYPE,
    	NCIPSession.SCHEME_SECURITY_MARKER,
    	NCIPSession.SCHEME_LANGUAGE,
    	NCIPSession.SCHEME_MEDIUM_TYPE,
    	NCIPSession.SCHEME_ITEM_USE_RESTRICTION_TYPE,
    	NCIPSession.SCHEME_CIRCULATION_STATUS,
    	NCIPSession.SCHEME_BIBLIOGRAPHIC_RECORD_IDENTIFIER_CODE,
    	NCIPSession.SCHEME_UNIQUE_REQUEST_ID_IDENTIFIER,
    	NCIPSession.SCHEME_USER_ELEMENT_TYPE,
    	NCIPSession.SCHEME_UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_CODE,
    	NCIPSession.SCHEME_UNIQUE_BIBLIOGRAPHIC_RECORD_AGENCY_ID,
    	NCIPSession.SCHEME_UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER_CODE,
    	NCIPSession.SCHEME_UNSTRUCTURED_ADDRESS_TYPE,
    	NCIPSession.SCHEME_ELECTRONIC_ADDRESS_TYPE,
    	NCIPSession.SCHEME_USER_PRIVILEGE_AGENCY_ID,
    	NCIPSession.SCHEME_USER_PRIVILEGE_STATUS_TYPE,
    	NCIPSession.SCHEME_BLOCK_OR_TRAP_AGENCY_ID,
    	NCIPSession.SCHEME_BLOCK_OR_TRAP_TYPE,
    	NCIPSession.SCHEME_VALID_FROM_DATE,
    	NCIPSession.SCHEME_VALID_TO_DATE,
    	NCIPSession.SCHEME_AGENCY_USER_PRIVILEGE_TYPE,
    	NCIPSession.SCHEME_USER_LANGUAGE,
    	NCIPSession.SCHEME_PHYSICAL_ADDRESS_TYPE,
    	NCIPSession.SCHEME_CURRENCY_CODE,
    	NCIPSession.SCHEME_PAYMENT_METHOD_TYPE,
    	NCIPSession.SCHEME_ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE,
    	NCIPSession.SCHEME_VISIBLE_ITEM_IDENTIFIER_TYPE,
    	NCIPSession.SCHEME_LOCATION_TYPE,
    	NCIPSession.SCHEME_PHYSICAL_CONDITION_TYPE,
    	NCIPSession.SCHEME_ITEM_DESCRIPTION_LEVEL,
    	NCIPSession.SCHEME_VISIBLE_UNIQUE_AGENCY_ID,
    	NCIPSession.SCHEME_VISIBLE_USER_IDENTIFIER_TYPE,
    	NCIPSession.SCHEME_ORGANIZATION_NAME_TYPE,
    	NCIPSession.SCHEME_USER_ADDRESS_ROLE_TYPE,
    	NCIPSession.SCHEME_FISCAL_ACTION_TYPE,
    	NCIPSession.SCHEME_FISCAL_TRANSACTION_TYPE,
    	NCIPSession.SCHEME_FISCAL_PAYMENT_METHOD_TYPE
    };

    /**
     * Per-session store keyed by the property-name constants. Because it is a HashMap, a null key
     * or null value is accepted, and get returns null both for a missing key and for one stored as
     * null. Storing again under an existing key replaces the earlier value.
     */
    private Map<String, Object> globalProperties = new HashMap<String, Object>();

    /**
     * Message header property for message sender
     */
    public static final String FROM_AGENCY_UNIQUE_ID_VALUE                        = "fromAgencyUniqueIDValue";

    /**
     * Message header property for message  receiver
     */
    public static final String TO_AGENCY_UNIQUE_ID_VALUE                          = "toAgencyUniqueIDValue";


    /**
     * Authentication  property for username of user
     */
    public static final String BARCODE_ID_AUTHENTICATION_INPUT_DATA              = "barcodeIDAuthenticationInputData";
    /**
     * Authentication  property for password of user
     */
    public static final String PIN_AUTHENTICATION_INPUT_DATA                 = "pinAuthenticationInputData";
    /**
     * Authentication  property string value
     */
    public static final String AUTHENTICATION_INPUT_DATA                 = "authenticationInputData";
    /**
     * Authentication  property value used to specify what is the authentication property
     */
    public static final String AUTHENTICATION_INPUT_TYPE                 = "authenticationInputType";
    /**
     * Authentication  property value used to specify the data format of authentication values
     */
    public static final String AUTHENTICATION_DATA_FORMAT_TYPE           = "authenticationDataFormatType";

    /**
     * Message header property identifier of the user
     */
    public static final String UNIQUE_USER_ID_AGENCY_ID_VALUE                    = "uniqueUserIDAgencyIDValue";

    /**
     * Message header property for message sender institution identifier
     */
    public static final String FROM_SYSTEM_ID_VALUE        = "fromSystemIdValue";

    /**
     * Message header property for authentication
     */
    public static final String FROM_SYSTEM_AUTHENTICATION         = "fromSystemAuthentication";
    /**
     * Message header property for agency authentication
     */
    public static final String FROM_AGENCY_AUTHENTICATION         = "fromAgencyAuthentication";

    /**
     * Message header property of  on behalf of agency
     */
    public static final String ON_BEHALF_OF_AGENCY_UNIQUE_ID_VALUE         = "onBehalfOfAgencyValue";

    /**
     * Message header property for message  receiver insititution identifier
     */
    public static final String TO_SYSTEM_ID_VALUE          = "toSystemIdValue";

    /**
     * Message header property of the application profile
     */
    public static final String APPLICATION_PROFILE_TYPE_VALUE           = "applicationProfileTypeValue";

    /**
     * This key's value spells "Id" while UNIQUE_USER_ID_AGENCY_ID_VALUE spells "ID". Map keys
     * match case-sensitively, so callers must use the constant rather than a retyped string.
     */
    public static final String UNIQUE_USER_ID_IDENTIFIER_VALUE           = "uniqueUserIdIdentifierValue";


    /**
     * The SCHEME_ keys are plain map keys in the same globalProperties store as the header and
     * authentication keys, and they are set and read with the same two methods.
     */
    public static final String SCHEME_AUTHENTICATION_DATA_FORMAT_TYPE           = "schemeAuthenticationDataFormatType";
    public static final String SCHEME_AUTHENTICATION_INPUT_TYPE                 = "schemeAuthenticationInputType";
    public static final String SCHEME_APPLICATION_PROFILE_SUPPORTED_TYPE        = "schemeApplicationProfileSupportedType";
    public static final String SCHEME_CONSORTIUM_AGREEMENT                      = "schemeConsortiumAgreement";
    public static final String SCHEME_AUTHENTICATION_PROMPT_TYPE                = "schemeAuthenticationPromptType";
    public static final String SCHEME_TO_AGENCY_ID                              = "schemeToAgencyID";
    public static final String SCHEME_REQUESTED_ACTION_TYPE                     = "schemeRequestedActionType";
    public static final String SCHEME_AGENCY_ELEMENT_TYPE                       = "schemeAgencyElementType";
    public static final String SCHEME_UNIQUE_USER_ID_IDENTIFIER                 = "schemeUniqueUserIDIdentifier";
    public static final String SCHEME_AGENCY_ADDRESS_ROLE_TYPE                  = "schemeAgencyAddressRoleType";
    public static final String SCHEME_FROM_AGENCY_ID                            = "schemeFromAgencyID";
    public static final String SCHEME_APPLICATION_PROFILE                       = "schemeApplicationProfile";
    public static final String SCHEME_AGENCY_ID                                 = "schemeAgencyID";
    public static final String SCHEME_FROM_SYSTEM_ID                            = "schemeFromSystemID";
    public static final String SCHEME_ON_BEHALF_OF_AGENCY                       = "schemeOnBehalfOfAgency";
    public static final String SCHEME_TO_SYSTEM_ID                              = "schemeToSystemID";
    public static final String SCHEME_ITEM_ELEMENT_TYPE                         = "schemeItemElementType";
    public static final String SCHEME_REQUEST_TYPE                              = "schemeRequestType";
    public static final String SCHEME_REQUEST_ELEMENT_TYPE                      = "schemeRequestElementType";
    public static final String SCHEME_REQUEST_SCOPE_TYPE                        = "schemeRequestScopeType";
    public static final String SCHEME_REQUEST_STATUS_TYPE                       = "schemeRequestStatusType";
    public static final String SCHEME_UNIQUE_ITEM_ID_AGENCY_ID                  = "schemeUniqueItemIDAgencyID";
    public static final String SCHEME_COMPONENT_IDENTIFIER_TYPE                = "schemeComponentIdentifierType";
    public static final String SCHEME_BIBLIOGRAPHIC_LEVEL                       = "schemeBibliographicLevel";
    public static final String SCHEME_ELECTRONIC_DATA_FORMAT_TYPE               = "schemeElectronicDataFormatType";
    public static final String SCHEME_SECURITY_MARKER                           = "schemeSecurityMarker";
    public static final String SCHEME_LANGUAGE                                  = "schemeLanguage";
    public static final String SCHEME_MEDIUM_TYPE                               = "schemeMediumType";
    public static final String SCHEME_ITEM_USE_RESTRICTION_TYPE                 = "schemeItemUseRestrictionType";
    public static final String SCHEME_CIRCULATION_STATUS                        = "schemeCirculationStatus";
    public static final String SCHEME_BIBLIOGRAPHIC_RECORD_IDENTIFIER_CODE      = "schemeBibliographicRecordIdentifierCode";

    public static final String SCHEME_UNIQUE_REQUEST_ID_IDENTIFIER      = "schemeUniqueRequestIDIdentifier";
    public static final String SCHEME_USER_ELEMENT_TYPE                 = "schemeUserElementType";
    public static final String SCHEME_UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_CODE             = "schemeUniqueBibliographicItemIdentifierCode";
    public static final String SCHEME_UNIQUE_BIBLIOGRAPHIC_RECORD_AGENCY_ID               = "schemeUniqueBibliographicRecordAgencyID";
    public static final String SCHEME_UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER_CODE               = "schemeUniqueBibliographicRecordIdentifierCode";
    public static final String SCHEME_UNSTRUCTURED_ADDRESS_TYPE               = "schemeUnstructuredAddressType";
    public static final String SCHEME_ELECTRONIC_ADDRESS_TYPE               = "schemeElectronicAddressType";
    public static final String SCHEME_USER_PRIVILEGE_AGENCY_ID              = "schemeUserPrivilegeAgencyID";
    public static final String SCHEME_USER_PRIVILEGE_STATUS_TYPE            = "schemeUserPrivilegeStatusType";
    public static final String SCHEME_BLOCK_OR_TRAP_AGENCY_ID               = "schemeBlockOrTrapAgencyID";
    public static final String SCHEME_BLOCK_OR_TRAP_TYPE                    = "schemeBlockOrTrapType";
    public static final String SCHEME_VALID_FROM_DATE                    	= "schemeValidFromDate";
    public static final String SCHEME_VALID_TO_DATE                    		= "schemeValidToDate";
    public static final String SCHEME_AGENCY_USER_PRIVILEGE_TYPE            = "schemeAgencyUserPrivilegeType";
    public static final String SCHEME_USER_LANGUAGE                         = "schemeUserLanguage";
    public static final String SCHEME_PHYSICAL_ADDRESS_TYPE         = "schemePhysicalAddressType";
    public static final String SCHEME_CURRENCY_CODE                 = "schemeCurrencyCode";
    public static final String SCHEME_PAYMENT_METHOD_TYPE           = "schemePaymentMethodType";
    public static final String SCHEME_ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE         = "schemeAcknowledgedItemUseRestrictionType";
    public static final String SCHEME_VISIBLE_ITEM_IDENTIFIER_TYPE          = "schemeVisibleItemIdentifierType";
    public static final String SCHEME_LOCATION_TYPE                         = "schemeLocationType";
    public static final String SCHEME_PHYSICAL_CONDITION_TYPE               = "schemePhysicalConditionType";
    public static final String SCHEME_ITEM_DESCRIPTION_LEVEL                = "schemeItemDescriptionLevel";
    public static final String SCHEME_VISIBLE_UNIQUE_AGENCY_ID              = "schemeVisibleUniqueAgencyID";
    public static final String SCHEME_VISIBLE_USER_IDENTIFIER_TYPE          = "schemeVisibleUserIdentifierType";
    public static final String SCHEME_ORGANIZATION_NAME_TYPE                = "schemeOrganizationNameType";
    public static final String SCHEME_USER_ADDRESS_ROLE_TYPE                = "schemeUserAddressRoleType";
    public static final String SCHEME_FISCAL_ACTION_TYPE                    = "schemeFiscalActionType";
    public static final String SCHEME_FISCAL_TRANSACTION_TYPE               = "fiscalTransactionType";
    public static final String SCHEME_FISCAL_PAYMENT_METHOD_TYPE            = "schemeFiscalPaymentMethodType";


    /**
     * The time out of read operations
     */
    private int readTimeOut;

    /**
     * Constructor of the class
     * @param type of the transport {TELNET} {HTTP} {HTTPS}
     */
    public NCIPSession(NCIPRunningModule runningModule, NCIPI18N ncipI18NMessage, String type, String host, int port, int readTimeOut)

    throws Exception{
        // Nulls are replaced here, before the timeout and transport steps, because the error
        // branches below build their texts through this.ncipI18NMessage and would fail if it were
        // still null.
        if (runningModule!=null) this.runningModule=runningModule; else this.runningModule = new NCIPRunningModuleNoAction();
        if (ncipI18NMessage!=null) this.ncipI18NMessage=ncipI18NMessage; else this.ncipI18NMessage = new NCIPI18NDefault();
        // Zero or negative timeouts fall back to READ_TIME_OUT. With the Telnet transport this is 60
        // seconds, given in milliseconds.
        if (readTimeOut > 0 ) this.readTimeOut = readTimeOut; else this.readTimeOut = NCIPConstants.READ_TIME_OUT;

            // Null is checked first so that equalsIgnoreCase below is never called on a null
            // reference. The caller then gets an NCIPException carrying the localized
            // ERROR_NCIP_NOTRANSPORT text instead of a NullPointerException.
            if(type == null){
                throw new NCIPException( this.ncipI18NMessage.getMessage("ERROR_NCIP_NOTRANSPORT"));
            }
            // Matching ignores case, so "telnet", "Http" and "HTTPS" are all accepted. Any other
            // string, including an empty one, falls through to the ERROR_NCIP_INVALIDTRANSPORT
            // branch, with the given type passed in for the message.
            if(type.equalsIgnoreCase("TELNET")){
                // Only the Telnet transport receives the port and the already-settled timeout. For
                // example, a readTimeOut argument of -5 reaches it as NCIPConstants.READ_TIME_OUT.
                // It also receives this session object.
                transportObject = new NCIPTransportTelnet(this, host, port, this.readTimeOut );
            }else if(type.equalsIgnoreCase("HTTP") || type.equalsIgnoreCase("HTTPS")){
                // HTTP and HTTPS share one transport class that is given only the session and the
                // host; the port and readTimeOut arguments go unused in this branch.
                transportObject = new NCIPTransportHTTP(this, host);
            }else
                throw new NCIPException(this.ncipI18NMessage.getMessage("ERROR_NCIP_INVALIDTRANSPORT", type));

    }
    /**
     * Any name is accepted, not only those in globalPropertiesNamesList, and a value stored
     * earlier under the same name is overwritten.
     */
    public void setGlobalProperty(String propertyName, Object value) {
    	globalProperties.put(propertyName, value);
    }
    /**
     * The stored object comes back as Object, so callers cast it to the type they put in. A null
     * result means the key is absent or was stored with a null value.
     */
    public Object getGlobalProperty(String propertyName) {
    	return globalProperties.get(propertyName);
    }

    /**
     * This method is wrapper to the send operation from the transport object
     * @param message an <code>NCIPMessage</code> that is the NCIP message to send
     * @throws IOException
     */
    public void sendMessage( NCIPMessage message ) throws IOException{
        // transportObject is non-null here because the constructor either assigns it or throws.
        // IOExceptions from the transport reach the caller unchanged.
        transportObject.sendMessage(message);
    }
    /**
     * This method is wrapper to the receive operation from the transport object
     * @return a <code>NCIPResponseMessage</code> object with the response
     * @throws Exception
     */
    public NCIPResponseMessage receiveMessage( ) throws Exception{
        // The transport's response and any exception it throws are passed through without
        // inspection.
        return transportObject.receiveMessage();
    }
    /**
     * Disconnects from the remote host service <code>NCIP</code> server
     */
    public void disconnect(){
        // Only the transport is told to disconnect; the global properties, running module and
        // timeout field on this object are left as they are.
        transportObject.disconnect();
    }

    /**
     * The answer comes entirely from the running module. When the constructor was given null, that
     * module is the NCIPRunningModuleNoAction it created.
     */
    public boolean getRunnable(){
        return runningModule.getRunnable();
    }
    /**
     * Returns the module settled in the constructor, which is never null.
     */
    public NCIPRunningModule getRunningModule() {
        return runningModule;
    }
    /**
     * Returns the message source settled in the constructor, which is never null.
     */
    public NCIPI18N getNCIPI18N(){
        return ncipI18NMessage;
    }

    /**
     * Sets the read timeout
     */
    public void setReadTimeOut(int readTimeOut) {
    	// The value is stored as given, without the constructor's greater-than-zero fallback, so
    	// zero or a negative number is kept here. The Telnet transport was handed its timeout when
    	// it was built, and this private field has no getter.
    	this.readTimeOut = readTimeOut;
    }

	/**
	 * Returns the shared static array itself rather than a copy, so every session and caller sees
	 * the same instance.
	 */
	public static String[] getGlobalPropertiesNamesList() {
		return globalPropertiesNamesList;
	}


}
