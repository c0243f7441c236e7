/*
 * Holds the fixed values shared by the NCIP code: transport names, a read timeout, operation
 * names, element type names for users, agencies and item lookups, request types, scheme
 * identifiers, the XML prolog and root node names, and a table of node kinds. Every field is
 * static, so no instance is needed to read any of them. The only mutable member is
 * NATIVE_DATA_NODES, which the static block fills once when the class is loaded. It maps node
 * names to the element kind strings declared near the end. The other fields are compile-time
 * constants, which javac copies into each class that reads them, so changing one means recompiling
 * those readers.
 */
package com.soldetix.ice.util.ncip;

import java.util.HashMap;

public class NCIPConstants {

    /**
     * Transport names are upper case, and String.equals is case-sensitive, so "http" does not
     * equal NCIP_TRANSPORT_HTTP.
     */
    public static final String NCIP_TRANSPORT_TELNET = "TELNET";
    public static final String NCIP_TRANSPORT_HTTP = "HTTP";
    public static final String NCIP_TRANSPORT_HTTPS = "HTTPS";
    /**
     * Held as an int, so it can be passed to int-typed timeout parameters without a cast.
     */
    public static final int READ_TIME_OUT = 60000;
    /**
     * Address types are lower-case phrases with a space, and that exact text is the value.
     */
    public static final String PHYSICAL_ADDRESS_TYPE_STREET_ADDRESS = "street address";
    public static final String PHYSICAL_ADDRESS_TYPE_POSTAL_ADDRESS = "postal address";

    /**
     * Operation names are camel case with no spaces, unlike the spaced element type phrases below.
     */
    public static final String REQUESTED_OPERATION_AUTHENTICATE_USER = "AuthenticateUser";
    public static final String REQUESTED_OPERATION_REQUEST_ITEM = "RequestItem";
    public static final String REQUESTED_OPERATION_UPDATE_REQUEST_ITEM = "UpdateRequestItem";
    public static final String REQUESTED_OPERATION_CHECK_IN_ITEM = "CheckInItem";
    public static final String REQUESTED_OPERATION_CHECK_OUT_ITEM = "CheckOutItem";
    public static final String REQUESTED_OPERATION_CANCEL_REQUEST_ITEM = "CancelRequestItem";
    public static final String REQUESTED_OPERATION_RENEW_ITEM = "RenewItem";
    public static final String REQUESTED_OPERATION_LOOKUP_AGENCY = "LookupAgency";
    public static final String REQUESTED_OPERATION_ACCEPT_ITEM = "AcceptItem";
    public static final String REQUESTED_OPERATION_LOOKUP_ITEM = "LookupItem";
    public static final String REQUESTED_OPERATION_LOOKUP_USER = "LookupUser";
    public static final String REQUESTED_OPERATION_LOOKUP_VERSION = "LookupVersion";
    public static final String REQUESTED_OPERATION_LOOKUP_REQUEST = "LookupRequest";
    public static final String REQUESTED_OPERATION_UNDO_CHECKOUT_ITEM = "UndoCheckOutItem";
    public static final String REQUESTED_OPERATION_CREATE_AGENCY = "CreateAgency";
    public static final String REQUESTED_OPERATION_CREATE_ITEM = "requestedOperationCreateItem";
    public static final String REQUESTED_OPERATION_CREATE_USER = "requestedOperationCreateUser";

    /**
     * User element type names are spaced title-case phrases.
     */
    public static final String USER_ELEMENT_TYPE_AUTHENTICATION_INPUT = "Authentication Input";
    public static final String USER_ELEMENT_TYPE_BLOCK_OR_TRAP = "Block Or Trap";
    public static final String USER_ELEMENT_TYPE_DATE_OF_BIRTH = "Date Of Birth";
    public static final String USER_ELEMENT_TYPE_NAME_INFORMATION = "Name Information";
    public static final String USER_ELEMENT_TYPE_USER_ADDRESS_INFORMATION = "User Address Information";
    public static final String USER_ELEMENT_TYPE_USER_LANGUAGE = "User Language";
    public static final String USER_ELEMENT_TYPE_USER_PRIVILEGE = "User Privilege";
    public static final String USER_ELEMENT_TYPE_USER_ID = "User Id";
    public static final String USER_ELEMENT_TYPE_PREVIOUS_USER_ID = "Previous User Id";


    /**
     * LOOKUP_AGENCY_* below holds these same six strings, so each constant here equals its
     * counterpart there under String.equals.
     */
    public static final String AGENCY_ELEMENT_TYPE_AGENCY_ADDRESS_INFORMATION = "Agency Address Information";
    public static final String AGENCY_ELEMENT_TYPE_AGENCY_USER_PRIVILEGE_TYPE = "Agency User Privilege Type";
    public static final String AGENCY_ELEMENT_TYPE_APPLICATION_PROFILE_SUPPORTED_TYPE = "Application Profile Supported Type";
    public static final String AGENCY_ELEMENT_TYPE_AUTHENTICATION_PROMPT = "Authentication Prompt";
    public static final String AGENCY_ELEMENT_TYPE_CONSORTIUM_AGREEMENT = "Consortium Agreement";
    public static final String AGENCY_ELEMENT_TYPE_ORGANIZATION_NAME_INFORMATION = "Organization Name Information";

    /**
     * The XML declaration is followed directly by a DOCTYPE for an NCIPMessage root that has a
     * public and a system identifier. There is no line break between the two parts or after the
     * DOCTYPE, so whatever is appended starts right after it. Because it is built only from
     * literals, it is still a compile-time constant.
     */
    public static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
              "<!DOCTYPE NCIPMessage"+
              " PUBLIC \"-//NISO//NCIP DTD Version 1.01//EN\""+
              " \"http://ncip.envisionware.com/documentation/ncip_v1_01.dtd\">";
    /**
     * NCIPMessage is the same root name that the DOCTYPE in XML_PROLOG declares.
     */
    public static final String ROOT_NODE_MESSAGE = "NCIPMessage";
    public static final String ROOT_NODE_VERSION_MESSAGE = "NCIPVersionMessage";
    /**
     * The same text as the system identifier inside XML_PROLOG, so the two must be changed
     * together.
     */
    public static final String ROOT_NODE_VERSION = "http://ncip.envisionware.com/documentation/ncip_v1_01.dtd";

    /**
     * Request types keep their mixed casing as written: "stack retrieval" is lower case and the
     * others are capitalised.
     */
    public static final String REQUEST_ITEM_TYPE_HOLD = "Hold";
    public static final String REQUEST_ITEM_TYPE_LOAN = "Loan";
    public static final String REQUEST_ITEM_TYPE_STACK_RETRIEVAL = "stack retrieval";
    public static final String REQUEST_ITEM_TYPE_CALLSLIP = "Callslip";
    /**
     * Scope types are lower case. "item" is also the last word of "bibliographic item", so
     * matching has to compare whole strings.
     */
    public static final String REQUEST_ITEM_SCOPE_TYPE_BIBLIOGRAPHIC_ITEM = "bibliographic item";
    public static final String REQUEST_ITEM_SCOPE_TYPE_ITEM = "item";

    public static final String LOOKUP_AGENCY_AGENCY_ADDRESS_INFORMATION = "Agency Address Information";
    public static final String LOOKUP_AGENCY_AGENCY_USER_PRIVILEGE_TYPE = "Agency User Privilege Type";
    public static final String LOOKUP_AGENCY_APPLICATION_PROFILE_SUPPORTED_TYPE = "Application Profile Supported Type";
    public static final String LOOKUP_AGENCY_AUTHENTICATION_PROMPT = "Authentication Prompt";
    public static final String LOOKUP_AGENCY_CONSORTIUM_AGREEMENT = "Consortium Agreement";
    public static final String LOOKUP_AGENCY_ORGANIZATION_NAME_INFORMATION = "Organization Name Information";

    /**
     * Item element type names are spaced title-case phrases, like the user and agency groups.
     */
    public static final String LOOKUP_ITEM_BIBLIOGRAPHIC_DESCRIPTION = "Bibliographic Description";
    public static final String LOOKUP_ITEM_CIRCULATION_STATUS = "Circulation Status";
    public static final String LOOKUP_ITEM_ELECTRONIC_RESOURCE = "Electronic Resource";
    public static final String LOOKUP_ITEM_HOLD_QUEUE_LENGTH = "Hold Queue Length";
    public static final String LOOKUP_ITEM_ITEM_DESCRIPTION = "Item Description";
    public static final String LOOKUP_ITEM_ITEM_USE_RESTRICTION_TYPE = "Item Use Restriction Type";
    public static final String LOOKUP_ITEM_LOCATION = "Location";
    public static final String LOOKUP_ITEM_PHYSICAL_CONDITION = "Physical Condition";
    public static final String LOOKUP_ITEM_SECURITY_MARKER = "Security Marker";
    public static final String LOOKUP_ITEM_SENSITIZATION_FLAG = "Sensitization Flag";

    public static final String SCHEME_IANA_MEDIA_TYPES = "http://www.isi.edu/in-notes/iana/assignments/media-types/media-types";
    public static final String SCHEME_NISO_AGENCY_ELEMENT_TYPES = "http://www.niso.org/ncip/v1_0/schemes/agencyelementtype/agencyelementtype.scm";
    public static final String SCHEME_NISO_ITEM_ELEMENT_TYPE = "http://www.niso.org/ncip/v1_0/schemes/itemelementtype/itemelementtype.scm";

    /**
     * The first four strings are exactly the values stored in NATIVE_DATA_NODES, so a map value
     * can be tested against these constants with equals. IdentifierValue does not occur as a map
     * value.
     */
    public static final String ELEMENT_TYPE_SIMPLE = "Simple";
    public static final String ELEMENT_TYPE_COMPLEX = "Complex";
    public static final String ELEMENT_TYPE_DEPENDENT = "Dependent";
    public static final String ELEMENT_TYPE_DATA_WRAPPER = "DataWrapper";
    public static final String ELEMENT_TYPE_IDENTIFIER_VALUE = "IdentifierValue";
    
    /**
     * Keys are NCIP node names and values are element kinds. get returns null for a name that is
     * not listed. HashMap keeps no order, so iterating it does not follow the order of the puts.
     */
    public static HashMap<String, String> NATIVE_DATA_NODES = new HashMap<String, String>();
    static {
        // For example, get("ItemIdentifierValue") returns "Simple" and get("Amount") returns
        // "Dependent".
        NATIVE_DATA_NODES.put("ProcessingErrorType", "Complex");
        NATIVE_DATA_NODES.put("MessagingErrorType", "Complex");
        NATIVE_DATA_NODES.put("ElementName", "Simple");
        NATIVE_DATA_NODES.put("ProcessingErrorValue", "Simple");
        NATIVE_DATA_NODES.put("ItemIdentifierValue", "Simple");
        NATIVE_DATA_NODES.put("UniqueAgencyId", "Complex");
        NATIVE_DATA_NODES.put("RequestIdentifierValue", "Simple");
        NATIVE_DATA_NODES.put("UserIdentifierValue", "Simple");
        NATIVE_DATA_NODES.put("FiscalActionType", "Complex");
        NATIVE_DATA_NODES.put("FiscalTransactionIdentifierValue", "Simple");
        NATIVE_DATA_NODES.put("FiscalTransactionType", "Simple");
        // This is one of five Dependent entries, together with BibliographicItemId,
        // BibliographicRecordId, ComponentId and RequiredFeeAmount.
        NATIVE_DATA_NODES.put("Amount", "Dependent");
        NATIVE_DATA_NODES.put("PaymentMethodType", "Simple");
        NATIVE_DATA_NODES.put("FiscalTransactionDescription", "Simple");
        NATIVE_DATA_NODES.put("Author", "Simple");
        NATIVE_DATA_NODES.put("AuthorOfComponent", "Simple");
        NATIVE_DATA_NODES.put("BibliographicItemId", "Dependent");
        NATIVE_DATA_NODES.put("BibliographicRecordId", "Dependent");
        NATIVE_DATA_NODES.put("ComponentId", "Dependent");
        NATIVE_DATA_NODES.put("Edition", "Simple");
        NATIVE_DATA_NODES.put("Pagination", "Simple");
        NATIVE_DATA_NODES.put("PlaceOfPublication", "Simple");
        NATIVE_DATA_NODES.put("PublicationDate", "Simple");
        NATIVE_DATA_NODES.put("PublicationDateOfComponent", "Simple");
        NATIVE_DATA_NODES.put("Publisher", "Simple");
        NATIVE_DATA_NODES.put("SeriesTitleNumber", "Simple");
        NATIVE_DATA_NODES.put("Title", "Simple");
        NATIVE_DATA_NODES.put("TitleOfComponent", "Simple");
        NATIVE_DATA_NODES.put("BibliographicLevel", "Complex");
        NATIVE_DATA_NODES.put("SponsoringBody", "Simple");
        NATIVE_DATA_NODES.put("ElectronicDataFormatType", "Complex");
        NATIVE_DATA_NODES.put("Language", "Complex");
        NATIVE_DATA_NODES.put("MediumType", "Complex");
        NATIVE_DATA_NODES.put("RequiredFeeAmount", "Dependent");
        NATIVE_DATA_NODES.put("CurrencyCode", "Complex");
        NATIVE_DATA_NODES.put("MonetaryValue", "Simple");
        NATIVE_DATA_NODES.put("RequiredItemUseRestrictionType", "Complex");
        // RequestedItem and LoanedItem are the only keys mapped to DataWrapper.
        NATIVE_DATA_NODES.put("RequestedItem", "DataWrapper");
        NATIVE_DATA_NODES.put("LoanedItem", "DataWrapper");
        NATIVE_DATA_NODES.put("LoanedItem", "DataWrapper");
        NATIVE_DATA_NODES.put("RequestType", "Complex");
        NATIVE_DATA_NODES.put("RequestScopeType", "Complex");
        NATIVE_DATA_NODES.put("CallNumber", "Simple");
        NATIVE_DATA_NODES.put("CopyNumber", "Simple");
        NATIVE_DATA_NODES.put("Surname", "Simple");
        NATIVE_DATA_NODES.put("UserLanguage", "Complex");
        NATIVE_DATA_NODES.put("CirculationStatus", "Complex");
        NATIVE_DATA_NODES.put("RoutingInstructions", "Simple");
        NATIVE_DATA_NODES.put("BinNumber", "Simple");
    }
    
}
